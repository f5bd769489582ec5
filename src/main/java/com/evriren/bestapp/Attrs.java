package com.evriren.bestapp;

/**
 * The attribute sets that the app's custom views read.
 */
class Attrs
{
    static class Styleable
    {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
