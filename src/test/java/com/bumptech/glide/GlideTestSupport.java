package com.bumptech.glide;

/**
 * Glide keeps a static singleton; tests that load images clear it so that a load tied to an
 * earlier test's looper cannot hang a later one.
 */
public class GlideTestSupport {
    public static void tearDown() {
        Glide.tearDown();
    }
}
