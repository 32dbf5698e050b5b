// Stand-in for the kickflip fork's io.kickflip.sdk.view.GLCameraEncoderView: the camera preview
// view; there is no camera here, so it shows black.
package io.kickflip.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class GLCameraEncoderView extends View {
    public GLCameraEncoderView(Context context) {
        this(context, null);
    }

    public GLCameraEncoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }
}
