// Stand-in for the kickflip fork's io.kickflip.sdk.av.GlUtil: only its shared back-roll players
// (the MediaPlayers a camera filter plays from) and the chosen back-roll page URL; there is no GL
// renderer here, so the list stays as the app fills it.
package io.kickflip.sdk.av;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class GlUtil {
    public static String SELECT_PAGEURL;
    public static List<MediaPlayer> playerList = new ArrayList<>();

    /**
     * mode 1 pauses the players and rewinds them; mode 2 also stops and releases them and empties
     * the list.
     */
    public static void resetPlayer(int mode) {
        for (MediaPlayer player : playerList) {
            if (player == null) {
                continue;
            }
            try {
                if (player.isPlaying()) {
                    player.pause();
                }
                if (mode == 1) {
                    player.seekTo(0);
                } else {
                    player.stop();
                    player.release();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        if (mode != 1) {
            playerList.clear();
        }
    }
}
