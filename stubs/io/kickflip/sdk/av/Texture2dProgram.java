// Stand-in for the kickflip fork's io.kickflip.sdk.av.Texture2dProgram: only the back-roll bitmap the
// camera filter draws (no GL program here).
package io.kickflip.sdk.av;

import android.graphics.Bitmap;

public class Texture2dProgram {
    public static Bitmap SELECT_BITMAP;
}
