/*
 * Plays queued comments one at a time as a floating card in the container layout. A PageUrl ending
 * in jpg or img shows as an image for 8 seconds, and any other plays as a video until it completes
 * or fails; PathView traces progress over that duration. addToQueue and triggerPlay start the next
 * comment only when no card is current. When a card finishes, disappear slides it up, removes it,
 * clears instance and triggers the next, so the queue drains by itself. stopCurrent removes the
 * current card at once, and dispose empties the queue and stops playback.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.garmeren.android.R;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.PathView;
import com.squareup.picasso.Picasso;

import java.util.concurrent.ConcurrentLinkedQueue;

public class InnerPlayer {

    private Activity mActivity;
    private RelativeLayout mContainerLayout;
    private Handler uiHandler;
    /**
     * Pending comments in arrival order; the current card's comment has already been polled off.
     */
    public ConcurrentLinkedQueue<Comment> mQueue = new ConcurrentLinkedQueue<Comment>();
    /**
     * The card now showing; null means idle, and that check in triggerPlay keeps at most one card
     * on screen.
     */
    private InnerView instance;

    public InnerPlayer(Activity activity, RelativeLayout containerLayout) {
        mActivity = activity;
        mContainerLayout = containerLayout;

        // Bound to the looper of the constructing thread, and used for the 8-second image timeout.
        uiHandler = new Handler();
    }

    public synchronized void addToQueue(Comment comment) {
        mQueue.add(comment);

        triggerPlay();
    }

    public void triggerPlay() {
        // Starts at most one card and only when idle; the rest wait until the current card's
        // animation ends.
        if (instance == null && mQueue.size() > 0) {
            Comment comment = mQueue.poll();
            instance = new InnerView(comment);
            instance.play();
        }
    }

    public void stopCurrent() {
        if (instance != null) {
            instance.stop();
            instance.remove();
            instance = null;
        }
    }

    public void dispose() {
        mQueue.clear();
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    private class InnerView {
        private PathView pathView;
        private VideoView videoView;
        private ImageView imageView;
        private TextView userNameView;

        private Comment comment;
        private View mContentView;

        InnerView(Comment comment) {
            this.comment = comment;

            // Each card is inflated and added to the container 60dp from the top and 16dp from the
            // left.
            mContentView = LayoutInflater.from(mActivity).inflate(R.layout.inner_video_view, null, false);
            userNameView = mContentView.findViewById(R.id.v_user_name_view);
            imageView = mContentView.findViewById(R.id.v_image_view);
            pathView = mContentView.findViewById(R.id.path_view);
            videoView = mContentView.findViewById(R.id.v_video_view);
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    disappear();
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener and disappear runs only once.
                    disappear();
                    return true;
                }
            });
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // A duration of 0 or less means it is unknown, and PathView keeps its own
                    // duration.
                    if (mediaPlayer.getDuration() > 0)
                        pathView.setDuration(mediaPlayer.getDuration());

                    pathView.start(pathView.getLayoutParams().width, pathView.getLayoutParams().height);
                }
            });

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = Util.dip2px(mActivity, 60);
            params.leftMargin = Util.dip2px(mActivity, 16);
            mContainerLayout.addView(mContentView, params);

            // Only jpg URLs get a square 160x160dp frame; everything else, including img URLs
            // shown as images, gets 160x210dp.
            if (comment.PageUrl.endsWith("jpg")) {
                pathView.getLayoutParams().width = Util.dip2px(mActivity, 160);
                pathView.getLayoutParams().height = Util.dip2px(mActivity, 160);
            } else {
                pathView.getLayoutParams().width = Util.dip2px(mActivity, 160);
                pathView.getLayoutParams().height = Util.dip2px(mActivity, 210);
            }
        }

        void play() {
            userNameView.setText("@" + comment.getAccountName());
            if (comment.PageUrl.endsWith("jpg") || comment.PageUrl.endsWith("img")) {
                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);

                Picasso.with(mActivity)
                        .load(comment.PageUrl)
                        .resize(imageView.getLayoutParams().width, imageView.getLayoutParams().height)
                        .centerCrop()
                        .into(imageView);
                // Images have no end event, so an 8000 ms timer ends the card and the path runs
                // over the same 8 seconds.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        disappear();
                    }
                }, 8000);
                pathView.setDuration(8000);
                pathView.start(pathView.getLayoutParams().width, pathView.getLayoutParams().height);
            } else {
                imageView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoPath(comment.PageUrl);
                videoView.start();
                videoView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        void disappear() {
            // After stopCurrent or dispose a late completion or timer finds instance null and does
            // nothing.
            if (instance == null) return;

            ((ViewGroup) videoView.getParent()).removeView(mContentView);
            // Slides the card 600dp up over 400 ms; fillAfter keeps it at the end position until
            // it is removed.
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -Util.dip2px(mActivity, 600));
            animation.setFillAfter(true);
            animation.setDuration(400);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing instance before triggerPlay lets the next queued comment start.
                    remove();
                    instance = null;
                    triggerPlay();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mContentView.startAnimation(animation);
        }

        void remove() {
            ((ViewGroup) mContentView.getParent()).removeView(mContentView);
        }

        void stop() {
            // Only a playing video is stopped, so this also works for image cards.
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
        }
    }

}
