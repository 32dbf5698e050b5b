/*
 * Plays one video URL full screen in an IjkVideoView and picks the source from the form of the
 * URL. YouTube links are resolved by YoutubeUtil.extractUrl, .m3u8 streams play straight from a
 * signed URL, and other URLs play from a local file: the path itself, or a cached ".video" file in
 * the video directory that DownloadThread fetches first when it is missing. DownloadThread writes
 * to a ".tmp" file, renames it when done, and posts the final path to uiHandler. Message 0 starts
 * playback of a path and message 1 sets the progress bar. onDestroy stops the download and
 * playback and clears videoView, which the callbacks check before touching the player.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import at.huber.youtubeExtractor.YoutubeUtil;

import com.garmeren.android.R;
import com.garmeren.android.common.player.DefaultPlayerUI;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.AndroidMediaController;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class VideoFragment extends Fragment {

    /**
     * Set only by newInstance and not saved in arguments, so after the system recreates the
     * fragment it is empty, and onViewCreated then finishes the activity.
     */
    public String url;

    private IjkVideoView videoView;
    private ProgressBar progressBar;
    private DownloadThread downloadThread;
    /**
     * Set only when uiHandler starts a local file; onCompletion reloads this path to replay the
     * video.
     */
    private String path;

    public static VideoFragment newInstance(String url) {
        VideoFragment fragment = new VideoFragment();
        fragment.url = url;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtil.hideSystemStatusBar(getActivity());
        SystemUtil.hideSystemNavBar(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the display awake while this fragment's view exists.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View view = inflater.inflate(R.layout.fragment_video_play, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_view);
        videoView = view.findViewById(R.id.video_view);

        AndroidMediaController mediaController = new AndroidMediaController(getActivity(), getActivity());
        DefaultPlayerUI playerUI = new DefaultPlayerUI(getContext());
        playerUI.init("");
        mediaController.setPlayerUI(playerUI);
        videoView.setMediaController(mediaController);

        videoView.setAndroidPlayer();
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            public boolean onError(IMediaPlayer player, int arg1, int arg2) {
                // Shows the two error codes and closes the host activity.
                Toast.makeText(getContext(), "Error: " + arg1 + " " + arg2, Toast.LENGTH_SHORT).show();
                getActivity().finish();
                return false;
            }
        });

        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            public void onPrepared(IMediaPlayer mp) {
                // Both checks are needed because onDestroy nulls videoView and the fragment may be
                // detached before the player finishes preparing.
                if (videoView != null&&getActivity()!=null) {
                    progressBar.setVisibility(View.GONE);
                    mp.start();
                    // Looping is also backed up by onCompletion, which reloads path and starts
                    // again.
                    mp.setLooping(true);
                }
            }
        });

        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            public void onCompletion(IMediaPlayer mp) {
                if (videoView != null && getActivity() != null) {
                    videoView.setVideoPath(path);
                    videoView.start();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (TextUtils.isEmpty(this.url)) {
            getActivity().finish();
            return;
        }
        // Anything that is neither a youtu.be link nor a youtube.com/watch?v= link is handled
        // here; YouTube links fall through to extraction below.
        if (!this.url.contains("://youtu.be/") && !this.url.contains("youtube.com/watch?v=")) {
            // HLS playlists are streamed through TransferMgr.signUrl and never cached. Background
            // color 0 is fully transparent, so the video surface shows through.
            if (this.url.endsWith(".m3u8")) {
                if (getActivity() != null && videoView != null) {
                    videoView.setVideoPath(TransferMgr.signUrl(this.url));
                    videoView.start();
                    videoView.setBackgroundColor(0);
                }
                return;
            }
            String realUrl = this.url;
            // The cache name comes from Util.parseFileName; if it gives "clip", the cached file is
            // video/clip.video and a download first writes video/clip.tmp.
            String fileName = Util.parseFileName(realUrl);
            File dir = FileUtil.getDirectory("video");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file;
            // A URL not starting with "http" is treated as a local file path and played in place
            // if it exists.
            if (url.startsWith("http")) {
                file = new File(dir, fileName + ".video");
            } else {
                file = new File(url);
            }
            // Even a file that already exists goes through uiHandler, so playback starts from the
            // same message-0 code that a finished download uses.
            if (file.exists()) {
                Message message = uiHandler.obtainMessage(0, file.getAbsolutePath());
                uiHandler.sendMessage(message);
            } else {
                // The path is given without an extension; DownloadThread adds ".tmp" while writing
                // and ".video" when done.
                downloadThread = new DownloadThread(new File(dir, fileName).getAbsolutePath());
                downloadThread.start();
            }
            return;
        }
        // On success (ret 1) the resolved URL in result is played on the UI thread; any other
        // outcome shows a toast and closes the activity.
        YoutubeUtil.extractUrl(getContext(), url, new BaseCallback() {
            @Override
            public void callback() {
                if (this.ret == 1 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && videoView != null) {
                                videoView.setVideoPath(result);
                                videoView.start();
                                videoView.setBackgroundColor(0);
                            }
                        }
                    });
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), "unknow error", Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        // Stops the copy loop after its current read. The thread then deletes the partial file and
        // shows no error, because running is false.
        if (downloadThread != null) {
            downloadThread.triggerStop();
        }
        if(videoView!=null){
            videoView.stopPlayback();
        }
        // With videoView null, the listeners, uiHandler and the download callback stop touching
        // the player.
        videoView = null;
        super.onDestroy();
    }

    /**
     * Created with the no-argument constructor, so it belongs to the thread that builds the
     * fragment, where the view code can run.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 0 carries an absolute file path in obj. If the fragment is detached, playback
            // is stopped instead of started.
            if (msg.what == 0) {
                if (getActivity() != null && videoView != null) {
                    path = msg.obj.toString();
                    progressBar.setVisibility(View.GONE);
                    videoView.setVideoPath(path);
                    videoView.start();
                    videoView.setBackgroundColor(0);
                } else {
                    if (videoView != null) {
                        videoView.stopPlayback();
                    }
                }
            } else if (msg.what == 1) {
                if (getActivity() != null) {
                    progressBar.setProgress(msg.arg1);
                } else {
                    if (videoView != null) {
                        videoView.stopPlayback();
                    }
                }
            }
        }
    };

    class DownloadThread extends Thread {

        /**
         * Target path without extension, shared by the ".tmp" and ".video" names.
         */
        private String corePath;

        /**
         * Cleared by triggerStop from another thread and read by the copy loop before every read.
         */
        public boolean running = true;
        public boolean finished = false;

        public DownloadThread(String path) {
            this.corePath = path;
        }

        public void triggerStop() {
            this.running = false;
        }

        @Override
        public void run() {
            InputStream is = null;
            OutputStream os = null;
            File file = new File(corePath + ".tmp");
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                URL myUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
                // A timeout of 0 means the connection attempt waits without limit.
                conn.setConnectTimeout(0);
                conn.setDoInput(true);
                conn.connect();

                byte[] buffer = new byte[128];
                int length;

                is = conn.getInputStream();
                os = new FileOutputStream(file);
                // running is checked before each 128-byte read, so a stop request leaves the loop
                // with a partial file.
                while (running && (length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                os.flush();
                conn.disconnect();
                // Only a download that was not stopped is renamed to ".video"; a stopped one
                // counts as not finished.
                if (running) {
                    finished = true;
                    File target = new File(corePath + ".video");
                    file.renameTo(target);
                } else {
                    finished = false;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                finished = false;
            } catch (IOException e) {
                e.printStackTrace();
                finished = false;
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
                if (finished) {
                    Message msg = uiHandler.obtainMessage(0, new File(corePath + ".video").getAbsolutePath());
                    uiHandler.sendMessage(msg);
                } else {
                    if (file.exists()) {
                        file.delete();
                    }
                    // An error toast appears only when the download failed by itself; a download
                    // stopped through triggerStop ends silently.
                    if (running) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null && videoView != null) {
                                    Toast.makeText(getActivity(), "unknow error", Toast.LENGTH_SHORT).show();
                                    getActivity().finish();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

}
