/*
 * Shows a banner of entries in a ViewPager whose pages open different screens when tapped, with a
 * PagerFlipperBar kept in step with the selected page. getContentView must be called first: it
 * inflates the layout once, sizes the pager to height2 and attaches the TopAdapter and this
 * listener. setData then copies the entries into both the outer list and the adapter, and gives
 * the adapter a fresh holder array so every old page is rebuilt. The adapter creates one TopHolder
 * per page, which inflates the page, binds its cover and caption, and handles clicks by entry
 * type. setAutoRotation can advance pages on a Handler timer that wraps from the last page to the
 * first.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.PagerFlipperBar;
import com.garmeren.module.ibaa.IbaaPhotoMessageFragment;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class TopViewPager implements ViewPager.OnPageChangeListener {
    /**
     * Copy of the entries last passed to setData; the rotation wrap-around and the single-entry
     * styling in TopHolder read its size.
     */
    private List<Entry> list = new ArrayList<>();
    private Activity context;
    private View contentView;
    private TopAdapter adapter;
    private ViewPager viewPager;
    private PagerFlipperBar flipperBar;
    /**
     * Used as the base for height2 and as the target width when covers are resized.
     */
    private int height;
    /**
     * Height in pixels of the pager and of each cover image.
     */
    private int height2;
    private int interval;

    private Handler handler;


    public TopViewPager(Activity context, int height) {
        this.context = context;
        this.height = height;
        // Example: height 1080 with coverRatio 0.5 gives 540; without a positive ratio the 9/16
        // fallback gives 1080 * 9 / 16 = 607 after integer division.
        if (AppConfiguration.get().coverRatio != null && AppConfiguration.get().coverRatio > 0) {
            this.height2 = (int) (height * AppConfiguration.get().coverRatio);
        } else {
            this.height2 = height * 9 / 16;
        }
    }

    /**
     * getContentView copies height2 into the pager only when it first inflates, and each page
     * copies it when built, so a later call affects only pages created afterwards.
     */
    public void setHeight2(int height2) {
        this.height2 = height2;
    }

    /**
     * Inflates on the first call only and returns the same view after that; setData, redraw and
     * onPageSelected use the fields set here, so this must run before them.
     */
    public View getContentView() {
        if (contentView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.top_view_pager, null, false);
            viewPager = (ViewPager) contentView.findViewById(R.id.top_view_pager);
            flipperBar = (PagerFlipperBar) contentView.findViewById(R.id.flipper_bar);
            flipperBar.setSize(context.getResources().getDimensionPixelSize(R.dimen.view_pager_flipper_radius), context.getResources().getDimensionPixelSize(R.dimen.content_margin));
            // The pager takes height2, and the flipper bar's top margin is set 30dp short of that
            // so the bar sits over the bottom of the pager.
            viewPager.getLayoutParams().height = height2;
            ((RelativeLayout.LayoutParams) flipperBar.getLayoutParams()).topMargin = height2 - Util.dip2px(context, 30);
            viewPager.addOnPageChangeListener(this);
            adapter = new TopAdapter();
            viewPager.setAdapter(adapter);
        }
        return contentView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the flipper bar's index in step with swipes and with automatic rotation.
        flipperBar.setIndex(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
    /**
     * Existing holders still match their views, so getItemPosition reports them unchanged and
     * pages are not rebuilt.
     */
    public void redraw() {
        adapter.notifyDataSetChanged();
    }

    public void setData(List<Entry> list) {

        this.list.clear();
        this.list.addAll(list);

        viewPager.setVisibility(View.VISIBLE);
        adapter.items.clear();
        adapter.items.addAll(list);
        // A new, empty holder array makes getItemPosition return POSITION_NONE for every existing
        // page view, so notifyDataSetChanged destroys them and instantiates pages for the new
        // entries.
        adapter.holders = new TopHolder[adapter.items.size()];
        adapter.notifyDataSetChanged();

        viewPager.setCurrentItem(0);

        // A single entry hides the bar; with 4 entries the bar is reset to 4 positions with index
        // 0 selected.
        if (list.size() > 1) {
            flipperBar.setVisibility(View.VISIBLE);
            flipperBar.reset(list.size(), 0);
        } else {
            flipperBar.setVisibility(View.GONE);
        }
    }

    /**
     * interval is in seconds.
     */
    public void setAutoRotation(int interval) {
         this.interval = interval;
         // The no-argument Handler binds to the looper of the thread calling this method, so page
         // changes run on that thread.
         handler = new Handler() {
             @Override
             public void handleMessage(Message msg) {
                 // Once the activity is finishing no further message is scheduled, which ends the
                 // cycle.
                 if (context.isFinishing()) {
                     return;
                 }
                 if (msg.what == 0) {
                     // With 3 entries, page 2 wraps back to 0; otherwise the pager moves one page
                     // forward, and the next step is scheduled interval * 1000 ms later.
                     if (viewPager.getCurrentItem() + 1 == list.size()) {
                         viewPager.setCurrentItem(0);
                     } else {
                         viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                     }
                     handler.sendEmptyMessageDelayed(0, interval * 1000);
                 }
             }
         };

         // The helper thread only posts the first message, with no delay, so the pager advances
         // one page right away and then every interval seconds.
         new Thread(new Runnable(){
             @Override
             public void run() {
               handler.sendEmptyMessage(0);
             }
         }).start();
     }

   /**
    * Owns the view of one page for one entry; initView must run before bindData, which writes into
    * the views initView creates.
    */
   public class TopHolder {
        public Entry entry;
        public View mItemView;
        public RoundedImageView mImageView;
        public TextView mTextView;

        public TopHolder(Entry entry) {
            this.entry = entry;
        }

        public void initView() {
            mItemView = LayoutInflater.from(context).inflate(R.layout.top_view_item, null, false);
            mImageView = (RoundedImageView) mItemView.findViewById(R.id.top_image_view);
            mImageView.getLayoutParams().height = height2;
            // A lone entry's image is drawn edge to edge, without padding or rounded corners.
            if (list.size() == 1) {
                mImageView.setPadding(0, 0, 0, 0);
                mImageView.setCornerRadius(0);
            }

            mTextView = (TextView) mItemView.findViewById(R.id.top_text_view);
            if (AppConfiguration.get().freeClaimType == 24) {
                mImageView.setPadding(0, 0, 0, 0);
            }
            // The caption is shown only when APP is "poollive".
            if ("poollive".equals(AppConfiguration.get().APP)) {
                mTextView.setVisibility(View.VISIBLE);
            } else {
                mTextView.setVisibility(View.GONE);
            }
            mItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (entry instanceof Event) {
                        Event entry = (Event)TopHolder.this.entry;
                        // An Event without an ID does nothing on tap.
                        if (entry.ID == null) {
                            return;
                        }
                        // Checked before URL validation, so "#autoplay" addresses never reach the
                        // browser.
                        if (!TextUtils.isEmpty(entry.Address) && entry.Address.startsWith("#autoplay")) {
                            Long eventId;

                            if (entry.Address.equals("#autoplay")) {
                                IbaaPhotoMessageFragment.show((FragmentActivity) context, entry.ID, null, null, IbaaPhotoMessageFragment.AUTOPLAY_CHANNELID);

                            } else {
                                // The text after the first '=' must be a number: "#autoplay=42"
                                // opens event 42.
                                eventId = Long.valueOf(entry.Address.substring(
                                        entry.Address.indexOf("=") + 1, entry.Address.length()
                                ).trim());
                                IbaaPhotoMessageFragment.show((FragmentActivity) context, eventId, null, null, IbaaPhotoMessageFragment.AUTOPLAY_CHANNELID);
                            }
                        } else if (Util.validateUrl(entry.Address)) {
                            BrowserActivity.goActivity(context, entry.DeviceName, entry.Address);
                        } else if (!TextUtils.isEmpty(entry.Address) && entry.Address.startsWith("room://")) {
                                Snackbar.make(view, R.string.tip_should_create_new_room, Snackbar.LENGTH_SHORT).show();
                        } else {
                            // Any other address falls through to the generic event screen.
                            ActivityHelper.goEvent(context, entry);
                        }
                    } else if (entry instanceof Chat) {
                        Chat entry = (Chat)TopHolder.this.entry;
                        // For "poollive" a chat without PageUrl opens its signed FileUrl as an
                        // image; any other chat plays a stream.
                        if ("poollive".equals(AppConfiguration.get().APP) && TextUtils.isEmpty(entry.PageUrl)) {
                            String url = TransferMgr.signUrl(entry.FileUrl);
                            ContainerActivity.go(context, ContainerActivity.FRAGMENT_IMAGE, url);
                        } else {
                            // A nonzero ReferenceID wins and its sign is dropped, so -57 plays
                            // stream 57; zero falls back to the chat's own ID.
                            long streamId = entry.ReferenceID != 0 ? Math.abs(entry.ReferenceID) : entry.ID;
                            HLSPlayerActivity.play(view.getContext(), null, streamId, null, null, null);
                        }
                    } else if (entry instanceof Like) {
                        Like entry = (Like)TopHolder.this.entry;
                        // A Like only shows a hint naming its title in quotes.
                        Snackbar.make(view, context.getString(R.string.tip_should_go_room) + " \"" + entry.Title + "\"", Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
        }

        /**
         * Each entry type supplies its own cover field and caption; for a Like the image comes
         * from AudioUrl.
         */
        public void bindData() {
            String coverUrl = null;
            if (entry instanceof Event) {
                coverUrl = ((Event)entry).CoverUrl;
                mTextView.setText(((Event)entry).DeviceName);
            } else if (entry instanceof Chat) {
                coverUrl = ((Chat)entry).FileUrl;
                mTextView.setText(((Chat)entry).Title);
            } else if (entry instanceof Like) {
                coverUrl = ((Like)entry).AudioUrl;
                mTextView.setText(((Like)entry).Title);
            }

            // With an empty cover URL nothing is loaded and the view gets no tag; otherwise the
            // URL is signed, then resized to height x height2 and center-cropped to fill the page.
            if (!TextUtils.isEmpty(coverUrl)) {
                coverUrl = TransferMgr.signUrl(coverUrl);
                Picasso.with(context).load(coverUrl).resize(height, height2).centerCrop().into(mImageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {

                    }
                });
                // Links the page view back to this holder.
                mItemView.setTag(this);
            }
        }
    }

    /**
     * Each page object is the page's View itself; holders is indexed by position and is replaced
     * whenever setData runs.
     */
    private class TopAdapter extends PagerAdapter {
        List<Entry> items = new ArrayList<Entry>();
        TopHolder[] holders;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Builds a new holder on every call, so a page that scrolls back into range is
            // inflated and bound again.
            Entry item = items.get(position);
            TopHolder holder = new TopHolder(item);
            holder.initView();
            holder.bindData();
            container.addView(holder.mItemView);
            holders[position] = holder;
            return holder.mItemView;
        }

        /**
         * Pages whose view is no longer held by the current holder array are reported as gone,
         * so they are rebuilt after notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            for (TopHolder holder : holders) {
                if (holder != null && holder.mItemView == object) {
                    return POSITION_UNCHANGED;
                }
            }
            return POSITION_NONE;
        }

        /**
         * The page view is always removed; its holder slot is cleared only when it still records
         * that view in the current holder array.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            if (position < holders.length && holders[position] != null && holders[position].mItemView == object) {
                holders[position] = null;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches the View that instantiateItem returned as the page object.
            return view == object;
        }
    }
}
