/*
 * Downloads shared videos into webFolder/GID on a shared pool of three threads: single files to
 * ID.mp4, HLS playlists to ID.m3u8 followed by their segments. download picks a task by the
 * PageUrl suffix. preExecute resolves mainUrl through YouTube extraction or TransferMgr.signUrl,
 * or reuses the value from an earlier attempt. execute queues DownloadRunnables, and each runnable
 * calls the task's postExecute on a pool thread. A task calls OnDownloadedListener.onDownloaded
 * once all its files are on disk, and gives up after three failed attempts.
 */
package com.garmeren.android.ccdn;

import android.content.Context;
import android.text.TextUtils;

import at.huber.youtubeExtractor.YoutubeUtil;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoDownloader {
    private static final String TAG = "VideoDownloader";

    /**
     * All tasks, including every playlist segment, share these three threads, so at most three
     * files download at once.
     */
    private ExecutorService downloadPool = Executors.newFixedThreadPool(3);
    private OnDownloadedListener onDownloadedListener;
    private File webFolder;
    private Context mContext;

    public interface OnDownloadedListener {
        void onDownloaded(Chat chat);
    }

    public VideoDownloader(Context context, File webRoot, OnDownloadedListener listener) {
        mContext = context;
        webFolder = webRoot;
        onDownloadedListener = listener;
    }

    /**
     * A null or empty list does nothing.
     */
    public void download(List<Chat> chatList) {
        if (chatList != null && chatList.size() > 0) {
            for (Chat chat : chatList) {
                download(chat);
            }
        }
    }

    public void download(Chat chat) {
        createTask(chat).preExecute();
    }

    private DownloadTask createTask(Chat chat) {
        if (chat.PageUrl.endsWith(".m3u8")) {
            return new DownloadM3u8Task(chat);
        } else {
            return new DownloadVideoTask(chat);
        }
    }

    private class DownloadRunnable implements Runnable {
        private DownloadTask task;
        private String url;
        private String path;

        public DownloadRunnable(DownloadTask task, String url, String path) {
            this.task = task;
            this.url = url;
            this.path = path;
        }

        @Override
        public void run() {
            CLog.i(TAG, "Donwload " + url + " in thread");
            boolean success;
            // An existing file counts as a success; downloads are written to a temporary file and
            // renamed only once complete, so a file at the final path is a finished one.
            if (new File(path).exists()) {
                success = true;
                CLog.i(TAG, "Donwload " + url + " no need");
            } else {
                CLog.i(TAG, "Donwload " + url + " ing");
                // Any .part file left from an earlier attempt is removed first; success needs both
                // the download and the rename to succeed.
                File temp = new File(path + ".part");
                temp.delete();
                success = FileUtil.downloadBinary(url, temp.getAbsolutePath())
                        && temp.renameTo(new File(path));
            }
            // Called on the pool thread, so task callbacks run off the main thread.
            task.postExecute(success, path);
        }
    }

    public abstract class DownloadTask {
        public String mainUrl;
        public File itemFolder;
        /**
         * Counts failed attempts: after the first, second and third failures it reaches 1, 2 and
         * 3, and the retry stops at 3, so a task gets three attempts in total.
         */
        public int count = 0;

        protected Chat chat;

        public DownloadTask(Chat chat) {
            this.chat = chat;
            // mkdir creates only the last level, so this relies on webFolder already existing,
            // which CCDNService ensures before creating the downloader.
            itemFolder = new File(webFolder, "" + AppConfiguration.get().GID);
            itemFolder.mkdir();
        }

        protected void preExecute() {
            // A mainUrl kept from an earlier attempt skips resolving again, so retries go straight
            // to execute.
            if (!TextUtils.isEmpty(mainUrl)) {
                execute();
            } else if (chat.PageUrl.contains("://youtu.be/") || chat.PageUrl.contains("youtube.com/watch?v=")) {
                // Extraction is asynchronous; unless it reports ret 1, execute is never called and
                // the failure is not counted toward retries.
                YoutubeUtil.extractUrl(mContext, chat.PageUrl, new BaseCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1) {
                            mainUrl = result;
                            CLog.i(TAG, "Start download : " + mainUrl);
                            execute();
                        }
                    }
                });
            } else {
                mainUrl = TransferMgr.signUrl(chat.PageUrl);
                CLog.i(TAG, "Start download : " + mainUrl);
                execute();
            }
        }

        protected abstract void execute();

        protected abstract void postExecute(boolean success, String path);
    }

    public class DownloadVideoTask extends DownloadTask {

        public DownloadVideoTask(Chat chat) {
            super(chat);
        }

        @Override
        protected void execute() {
            // The ID.mp4 name under the GID folder is the path that CCDNService advertises in the
            // video comment.
            File video = new File(itemFolder, chat.ID + ".mp4");
            downloadPool.submit(new DownloadRunnable(this, mainUrl, video.getAbsolutePath()));
        }

        @Override
        protected void postExecute(boolean success, String path) {
            if (success) {
                CLog.i(TAG, "Donwload " + mainUrl + " success");
                if (onDownloadedListener != null) {
                    onDownloadedListener.onDownloaded(chat);
                }
            } else {
                count++;
                if (count < 3) {
                    CLog.i(TAG, "Donwload " + mainUrl + " and retry " + count);
                    preExecute();
                }
            }
        }
    }

    public class DownloadM3u8Task extends DownloadTask {

        private List<String> fileNameList = new ArrayList<>();
        private int successCount = 0;
        private int failCount = 0;

        public DownloadM3u8Task(Chat chat) {
            super(chat);
        }

        @Override
        protected void execute() {
            File m3u8 = new File(itemFolder, chat.ID + ".m3u8");
            // An existing playlist is parsed again rather than downloaded, which is what a retry
            // relies on.
            if (m3u8.exists()) {
                CLog.i(TAG, "Donwload " + chat.ID + ".m3u8 exist");
                postExecute(true, m3u8.getAbsolutePath());
            } else {
                downloadPool.submit(new DownloadRunnable(this, mainUrl, m3u8.getAbsolutePath()));
            }
        }

        private void secondExecute(String url, String path) {
            downloadPool.submit(new DownloadRunnable(this, url, path));
        }

        @Override
        protected synchronized void postExecute(boolean success, String path) {
            if (success) {
                if (path.endsWith(".m3u8")) {
                    CLog.i(TAG, "Donwload " + chat.ID + ".m3u8 success");
                    // Segment names that resolve outside itemFolder, such as ones with "../", are
                    // dropped before any download. If no segment is kept, nothing is queued and
                    // the listener is never called.
                    List<String> segments = FileUtil.fetchSegmentInM3u8(new File(path));
                    fileNameList = new ArrayList<>();
                    for (String name : segments) {
                        if (isInsideItemFolder(new File(itemFolder, name))) {
                            fileNameList.add(name);
                        } else {
                            CLog.i(TAG, "Skip segment " + name);
                        }
                    }

                    // The segment URL is the playlist URL cut after its last slash plus the
                    // segment name; a mainUrl ending ".../v/index.m3u8" with segment "s1.ts" gives
                    // ".../v/s1.ts".
                    String baseUrl = mainUrl.substring(0, mainUrl.lastIndexOf("/") + 1);
                    for (String url : fileNameList) {
                        secondExecute(baseUrl + url, new File(itemFolder, url).getAbsolutePath());
                    }
                } else {
                    CLog.i(TAG, "Donwload " + path + " success");
                    successCount++;
                    handleResult();
                }
            } else {
                CLog.i(TAG, "Donwload " + path + " failed");
                if (path.endsWith(".m3u8")) {
                    retry();
                } else {
                    failCount++;
                    handleResult();
                }
            }
        }

        /**
         * The base ends with a separator so that a sibling folder whose name merely starts with
         * the same text is not accepted.
         */
        private boolean isInsideItemFolder(File file) {
            try {
                String base = itemFolder.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * The result is decided only once every kept segment has reported; a single failure
         * retries the whole playlist.
         */
        private void handleResult() {
            if (successCount + failCount >= fileNameList.size()) {
                if (failCount == 0) {
                    CLog.i(TAG, "Donwload " + mainUrl + " success");
                    if (onDownloadedListener != null) {
                        onDownloadedListener.onDownloaded(chat);
                    }
                } else {
                    retry();
                }
            }
        }

        /**
         * Counters are reset and preExecute reuses mainUrl. execute finds the saved playlist, and
         * segments already on disk count as successes at once, so only the missing ones download
         * again.
         */
        private void retry() {
            count++;
            if (count < 3) {
                CLog.i(TAG, "Donwload " + mainUrl + " retry");
                successCount = 0;
                failCount = 0;
                preExecute();
            }
        }
    }

}
