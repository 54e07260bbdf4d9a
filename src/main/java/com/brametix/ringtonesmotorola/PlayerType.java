package com.brametix.ringtonesmotorola;

/**
 * How the audio service plays tracks. Only streaming is used; the screens send its ordinal, 0.
 */
public enum PlayerType {
    /**
     * The screens send ordinal 0; a constant added before this one would shift that.
     */
    STREAM
}
