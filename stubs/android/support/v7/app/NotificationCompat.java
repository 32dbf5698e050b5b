// Stand-in for appcompat's android.support.v7.app.NotificationCompat (gone from appcompat 28): the
// support-v4 NotificationCompat, with the media-compat MediaStyle.
package android.support.v7.app;

import android.content.Context;

public class NotificationCompat extends android.support.v4.app.NotificationCompat {

    public static class Builder extends android.support.v4.app.NotificationCompat.Builder {
        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            super(context);
        }
    }

    public static class MediaStyle extends android.support.v4.media.app.NotificationCompat.MediaStyle {
    }
}
