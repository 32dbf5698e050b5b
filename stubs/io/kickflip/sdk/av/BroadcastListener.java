// Stand-in for the kickflip fork's io.kickflip.sdk.av.BroadcastListener: the callbacks of a
// Broadcaster (start, stop, uploads, completion, errors).
package io.kickflip.sdk.av;

import io.kickflip.sdk.exception.KickflipException;

public interface BroadcastListener {
    void onBroadcastStart();

    void onBroadcastLive(String liveUrl);

    void onBroadcastStop();

    void onSegmentUpload();

    void onUploadProgress(int progress, int amount);

    void onBitrate(int bitrate);

    void onThumbnailUploaded(String url);

    void onM3u8Uploaded(String url);

    void onBroadcastComplete();

    void onBroadcastError(KickflipException error);
}
