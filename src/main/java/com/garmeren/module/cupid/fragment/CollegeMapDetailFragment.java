/*
 * Shows a list of Event objects as a swipeable card stack that starts at a one-based index, with a
 * title reading "title   n/total" that follows the top card. mData and pageData are both given to
 * CollegeEventAdapter, and they are refilled together from events on swipe-clear, pull-to-refresh,
 * rotation and FilterCollegeRefresh posts from the bus. The left and right buttons pop the current
 * card from the adapter, then either request a share item and open the share sheet or forward the
 * card and record it as a favourite. The fragment also draws a QR code with the launcher icon in
 * its centre, and a long press saves it to a file and shares it. onCreate restores events before
 * onCreateView uses it, and the bus registration made there is undone in onDestroy.
 */
package com.garmeren.module.cupid.fragment;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.FilterCollegeRefresh;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.cupid.activity.FilterHomeDataActivity;
import com.garmeren.module.cupid.adapter.CollegeEventAdapter;
import com.garmeren.module.cupid.view.CardItemAnimator;
import com.garmeren.module.cupid.view.CardItemTouchHelperCallback;
import com.garmeren.module.cupid.view.CardLayoutManager;
import com.garmeren.module.cupid.view.OnSwipeListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CollegeMapDetailFragment extends Fragment {
    private static final String TAG = CollegeMapDetailFragment.class.getSimpleName();

    private ImageView rightBtn;

    private int collegeType;
    private int minSat;
    private int maxSat;
    private CollegeEventAdapter listAdapter;
    private RecyclerView listView;
    private EventActionBarHelper actionBarHelper;
    private Bundle savedInstanceState;
    private SwipeRefreshLayout refreshPullDownView;
    private LinearLayout bottomView;
    /**
     * Every method in this class clears and refills mData and pageData together from the same
     * events, so the adapter's two lists hold the same items after each of these updates.
     */
    List<Event> mData = new ArrayList<>();
    /**
     * Scratch list for screenChanged, which keeps the adapter's items here while both lists are
     * cleared; onConfigurationChanged empties it before each use.
     */
    final List<Event> data = new ArrayList<>();
    List<Event> pageData = new ArrayList<>();
    /**
     * Request code handed to FilterHomeDataActivity by the filter button, which onCreateView
     * hides.
     */
    private static final int MAP_COLLEGE_FILTER = 3;
    /**
     * Set by newInstance and also kept in the arguments Bundle as JSON, so a fragment that the
     * system recreates reads it back in onCreate.
     */
    private List<Event> events;
    /**
     * One-based position of the first card, read from the "index" argument in onCreateView; index
     * 3 with 5 events starts at events.get(2) and the title ends in "3/5".
     */
    private int index;
    private ImageView ivQrCode;
    private Bitmap qrCodeBitmap;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, and any
     * message sets the finished QR bitmap on ivQrCode.
     */
    private Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ivQrCode.setImageBitmap(qrCodeBitmap);
        }
    };

    /**
     * Built in initInfo with the adapter and mData; it reports swipes to the listener set there.
     */
    private CardItemTouchHelperCallback cardCallback;

    /**
     * The list is kept on the instance and also written as JSON into the arguments with the index,
     * so a recreated fragment can rebuild it.
     */
    public static CollegeMapDetailFragment newInstance(List<Event> events, int index) {
        CollegeMapDetailFragment fragment = new CollegeMapDetailFragment();
        fragment.events = events;
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putString("events", new Gson().toJson(events));
        fragment.setArguments(args);
        return fragment;
    }

    private int tileWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // events is null when the system recreated the fragment without newInstance; the TypeToken
        // keeps the element type so Gson builds Event objects rather than generic maps.
        if (events == null) {
            events = new Gson().fromJson(getArguments().getString("events"), new TypeToken<List<Event>>() {
            }.getType());
        }
        // Registration lets whenDataNeedFilter receive FilterCollegeRefresh posts; onDestroy
        // undoes it.
        EventBus.getBus().register(this);
        tileWidth = SystemUtil.getScreenWidth(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_college, container, false);
        setHasOptionsMenu(true);
        // Read before initInfo and the action bar helper, which both index events with index-1.
        index = getArguments().getInt("index", 0);
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        refreshPullDownView = (SwipeRefreshLayout) view.findViewById(R.id.refresh_pull_down_view);
        bottomView = (LinearLayout) view.findViewById(R.id.bottom_view);
        ivQrCode = (ImageView) view.findViewById(R.id.iv_qr_code);

        // Must run after the views above are found, because it sets the adapter on listView and a
        // long-press listener on ivQrCode.
        initInfo(savedInstanceState);
        // The helper starts on the first shown card; onSwiped later points it at the next card
        // with setmEvent.
        actionBarHelper = new EventActionBarHelper(getActivity(), events.get(index-1));
        actionBarHelper.loadView(view);

        actionBarHelper.setBackgroundColor(getResources().getColor(R.color.barTint));
        actionBarHelper.configTopPanelUI(false);
        actionBarHelper.setTitle(events.get(index-1).getTitle() + "   " + index + "/" + events.size());

        View filterBtn = view.findViewById(R.id.filter_btn);
        // The button is hidden, but its click listener is still set below.
        filterBtn.setVisibility(View.GONE);
        View leftBtn = view.findViewById(R.id.left_btn);
        rightBtn = (ImageView) view.findViewById(R.id.right_btn);
        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterHomeDataActivity.goActivty(getActivity(), MAP_COLLEGE_FILTER);
            }
        });
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popItem hands the current card to the callback; a null card means there is
                // nothing to share, and the click does nothing more.
                listAdapter.popItem(new CollegeEventAdapter.PopCurrentItemCallBack() {

                    @Override
                    public void popCurrentItem(final Event event) {
                        if (event != null) {
                            ChatProxy.getInstance().newShareItem(1470426L, event.ID, event.getAccountName(), event.getContent(), 0,
                                    new ChatCallback() {

                                        @Override
                                        public void callback(Chat chat, List<Comment> comments) {
                                            // The reply comes back after the request, and by then
                                            // the fragment may be detached, so getActivity() can
                                            // be null.
                                            if (getActivity() == null) return;
                                            // ret equal to 1 is the success case, and every proxy
                                            // callback in this class checks for it.
                                            if (ret == 1 && chat != null) {
                                                String title = chat.getAccountName() + " is live on " +
                                                        getActivity().getResources().getString(R.string.app_name);
                                                String description = TextUtils.isEmpty(event.getAccountName()) ? event.getContent() :
                                                        event.getContent();
                                                String lnkUrl = chat.getShareUrl();
                                                String user = chat.getAccountName();
                                                // author is the signed head-icon URL of the card's
                                                // account, or null when FaceLoader returns an empty
                                                // URL.
                                                String author = TextUtils.isEmpty(FaceLoader.getHeadIconUrl(event.AccountID)) ? null : TransferMgr.signUrl(FaceLoader.getHeadIconUrl(event.AccountID));
                                                final ShareEntry entry = new ShareEntry(5, title, description, lnkUrl, "",
                                                        user, author, null);
                                                // The share sheet is posted through runOnUiThread so
                                                // it opens on the main thread, whatever thread the
                                                // callback runs on.
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ShareHelper.sendShare(getActivity(), entry);
                                                    }
                                                });
                                            }
                                        }
                                    });
                        }
                    }
                });
            }
        });
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listAdapter.popItem(new CollegeEventAdapter.PopCurrentItemCallBack() {
                    @Override
                    public void popCurrentItem(final Event event) {
                        if (event != null) {
                            // On success the card's id is saved with CacheMap.saveFavItemId, and
                            // onSwiped reads that record to show the pressed icon when the card
                            // comes up again.
                            EventProxy.getInstance().forwardItem(138529L,event.getId(),6, new BaseCallback() {
                                @Override
                                public void callback() {
                                    if (getActivity() == null) return;
                                    if(ret == 1){
                                        CacheMap.saveFavItemId(getActivity(),event.getId());
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Only the icon changes here; onSwiped is the code
                                                // that disables the button for saved favourites.
                                                rightBtn.setImageResource(R.mipmap.like_college_pressed);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });



        return view;
    }

    private void initInfo(Bundle bundle){


        // Swiped cards take 500 ms to leave through CardItemAnimator.
        listView.setItemAnimator(new CardItemAnimator());
        listView.getItemAnimator().setRemoveDuration(500);

        // Clearing first keeps a repeated call from appending a second copy of the events.
        pageData.clear();
        mData.clear();
        if(events.size()>0){
            ActionBar actionBar = ((DefaultActivity) getActivity()).getSupportActionBar();
            actionBar.hide();
            if (actionBar != null) {
                ((DefaultActivity) getActivity()).setActionBarTitle(events.get(index-1).getTitle() + "   " + index + "/" + events.size());
            }
        }
        // Copies from the one-based index to the end: index 2 with 4 events adds events 1 to 3, so
        // three cards. Earlier events appear only after a refresh, swipe-clear or filter refills
        // the lists from all events.
        for (int i = index-1; i < events.size(); i++){
            mData.add(events.get(i));
            pageData.add(events.get(i));
        }
        listAdapter = new CollegeEventAdapter(mData, pageData, getActivity(), bundle);
        // The adapter chooses its layout from this flag, and screenChanged updates it on rotation.
        boolean needLandscape = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        listAdapter.setType(needLandscape);
        listView.setAdapter(listAdapter);


        // The callback receives mData only; pageData is not passed to it.
        cardCallback = new CardItemTouchHelperCallback<Event>(listView.getAdapter(), mData);

        cardCallback.setOnSwipedListener(new OnSwipeListener<Event>() {
            @Override
            public void onSwiping(RecyclerView.ViewHolder viewHolder, float ratio, int direction) {

            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, Event o, int direction) {
                // The next card is the event after the swiped one in the full list, and its
                // one-based number is indexOf(o)+2. Swiping events.get(1) of 5 shows events.get(2)
                // as "3/5". When the swiped card is the last event, nothing is updated. indexOf
                // finds the first element equal to o.
                if(events.indexOf(o)+1 < events.size()){
                    // The like button is disabled only when the next event's id is saved as a
                    // favourite and is greater than zero; otherwise the plain icon returns and the
                    // button is enabled.
                    if(CacheMap.hasFavItemId(getContext(),events.get(events.indexOf(o)+1).getId())&&(events.get(events.indexOf(o)+1).getId()>0)){
                        rightBtn.setImageResource(R.mipmap.like_college_pressed);
                        rightBtn.setEnabled(false);
                    }else {
                        rightBtn.setImageResource(R.mipmap.college_like_icon);
                        rightBtn.setEnabled(true);
                    }
                    ActionBar actionBar = ((DefaultActivity) getActivity()).getSupportActionBar();
                    actionBar.hide();
                    if (actionBar != null) {
                        int i = events.indexOf(o)+2;
                        actionBarHelper.setTitle(events.get(events.indexOf(o)+1).getTitle() + "   " + i + "/" + events.size());
                        actionBarHelper.setmEvent(events.get(events.indexOf(o)+1));
                        ((DefaultActivity) getActivity()).setActionBarTitle(events.get(events.indexOf(o)+1).getTitle() + "   " + i + "/" + events.size());
                    }
                }
            }

            @Override
            public void onSwipedClear() {
                mData.clear();
                pageData.clear();
                mData.addAll(events);
                pageData.addAll(events);
                listAdapter.notifyDataSetChanged();
                if(mData.size()>0){
                    actionBarHelper.setTitle(mData.get(0).getTitle() + "   " + 1 + "/" + mData.size());
                    ActionBar actionBar = ((DefaultActivity) getActivity()).getSupportActionBar();
                    actionBar.hide();
                    if (actionBar != null) {
                        ((DefaultActivity) getActivity()).setActionBarTitle(mData.get(0).getTitle() + "   " + 1 + "/" + mData.size());
                    }
                }
            }
        });

        final ItemTouchHelper touchHelper = new ItemTouchHelper(cardCallback);
        final CardLayoutManager cardLayoutManager = new CardLayoutManager(listView, touchHelper);
        listView.setLayoutManager(cardLayoutManager);
        touchHelper.attachToRecyclerView(listView);

        // The listener always returns false, so the long click is not consumed, whether or not the
        // share starts.
        ivQrCode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (qrCodeBitmap == null || qrCodeBitmap.isRecycled()) {
                    return false;
                }

                // The bitmap is saved under the same file name on each long press, and that path
                // is sent as the share's author field.
                final File directory = FileUtil.getDirectory("picture");
                directory.mkdirs();
                final File file = new File(directory, "qrcode.jpg");
                FileUtil.saveBitmap(qrCodeBitmap, file);
                // The profile of the signed-in account supplies the name used in the share title.
                UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1) {
                                    String title = event.getAccountName() + " share " + getActivity().getResources().getString(R.string.app_name) + " with you";
                                    String description = TextUtils.isEmpty(event.getAccountName()) ? event.getContent() :
                                            event.getContent();
                                    String image = "http://app.sample.example/conf/" + AppConfiguration.get().APP + ".html";
                                    String user = event.getAccountName();
                                    String author = file.getAbsolutePath();
                                    final ShareEntry entry = new ShareEntry(5, title, description, image, "",
                                            user, author, null);
                                    ShareHelper.sendShare(getActivity(), entry);
                                }
                            }
                        });
                    }
                });
                return false;
            }
        });

        // Pull-to-refresh puts every event back in both lists, which discards the starting index
        // and any filter.
        refreshPullDownView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mData.clear();
                pageData.clear();

                mData.addAll(events);
                pageData.addAll(events);

                listAdapter.notifyDataSetChanged();
            }
        });



        // The app icon is placed in the middle of the QR code
        Bitmap qrCodeHeader = BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.ic_launcher);
        // Re-encoding the launcher icon as PNG at quality 100 and decoding it gives a new Bitmap,
        // which createQRCode uses as the centre logo.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        qrCodeHeader.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] headImage = baos.toByteArray();
        Bitmap qrHeaderBitmap = BitmapFactory.decodeByteArray(headImage, 0, headImage.length);
        String qrContent = "http://app.sample.example/conf/" + AppConfiguration.get().APP + ".html";
        // The QR code is a square 200 dp on each side, converted to pixels for this screen.
        int qrCodeDimension = Util.dip2px(getContext(), 200);
        qrCodeBitmap = EncodingUtils.createQRCode(qrContent, qrCodeDimension, qrCodeDimension, qrHeaderBitmap);
        // If encoding fails, no message is sent and ivQrCode keeps its current image.
        if (qrCodeBitmap == null || qrCodeBitmap.isRecycled()) {
            return;
        }
        imageHandler.sendEmptyMessage(0);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionBarHelper != null) {
            actionBarHelper.onDestroy();
        }
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // data must be emptied first, or each rotation would add the previous items again.
        data.clear();
        screenChanged(newConfig);
    }

    private void screenChanged(Configuration newConfig) {
        // Copies the adapter's current items before both lists are cleared, then restores the same
        // items and switches the layout to the new orientation.
        data.addAll(listAdapter.getData());
        mData.clear();
        pageData.clear();
        listAdapter.notifyItemRangeRemoved(0, listAdapter.getItemCount());
        mData.addAll(data);
        pageData.addAll(data);
        boolean needLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        listAdapter.setType(needLandscape);
        listAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void whenDataNeedFilter(FilterCollegeRefresh event) {
        // Posts with isSave set are ignored. An event is kept only when TotalLike is within
        // [minSat, maxSat], InviteFlag matches collegeType (0 matches any), and its distance
        // truncated to int is at least distanceFilter. With a filter of 10, a distance of 7.9
        // becomes 7 and the event is skipped.
        if (!event.isSave) {
            int distanceFilter = event.distance;
            collegeType = event.collegeType;
            minSat = event.minSat;
            maxSat = event.maxSat;
            mData.clear();
            pageData.clear();
            for (int i = 0; i < events.size(); i++) {
                double dist = Util.distance(events.get(i).getLat(), events.get(i).getLng(), AppConfiguration.get().lat, AppConfiguration.get().lng);
                int distance = (int) dist;
                if (events.get(i).TotalLike < minSat || events.get(i).TotalLike > maxSat) {
                    continue;
                }
                if (collegeType != 0 && events.get(i).InviteFlag != collegeType) {
                    continue;
                }
                if (distanceFilter > distance){
                    continue;
                }
                mData.add(events.get(i));
                pageData.add(events.get(i));
            }
            // When nothing passes the filter, Ok refills both lists with all events and Cancel
            // leaves the stack empty.
            if (mData.size() == 0) {
                AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.GarmerenDialog)
                        .setTitle("Tip")
                        .setMessage("Sorry , No qualified data , Do you need to refresh all the data?")
                        .setIcon(R.mipmap.shame)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mData.addAll(events);
                                pageData.addAll(events);
                                listAdapter.notifyDataSetChanged();
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
            // This runs as soon as the dialog is shown, before the user answers it.
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The helper is null if onCreateView never ran.
        if (actionBarHelper != null) {
            actionBarHelper.onResume();
        }
    }
}
