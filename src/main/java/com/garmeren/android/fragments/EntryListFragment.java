/*
 * Shows one channel's entries in a RecyclerView grid and plays audio streams on request.
 * onCreateView builds the adapter and a GridLayoutManager, and when a channel is present bindEvent
 * reads its transfer info ("Style", "Column", "scrollStyle", "iPlay") to choose orientation, span
 * count, list height, tile width and an optional autoplay header. The fragment is on the shared
 * Otto bus from onCreate to onDestroy: SetListDataEvent replaces the adapter data, and ZorroEvent
 * drives one lazily created MediaPlayer, resets entry states and posts RadioStationEvent to report
 * playing or stopped. onCreate also starts the AWS mobile client and builds the DynamoDB mapper
 * that readNews uses.
 */
package com.garmeren.android.fragments;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.AWSStartupHandler;
import com.amazonaws.mobile.client.AWSStartupResult;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.events.broadcast.RadioStationEvent;
import com.garmeren.android.fragments.helper.FootObject;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.AutoplayView;
import com.garmeren.module.ibaa.RadioUrls;
import com.garmeren.module.zorro.event.ZorroEvent;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.List;

/**
 * The Entry as List
 */
public class EntryListFragment extends Fragment implements ShowEntryListFragment {

    /**
     * Set only by newInstance; while it is null, bindEvent is skipped in onCreateView and
     * onConfigurationChanged returns at once.
     */
    private Event mChannel;

    private RecyclerView mListView;
    private MainListAdapter mListAdapter;
    private GridLayoutManager mLayoutManager;
    private MediaPlayer player;
    /**
     * Overridden by the channel's "Column" value; the grid's span count is always column +
     * orientWeight.
     */
    private int column = 1;
    //横屏时额外增加的列数，默认为0
    private int orientWeight = 0;

    public static EntryListFragment newInstance(Event channel) {
        EntryListFragment fragment = new EntryListFragment();
        fragment.mChannel = channel;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getBus().register(this);

        // initialize completes asynchronously, so dynamoDBMapper stays null until onComplete has
        // run.
        AWSMobileClient.getInstance().initialize(getActivity(), new AWSStartupHandler() {
            @Override
            public void onComplete(AWSStartupResult awsStartupResult) {
                AmazonDynamoDBClient dynamoDBClient = new AmazonDynamoDBClient(AWSMobileClient.getInstance().getCredentialsProvider());
                dynamoDBMapper = DynamoDBMapper.builder()
                        .dynamoDBClient(dynamoDBClient)
                        .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                        .build();
            }
        }).execute();
    }

    DynamoDBMapper dynamoDBMapper;


    /**
     * Loads a RadioUrls item with a fixed key through the mapper and logs its URL. The load runs
     * on a new thread because Android forbids network calls on the main thread.
     */
    public void readNews() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final RadioUrls rurls = dynamoDBMapper.load(
                        RadioUrls.class,
                        35603);
                Log.d( "News Item:", rurls.getUrl());


            }
        }).start();
    }

    /**
     * Holds the flag of the last ZorroEvent that got past the stop branch in playzorrolive.
     */
    int flag=0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_entry_list, container, false);


        mListView = (RecyclerView) view.findViewById(R.id.list_view);
        mListAdapter = new MainListAdapter(getActivity());
        mLayoutManager = new GridLayoutManager(getContext(), 1);
        // The autoplay header and the footer span the whole row, ordinary entries take one cell.
        // Example: column 2 in landscape (orientWeight 1) gives a span count of 3, so a header
        // gets span 3 and an entry gets 1.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                Entry entry = mListAdapter.getItem(position);
                if(entry instanceof MainListAdapter.AutoplayObject || entry instanceof FootObject){
                    return column + orientWeight;
                }
                return 1;
            }
        });
        mListView.setLayoutManager(mLayoutManager);

        // bindEvent runs before setAdapter, so the adapter's style, tile width and autoplay object
        // are set before the first bind.
        if (mChannel != null) {
                bindEvent();
        }
        mListView.setAdapter(mListAdapter);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mChannel == null) {
            return;
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
        // Vertical grids add one column in landscape: with column 2 the span is 3 in landscape and
        // 2 in portrait, and the height stays at 250dp. Horizontal lists keep their span and
        // orientWeight.
        if (!"1".equals(mChannel.getTransferInfo("scrollStyle"))) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientWeight = 1;
            } else {
                orientWeight = 0;
            }
            mLayoutManager.setSpanCount(column + orientWeight);
            lp.height = Util.dip2px(getActivity(), 250);
        } else {
            // Height is one tile's width plus 10dp: on a 1080px-wide screen with column 3 that is
            // 360px plus dip2px(10).
            lp.height = (SystemUtil.getScreenWidth(getActivity()) / (column + orientWeight) + Util.dip2px(getActivity(), 10));
        }
        // Tile width is the screen width divided by the span, for example 1080 / 3 = 360px.
        mListAdapter.setTileWidth(SystemUtil.getScreenWidth(getActivity()) / (column + orientWeight));
        mListAdapter.notifyDataSetChanged();
    }

    private void bindEvent() {
        mListAdapter.setMainEvent(mChannel);
        int style = 1;
        // A value that is not a number makes parseInt throw NumberFormatException; without the
        // key, style stays 1.
        if (mChannel.hasTransferInfo("Style")) {
            style = Integer.parseInt(mChannel.getTransferInfo("Style"));
        }


        if (mChannel.hasTransferInfo("Column")) {
            // column must be at least 1, because the screen width is divided by column +
            // orientWeight below.
            column = Integer.parseInt(mChannel.getTransferInfo("Column"));
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
        //设置显示方向（水平|垂直）
        if ("1".equals(mChannel.getTransferInfo("scrollStyle"))) {
            // A horizontal list is a single row that scrolls sideways, so the span count is fixed
            // at 1.
            mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mLayoutManager.setSpanCount(1);
            if (mChannel.StartUp == 55) {
                // When StartUp is 55 the row gets a fixed 210dp height, and colour 0 is fully
                // transparent.
                lp.height = (Util.dip2px(getActivity(), 210));
                //透明背景
                mListView.setBackgroundColor(0);
            } else {
                lp.height = (SystemUtil.getScreenWidth(getActivity()) / (column + orientWeight) + Util.dip2px(getActivity(), 10));
            }
        } else {
            // A vertical list is a grid of column + orientWeight cells per row with a fixed 250dp
            // height.
            mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mLayoutManager.setSpanCount(column + orientWeight);
            lp.height = Util.dip2px(getActivity(), 250);
        }
        mListAdapter.setStyle(style);
        mListAdapter.setTileWidth(SystemUtil.getScreenWidth(getActivity()) / (column + orientWeight));
        // Called last; it only adds the autoplay header when the channel has "iPlay".
        configAutoplay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate; the player is released and dropped so that no
        // native media resources stay held.
        EventBus.getBus().unregister(this);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Subscribe
    public void whenSetListData(SetListDataEvent event) {
        setDatas(event.datas);
    }

    @Subscribe
    public void playzorrolive(ZorroEvent ev){
        // Stop branch: taken when a flag -1 event is for another channel, or when followID is 0.
        // Example: in channel 7, followID 9 with flag -1 stops everything, while followID 7 with
        // flag -1 goes on to play. Every entry's state is reset to 0, the global playing id is
        // cleared only for followID 0, and listeners are told playback stopped.
        if((ev.followID!=mChannel.ID&&ev.flag == -1)||ev.followID==0){
            for(int i=0;i<mListAdapter.list.size();i++){
                mListAdapter.list.get(i).state = 0;
            }
            if(ev.followID==0) {
                AppConfiguration.get().isPlayingID = 0L;
            }
            mListAdapter.notifyDataSetChanged();
            if(player!=null&&player.isPlaying()){
                player.stop();
                player.reset();
            }
            EventBus.getBus().post(new RadioStationEvent(false,ev.followID));
            return;
        }
        flag = ev.flag;
        // Only flag -1 touches the player; any other flag for this channel is just recorded in
        // flag.
        if(ev.flag == -1) {
            if(player==null){
                player = new MediaPlayer();
            }
            if(player.isPlaying()){
                player.stop();
            }
            // reset returns the MediaPlayer to its idle state, the only state in which
            // setDataSource is allowed.
            player.reset();
            if(ev.isPlay) {
                try {
                    player.setDataSource(ev.url);
                    // prepareAsync returns at once; the listener starts playback and announces it
                    // only after preparation finishes.
                    player.prepareAsync();
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            player.start();
                            EventBus.getBus().post(new RadioStationEvent(true,ev.followID));
                        }
                    });
                } catch (IOException e) {
                    // If setDataSource fails, the error is only printed and no RadioStationEvent
                    // is posted.
                    e.printStackTrace();
                }
            }else{
                // A stop request resets the player and reports stopped for this followID.
                player.reset();
                EventBus.getBus().post(new RadioStationEvent(false,ev.followID));
            }
            if(player!=null)
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        AppConfiguration.get().isPlayingID = 0L;
                        mListAdapter.notifyDataSetChanged();
                        player.stop();
                        player.reset();
                        EventBus.getBus().post(new RadioStationEvent(false,ev.followID));
                    }
                });
        }
    }

    @Override
    public void setDatas(List<com.garmeren.android.model.Entry> datas) {
        // Also reached from whenSetListData, so bus events and direct calls both replace the whole
        // adapter list.
        mListAdapter.setData(datas);
    }

    private void configAutoplay() {
        // The header exists only when the channel has "iPlay". It is stored on the adapter as
        // autoplayobject, and the span lookup makes it fill the whole row.
        if (mChannel.hasTransferInfo("iPlay")) {
            MainListAdapter.AutoplayObject autoplayObject = new MainListAdapter.AutoplayObject();
            mListAdapter.autoplayobject = autoplayObject;
            AutoplayView autoplayView = new AutoplayView(getActivity());
            autoplayView.getContentView();
            autoplayView.setData(mChannel);
            autoplayObject.contentView = autoplayView.getContentView();
            autoplayView.getAutoplayButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The autoplay button opens AutoPlayActivity with the ids of the entries the
                    // adapter currently holds.
                    AutoPlayActivity.goPlay(getActivity(), mListAdapter.getDataIds());
                }
            });
        }
    }
}
