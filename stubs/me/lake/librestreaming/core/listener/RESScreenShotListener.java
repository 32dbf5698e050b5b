// Stand-in for librestreaming's me.lake.librestreaming.core.listener.RESScreenShotListener.
package me.lake.librestreaming.core.listener;

import android.graphics.Bitmap;

public interface RESScreenShotListener {
    void onScreenShotResult(Bitmap bitmap);
}
