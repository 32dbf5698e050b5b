/*
 * Serves start intents that name an audio source by url: it plays or streams the source, or passes
 * it to speech recognition, one source at a time. onStartCommand maps the url to a path and stops
 * whatever is downloading or playing. 100 ms later it starts playback or recognition of a file
 * that is present, or starts a DownloadThread that fetches the file first and then hands it on.
 * VoicePlayer wraps a MediaPlayer and sends progress ticks while it plays, and RecognizeThread
 * runs recognition off the main thread. The state, fileName, url and path fields are shared by all
 * of these and are changed through uiHandler, and results leave as EventBus events for stop,
 * progress and recognized text.
 */
package com.garmeren.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.garmeren.android.EventBus;
import com.garmeren.android.events.RefreshVoiceProgressEvent;
import com.garmeren.android.events.SpeechRecognizeEvent;
import com.garmeren.android.events.VoiceStopEvent;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.utils.speech.RecognizerProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class VoicePlayService extends Service {
    public final static int ACTION_PLAY = 0;
    public final static int ACTION_RECOGNIZE = 1;
    private final static int STATE_FREE = 0;
    private final static int STATE_DOWNLOAD = 1;
    private final static int STATE_PLAYING = 2;
    /**
     * Set by the constructor to the most recently created service; null until one exists.
     */
    private static VoicePlayService instance;
    private DownloadThread downloadThread;
    /**
     * Holds one of the STATE_ constants. Recognition never counts as busy, since startRecognize
     * sets the state back to free before its thread runs.
     */
    private int state = STATE_FREE;
    private String url;
    /**
     * Name of the file being downloaded or played, as parsed from url. A request whose parsed name
     * matches it is treated as a stop request. It is cleared on stop, on completion and when
     * recognition starts.
     */
    private String fileName;
    /**
     * Where the source is read from: the url itself for an m3u8 stream, a file in the audio
     * directory for an http url, or an absolute local path.
     */
    private String path;
    private VoicePlayer voicePlayer;

    public VoicePlayService(){
        instance = this;
        // The no-argument Handler binds to the looper of the constructing thread, which for a
        // service is the main thread, so each runnable posted to uiHandler runs there.
        uiHandler = new Handler();
    }

    public static VoicePlayService getInstance() {
        return instance;
    }

    /**
     * Returns null while idle or recognizing, since each way of finishing work clears fileName.
     */
    public String getCurrent(){
        return fileName;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // The system can restart the service with a null intent. Such a start changes nothing, and
        // neither does one without a non-empty url.
        if(intent == null){
            return super.onStartCommand(intent, flags, startId);
        }
        // A missing action extra means ACTION_PLAY.
        final int action = intent.getIntExtra("action", 0);
        if(intent.hasExtra("url")){
            url = intent.getStringExtra("url");
        }else{
            return super.onStartCommand(intent, flags, startId);
        }
        if(TextUtils.isEmpty(url)){
            return super.onStartCommand(intent, flags, startId);
        }

        final String newFileName = Util.parseFileName(url);
        // Compared with the name of the current work before any stop clears it, so sending the
        // same url twice acts as a toggle: the second request only stops the first.
        boolean isDownloading = newFileName.equals(fileName);

        File file = FileUtil.getDirectory("audio");
        if(!file.exists()){
            file.mkdirs();
        }

        // For example, a url ending in m3u8 is streamed as is, and one starting with http maps to
        // a cached file named by the parsed name. Anything else is read as a local file path.
        if(url.endsWith("m3u8")){
            path = url;
        }else if(url.startsWith("http")) {
            file = new File(file, newFileName);
            path = file.getAbsolutePath();
        }else{
            path = new File(url).getAbsolutePath();
        }

        // the same file requested again only stops the current download or playback
        if(isDownloading) {
            if (state == STATE_DOWNLOAD) {
                stopDownload();
            } else if (state == STATE_PLAYING) {
                stopPlay();
            }
            return super.onStartCommand(intent, flags, startId);
        }
        // A different source first stops the current one. stopPlay reports and clears at once,
        // while stopDownload only signals the download thread, which winds down on its own.
        if(state == STATE_DOWNLOAD){
            stopDownload();
        }else if(state == STATE_PLAYING){
            stopPlay();
        }
        // set after the stop, which reports and clears the name of the file it stops
        fileName = newFileName;

        // The start runs on uiHandler's thread 100 ms later and reads the path field as it is
        // then. A parsed name ending in m3u8 is always played, even for ACTION_RECOGNIZE. A file
        // that already exists goes straight to play or recognize; otherwise it is downloaded
        // first.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(newFileName.endsWith("m3u8")){
                    startPlay(path);
                }else{
                    File file = new File(path);
                    if(file.exists()){
                        if(action == ACTION_RECOGNIZE){
                            startRecognize(fileName, path);
                        }else if(action == ACTION_PLAY){
                            startPlay(path);
                        }
                    }else{
                        startDownload(action);
                    }
                }
            }
        }, 100);

        return super.onStartCommand(intent, flags, startId);
    }

    private void startDownload(int action){
        // Marked busy before the thread starts, so a following request stops this download.
        state = STATE_DOWNLOAD;
        downloadThread = new DownloadThread(action, url, path);
        downloadThread.start();
    }

    private void startRecognize(String fname, String path){
        // The service is marked free and fileName is cleared before recognition starts. getCurrent
        // then returns null and a new request leaves the running recognition alone; the name
        // travels with the thread instead.
        state = STATE_FREE;
        fileName = null;

        RecognizeThread recognizeThread = new RecognizeThread(fname, path);
        recognizeThread.start();
    }

    private void startPlay(String path){
        // Each playback gets a fresh VoicePlayer, which clears the service's voicePlayer reference
        // itself when it stops or completes.
        state = STATE_PLAYING;
        voicePlayer = new VoicePlayService.VoicePlayer();
        voicePlayer.start(path);
    }

    private void stopDownload(){
        // Only clears the flag. The thread notices it after its current read returns and then
        // posts its own stop handling to uiHandler.
        if(downloadThread != null){
            downloadThread.running = false;
        }
    }

    private void stopPlay(){
        if(voicePlayer != null){
            voicePlayer.stop();
        }
    }

    private Handler uiHandler;

    /**
     * Runs one HTTP download on its own thread. running is the stop flag set by stopDownload, and
     * finished records whether the whole body arrived.
     */
    class DownloadThread extends Thread {
        int action;
        String url;
        String path;
        boolean running = true;
        boolean finished = false;

        public DownloadThread(int action, String url, String path){
            this.action = action;
            this.url = url;
            this.path = path;
        }

        @Override
        public void run() {
            // downloads into a temporary file that is renamed once complete
            File tmpfile = new File(path+".tmp");
            OutputStream fos = null;
            InputStream is = null;
            try {
                // The temporary file sits beside the final path with .tmp appended, so a partial
                // download never appears at path.
                if(!tmpfile.exists()){
                    tmpfile.createNewFile();
                }
                URL mapurl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection)mapurl.openConnection();
                // A connect timeout of zero means waiting without limit.
                conn.setConnectTimeout(0);
                conn.setDoInput(true);
                conn.connect();
                byte[] buffer = new byte[128];
                int len;
                is = conn.getInputStream();
                fos = new FileOutputStream(tmpfile);
                // The flag is checked only between reads of at most 128 bytes, so a stop waits for
                // the read in progress to return.
                while(running){
                    len = is.read(buffer);
                    if(len == -1){
                        break;
                    }
                    fos.write(buffer, 0, len);
                }
                fos.flush();
                conn.disconnect();

                // running still true here means the loop ended at end of stream. The download is
                // then complete and the temporary file takes the final name; a stopped download
                // leaves it unfinished.
                if(running){
                    finished = true;
                    tmpfile.renameTo(new File(path));
                }else{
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
                    if(fos != null){
                        fos.close();
                    }
                    if(is != null){
                        is.close();
                    }
                } catch (IOException e) {
                    // close failures are ignored
                }

                if(finished){
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on uiHandler's thread. action and path here are this thread's
                            // own fields, the values it was started with.
                            state = STATE_FREE;
                            downloadThread = null;

                            if(action == ACTION_RECOGNIZE){
                                startRecognize(fileName, path);
                            }else if(action == ACTION_PLAY){
                                startPlay(path);
                            }
                        }
                    });
                }else{
                    // A stopped or failed download leaves no file at path, so the next request for
                    // the same url downloads again. The partial file is only marked for deletion
                    // when the VM exits.
                    tmpfile.deleteOnExit();

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A download stopped for a newer request leaves that request alone.
                            if (!DownloadThread.this.path.equals(path)) {
                                return;
                            }
                            state = STATE_FREE;
                            downloadThread = null;
                            EventBus.getBus().post(new VoiceStopEvent(fileName));
                            fileName = null;
                            path = null;
                            url = null;
                        }
                    });
                }
            }
        }
    }

    /**
     * Calls RecognizerProxy.recognize with the file path on this worker thread, then posts a
     * SpeechRecognizeEvent tagged with the file name to uiHandler's thread.
     */
    public class RecognizeThread extends Thread{
        private String fname;
        private String path;

        public RecognizeThread(String fname, String path){
            this.fname = fname;
            this.path = path;
        }

        public void run(){
            final String text = RecognizerProxy.recognize(getApplicationContext(), path, null);

            // A null or empty result posts nothing, so listeners get no event when recognition
            // yields no text.
            if(!TextUtils.isEmpty(text)) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getBus().post(new SpeechRecognizeEvent(fname, text));
                    }
                });
            }
        }
    }

    /**
     * Each progress thread started by start() runs until its player is released by stop() or on
     * completion.
     */
    boolean loop = true;

    /**
     * Owns one MediaPlayer for one playback. After stop or completion the player is released and
     * this object is dropped by the service.
     */
    class VoicePlayer {
        private MediaPlayer mediaPlayer;
        private boolean prepared;
        String path;

        public void start(String path){
            this.path = path;
            mediaPlayer = new MediaPlayer();
            // Shared by normal completion and by the open failure below. It releases the player,
            // frees the service and posts a VoiceStopEvent for the current fileName before
            // clearing it.
            final MediaPlayer.OnCompletionListener completion = new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    state = STATE_FREE;
                    VoicePlayService.this.voicePlayer = null;
                    EventBus.getBus().post(new VoiceStopEvent(fileName));
                    fileName = null;
                }
            };
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.setOnCompletionListener(completion);
                // Prepared in the background, so a remote m3u8 stream doesn't hold the main thread;
                // a source that fails to prepare reaches the completion listener, as MediaPlayer
                // calls it for an error that no error listener handles.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        prepared = true;
                        mp.start();
                    }
                });
                mediaPlayer.prepareAsync();

                // periodically triggers a progress update
                new Thread() {
                    @Override
                    public void run() {
                        // Ticks every 100 ms until the player is released. Each tick goes to
                        // mHandler, so the player is read on that handler's thread, not on this
                        // one.
                        while(loop && mediaPlayer != null){
                            try {
                                sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mHandler.sendEmptyMessage(0);
                        }
                    }
                }.start();
            } catch (IOException e) {
                e.printStackTrace();
                // A file or stream that can't be opened ends here as on completion; stop() can't
                // stop a player that was never prepared.
                completion.onCompletion(mediaPlayer);
            }
        }

        /**
         * Releases the player and reports the stop the same way completion does. A second call
         * does nothing, because mediaPlayer is null by then.
         */
        public void stop(){
            if(mediaPlayer != null) {
                // a player still preparing can't be stopped; reset() cancels the preparation
                if(prepared) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                state = STATE_FREE;
                VoicePlayService.this.voicePlayer = null;
                EventBus.getBus().post(new VoiceStopEvent(fileName));
                fileName = null;
            }
        }

        /**
         * Created along with the VoicePlayer on the thread calling startPlay, which is uiHandler's
         * thread in each shown call, so its messages run there.
         */
        @SuppressLint("HandlerLeak")
        Handler mHandler = new Handler(){
            public void handleMessage(Message msg){
                switch (msg.what){
                    case 0:
                        // The checks skip the tick before the player is prepared and after stop or
                        // completion has released it, since calling getCurrentPosition then would
                        // throw.
                        if(mediaPlayer != null && loop && prepared){
                            // Position and duration are in milliseconds; for example, 1500 and
                            // 6000 mean a quarter of the clip has played.
                            final int position = mediaPlayer.getCurrentPosition();
                            final int mMax = mediaPlayer.getDuration();
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The event carries the service's url field, the one from the
                                    // latest request, not this player's path.
                                    EventBus.getBus().post(new RefreshVoiceProgressEvent(url, position, mMax));
                                }
                            });
                        }
                        break;
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the service is driven only by start intents.
        return null;
    }
}
