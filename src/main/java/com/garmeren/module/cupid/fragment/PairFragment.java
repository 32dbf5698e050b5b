/*
 * Shows the outcome of a pairing round between the active user and the accessed user, where sum is
 * the number of questions and correctNumber is how many were right. Equal values count as a match.
 * Values come from newInstance and are restored from the arguments Bundle in onCreateView, which
 * wires the views (initView), sets texts and buttons (initData), and starts asynchronous profile
 * lookups. Those lookups fill the blurred background and both avatars on the UI thread. initData
 * also checks the current account's creation date and the channel's bottomAds setting to decide
 * whether ads are inserted. setConfigChange arranges the two panels side by side or stacked and
 * shows the matching title and count pair.
 */
package com.garmeren.module.cupid.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;

public class PairFragment extends Fragment {
    private RelativeLayout infoLayout, chatLayout;
    private Matrix matrix = new Matrix();
    private RoundedImageView userIcon1, userIcon2,pairImage,backBtn;
    private FontTextView title1, number1;
    private FontTextView title2, number2;
    private Button chatBtn;
    /**
     * Total question count; together with correctNumber it decides both the match and the wrong
     * count.
     */
    private int sum;
    private int correctNumber;
    /**
     * Boxed ids that are passed to the profile lookups exactly as received, including null.
     */
    private Long activeUserId, accessedUserId;
    private Long channelId;
    private LinearLayout adsLayout;
    private LinearLayout containerLayout;
    private AdsProxy adsProxy;
    /**
     * The values are held in fields and also in the arguments Bundle, from which they are restored
     * if the system recreates the fragment.
     */
    public static PairFragment newInstance(int sum, int correctNumber, Long activeUserId, Long accessedUserId, Long channelId) {
        PairFragment fragment = new PairFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("sum", sum);
        bundle.putInt("correctNumber", correctNumber);
        bundle.putSerializable("activeUserId", activeUserId);
        bundle.putSerializable("accessedUserId", accessedUserId);
        bundle.putSerializable("channelId", channelId);
        fragment.setArguments(bundle);
        fragment.sum = sum;
        fragment.correctNumber = correctNumber;
        fragment.activeUserId = activeUserId;
        fragment.accessedUserId = accessedUserId;
        fragment.channelId = channelId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The containsKey check restores state only when newInstance supplied the arguments;
        // otherwise the fields keep whatever they already hold.
        if (args != null && args.containsKey("sum")) {
            sum = args.getInt("sum");
            correctNumber = args.getInt("correctNumber");
            activeUserId = (Long) args.getSerializable("activeUserId");
            accessedUserId = (Long) args.getSerializable("accessedUserId");
            channelId = (Long) args.getSerializable("channelId");
        }
        View rootView = inflater.inflate(R.layout.fragment_pair, container, false);
        EventBus.getBus().register(this);
        // initView must run first, because initData and setConfigChange both write to the views it
        // looks up.
        initView(rootView);
        initData();
        // The accessed user's face, loaded at screen width, is blurred and set as the whole view's
        // background. This lookup passes 200 to blurImage, where the icon lookups pass 1.
        UserProxy.getInstance().getProfile(accessedUserId, true, new EventCallback() {
            @Override
            public void callback(Event e) {
                // A reply arriving after detach, or a failed lookup (no profile event), is dropped.
                if (getActivity() == null || e == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FaceLoader.load(getActivity(), e.AccountID, Util.getShortName(e.FirstName, e.LastName),
                                Util.getBackgroundColor(e.AccountID),
                                SystemUtil.getScreenWidth(getActivity()),
                                new FaceLoader.FaceHandler() {
                            @Override
                            public void handleBitmap(Bitmap bitmap) {
                                Bitmap bitmap1 = ImageUtil.blurImage(bitmap,200,false);
                                // The face may arrive after the fragment has detached, so the
                                // activity is checked again before it is used.
                                if (getActivity() != null) {
                                    rootView.setBackground(new BitmapDrawable(getActivity().getResources(),
                                            bitmap1));
                                }
                            }
                        });
                    }
                });
            }
        });
        // A second lookup of the same accessed user fills the first avatar.
        UserProxy.getInstance().getProfile(accessedUserId, true, new EventCallback() {
            @Override
            public void callback(Event e) {
                if (getActivity() == null || e == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FaceLoader.load(getActivity(), e.AccountID, Util.getShortName(e.FirstName, e.LastName),
                                Util.getBackgroundColor(e.AccountID),
                                SystemUtil.getScreenWidth(getActivity()),
                                new FaceLoader.FaceHandler() {
                            @Override
                            public void handleBitmap(Bitmap bitmap) {
                                Bitmap bitmap1 = ImageUtil.blurImage(bitmap,1,false);
                                userIcon1.setImageBitmap(bitmap1);
                            }
                        });
                    }
                });
            }
        });
        // The active user's face goes to userIcon2, which initData hides when there is no match.
        UserProxy.getInstance().getProfile(activeUserId, true, new EventCallback() {
            @Override
            public void callback(Event e) {
                if (getActivity() == null || e == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FaceLoader.load(getActivity(), e.AccountID, Util.getShortName(e.FirstName, e.LastName),
                                Util.getBackgroundColor(e.AccountID),
                                SystemUtil.getScreenWidth(getActivity()),
                                new FaceLoader.FaceHandler() {
                            @Override
                            public void handleBitmap(Bitmap bitmap) {
                                Bitmap bitmap1 = ImageUtil.blurImage(bitmap,1,false);
                                userIcon2.setImageBitmap(bitmap1);
                            }
                        });
                    }
                });
            }
        });
        return rootView;
    }

    private void initData() {
        // Ads are considered only when the current account was not created today. The channel's
        // bottomAds value then decides: "0" hides them, "1" shows them, and anything else defers
        // to the configured bottomAds. For example, a null value with config 1 shows ads, while
        // "0" with config 1 hides them.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID,true, new EventCallback() {
            @Override
            public void callback(final Event e) {
                if (getActivity() == null || e == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!DateUtil.isCreatToday(e.CreateTime)) {
                            EventProxy.getInstance().getEvent(channelId, true, new EventCallback() {
                                @Override
                                public void callback(final Event e) {
                                    super.callback(e);
                                    if (getActivity() == null || e == null) {
                                        return;
                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String paging = e.getTransferInfo("bottomAds");
                                            if (!"0".equals(paging) &&
                                                    (1 == AppConfiguration.get().bottomAds || "1".equals(paging))) {
                                                // The layout is made visible before AdsProxy inserts
                                                // into it.
                                                adsLayout.setVisibility(View.VISIBLE);
                                                adsProxy = new AdsProxy();
                                                adsProxy.insertAds(getActivity(), adsLayout, 2);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        });
        // With sum 5 and correctNumber 5 the view shows a match and a Chat Now button. With 5 and
        // 3 it shows "Sorry, so close" and "3 question right, 2 wrong".
        if (sum == correctNumber) {
            title1.setText("It's a match");
            title2.setText("It's a match");
            chatBtn.setText("Chat Now");
            pairImage.setImageResource(R.mipmap.icon_match);
        } else {
            title1.setText("Sorry, so close");
            title2.setText("Sorry, so close");
            chatBtn.setText("Keep Playing");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT);
            // When there is no match, pairImage is moved to the bottom, aligned with the left edge
            // of ll_1 and shifted 90dp right, to fill the gap left by the hidden second avatar.
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.ll_1);
            params.leftMargin = Util.dip2px(getActivity(), 90);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            pairImage.setLayoutParams(params);
            pairImage.setImageResource(R.mipmap.icon_sorry);
            userIcon2.setVisibility(View.GONE);
        }
        // Both text pairs are always filled; setConfigChange decides which pair is visible.
        number1.setText(correctNumber + " question right, " + (sum - correctNumber) + " wrong");
        number2.setText(correctNumber + " question right, " + (sum - correctNumber) + " wrong");
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sum == correctNumber) {
                    // Sends the accessed user's id in a command to a fixed event id. When the
                    // reply succeeds with at least one like, the first like's ID opens a
                    // RoomActivity on the UI thread; otherwise the tap has no visible effect.
                    EventProxy.getInstance().command(1037556L, ":?@" + accessedUserId, null, null, new CommandCallback() {

                        @Override
                        public void callback() {
                            if (ret == 1 && likes != null && likes.size() > 0) {
                                final Like like = likes.get(0);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RoomActivity.goActivity(getActivity(), like.ID);
                                    }
                                });
                            }
                        }
                    });


                } else {
                    // Without a match, Keep Playing simply closes the hosting activity.
                    getActivity().finish();
                }
            }
        });

    }

    private void initView(View rootView) {
        infoLayout = (RelativeLayout) rootView.findViewById(R.id.pair_info_layout);
        chatLayout = (RelativeLayout) rootView.findViewById(R.id.pair_chat_layout);
        containerLayout = (LinearLayout) rootView.findViewById(R.id.pair_fragment_layout);
        title1 = (FontTextView) rootView.findViewById(R.id.pair_title_tv);
        number1 = (FontTextView) rootView.findViewById(R.id.pair_num_tv);
        title2 = (FontTextView) rootView.findViewById(R.id.pair_title_tv1);
        number2 = (FontTextView) rootView.findViewById(R.id.pair_num_tv1);
        backBtn = (RoundedImageView) rootView.findViewById(R.id.pair_back_btn);
        chatBtn = (Button) rootView.findViewById(R.id.pair_chat_btn);
        userIcon1 = (RoundedImageView) rootView.findViewById(R.id.user_icon1);
        userIcon2 = (RoundedImageView) rootView.findViewById(R.id.user_icon2);
        pairImage = (RoundedImageView)rootView.findViewById(R.id.pair_image);
        adsLayout = (LinearLayout) rootView.findViewById(R.id.ads_layout);
        // Applies the current orientation at creation; onConfigurationChanged reapplies it when
        // the configuration changes while the fragment is alive.
        setConfigChange(getActivity().getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setConfigChange(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    /**
     * Landscape sets the container horizontal with layout weights 1 and 1 and shows the second
     * title and count pair. Any other orientation sets it vertical with weights 2 and 5 and shows
     * the first pair.
     */
    public void setConfigChange(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            containerLayout.setOrientation(LinearLayout.HORIZONTAL);
            infoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            chatLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            title1.setVisibility(View.GONE);
            number1.setVisibility(View.GONE);
            title2.setVisibility(View.VISIBLE);
            number2.setVisibility(View.VISIBLE);
        }else {
            containerLayout.setOrientation(LinearLayout.VERTICAL);
            infoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 2));
            chatLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 5));
            title2.setVisibility(View.GONE);
            number2.setVisibility(View.GONE);
            title1.setVisibility(View.VISIBLE);
            number1.setVisibility(View.VISIBLE);
        }
    }
}
