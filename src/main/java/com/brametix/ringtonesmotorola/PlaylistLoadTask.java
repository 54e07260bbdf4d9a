package com.brametix.ringtonesmotorola;

/**
 * Marker for the screens' handle on the audio cache service, which implements it. It declares
 * nothing.
 */
public interface PlaylistLoadTask {
}
