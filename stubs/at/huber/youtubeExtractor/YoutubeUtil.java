// Stand-in for the app's at.huber.youtubeExtractor YoutubeUtil (finds a YouTube video's stream URL
// from its page): YouTube can't be reached here, so every extraction fails (ret 0, error set),
// told through the callback on the main thread.
package at.huber.youtubeExtractor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garmeren.android.httpproxy.callback.BaseCallback;

public class YoutubeUtil {
    public static void extractUrl(Context context, String youtubeUrl, final BaseCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.ret = 0;
                callback.error = "YouTube is not available";
                callback.result = null;
                callback.callback();
            }
        });
    }
}
