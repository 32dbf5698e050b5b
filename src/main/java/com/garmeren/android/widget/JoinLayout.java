package com.garmeren.android.widget;

/**
 * Where the faces of a group picture go (JoinBitmaps): for n faces (at most max()), the size of
 * each face as a share of the picture's side, and each face's top-left corner in the same unit.
 */
public class JoinLayout {
    private static final int MAX = 4;

    public static int max() {
        return MAX;
    }

    /**
     * The side of one face, as a share of the picture's side.
     */
    public static float size(int count) {
        // One face fills the picture. Two to four faces each take half the side each way. A count
        // of 0 also gives 1.
        return count <= 1 ? 1f : 0.5f;
    }

    /**
     * x, y of each face's top-left corner, as shares of the picture's side.
     */
    public static float[][] offsets(int count) {
        // Any count other than 1 to 3, including 0, gets the four corners. Two faces sit side by
        // side in the middle band, and three put one centred on top.
        switch (Math.min(count, MAX)) {
            case 1:
                return new float[][]{{0f, 0f}};
            case 2:
                return new float[][]{{0f, 0.25f}, {0.5f, 0.25f}};
            case 3:
                return new float[][]{{0.25f, 0f}, {0f, 0.5f}, {0.5f, 0.5f}};
            default:
                return new float[][]{{0f, 0f}, {0.5f, 0f}, {0f, 0.5f}, {0.5f, 0.5f}};
        }
    }
}
