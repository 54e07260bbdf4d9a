package com.brametix.ringtonesmotorola;

/**
 * Attribute sets of the app's own views, as declared in res/values/attrs.xml.
 */
public final class StyleableAttrs {

    public static final class Styleable {
        /** adjust, heightRatio, ratioView, widthRatio: the indexes AspectRatioImageView reads. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
