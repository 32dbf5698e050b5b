/*
 * Prepares a preroll video before a broadcast goes live, and either posts the broadcast's start
 * event unchanged or first builds a new chat whose HLS video is uploaded. When preRoll is a
 * numeric channel id, a horizontal list of chats is shown, and picking one through
 * PreRollSelectEvent plays a preview and marks it selected. On Go Live, createChat makes the new
 * chat, then the selected chat's HLS files are downloaded, renamed to the new chat's ID, uploaded,
 * and the new chat's pageurl is set. When preRoll is an http(s) URL, the file is downloaded to
 * external storage, then compressed, cut into HLS segments and uploaded. Both paths share nChat,
 * prerollpos and progressDialog, and both end by posting GoLiveEvent with the new chat ID and the
 * preroll length in milliseconds.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.ccdn.VideoDownloader;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.ClosePreRollSelectEvent;
import com.garmeren.android.events.GoLiveEvent;
import com.garmeren.android.events.PreRollSelectEvent;
import com.garmeren.android.events.PreRollSelectVis;
import com.garmeren.android.events.broadcast.StartBroadcastEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.MediaUtil;
import com.garmeren.android.utils.adapter.PrerollHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.CircleProgressBar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.openwatch.ffmpegwrapper.SegmentWrapper;

import org.m4m.CompressWrapper;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class PrerollSelectFragment extends Fragment {
    private static String TAG = PrerollSelectFragment.class.getSimpleName();
    /**
     * MyAsyncTask writes test.mp4 into this external storage root, and onPostExecute rebuilds the
     * same path from Environment to hand it to createChat.
     */
    public static final String VIDEO_DOWNLOAD_FOLDER = Environment.getExternalStorageDirectory().toString();
    private Activity mActivity;
    /**
     * Holds either an http(s) URL of a video to fetch or a channel id in decimal; initView chooses
     * the path by the URL prefix.
     */
    private String preRoll;
    private RoundedImageView back;
    private Button goLive;
    private RelativeLayout preRollSelect;
    private RecyclerView listView;
    private PrerollAdapter adapter;
    /**
     * Chat last picked in the list; its HLS files are the ones VideoDownloader fetches and
     * parseM3u8 copies under the new chat's ID.
     */
    private Chat mChat;
    /**
     * Mirrors the isPlay flag of the last PreRollSelectEvent; the Go Live button reads it to
     * decide between copying the selected preroll and posting startEvent as is.
     */
    private boolean isSelect = false;
    /**
     * Chat created by createChat; every later step (file renaming, upload queue id, page URL,
     * GoLiveEvent) uses its ID, so it must be set before any of them runs.
     */
    private Chat nChat;
    private Long channelId;
    private IjkVideoView videoView;
    private Long eventId;
    private StartBroadcastEvent startEvent;
    private VideoDownloader videoDowloader;
    private File uploadFolder;
    private File webFolder;
    private final String VOD_FILENAME = "vod.m3u8";
    private String upPath;
    private Long chatId;
    private File vodFile;
    /**
     * Shared by both paths: created on Go Live or in MyAsyncTask.onPreExecute, and dismissed where
     * each flow finishes or fails.
     */
    private ProgressDialog progressDialog;

    /**
     * Values go straight into fields and the argument bundle stays empty; preRoll must not be
     * null, because initView calls startsWith on it.
     */
    public static PrerollSelectFragment newInstance(Activity activity, String preRollList, StartBroadcastEvent startEvent, Long eventId) {
        Bundle bundle = new Bundle();
        PrerollSelectFragment fragment = new PrerollSelectFragment();
        fragment.setArguments(bundle);
        fragment.mActivity = activity;
        fragment.preRoll = preRollList;
        fragment.startEvent = startEvent;
        fragment.eventId = eventId;
        return fragment;
    }

    /**
     * Backing list for PrerollAdapter; getItemCount and onBindViewHolder both read it by position.
     */
    private List<Chat> chats = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preroll_select, container, false);
        // Registering here lets selectVideo receive PreRollSelectEvent; onDestroy makes the
        // matching unregister call.
        EventBus.getBus().register(this);
        initView(view);
        // VideoDownloader writes into this folder, and parseM3u8 later reads from a subfolder of
        // the same directory named by the app's GID.
        webFolder = FileUtil.getDirectory("m3u8");
        if (!webFolder.exists()) {
            webFolder.mkdirs();
        }

        // The download callback hands the chat to parseM3u8 through runOnUiThread, so the playlist
        // rewrite and the upload setup start on the UI thread.
        videoDowloader = new VideoDownloader(getActivity(), webFolder, new VideoDownloader.OnDownloadedListener() {
            @Override
            public void onDownloaded(final Chat chat) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "onDownloaded: ==========" + chat.PageUrl );
                        parseM3u8(chat);
                    }
                });
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new ClosePreRollSelectEvent());
            }
        });
        goLive.setText("Go Live");
        goLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a selection, the chat is created first, and its callback starts the
                // download that leads through parseM3u8 and uploadFiles to updateChatPageUrl,
                // where this dialog is dismissed.
                if (isSelect) {
                    // 下载视频资源
                    createChat(null);
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getString(R.string.preparing));
                    progressDialog.show();
                } else {
                    EventBus.getBus().post(startEvent);
                }
            }
        });
        return view;
    }
    /**
     * Preroll length in milliseconds, sent in GoLiveEvent; parseM3u8 sets it for a chosen chat and
     * the cut step of postVideoResource sets it for a downloaded file.
     */
    private Integer prerollpos;
    /**
     * Needs nChat to be set, since the old chat ID is swapped for nChat.ID both inside the
     * playlist and in the file names.
     */
    private void parseM3u8(Chat chat){
        File HLSDir = new File(FileUtil.getDirectory("m3u8"), AppConfiguration.get().GID.toString());
        File m3u8 = new File(HLSDir, chat.ID + ".m3u8");
        String content = FileUtil.readAllText(m3u8.getAbsoluteFile());
        // The playlist's total duration in seconds is scaled to milliseconds and truncated, e.g.
        // 12.5 s gives 12500.
        prerollpos = new Float(FileUtil.statisticDurationTimeInM3u8(m3u8).floatValue() * 1000.0F).intValue();
        // The playlist is rewritten in place before the renaming loop, so that once renamed its
        // entries point at the renamed segment files.
        FileUtil.writeStringToFile(content.replaceAll(chat.ID.toString(), nChat.ID.toString()), m3u8, false);

        // Selects the playlist and every other file whose name begins with the old chat ID.
        File[] files = HLSDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(chat.ID.toString());
            }
        });

        List<File> rFiles = new ArrayList<>();


        for (File file : files) {
            String newFileName;
            // With old ID 42 and new ID 77, 42.m3u8 becomes 77-vod.m3u8, which is the key
            // updateChatPageUrl points at; other files keep their suffix with 77 in place of 42.
            if (file.getName().endsWith("m3u8")) {
                newFileName = file.getAbsolutePath().replaceAll(chat.ID.toString(), nChat.ID.toString() + "-vod");
            } else {
                newFileName = file.getAbsolutePath().replaceAll(chat.ID.toString(), nChat.ID.toString());
            }

            File newFile = new File(newFileName);
            file.renameTo(newFile);
            rFiles.add(newFile);
        }
        uploadFiles(rFiles);

    }

    /**
     * Uploads every file under flash/<ACCOUNT_ID>/<name> and sets the chat's page URL once the
     * success count reaches the file count.
     */
    private void uploadFiles(final List<File> files) {
        // Counter shared by the queue callbacks; onSuccess is synchronized, so the increments and
        // the completion check do not overlap.
        final AtomicInteger successCount = new AtomicInteger(0);
        TransferMgr mgr = new TransferMgr(getActivity());
        mgr.setQueueListener(new TransferQueueListener() {
            @Override
            public synchronized void onSuccess(String s, String s1, String s2, Long aLong) {
                CLog.e(TAG, "Start upload : " + s1 + "  ---  " + s2);
                successCount.set(successCount.get() + 1);
                // The queue retries a failed upload until it succeeds, so completion is reached
                // once every file has succeeded, whatever failures were counted before.
                if (successCount.get() == files.size()) {
                    // Because of the equality test, this runs once, when the count first equals
                    // the number of renamed files.
                    updateChatPageUrl();
                }
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onProgress(int i, int i1) {

            }
        });
        for (File file : files) {
            CLog.e(TAG, "Start upload : flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + file.getName() + "  ---  " + file.getAbsolutePath());
            mgr.enqueue(nChat.ID, "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + file.getName(), file.getAbsolutePath(), 1);
        }
    }
    /**
     * Points the new chat's pageurl at the uploaded playlist; on ret 1 with an attached activity
     * it stops the preview, closes the dialog and posts GoLiveEvent on the UI thread.
     */
    private void updateChatPageUrl() {
        List<NameValue> data = NameValue.list();

        String pageUrl = "http://" + TransferConfig.get().getS3Domain() + "/flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + nChat.ID + "-vod.m3u8";
        data.add(new NameValue("pageurl", pageUrl));
        if (nChat != null) {
            ChatProxy.getInstance().chatApi(eventId, nChat.getId(), data, new ChatCallback() {
                @Override
                public void callback(final Chat chat) {
                    if(ret==1){
                        if (getActivity()!=null){
                            Log.e(TAG, "callback:========= " + chat.PageUrl);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopVideo();
                                    progressDialog.dismiss();
                                    EventBus.getBus().post(new GoLiveEvent(chat.ID,prerollpos));
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds the chat fields from startEvent and sends them with a null chat id, unlike the later
     * calls that pass an existing one; on ret 1 the returned chat becomes nChat and the path goes
     * on, otherwise showPrepareFailed runs.
     */
    private void createChat( final String videoPath) {
        final List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", startEvent.title));
        params.add(new NameValue("type", 14));
        // Sends "0" when startEvent allows comments and "1" when it does not.
        params.add(new NameValue("subtype", startEvent.canComment ? "0" : "1"));
        if (startEvent.withLocation) {
            // Uses the stored lat,lng only when the user chose to share location, otherwise the
            // fixed "0,0".
            params.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        } else {
            params.add(new NameValue("geocode", "0,0"));
        }

        // Tags are joined by single spaces, e.g. recordMode 1 and passcode abc with no shop URL
        // give "#audio #passcode=abc #allowcallin=0 #callaccountid=0".
        String extraInfo = "";
        if (startEvent.recordMode == 1) {
            extraInfo += "#audio";
        }

        if (!TextUtils.isEmpty(startEvent.shopUrl)) {
            extraInfo += (TextUtils.isEmpty(extraInfo) ? "" : " ") + "#shopurl=" + startEvent.shopUrl;
        }
        if (!TextUtils.isEmpty(startEvent.passcode)) {
            extraInfo += (TextUtils.isEmpty(extraInfo) ? "" : " ") + "#passcode=" + startEvent.passcode;
        }

        extraInfo += (TextUtils.isEmpty(extraInfo) ? "" : " ") + "#allowcallin=" + 0;
        extraInfo += (TextUtils.isEmpty(extraInfo) ? "" : " ") + "#callaccountid=" + 0;
        if (!TextUtils.isEmpty(extraInfo)) {
            params.add(new NameValue("extrainfo", extraInfo));
        }

        if (!TextUtils.isEmpty(startEvent.content)) {
            params.add(new NameValue("message", startEvent.content));
        }
        if (!TextUtils.isEmpty(startEvent.cashpoint))
            params.add(new NameValue("cashpoints", startEvent.cashpoint));
        // The value follows startEvent.isPrivate: "11" when private, "12" when not.
        params.add(new NameValue("pf", startEvent.isPrivate ? "11" : "12"));
        // Sends the current time in milliseconds with each create request.
        params.add(new NameValue("tmp", System.currentTimeMillis()));
        ChatProxy.getInstance().chatApi(eventId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat nChat) {
                if (ret == 1) {
                    // mChat is the chat chosen in the list; it is needed only when there is no
                    // video path to upload.
                    if (getActivity() != null && (videoPath != null || mChat != null)) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Set before either branch runs, because postVideoResource and the
                                // parseM3u8 path started by the download both read nChat.
                                PrerollSelectFragment.this.nChat = nChat;
                                if (videoPath != null) {
                                    postVideoResource(videoPath);
                                } else {
                                    videoDowloader.download(mChat);
                                }
                            }
                        });
                    }
                } else {
                    showPrepareFailed();
                }
            }
        });
    }

    /**
     * Does nothing when the fragment is detached; otherwise, on the UI thread, it dismisses any
     * open dialog and shows the failure toast.
     */
    private void showPrepareFailed() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(activity, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initListView() {
        // Lays the preroll list out horizontally, one row of items.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        listView.setLayoutManager(layoutManager);
        adapter = new PrerollAdapter();
        listView.setAdapter(adapter);
        // On ret 1, and only while mActivity is set, the adapter is refreshed from chats on the UI
        // thread, and only when chats holds items.
        EventProxy.getInstance().command(channelId, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (chats != null && chats.size() > 0)
                                    adapter.appendData(chats);
                            }
                        });
                    }
                }
            }
        });
    }

    @Subscribe
    public void selectVideo(final PreRollSelectEvent event) {
        if (event != null) {
            mChat = event.chat;
            isSelect = event.isPlay;

            if (event.isPlay) {
                playVideo(event.url);
            } else {
                stopVideo();
            }
            // Posted for both play and stop, carrying the event's URL.
            EventBus.getBus().post(new PreRollSelectVis(event.url));
        }
    }

    /**
     * Playback is stopped and the player released only while playing, but the view is hidden in
     * every case.
     */
    private void stopVideo() {
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
            videoView.release(true);
        }
        videoView.setVisibility(View.GONE);
    }

    /**
     * Any running preview is stopped and released first, so only one stream plays in the shared
     * view.
     */
    private void playVideo(String url) {
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
            videoView.release(true);
        }
        videoView.setVisibility(View.VISIBLE);
        // The native player libraries are loaded before a path is set on the view.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        videoView.setVideoPath(url);
        videoView.start();
    }

    private void initView(View view) {
        back = (RoundedImageView) view.findViewById(R.id.back_fragment_preroll);
        goLive = (Button) view.findViewById(R.id.go_live);
        videoView = (IjkVideoView) view.findViewById(R.id.ijk_video_view);
        listView = (RecyclerView) view.findViewById(R.id.listview_preroll);
        preRollSelect = (RelativeLayout) view.findViewById(R.id.preroll_seslect);
        progressLayout = view.findViewById(R.id.progress_layout);
        progressBarView = (CircleProgressBar) view.findViewById(R.id.progress_bar_view);
        progressTipView = (TextView) view.findViewById(R.id.progress_tip_view);

        // A value without an http(s) prefix is treated as a channel id and shows the list; a URL
        // hides the list, preview and buttons and starts the download.
        if (!preRoll.startsWith("http://") && !preRoll.startsWith("https://")) {
            preRollSelect.setBackgroundResource(R.mipmap.bg_qrcode);
            // The text must be a decimal number, or Long.parseLong throws NumberFormatException.
            channelId = Long.parseLong(preRoll);
            initListView();
        } else {
            back.setVisibility(View.GONE);
            goLive.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            new MyAsyncTask().execute(preRoll);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here ends the event deliveries set up in onCreateView.
        EventBus.getBus().unregister(this);
        if (adapter != null) {
            // adapter exists only on the channel-id path, hence the null check.
            adapter.unBind();
        }
    }

    /**
     * Downloads the URL in preRoll to a fixed file and, on success, starts the upload path through
     * createChat.
     */
    class MyAsyncTask extends AsyncTask<String, Double, Boolean> {
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.preparing));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            URL url = null;
            HttpURLConnection connection = null;
            try {
                url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Allows 5 s to connect and 10 s between reads; failing to open the connection
                // returns false before any file is made.
                connection.setConnectTimeout(5 * 1000);
                connection.setReadTimeout(10 * 1000);
                connection.connect();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            connection.getContentLength();
            // The target name is fixed and the stream opens with append false, so each run
            // overwrites the last download.
            File file = new File(VIDEO_DOWNLOAD_FOLDER, "test.mp4");
            try {
                InputStream inputStream = connection.getInputStream();
                FileOutputStream fileOutputStream = new FileOutputStream(file, false);
                // Copies in 4 KB chunks until read returns -1.
                byte[] buffer = new byte[1024 * 4];
                int oneLength = 0;
                while ((oneLength = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, oneLength);
                }
                fileOutputStream.close();
                inputStream.close();
            } catch (Exception e) {
                // A partly written file is removed so a failed download leaves no test.mp4 behind.
                if (file.exists()) {
                    file.delete();
                }
                e.printStackTrace();
                return false;
            }

            return true;
        }


        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The dialog closes in both cases; a failed download is only logged and no chat is
            // created.
            progressDialog.dismiss();
            if (aBoolean) {
                Log.i(TAG, "下载文件成功");
                // This path names the same file the download just wrote.
                createChat(Environment.getExternalStorageDirectory().toString() + "/test.mp4");
            } else {
                Log.i(TAG, "下载文件失败");
            }
        }
    }

    private class PrerollAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        /**
         * Keeps only the most recently created holder, so unBind unregisters that one alone.
         */
        BaseViewHolder holder = null;

        public void unBind() {
            if (holder != null) {
                holder.unregister();
            }
        }

        public void appendData(List<Chat> chatData) {
            // An empty list adds nothing, but the adapter is still notified.
            if (chatData.size() > 0)
                chats.addAll(chatData);
            notifyDataSetChanged();
        }

        /**
         * Returns the taken time only when the last entry is a Comment; an empty list or any other
         * entry type gives null.
         */
        public Long getLastItemTime() {
            if (chats.size() > 0) {
                Entry entry = chats.get(chats.size() - 1);
                if (entry instanceof Comment)
                    return entry.getTakenTime();
                else
                    return null;
            }
            return null;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            holder = new PrerollHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_layout, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bindData(chats.get(position));
        }

        @Override
        public int getItemCount() {
            return chats.size();
        }
    }


    /**
     * 上传视频资源 ------------------------
     */
    private View progressLayout;

    private CircleProgressBar progressBarView;
    private TextView progressTipView;

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that built the fragment; the worker threads reach the views only through execute.
     */
    private ProgressHandler progressHandler = new ProgressHandler();

    /**
     * Message codes: 0 shows the panel at zero with a tip, 1 sets progress from arg1, 2 fills to
     * 100 with a tip, 3 hides the panel and toasts a failure, 4 hides it.
     */
    private class ProgressHandler extends Handler {

        public void execute(int action, int progress, String tip) {
            // Maps action to what, progress to arg1 and tip to obj; the arg2 slot is always 0.
            sendMessage(obtainMessage(action, progress, 0, tip));
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes 0 and 2 call toString on obj, so their tip must not be null; the callers pass
            // a string or "".
            if (msg.what == 0) {
                progressLayout.setVisibility(View.VISIBLE);
                progressBarView.setProgress(0);
                progressTipView.setText(msg.obj.toString());
            } else if (msg.what == 1) {
                progressLayout.setVisibility(View.VISIBLE);
                progressBarView.setProgress(msg.arg1);
            } else if (msg.what == 2) {
                progressBarView.setProgress(100);
                progressTipView.setText(msg.obj.toString());
            } else if (msg.what == 3) {
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(mActivity, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 4) {
                progressLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Works on the chat createChat already made, then chains compress, cut into HLS segments, and
     * upload, each step starting only after the one before succeeds.
     */
    private void postVideoResource(final String videoPath) {
        // The cache folder holds the compressed file and the per-chat segment folder.
        final File cacheDir = FileUtil.getDirectory("cache");
        new NextStepTask(nChat) {
            @Override
            public void nextStep() {
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }

                // Fixed name, so each run overwrites it; cutVideo deletes it once cutting ends.
                final String compressPath = new File(cacheDir, "compress.mp4").getAbsolutePath();
                compressVideo(videoPath, compressPath, new NextStepTask(nChat) {
                    @Override
                    public void nextStep() {

                        // One folder per chat ID, so uploadBroadcast can upload the whole folder
                        // as the broadcast's files.
                        File segDir = new File(cacheDir, "" + nChat.ID);
                        if (!segDir.exists()) {
                            segDir.mkdirs();
                        }

                        // The "-.m3u8" ending is what uploadBroadcast looks for to upload the
                        // index under a "-vod.m3u8" key.
                        final File indexFile = new File(segDir, nChat.ID + "-.m3u8");
                        cutVideo(compressPath, indexFile.getAbsolutePath(), true, new NextStepTask(nChat) {
                            @Override
                            void nextStep() {
                                // GoLiveEvent carries the video's length, as parseM3u8 sets it
                                // for a chosen chat.
                                prerollpos = new Float(FileUtil.statisticDurationTimeInM3u8(indexFile).floatValue() * 1000.0F).intValue();
                                uploadBroadcast(nChat, indexFile.getParentFile());
                            }
                        });
                    }
                });
            }
        }.nextStep();
    }

    /**
     * Uploads every file in the folder, sets chat fields from the uploaded keys, and reports
     * success or offers a retry once every file has reported back.
     */
    private void uploadBroadcast(final Chat chat, final File uploadFolder) {
        progressHandler.execute(0, 0, "Uploading");

        // Listed once at the start; the progress figures and completion counts are measured
        // against this count.
        final File[] itemFiles = uploadFolder.listFiles();
        final AtomicInteger successCount = new AtomicInteger(0);
        final AtomicInteger failedCount = new AtomicInteger(0);

        String keyRoot = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/";
        TransferMgr mgr = new TransferMgr(getActivity());
        mgr.setQueueListener(new TransferQueueListener() {
            @Override
            public void onSuccess(String id, String file, String key, Long size) {
                CLog.i(TAG, "Upload success : " + key);
                successCount.set(successCount.intValue() + 1);
                // Progress uses integer division, e.g. 3 of 8 files done gives 3*100/8 = 37.
                progressHandler.execute(1, successCount.intValue() * 100 / itemFiles.length, "");
                File fl = new File(file);
                // Each uploaded file is deleted at once, so a retry lists and resends only the
                // files still left.
                if (fl.exists()) {
                    fl.delete();
                }
                List<NameValue> data = NameValue.list();
                // A .jpg key sets the chat's fileurl and a .m3u8 key its pageurl; other files
                // change no fields.
                if (file.endsWith(".jpg")) {
                    data.add(new NameValue("fileurl", "http://" + TransferConfig.get().getS3Domain() + "/" + key));
                } else if (file.endsWith(".m3u8")) {
                    data.add(new NameValue("pageurl", "http://" + TransferConfig.get().getS3Domain() + "/" + key));
                }

                if (data.size() > 0) {
                    ChatProxy.getInstance().chatApi(null, chat.ID, data, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> list) {
                        }
                    });
                }

                // All files succeeding counts as success; any mix that still reaches the total
                // counts as failure.
                if (successCount.intValue() == itemFiles.length) {
                    progressHandler.execute(2, 100, "Upload completed");
                    completed(true);
                } else if (successCount.intValue() + failedCount.intValue() == itemFiles.length) {
                    completed(false);
                }
            }

            @Override
            public void onFailure() {
                failedCount.set(failedCount.intValue() + 1);
                if (successCount.intValue() + failedCount.intValue() == itemFiles.length) {
                    completed(false);
                }
            }

            // Runs on the UI thread; success deletes the folder, posts ChatChangedEvent(2, chat),
            // closes the dialog and posts GoLiveEvent, while failure asks whether to retry.
            public void completed(final boolean result) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            FileUtil.deleteDirectory(uploadFolder);
                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                            progressDialog.dismiss();
                            EventBus.getBus().post(new GoLiveEvent(chat.ID,prerollpos));
                        } else {
                            new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog)
                                    .setMessage(failedCount.intValue() + " segments upload failed.\nDo you want to try again?")
                                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // A retry starts over with fresh counters on whatever
                                            // files are still in the folder.
                                            uploadBroadcast(chat, uploadFolder);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            }

            @Override
            public void onProgress(int id, int percent) {

            }
        });

        for (File itemFile : itemFiles) {
            if (itemFile.getName().endsWith("-.m3u8")) {
                // For chat 77 the index 77-.m3u8 is uploaded as flash/<ACCOUNT_ID>/77-vod.m3u8,
                // the form used by the preroll page URL; other files keep their names.
                mgr.enqueue(chat.ID, keyRoot + itemFile.getName().replaceAll("-.m3u8", "-vod.m3u8"), itemFile.getAbsolutePath(), 0);
            } else {
                mgr.enqueue(chat.ID, keyRoot + itemFile.getName(), itemFile.getAbsolutePath(), 0);
            }
        }
    }

    /**
     * Runs the compressor on its own thread and calls runnable.nextStep only on success; a failure
     * sends code 3, which hides the panel and shows a toast.
     */
    private void compressVideo(String videoPath, String filePath, final NextStepTask runnable) {
        CLog.i(TAG, "Compress " + videoPath);

        final CompressWrapper comp = new CompressWrapper(getActivity());
        comp.setBitrate(512);
        comp.setPath(videoPath, filePath);
        comp.setOnProgressListener(new CompressWrapper.onProgressListener() {
            @Override
            public void onProgress(int progress) {
                progressHandler.execute(1, progress, "");
            }

            @Override
            public void onCompleted(boolean success, int time) {
                if (success) {
                    progressHandler.execute(2, 0, "Compress completed");
                    if (runnable != null) {
                        runnable.nextStep();
                    }
                } else {
                    progressHandler.execute(3, 0, "");
                }
            }
        });

        // startCompress runs off the calling thread; progress and completion reach the views
        // through progressHandler.
        Thread th = new Thread() {
            @Override
            public void run() {
                comp.startCompress();
            }
        };
        th.start();

        progressHandler.execute(0, 0, "Compressing");
    }

    /**
     * Cuts videoFile into segments listed in indexFile on a worker thread and calls
     * runnable.nextStep on success; the input file is deleted when cutting ends, whether it worked
     * or not.
     */
    private void cutVideo(final String videoFile, final String indexFile, final boolean wait, final NextStepTask runnable) {
        CLog.i(TAG, "Cut " + videoFile);
        final SegmentWrapper seg = new SegmentWrapper();
        seg.setDuration(1);
        seg.setOnProgressListener(new SegmentWrapper.onProgressListener() {
            @Override
            public void onProgress(int progress) {
                progressHandler.execute(1, progress, "");
            }

            @Override
            public void onCompleted(boolean success) {
                if (success) {
                    progressHandler.execute(2, 0, "Cut completed");
                    if (runnable != null) {
                        runnable.nextStep();
                    }
                } else {
                    progressHandler.execute(3, 0, "");
                }
                // Removes the compressed input once the segments exist or the cut failed, so it is
                // not left in the cache.
                File file = new File(videoFile);
                if (file.exists()) {
                    file.delete();
                }
            }
        });
        Thread th = new Thread() {
            @Override
            public void run() {
                List<NameValue> params = NameValue.list();
                // The media property is divided by 10000 and clamped up to 1, so a result of 0 is
                // sent as 1.
                int duration = MediaUtil.getMediaProperty(videoFile, 9, 0) / 10000;
                if (duration == 0) {
                    duration = 1;
                }
                params.add(new NameValue("photoid", duration));
                // Stores the value on the chat carried by runnable, so runnable must not be null
                // here.
                ChatProxy.getInstance().chatApi(null, runnable.nChat.ID, params, new ChatCallback() {
                    @Override
                    public void callback(Chat snippet, List<Comment> list) {
                        if (ret == 1) {
                            chatId = snippet.ID;
                            Log.e(TAG, "callback: ======" + chatId);
                        }
                    }
                });
                // When wait is true, the thread pauses 300 ms after sending the chat request and
                // before cutting starts.
                if (wait) {
                    try {
                        sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                seg.cutSegment(videoFile, indexFile);
            }
        };
        th.start();

        progressHandler.execute(0, 0, "Cutting");
    }

    /**
     * Chained step callback; nChat carries the chat the step works on, filled through the
     * constructor.
     */
    private abstract class NextStepTask {
        Chat nChat;

        public NextStepTask(Chat chat) {
            nChat = chat;
        }

        /**
         * The first step is called directly by postVideoResource; later steps run from the
         * compressor's or cutter's completion callback, only after success.
         */
        abstract void nextStep();
    }

}
