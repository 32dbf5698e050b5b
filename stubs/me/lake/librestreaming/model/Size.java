// Stand-in for librestreaming's me.lake.librestreaming.model.Size: a width and height.
package me.lake.librestreaming.model;

public class Size {
    private final int mWidth;
    private final int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
