/*
 * Shows pictures as a player: start shows the initial image from videoUrl and launches a
 * background thread that ticks once a second. Photo URLs arriving by HostPhotoCommentEvent on the
 * bus are queued. Once at least five seconds have passed since the last queued photo was shown,
 * the thread takes the next URL and sends it to a Handler, which loads it into the image view with
 * Glide. The counters time and remain are written by that thread, and time also drives
 * getCurrentPosition. stopPlayback, release and onDestroy each stop the thread by clearing its
 * running flag.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.common.player.PlayerFragment;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.events.broadcast.HostPhotoCommentEvent;
import com.garmeren.android.utils.SystemUtil;
import com.squareup.otto.Subscribe;

import java.util.concurrent.ConcurrentLinkedQueue;

public class PicturePlayerFragment extends PlayerFragment {

    /**
     * Seconds counted by the play thread since it started; read by getCurrentPosition.
     */
    private int time = 0;
    /**
     * Seconds since a queued photo was last shown; reset to 0 only when one is taken from the
     * queue.
     */
    private int remain = 0;
    /**
     * Concurrent queue because bus events add to it while the play thread polls it.
     */
    public ConcurrentLinkedQueue<String> mPhotoQueue = new ConcurrentLinkedQueue<>();
    private PlayThread playThread;

    private ImageView pictureView;

    public static PicturePlayerFragment newInstance() {

        PicturePlayerFragment fragment = new PicturePlayerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setTitle(String title) {

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hasRegisterBus keeps this instance from registering with the bus twice, and onDestroy
        // uses it to unregister only once.
        if (!hasRegisterBus) {
            EventBus.getBus().register(this);
        }
        hasRegisterBus = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (statusListener != null) {
            statusListener.onViewed();
        }

    }

    @Override
    public void start() {
        if (statusListener != null) {
            statusListener.onInitial();
        }
        if (!TextUtils.isEmpty(videoUrl)) {
            // The initial URL goes through the same Handler as queued photos, so all image loading
            // happens on the Handler's thread.
            Message message = showPhotoHandler.obtainMessage(0, videoUrl);
            showPhotoHandler.sendMessage(message);
        }

        playThread = new PlayThread();
        playThread.start();
    }

    @Subscribe
    public void whenHostPhotoComment(HostPhotoCommentEvent event) {
        if (!TextUtils.isEmpty(event.coverUrl)){
            mPhotoQueue.add(event.coverUrl);
        }
    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void stopPlayback() {
        if (playThread != null) {
            // Clearing the flag lets the loop end after its current sleep of up to one second; the
            // thread is not interrupted.
            playThread.running = false;
            playThread = null;
        }
    }

    @Override
    public void release(boolean cleartargetstate) {
        if (playThread != null) {
            playThread.running = false;
            playThread = null;
        }

    }

    @Override
    public void onDestroy() {
        if (playThread != null){
            playThread.running = false;
            playThread = null;
        }

        if (hasRegisterBus) {
            EventBus.getBus().unregister(this);
        }
        hasRegisterBus = false;
        super.onDestroy();
    }

    @Override
    public int getCurrentPosition() {
        // Converts whole seconds to milliseconds, e.g. time 7 gives 7000.
        return time * 1000;
    }

    @Override
    public void disableController() {

    }

    @Override
    public void enableController() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_picture_player, container, false);

        pictureView = (ImageView)view.findViewById(R.id.picture_image_view);

        // Tapping the picture requests full screen only when hosted by AutoPlayActivity; elsewhere
        // it has no click handler.
        if (getActivity() instanceof AutoPlayActivity){
            pictureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getBus().post(new FullScreenEvent());
                }
            });
        }
        return view;
    }

    private class PlayThread extends Thread {
        public boolean running = true;

        @Override
        public void run() {
            while (running) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                time++;
                remain++;
                // remain reaches 5 on the fifth tick, so photos change at most every five seconds.
                // If the queue is empty, remain keeps growing, and a URL queued later is shown on
                // the next tick.
                if (remain > 4){
                    if (mPhotoQueue.size() > 0) {
                        String url = mPhotoQueue.poll();
                        remain = 0;
                        Message message = showPhotoHandler.obtainMessage(0, url);
                        showPhotoHandler.sendMessage(message);
                    }
                }
            }
        }
    }

    /**
     * The Handler is created with the looper of the thread that constructs the fragment, so Glide
     * and the ImageView are touched there, not on the play thread.
     */
    public Handler showPhotoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages can arrive after the fragment is detached; without an activity, nothing is
            // loaded.
            if (getActivity() != null) {
                String url = msg.obj.toString();
                Glide.with(getContext())
                        .load(url)
                        .centerCrop()
                        .error(R.mipmap.shadow)
                        .override(SystemUtil.getScreenWidth(getActivity()), SystemUtil.getScreenWidth(getActivity()))
                        .into(pictureView);
            }
        }
    };
}
