package com.elvezo.omarhanaalhamdulillah;

/**
 * The resources of the app's control library, which are built into the app's R.
 */
final class LibraryR {

    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
