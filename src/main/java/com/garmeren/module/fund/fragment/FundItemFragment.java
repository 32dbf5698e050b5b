/*
 * Shows one fund as a scrolling list: the fund itself first, then pages of its comments, with a
 * bottom bar of actions whose buttons depend on whether the signed-in account owns the fund. The
 * fund id comes from the arguments, the fund is fetched in onViewCreated, and only after that
 * arrives do the action bar, the bottom bar and the first comment page load, so every path that
 * reads fund runs after that callback. Scrolling near the end pages in more comments, guarded by
 * isLoadMore. Updates written by the owner come back through onActivityResult, have any media
 * uploaded first, and are then posted as a chat.
 */
package com.garmeren.module.fund.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.fragments.BaseItemFragment;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.module.fund.activity.CreateDonateActivity;
import com.garmeren.module.fund.adapter.ContentListAdapter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FundItemFragment extends BaseItemFragment {
    private static final String TAG = "FundItemFragment";
    /**
     * The views are found once in onCreateView and changed later on the UI thread from network
     * callbacks, once the fund has loaded.
     */
    private View chatBtn;
    private View donateBtn;
    private View donateSeparetor;
    private View updateBtn;
    private View updateSeparetor;
    private View botBtn;
    private View bottomBar;

    private RecyclerView listView;
    private ContentListAdapter listAdapter;

    /**
     * Set by getInstance, or read back from the arguments in onCreate when the instance was
     * recreated without it.
     */
    private Long fundId;
    /**
     * Stays null until getEvent in onViewCreated returns, so the room buttons check it before
     * reading transfer info.
     */
    private Event fund;

    /**
     * Starts true so scrolling cannot request a page before the first loadMore has returned; it
     * stays true once a page comes back empty, which stops further paging.
     */
    private boolean isLoadMore = true;

    /**
     * The next page number sent with each comment request, raised by one after every successful
     * response.
     */
    private int pageCount = 1;

    private EventActionBarHelper actionBarHelper;

    /**
     * fundId is set on the instance and also kept in arguments, so it is restored if the system
     * recreates this fragment from saved state.
     */
    public static FundItemFragment getInstance(Long fundId) {
        FundItemFragment fragment = new FundItemFragment();
        fragment.fundId = fundId;
        Bundle args = new Bundle();
        args.putSerializable("fundId", fundId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(fundId == null && getArguments() != null){
            fundId = (Long) getArguments().getSerializable("fundId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fund_item, container, false);

        chatBtn = view.findViewById(R.id.chat_btn);
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(fund != null && fund.hasTransferInfo("chatRoom")){
                    // The chatRoom transfer value is parsed as a long room id; RoomActivity opens
                    // that room.
                    RoomActivity.goActivity(getActivity(), Long.parseLong(fund.getTransferInfo("chatRoom")));
                }
            }
        });

        donateBtn = view.findViewById(R.id.donate_btn);
        donateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the donate screen for this fund's ID.
                CreateDonateActivity.createDonate(getActivity(), fund.ID);
            }
        });
        donateSeparetor = view.findViewById(R.id.donate_separetor);
        updateBtn = view.findViewById(R.id.update_btn);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The update's text comes back to onActivityResult as request 38.
                startActivityForResult(new Intent(getActivity(), ContainerActivity.class).putExtra("flag", ContainerActivity.FRAGMENT_ENTER_TEXT).putExtra("title", "Update"), 38);
            }
        });
        updateSeparetor = view.findViewById(R.id.update_separetor);
        botBtn = view.findViewById(R.id.bot_btn);
        botBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(fund != null && fund.hasTransferInfo("newsRoom")){
                    // Same as the chat button, but uses the newsRoom transfer value.
                    RoomActivity.goActivity(getActivity(), Long.parseLong(fund.getTransferInfo("newsRoom")));
                }
            }
        });
        bottomBar = view.findViewById(R.id.bottom_bar);

        listView = (RecyclerView)view.findViewById(R.id.list_view);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);

        // The screen width is handed to the adapter, along with the list view itself.
        int width = SystemUtil.getScreenWidth(getActivity());
        listAdapter = new ContentListAdapter(getActivity(), listView, width);
        listView.setAdapter(listAdapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // load the next page when scrolling down near the end of the list
                int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
                // With 20 items, a last visible position of 18 or 19 while moving down (dy > 0)
                // meets the test; scrolling up never triggers a load.
                if (lastVisibleItemPosition >= mLayoutManager.getItemCount() - 2 && dy > 0) {
                    if(!isLoadMore){
                        // The adapter's last item time is the cursor for the next page.
                        loadMore(listAdapter.getLastItemTime());
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        EventProxy.getInstance().getEvent(fundId, new EventCallback() {
            @Override
            public void callback(final Event item) {
                // The callback may arrive after the fragment has left its activity, so a null
                // activity drops the result instead of touching views.
                if(ret == 1 && item != null && getActivity() != null){
                    fund = item;
                    // The fund is also stored as the base class's mItem.
                    mItem = item;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionBarHelper = new EventActionBarHelper(getActivity(), fund);
                            actionBarHelper.loadView(view);
                            actionBarHelper.setBackgroundColor(getResources().getColor(R.color.barTint));
                            actionBarHelper.configTopPanelUI(false);
                            actionBarHelper.setTitle(fund.DeviceName);

                            bottomBar.setVisibility(View.VISIBLE);

                            // Owner check: the owner sees the update button, anyone else sees the
                            // donate button, and each hides the matching separator.
                            if(fund.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()){
                                donateBtn.setVisibility(View.GONE);
                                donateSeparetor.setVisibility(View.GONE);
                            }else{
                                updateBtn.setVisibility(View.GONE);
                                updateSeparetor.setVisibility(View.GONE);
                            }

                            listAdapter.setFund(fund);
                            // The fund goes in as the list's first entry; loadMore(null) then
                            // requests the newest page of comments with no time cursor.
                            listAdapter.appendData(fund);
                            loadMore(null);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if(actionBarHelper != null){
            actionBarHelper.onResume();
        }
    }

    @Override
    public void onDestroy() {
        if(actionBarHelper != null){
            actionBarHelper.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; cancelled or other results are ignored for both request
        // codes.
        switch (resultCode)
        {
            case Activity.RESULT_OK:
                if(requestCode == 38){
                    String message = data.getStringExtra("text");
                    final String coverPath = data.getStringExtra("coverPath");
                    final String videoPath = data.getStringExtra("videoPath");
                    // Media is uploaded first when a cover or video path is present; with neither
                    // the update is posted straight away.
                    if(!TextUtils.isEmpty(coverPath) || !TextUtils.isEmpty(videoPath)){
                        uploadUpdateFile(message, coverPath, videoPath);
                    }else{
                        addUpdateItem(message, coverPath, videoPath);
                    }
                }else if(requestCode == 37){
                    String json = data.getStringExtra("COMMENT_JSON");
                    Comment comment = new Gson().fromJson(json, Comment.class);
                    if(listAdapter.getHeader() != null){
                        listAdapter.getHeader().updateAmount(comment.PhotoID.intValue());
                    }
                    listAdapter.appendData(comment);
                }
                break;
        }
    }

    /**
     * Uploads the cover and/or video through one TransferMgr, then posts the update with the
     * uploaded URLs in place of the local paths.
     */
    private void uploadUpdateFile(final String message, final String coverPathRef, final String videoPath) {
        // Counts how many files were enqueued; the listener compares its success count to this to
        // know when every upload is done.
        final AtomicInteger fileCount = new AtomicInteger(0);
        // Filled with the uploaded cover URL; if no cover was sent it stays empty and "" is
        // posted.
        final StringBuffer coverPathTmp = new StringBuffer();
        final StringBuffer videoPathTmp = new StringBuffer();
        final TransferMgr transferMgr = new TransferMgr(getContext());
        transferMgr.setQueueListener(new TransferQueueListener() {
            int successCount = 0;
            int failureCount = 0;

            @Override
            public void onSuccess(String TAG, String filePath, String key, Long fileSize) {
                ++successCount;
                // The finished upload is matched to cover or video by comparing its local path
                // with the paths given to this method.
                if(filePath.equals(coverPathRef)){
                    coverPathTmp.append("http://" + TransferConfig.get().getS3Bucket() + "/" + key);
                }else if(filePath.equals(videoPath)){
                    videoPathTmp.append("http://" + TransferConfig.get().getS3Bucket() + "/" + key);
                }
                onComplete();
            }

            @Override
            public void onFailure() {
                ++failureCount;
                onComplete();
            }

            // Two files, both succeed: after the first, 1 != 2 and there are no failures, so
            // nothing happens; after the second, 2 == 2 and the update is posted. If one has
            // failed, a toast is shown instead and no update is posted.
            private void onComplete() {
                if(successCount == fileCount.get()){
                    addUpdateItem(message, coverPathTmp.toString(), videoPathTmp.toString());
                }else if(failureCount > 0){
                    if(getActivity() != null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Upload failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }

            @Override
            public void onProgress(int i, int i1) {

            }
        });
        // One timestamp names both files; the .jpg and .mp4 extensions keep their storage paths
        // distinct.
        Long key = System.currentTimeMillis();
        if(!TextUtils.isEmpty(coverPathRef)){
            // Storage path is flash/<account id>/<timestamp>.jpg.
            String s3Path = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + key + ".jpg";
            transferMgr.enqueue(key, s3Path, coverPathRef, 1);
            fileCount.set(fileCount.get() + 1);
        }

        if(!TextUtils.isEmpty(videoPath)){
            String s3Path = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + key + ".mp4";
            transferMgr.enqueue(key, s3Path, videoPath, 1);
            fileCount.set(fileCount.get() + 1);
        }
    }

    /**
     * Posts the update as a type 33 chat to this fund, with the message, the cover as fileurl and
     * the video as pageurl.
     */
    private void addUpdateItem(String message, String coverPathRef, String videoPath){
        List<NameValue> datas = NameValue.list();
        datas.add(new NameValue("message", message));
        datas.add(new NameValue("fileurl", coverPathRef));
        datas.add(new NameValue("pageurl", videoPath));
        datas.add(new NameValue("type", Integer.valueOf(33)));
        ChatProxy.getInstance().chatApi(fundId, null, datas, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> top) {
                if(ret == 1 && chat != null && getActivity() != null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On success only the header's item count goes up by one and a toast
                            // is shown; the update is not added to the list here.
                            listAdapter.getHeader().updateItemCount(1);
                            Toast.makeText(getActivity(), "Add updates success", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs the fund's iCMD command, or ":" when the fund has none, and appends the chats it
     * returns to the list; fund must already be loaded.
     */
    private void loadList(){
        String iCMD = ":";
        if(fund.hasTransferInfo("iCMD")){
            iCMD = fund.getTransferInfo("iCMD");
        }
        EventProxy.getInstance().command(fundId, iCMD, null, null, new CommandCallback() {
            @Override
            public void callback() {
                // An empty result adds nothing.
                if(ret == 1 && getActivity() != null && chats.size() > 0){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<Entry> chatList = new ArrayList<>();
                            for(Chat chat: chats)
                            {
                                chatList.add(chat);
                            }
                            listAdapter.appendDatas(chatList);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches one page of up to 20 comments for this fund, older than lastItemTime when it is
     * given, and appends them on the UI thread.
     */
    private void loadMore(Long lastItemTime){
        isLoadMore = true;
        // The cursor is one below the given time, so for 1000 the request uses 999. The boolean
        // tells the server whether the viewer owns the fund, comparing account ids as ints.
        CommentProxy.getInstance().getList(fund.getId(), fund.getId(), 1, lastItemTime == null? null: (Long)(lastItemTime - 1), fund.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue(), 20, pageCount, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                if(ret == 1){
                    pageCount++;
                    if(getActivity() != null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                List<Entry> entrys = new ArrayList<>();
                                for(Comment comment: comments){
                                    entrys.add(comment);
                                }
                                listAdapter.appendDatas(entrys);
                            }
                        });
                    }
                    // An empty page returns before isLoadMore is cleared, so scrolling stops
                    // asking for more.
                    if(comments.size() == 0){
                        return;
                    }
                }
                // Reached after a non-empty page and also after a failed request, so the next
                // scroll near the end retries.
                isLoadMore = false;
            }
        });
    }
}
