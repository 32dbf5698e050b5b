/*
 * Fills and wires the profile header of a user page. initView must run first: it looks up every
 * child view of the content view and attaches click handlers. bindData then stores the shown user
 * in mUser and sets text, images, counters and visibility from that user and from AppConfiguration
 * flags. The click handlers read mUser when they fire, so they act on whichever user was bound
 * last. Follow state and follower counts come from ChainUtil when chain settings are configured
 * and from UserProxy and the user's own fields otherwise. refreshHeadIcon, setNewNickname and
 * uploadNewCover change the header after binding.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.util.Log;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.CaptureActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.CropImageActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.StoryActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.BackToHomePager;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.UserDialogHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.sns.SNS;
import com.garmeren.module.zodiac.WalletActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.json.JSONArray;

/**
 * Holds view references plus the bound user. It is not a View itself; the Activity and content
 * view passed to the constructor own the widgets. Most methods assume initView has already filled
 * the fields.
 */
public class UserInfoHeadHelper {

    private RelativeLayout cobeInfoLayout;
    private CardView likeBtn;
    private CardView starPointBtn;
    private TextView pointsView;
    private LinearLayout pointLayout;
    private LinearLayout walletLayout;
    private TextView tvTotalScore;
    private MaterialRatingBar userRating;
    private LinearLayout llRatingLayout;
    private TextView verifyTextTag;
    private TextView userTypeView;
    private View verifyTag;
    private LinearLayout kyaniteLayout;
    private LinearLayout powerLevelLayout;

    /**
     * Counter tiles shown only when freeClaimType is 24; each text is a label, a newline and a
     * value, and showDialog later parses that text.
     */
    private FontTextView kyaniteNum;
    private FontTextView powerNum;
    private FontTextView walletNum;

    /**
     * When true, the back arrow posts BackToHomePager on the event bus instead of finishing the
     * activity, and inside MainActivity it replaces the QR button.
     */
    private boolean mIsBack = false;

    private RelativeLayout followInfoLayout;

    private Activity mActivity;
    private View mContentView;
    private TextView followBtn;
    /**
     * User shown in the header. It is null until bindData runs; the follower and following
     * listeners check for null, and the other handlers dereference it directly.
     */
    private Event mUser;
    /**
     * Copy of m_ConfirmFlag used only by the non-chain follow path. Value 2 means the button is in
     * its selected state, and each confirmed toggle flips it between 2 and 0.
     */
    private int mFlag;
    private CardView cardView;

    private ImageView settingBtn;
    private ImageView qrBtn;

    private ImageView optionImageView;
    private ImageView recommondBtn;
    private ImageView shareButton;

    private ImageView sexTag;
    private ImageView verifiedButton;
    private ImageView coverImageView;
    private ImageView headIconView;
    private TextView userNameView;
    private TextView userIdView;
    private ImageView storyBtn;
    private TextView followerTagView;
    private TextView followingTagView;

    private TextView followerCountView;
    private TextView followingCountView;
    private TextView userInfoView;
    private RelativeLayout rlBg;

    private View backBtn;

    /**
     * Leaves mIsBack false, so the back button finishes the activity when clicked.
     */
    public UserInfoHeadHelper(Activity activity, View contentView) {
        mActivity = activity;
        mContentView = contentView;
    }

    public UserInfoHeadHelper(Activity activity, View contentView, boolean isBack) {
        mActivity = activity;
        mContentView = contentView;
        mIsBack = isBack;
    }

    /**
     * Call once, before bindData. Every field below is resolved by id from mContentView, and
     * bindData writes to these fields without null checks.
     */
    public void initView() {
        backBtn = mContentView.findViewById(R.id.back_btn);
        pointsView = (TextView) mContentView.findViewById(R.id.points_view);
        rlBg = (RelativeLayout) mContentView.findViewById(R.id.rl_bg);
        llRatingLayout = (LinearLayout) mContentView.findViewById(R.id.ll_rating_layout);
        userRating = (MaterialRatingBar) mContentView.findViewById(R.id.user_rating);
        tvTotalScore = (TextView) mContentView.findViewById(R.id.tv_total_score);
        verifiedButton = (ImageView) mContentView.findViewById(R.id.verified_button);
        shareButton = (ImageView) mContentView.findViewById(R.id.share_btn);
        cardView = (CardView) mContentView.findViewById(R.id.card_head);
        likeBtn = (CardView) mContentView.findViewById(R.id.like_btn);
        starPointBtn = (CardView) mContentView.findViewById(R.id.star_point_btn);
        cobeInfoLayout = (RelativeLayout) mContentView.findViewById(R.id.cobe_info_layout);
        kyaniteLayout = (LinearLayout) mContentView.findViewById(R.id.kyanite_layout);
        powerLevelLayout = (LinearLayout) mContentView.findViewById(R.id.power_level_layout);
        walletLayout = (LinearLayout) mContentView.findViewById(R.id.wallet_layout);
        pointLayout = (LinearLayout) mContentView.findViewById(R.id.point_layout);

        kyaniteNum = (FontTextView) mContentView.findViewById(R.id.num_diamond_view);
        powerNum = (FontTextView) mContentView.findViewById(R.id.num_power_view);
        walletNum = (FontTextView) mContentView.findViewById(R.id.wallet_num);

        qrBtn = (ImageView) mContentView.findViewById(R.id.qr_btn);
        if (mActivity instanceof MainActivity) {//从main进来，判断是否有返回箭头，有则显示返回箭头，隐藏QR二维码，反则相反
            if (mIsBack) {
                qrBtn.setVisibility(View.GONE);
                backBtn.setVisibility(View.VISIBLE);
            } else {
                qrBtn.setVisibility(View.VISIBLE);
                backBtn.setVisibility(View.GONE);
            }
        } else {
            //从其他地方来
            qrBtn.setVisibility(View.GONE);
            backBtn.setVisibility(View.VISIBLE);
        }

        // The click action matches the visibility choice above: with mIsBack set, the pager
        // returns to home and the Activity stays open.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsBack) {
                    EventBus.getBus().post(new BackToHomePager());
                } else {
                    mActivity.finish();
                }
            }
        });

        qrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, CaptureActivity.class);
                // Request code 15 is the value the hosting Activity's onActivityResult receives
                // with the scan result.
                mActivity.startActivityForResult(intent, 15);
            }
        });
        settingBtn = (ImageView) mContentView.findViewById(R.id.setting_btn);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting, story and recommend buttons are wired for every user; bindData later
                // decides which of them are visible.
                ContainerActivity.go(mActivity, ContainerActivity.FRAGMENT_MORE);
            }
        });
        storyBtn = (ImageView) mContentView.findViewById(R.id.story_btn);
        storyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoryActivity.go(mActivity, AppConfiguration.get().profileStoryId);
            }
        });
        optionImageView = (ImageView) mContentView.findViewById(R.id.option_menu_btn);
        optionImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item order matters: index 0 is the report action and index 1 is the block
                // action, matched by the which checks below.
                CharSequence[] items = {mActivity.getString(R.string.report_this_user), mActivity.getString(R.string.block_this_user)};
                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle("Choose appreicate method").setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            List<NameValue> params = NameValue.list();
                            params.add(new NameValue("message", "名字:" + userNameView.getText().toString()));
                            params.add(new NameValue("type", 11));
                            params.add(new NameValue("subtype", 1));
                            params.add(new NameValue("referenceid", mUser.ID));
                            params.add(new NameValue("title", "举报用户ID" + mUser.AccountID));
                            // Falls back to a fixed event id when reportEventId is not configured.
                            // The callback ignores the reply, so the user gets no feedback for a
                            // report.
                            ChatProxy.getInstance().chatApi(AppConfiguration.get().reportEventId != null ? AppConfiguration.get().reportEventId : 133534, null, params, new ChatCallback() {
                                public void callback(Chat chat) {
                                }
                            });
                        } else {
                            // Blocks by the absolute value of AccountID, so a negative account id
                            // is stored as its positive form. The snackbar is shown right away,
                            // without waiting for any result.
                            CacheMap.blockUser(mActivity, AppConfiguration.get().ACCOUNT_ID, Math.abs(mUser.AccountID), mUser.getAccountName());
                            Snackbar.make(optionImageView, R.string.tip_block_user, Snackbar.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
        recommondBtn = (ImageView) mContentView.findViewById(R.id.recommond_btn);
        recommondBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ":@" prefix plus the account id scopes the recommend timeline to this user;
                // the same query form is used by the follower and following lists.
                EventTimelineActivity.goActivity(mActivity, AppConfiguration.get().recommendId, "", ":@" + mUser.AccountID);
            }
        });

        sexTag = (ImageView) mContentView.findViewById(R.id.sex_tag);
        coverImageView = (ImageView) mContentView.findViewById(R.id.cover_image_view);
        // ImageView alpha runs from 0 to 255, so 60 leaves the cover about 24% opaque (60/255 ≈
        // 0.235), which keeps header text readable on top of it.
        coverImageView.setImageAlpha(60);
        headIconView = (ImageView) mContentView.findViewById(R.id.head_icon_view);
        userNameView = (TextView) mContentView.findViewById(R.id.user_name_view);
        userIdView = (TextView) mContentView.findViewById(R.id.user_id_view);
        followerTagView = (TextView) mContentView.findViewById(R.id.follower_tag_view);
        followingTagView = (TextView) mContentView.findViewById(R.id.following_tag_view);
        followInfoLayout = (RelativeLayout) mContentView.findViewById(R.id.follow_info_layout);
        followerCountView = (TextView) mContentView.findViewById(R.id.follower_count_view);
        followingCountView = (TextView) mContentView.findViewById(R.id.following_count_view);
        userInfoView = (TextView) mContentView.findViewById(R.id.user_info_view);
        userInfoView.setAlpha((float) 0.6);
        userTypeView = (TextView) mContentView.findViewById(R.id.user_type_view);
        verifyTag = mContentView.findViewById(R.id.verify_tag);
        verifyTextTag = (TextView) mContentView.findViewById(R.id.verify_text_tag);
        followBtn = (TextView) mContentView.findViewById(R.id.follow_button);
        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation text follows the button's selected state: when selected the
                // message reads unfollow plus the name, otherwise follow plus the name. The choice
                // is read when the dialog opens.
                new android.app.AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setMessage(mActivity.getString(followBtn.isSelected() ? R.string.unfollow : R.string.follow) + " " + userNameView.getText().toString()).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        // The chain path needs all three chain settings. bindData decides the
                        // initial button state from only chainDomain and profileFollowCotractId.
                        if (!TextUtils.isEmpty(AppConfiguration.get().chainDomain) && !TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain) && !TextUtils.isEmpty(AppConfiguration.get().profileFollowCotractId)) {
                            // Reads the stored key for the signed-in account from per-app storage;
                            // it defaults to an empty string when nothing has been saved.
                            final String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                            // The target is the user's Info unless Info is empty or Util.isLong
                            // accepts it, in which case LastName is used. The selected flag passed
                            // here is the state before this toggle.
                            ChainUtil.sendFollowApi(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, TextUtils.isEmpty(mUser.Info) || Util.isLong(mUser.Info) ? mUser.LastName : mUser.Info, pvk, followBtn.isSelected(), new StateCallback() {
                                @Override
                                public void callback(boolean b) {
                                    if (b) {
                                        // Posts a change event so other screens refresh their
                                        // lists after a successful follow or unfollow.
                                        EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                                        // Flips the button only after the chain call reports
                                        // success; the text below reads the new state, so it must
                                        // come after setSelected.
                                        followBtn.setSelected(!followBtn.isSelected());
                                        followBtn.setText(followBtn.isSelected() ? mActivity.getString(R.string.cancel) + " " + mActivity.getString(R.string.follow) : mActivity.getString(R.string.follow));
                                        // Only right after a new follow, and only if an invite
                                        // contract is configured: it checks isFollower for this
                                        // user and, when that returns true, calls apply. The
                                        // result of apply is ignored.
                                        if (followBtn.isSelected() && !TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId)) {
                                            ChainUtil.isFollower(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, pvk, mUser.LastName, new StateCallback() {
                                                @Override
                                                public void callback(boolean b) {
                                                    if (b) {
                                                        ChainUtil.apply(AppConfiguration.get().profileInviteContractId, AppConfiguration.get().EOS_ACCOUNT_NAME, mUser.LastName, pvk, new StateCallback() {
                                                            @Override
                                                            public void callback(boolean b) {

                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                        // Notification subscription runs only when endpoint, topic
                                        // and app ARN are all set. Following subscribes and
                                        // unfollowing unsubscribes.
                                        if (!TextUtils.isEmpty(AppConfiguration.get().endpoint) && !TextUtils.isEmpty(AppConfiguration.get().awstopic) && !TextUtils.isEmpty(AppConfiguration.get().snsAndroidAppArn)) {
                                            if (followBtn.isSelected()) {
                                                final SNS.Account account = new SNS.Account(mUser.LastName, AppConfiguration.get().endpoint, AppConfiguration.get().awstopic, AppConfiguration.get().EOS_ACCOUNT_NAME);
                                                SNS sns = account.getSNS();
                                                try {
                                                    // create() runs on the current thread and can throw
                                                    // IOException, which is only printed. The subscribe
                                                    // call then runs on a new background thread.
                                                    sns.create();
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            account.subscribe(account);
                                                        }
                                                    }).start();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                // Mirrors the branch above; it builds the same
                                                // account and only swaps subscribe for unsubscribe.
                                                final SNS.Account account = new SNS.Account(mUser.LastName, AppConfiguration.get().endpoint, AppConfiguration.get().awstopic, AppConfiguration.get().EOS_ACCOUNT_NAME);
                                                SNS sns = account.getSNS();
                                                try {
                                                    sns.create();
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            account.unsubscribe(account);
                                                        }
                                                    }).start();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            // state is true unless the user is already followed (mFlag 2), so it
                            // requests a follow from any other flag value. Example: mFlag 0 →
                            // state true → after ret 1, mFlag becomes 2 and the button turns
                            // selected.
                            boolean state = mFlag != 2;
                            UserProxy.getInstance().confirmFollow(mUser.ID, state, new BaseCallback() {
                                public void callback() {
                                    // On any ret other than 1 the dialog stays open and neither
                                    // mFlag nor the button changes.
                                    if (ret == 1) {
                                        dialog.dismiss();
                                        mFlag = mFlag == 2 ? 0 : 2;
                                        // The button update is posted through runOnUiThread, and
                                        // it reads mFlag after the flip above.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mFlag == 2) {
                                                    followBtn.setSelected(true);
                                                    followBtn.setText(mActivity.getString(R.string.cancel) + " " + mActivity.getString(R.string.follow));
                                                } else {
                                                    followBtn.setSelected(false);
                                                    followBtn.setText(mActivity.getString(R.string.follow));
                                                }
                                            }
                                        });

                                    }
                                }
                            });
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();

            }
        });
        // Both listeners use the configured list id when it is positive and a fixed fallback id
        // otherwise. Each is shared by the tag view and the count view.
        View.OnClickListener followerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    if (AppConfiguration.get().followerId > 0) {//有Follower
                        EventTimelineActivity.goActivity(mActivity, AppConfiguration.get().followerId, mActivity.getResources().getString(R.string.follower), ":@" + mUser.AccountID);
                    } else {
                        EventTimelineActivity.goActivity(mActivity, 1655231L, mActivity.getResources().getString(R.string.follower), ":@" + mUser.AccountID);
                    }
                }
            }
        };
        View.OnClickListener followingClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    if (AppConfiguration.get().followingId > 0) {//有following
                        EventTimelineActivity.goActivity(mActivity, AppConfiguration.get().followingId, mActivity.getResources().getString(R.string.following), ":@" + mUser.AccountID);
                    } else {
                        EventTimelineActivity.goActivity(mActivity, 136444L, mActivity.getResources().getString(R.string.following), ":@" + mUser.AccountID);
                    }
                }
            }
        };
        followerTagView.setOnClickListener(followerClickListener);
        followingTagView.setOnClickListener(followingClickListener);
        followerCountView.setOnClickListener(followerClickListener);
        followingCountView.setOnClickListener(followingClickListener);
        // The signed-in user's own profile is detected by comparing ID with PROFILE_ID as longs.
        // Only then does a tap offer to replace the avatar; for anyone else it opens the signed
        // avatar URL full screen.
        headIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mUser != null && mUser.ID.longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
                    new android.app.AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setMessage(R.string.tip_upload_perfect_profile).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // Crops for the absolute account id, and starts from the signed-in
                            // account's current avatar URL.
                            CropImageActivity.cropImage(mActivity, Math.abs(mUser.AccountID), FaceLoader.getHeadIconUrl(AppConfiguration.get().ACCOUNT_ID));
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    if (mUser != null) {
                        ContainerActivity.go(mActivity, ContainerActivity.FRAGMENT_IMAGE, TransferMgr.signUrl(FaceLoader.getHeadIconUrl(mUser.AccountID)));
                    }
                }
            }
        });
        // Only the own profile reacts to a cover tap; for other users the click does nothing.
        coverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mUser != null && mUser.ID.longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
                    new android.app.AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setMessage(R.string.tip_upload_perfect_cover).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            PickPhotoActivity.pickPhoto(mActivity, 30, 1);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creates a server-side share item first, because the share link comes from the
                // returned Chat. On ret other than 1, or a null chat, nothing is shared.
                ChatProxy.getInstance().newShareItem(1470426L, mUser.ID, mUser.DeviceName, mUser.Description, 1, new ChatCallback() {
                    @Override
                    public void callback(Chat newChat, List<Comment> comments) {
                        if (ret == 1) {
                            if (null != newChat) {
                                // The share text prefers DeviceName and falls back to Description.
                                // The cover image is signed only when CoverUrl is non-empty and is
                                // null otherwise.
                                final ShareEntry entry = new ShareEntry(5, "From " + newChat.getAccountName() + " (" + mActivity.getResources().getString(R.string.app_name) + ")", TextUtils.isEmpty(mUser.DeviceName) ? mUser.Description : mUser.DeviceName, newChat.getShareUrl(),
                                        TextUtils.isEmpty(mUser.CoverUrl) ? null : TransferMgr.signUrl(mUser.CoverUrl),
                                        newChat.getAccountName(), "", null);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ShareHelper.sendShare(mActivity, entry);
                                    }
                                });
                            }
                        }
                    }
                });

            }
        });
        // For one configured APP value, recolors icons, texts, the separator and the follow
        // button. It runs once here, so a later bindData does not undo it.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            storyBtn.setColorFilter(mActivity.getResources().getColor(R.color.poollive_black_info));
            settingBtn.setColorFilter(mActivity.getResources().getColor(R.color.poollive_green));

            userNameView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            userIdView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            userInfoView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            userTypeView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            userTypeView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));

            followerTagView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            followerCountView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            followingTagView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            followingCountView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));

            mContentView.findViewById(R.id.follow_seperator_view).setBackgroundColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            followBtn.setBackgroundColor(mActivity.getResources().getColor(R.color.poollive_green));
        }

    }

    /**
     * Uses mUser, so call it after bindData. It reloads only when the bound user is the signed-in
     * account, as a square image sized to the view's layout width and center-cropped.
     */
    public void refreshHeadIcon() {
        if (Math.abs(mUser.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
            Picasso.with(mActivity).load(FaceLoader.bucket + mUser.AccountID).resize(headIconView.getLayoutParams().width, headIconView.getLayoutParams().width).centerCrop().into(headIconView);
        }
    }

    /**
     * Does nothing before bindData. It shows getAccountName(), not the "first@last" form that
     * bindData uses when the chain API domain is set.
     */
    public void setNewNickname(String firstName, String lastName) {
        if (mUser != null) {
            mUser.FirstName = firstName;
            mUser.LastName = lastName;
            userNameView.setText(mUser.getAccountName());
        }
    }

    private Event event;

    /**
     * Only keeps the reference in the event field; it does not touch any view.
     */
    public void bindData1(Event event) {
        this.event = event;
    }

    /**
     * Needs initView to have run. Later steps override earlier visibility settings: for example,
     * recommondBtn shown for the own profile is hidden again by the APP, homeStyle or
     * freeClaimType checks further down.
     */
    public void bindData(final Event user) {
        mUser = user;
        // Only logs the endpoint, and only when the bound account is the signed-in one.
        if (mUser.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID) && !TextUtils.isEmpty(AppConfiguration.get().endpoint)) {
            Log.i("endpoint", AppConfiguration.get().endpoint);
        }
        pointsView.setText(String.valueOf(user.Points));
        // For this APP value the share button is shown, and the verify icon is always visible; its
        // image depends on the verified entry.
        if (AppConfiguration.get().APP.equals("wepro")) {

            shareButton.setVisibility(View.VISIBLE);
            // Counts as verified only when the entry exists, is non-empty and is not "0". For
            // example, "1" shows the verified icon and "0" shows the not-verified icon.
            if (mUser.hasTransferInfo("weProVerified") && !TextUtils.isEmpty(mUser.getTransferInfo("weProVerified")) && !mUser.getTransferInfo("weProVerified").equals("0")) {
                verifiedButton.setVisibility(View.VISIBLE);
                verifiedButton.setImageResource(R.mipmap.verify);
            } else {
                verifiedButton.setVisibility(View.VISIBLE);
                verifiedButton.setImageResource(R.mipmap.verify_not);
            }
        }

        // Passes initials and a background color derived from the account, with the view width as
        // the size.
        FaceLoader.load(headIconView.getContext(), mUser.AccountID, Util.getShortName(mUser.FirstName, mUser.LastName), Util.getBackgroundColor(mUser.AccountID), headIconView.getLayoutParams().width, headIconView);

        // Sex code 1 shows the male icon and 2 the female icon; any other value hides the tag.
        if (mUser.m_Sex == 1) {
            sexTag.setImageResource(R.mipmap.male);
            sexTag.setVisibility(View.VISIBLE);
        } else if (mUser.m_Sex == 2) {
            sexTag.setImageResource(R.mipmap.female);
            sexTag.setVisibility(View.VISIBLE);
        } else {
            sexTag.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
            userNameView.setText(mUser.getAccountName());
        } else {
            // With the chain API configured, the name reads "First@Last", for example
            // "Ann@ann123". An empty first name gives the literal text "null@ann123".
            userNameView.setText(TextUtils.isEmpty(mUser.FirstName) ? "null" + "@" + mUser.LastName : mUser.FirstName + "@" + mUser.LastName);
        }
        if (!TextUtils.isEmpty(mUser.Description)) {
            userInfoView.setVisibility(View.VISIBLE);
            userInfoView.setText(mUser.Description);
        } else {
            // Both branches make the view visible; only the text differs. The placeholder string
            // is used when Description is empty.
            userInfoView.setVisibility(View.VISIBLE);
            userInfoView.setText(R.string.description_text);
        }
        if (mUser.hasTransferInfo("roleflag")) {
            userTypeView.setVisibility(View.VISIBLE);
            String roleflag = mUser.getTransferInfo("roleflag");
            // Role "110" shows the technician label with usertype and the rating row. A present
            // roleflag with any other value shows the normal-user label and hides the rating.
            if (!TextUtils.isEmpty(roleflag) && roleflag.equals("110")) {
                userTypeView.setText(mActivity.getString(R.string.technician) + ": " + mUser.getTransferInfo("usertype"));
                String rating = mUser.getTransferInfo("rating");
                llRatingLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(rating)) {
                    // rating must parse as a float. It is read on a 0–5 scale and shown as a
                    // percentage: "4.5" → 4.5/5*100 = 90 → "90.00%". The pattern ".00" has no
                    // integer digit, so a score below 1 prints as, for example, ".40".
                    float ratingNum = Float.parseFloat(rating);
                    userRating.setRating(ratingNum);   //根据分数设置星星数量
                    String totalSocre = new DecimalFormat(".00").format(ratingNum / 5f * 100f);   //格式化输出
                    tvTotalScore.setText(mActivity.getString(R.string.total_score) + " " + totalSocre + "%");
                } else {
                    userRating.setRating(0);
                    tvTotalScore.setText(mActivity.getString(R.string.total_score) + " " + 0 + "%");
                }
            } else {//普通用户
                userTypeView.setText(R.string.normal_user);
                llRatingLayout.setVisibility(View.GONE);
            }
        } else {
            userTypeView.setVisibility(View.GONE);
            llRatingLayout.setVisibility(View.GONE);
        }
        // Shows the app name followed by " ID:" and getAccountId(), which is the value
        // getAccountId returns as opposed to the raw AccountID field.
        userIdView.setText(userIdView.getContext().getString(R.string.app_name) + " ID:" + mUser.getAccountId());

        if (!TextUtils.isEmpty(AppConfiguration.get().chainDomain) && !TextUtils.isEmpty(AppConfiguration.get().profileFollowCotractId)) {
            // The chain target is picked by the same Info-or-LastName rule as in the follow
            // handler.
            final String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            JSONArray keyValue = new JSONArray();
            keyValue.put(TextUtils.isEmpty(user.Info) || Util.isLong(user.Info) ? user.LastName : user.Info);
            // The two getList calls differ only in the fifth argument (8 vs 9). The number of
            // returned entries becomes the following count here and the follower count below. On
            // failure the count view keeps its previous text.
            ChainUtil.getList(TextUtils.isEmpty(user.Info) || Util.isLong(user.Info) ? user.LastName : user.Info, keyValue.toString(), pvk, AppConfiguration.get().profileFollowCotractId, 0, 8, 0, "", true, "60", "0", 999, new ChainListCallback() {
                @Override
                public void callback(boolean success, List<Chat> chats) {
                    if (success) {
                        followingCountView.setText(String.valueOf(chats.size()));
                    }
                }
            });

            ChainUtil.getList(TextUtils.isEmpty(user.Info) || Util.isLong(user.Info) ? user.LastName : user.Info, keyValue.toString(), pvk, AppConfiguration.get().profileFollowCotractId, 0, 9, 0, "", true, "60", "0", 999, new ChainListCallback() {
                @Override
                public void callback(boolean success, List<Chat> chats) {
                    if (success) {
                        followerCountView.setText(String.valueOf(chats.size()));
                    }
                }
            });
        } else {
            // Without chain settings, the counts come straight from the user's stored totals.
            followerCountView.setText(String.valueOf(mUser.TotalFollower));
            followingCountView.setText(String.valueOf(mUser.TotalFollowing));
        }

        int userHeadHeight = 0;
        // Uses the absolute account id, so the signed-in user's own header has no follow button,
        // shows settings instead of the option menu, and uses a 284dp cover height.
        if (Math.abs(mUser.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
            followBtn.setVisibility(View.GONE);
            userHeadHeight = Util.dip2px(mActivity, 284);

            settingBtn.setVisibility(View.VISIBLE);
            optionImageView.setVisibility(View.GONE);
            // The story button appears only for a positive profileStoryId. Otherwise the recommend
            // button is shown in its place.
            if (null != AppConfiguration.get().profileStoryId && AppConfiguration.get().profileStoryId > 0) {
                storyBtn.setVisibility(View.VISIBLE);
            } else {
                storyBtn.setVisibility(View.GONE);
                recommondBtn.setVisibility(View.VISIBLE);
            }

        } else {
            // For other users the option menu replaces settings and the cover is 329dp tall.
            settingBtn.setVisibility(View.GONE);
            optionImageView.setVisibility(View.VISIBLE);
            storyBtn.setVisibility(View.GONE);

            followBtn.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(AppConfiguration.get().chainDomain) && !TextUtils.isEmpty(AppConfiguration.get().profileFollowCotractId)) {
                final String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                // The chain query sets the button's selected state and text from the callback
                // result; mFlag is not updated on this path.
                ChainUtil.isFollowing(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, pvk, TextUtils.isEmpty(mUser.Info) || Util.isLong(mUser.Info) ? mUser.LastName : mUser.Info, new StateCallback() {
                    @Override
                    public void callback(boolean b) {
                        followBtn.setSelected(b);
                        if (b) {
                            followBtn.setText(mActivity.getString(R.string.cancel) + " " + mActivity.getString(R.string.follow));
                        } else {
                            followBtn.setText(mActivity.getString(R.string.follow));
                        }
                    }
                });
            } else {
                if (mUser.m_ConfirmFlag == 2) {//2是已经关注
                    followBtn.setText(mActivity.getString(R.string.cancel) + " " + mActivity.getString(R.string.follow));
                    followBtn.setSelected(true);
                } else {
                    followBtn.setText(mActivity.getString(R.string.follow));
                    followBtn.setSelected(false);
                }
                // Copies the server flag so the follow handler knows which action to request next.
                mFlag = mUser.m_ConfirmFlag;
            }

            userHeadHeight = Util.dip2px(mActivity, 329);
        }
        // A "ykv" entry shows the verify tag with that value as its text; without the entry the
        // tag is hidden.
        if (mUser.hasTransferInfo("ykv")) {
            verifyTag.setVisibility(View.VISIBLE);
            verifyTextTag.setText(mUser.getTransferInfo("ykv"));
        } else {
            verifyTag.setVisibility(View.GONE);
        }

        // Sets the height before loading, because the Picasso resize below reads it.
        coverImageView.getLayoutParams().height = userHeadHeight;
        if (!TextUtils.isEmpty(mUser.CoverUrl)) {
            rlBg.setBackgroundResource(R.color.rlbg);
            // Decodes at half size: on a 1080px-wide screen with a 900px cover that is 540×450,
            // center-cropped. The view then scales it up to fill.
            Picasso.with(mActivity).load(TransferMgr.signUrl(mUser.CoverUrl)).centerCrop().resize(SystemUtil.getScreenWidth(mActivity) / 2, coverImageView.getLayoutParams().height / 2).into(coverImageView);
        } else {
            rlBg.setBackgroundResource(R.color.colorAccent);
        }
        // For this APP value the recommend button is always hidden, whatever the own-profile
        // branch chose.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            recommondBtn.setVisibility(View.GONE);
        }

        // For homeStyle 302 the header becomes a rounded card. With an 8dp padding p, margins are
        // p left and right and p/2 (4dp) top and bottom.
        if (AppConfiguration.get().homeStyle == 302) {
            int padding = Util.dip2px(mActivity, 8);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(padding, padding / 2, padding, padding / 2);
            mContentView.setLayoutParams(lp);
            cardView.setRadius(Util.dip2px(mActivity, 8));//圆角
            settingBtn.setVisibility(View.GONE);
            recommondBtn.setVisibility(View.GONE);
        }

        // When the zodiac API domain is set, follow info and the follow button are hidden and the
        // points row shown; without it the points row is hidden.
        if (!TextUtils.isEmpty(AppConfiguration.get().zodiacApiDomain)) {
            followInfoLayout.setVisibility(View.GONE);
            followBtn.setVisibility(View.GONE);
            ((View) pointsView.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) pointsView.getParent()).setVisibility(View.GONE);
        }
        // The points row only shows a toast; no screen is opened.
        pointLayout.setOnClickListener(view -> {
            Toast.makeText(mActivity, "去充值", Toast.LENGTH_SHORT).show();
        });


        // freeClaimType 24 switches to the counter layout. It hides description, points and
        // recommend, which overrides the visibility set earlier in this method.
        if (AppConfiguration.get().freeClaimType == 24) {
            cobeInfoLayout.setVisibility(View.VISIBLE);
            likeBtn.setVisibility(View.VISIBLE);
            starPointBtn.setVisibility(View.VISIBLE);
            userInfoView.setVisibility(View.GONE);
            pointLayout.setVisibility(View.GONE);
            recommondBtn.setVisibility(View.GONE);

            if (null != mUser) {
                if (mUser.ID.longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
                    walletLayout.setVisibility(View.VISIBLE);
                }
                // The first tile shows the label, a newline and the raw Points value; showDialog
                // later reads this text back.
                kyaniteNum.setText(mActivity.getString(R.string.cobe_daimond) + "\n" + mUser.Points);

                // Fills the level tile asynchronously; until the callback runs, powerNum keeps
                // whatever text it had.
                calculateGradeNum(mUser, AppConfiguration.get().profileMenuId, powerNum);
                walletNum.setText(mActivity.getString(R.string.wallet) + "\n" + "0");
            }
            likeBtn.setOnClickListener(view -> {
                goLike();
            });

            starPointBtn.setOnClickListener(view -> {
                // Two-step query. First the menu command returns entries, and the first Event
                // among them describes the list to read. Then the second command, with this user's
                // account id appended, returns the Chat entries whose Points are summed.
                EventProxy.getInstance().command(AppConfiguration.get().profileMenuId, ":", null, null, true, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1) {
                            final List<Entry> events = getAll();
                            if (events != null && events.size() > 0 && events.get(0) instanceof Event) {
                                Event event = (Event) events.get(0);
                                String coord = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
                                String icmd = event.hasTransferInfo("iCMD") ? event.getTransferInfo("iCMD") : ":";
                                // optimal is null when the event has a room entry, Style "34" or
                                // "53", or StartUp 83. Otherwise it is the QB count, or 20 when
                                // that is null.
                                Integer optimal = event.hasTransferInfo("room") || "34".equals(event.getTransferInfo("Style")) || event.StartUp == 83 || "53".equals(event.getTransferInfo("Style")) ? null : event.getQBCount() != null ? event.getQBCount() : 20;

                                EventProxy.getInstance().command(event.ID, icmd + user.AccountID, null, null, null, optimal, true, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        super.callback();
                                        if (ret == 1) {
                                            mActivity.runOnUiThread(()->{
                                                List<Entry> entries = getAll();
                                                // This sum starts at 0, unlike calculateGradeNum's,
                                                // which starts at 1. The total is passed as a string
                                                // to dialog 1.
                                                int total = 0;
                                                for ( int p = 0; p < entries.size(); p++) {
                                                    if (entries.get(p) instanceof Chat) {
                                                        Chat chat = (Chat) entries.get(p);
                                                        total += chat.Points;
                                                    }
                                                }
                                                showDialog(1,mUser,kyaniteNum,""+total);
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    }

                });
            });

            // Dialogs 2 and 3 pass no points; they only hand over the tile whose text is parsed
            // for the power value.
            kyaniteLayout.setOnClickListener(view -> {
                showDialog(2,mUser,kyaniteNum,null);
            });

            powerLevelLayout.setOnClickListener(view -> {
                showDialog(3,mUser,powerNum,null);
            });

            walletLayout.setOnClickListener(view -> {
                goWallet();
            });
        }

    }

    /**
     * Opens the wallet screen from the current Activity; it is reachable only through the wallet
     * tile.
     */
    private void goWallet(){
        WalletActivity.go(mActivity);
    }
    /**
     * position selects the dialog kind (1, 2 or 3 as used in bindData). The power value is
     * StringUtil.getPower applied to the lower-cased text of the given tile.
     */
    private void showDialog(int position,Event item,FontTextView bestGradeTxt,String points){

        new UserDialogHelper().cofig(mActivity,position,item, StringUtil.getPower(bestGradeTxt.getText().toString().toLowerCase()),points);
    }


    private void goLike() {
        // Loads a fixed event, then opens its timeline. Nothing happens unless the load returns
        // ret 1.
        EventProxy.getInstance().getEvent(138529L, true, new EventCallback() {
            @Override
            public void callback(final Event evt) {
                super.callback(evt);
                if (ret == 1) {
                    String icmd = (evt.hasTransferInfo("iCMD") ? evt.getTransferInfo("iCMD") : ":");
                    // The command is iCMD, or ":" when absent, and the account id is appended only
                    // when eventHostEnabled exists. Example: iCMD ":x" plus id 42 gives ":x42".
                    icmd = evt.hasTransferInfo("eventHostEnabled") ? icmd + mUser.AccountID : icmd;
                    EventTimelineActivity.goActivity(mActivity, evt.ID, "", icmd);
                }
            }
        });
    }

    public void uploadNewCover(final String localpath) {
        // The remote name is built from the user ID and the last four digits of the current
        // millis. Example: ID 42 at millis …123456 → "cover/c42-3456.jpg". No zero padding, so a
        // remainder of 7 gives "c42-7.jpg".
        new TransferMgr(mActivity).upload("cover/c" + mUser.ID + "-" + (System.currentTimeMillis() % 10000) + ".jpg", localpath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long length, String localPath, String uriPath) {
                rlBg.setBackgroundResource(R.color.rlbg);
                // The local file is deleted once the cover has been loaded from it, or when the
                // profile update fails.
                final File file = new File(localPath);
                List<NameValue> params = NameValue.list();
                // Stores an http URL made from the S3 domain and the uploaded path as the user's
                // coverurl.
                params.add(new NameValue("coverurl", "http://" + TransferConfig.get().getS3Domain() + "/" + uriPath));
                EventProxy.getInstance().eventApi(mUser.ID, params, new EventCallback() {
                    @Override
                    public void callback(Event evt) {
                        // The cover view is updated only after the profile update succeeds; the
                        // background color above is already changed at upload success.
                        if (ret == 1) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Loads from localpath, the path given to this method. The
                                    // local file is deleted only after this load finishes.
                                    Picasso.with(mActivity).load(new File(localpath)).resize(SystemUtil.getScreenWidth(mActivity), coverImageView.getLayoutParams().height).centerCrop().into(coverImageView, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            file.delete();
                                        }

                                        @Override
                                        public void onError() {
                                            file.delete();
                                        }
                                    });
                                }
                            });
                        } else {
                            file.delete();
                        }
                    }
                });
            }

            // On upload failure nothing changes and the local file is left in place.
            @Override
            public void onFailure(Long position) {

            }
        });

    }

    /**
     * Computes the energy level shown on the given tile. It uses the same two-step command chain
     * as the star-point button.
     */
    private void calculateGradeNum(Event item,Long commandId, FontTextView bestGradeTxt) {
        EventProxy.getInstance().command(commandId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    final List<Entry> events = getAll();
                    if (events != null && events.size() > 0 && events.get(0) instanceof Event) {
                        Event event = (Event) events.get(0);
                        String coord = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
                        String icmd = event.hasTransferInfo("iCMD") ? event.getTransferInfo("iCMD") : ":";
                        // optimal uses the same rule as the star-point handler: null for room,
                        // Style "34" or "53", or StartUp 83; otherwise the QB count, or 20 when
                        // none.
                        Integer optimal = event.hasTransferInfo("room") || "34".equals(event.getTransferInfo("Style")) || event.StartUp == 83 || "53".equals(event.getTransferInfo("Style")) ? null : event.getQBCount() != null ? event.getQBCount() : 20;
                        EventProxy.getInstance().command(event.ID, icmd + item.AccountID, null, null, null, optimal, true, new CommandCallback() {
                            @Override
                            public void callback() {
                                super.callback();
                                if (ret == 1) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            List<Entry> entries = getAll();
                                            // The sum starts at 1 before the Chat Points are
                                            // added.
                                            int total = 1;
                                            for (int position = 0; position < entries.size(); position++) {
                                                if (entries.get(position) instanceof Chat) {
                                                    Chat chat = (Chat) entries.get(position);
                                                    total += chat.Points;
                                                }
                                            }
                                            // Adds the user's Points, divides by 10000, caps at 9
                                            // and displays the result plus 1, so the level shown
                                            // runs 1–10. Example: 1 + 24999 chat points = 25000,
                                            // plus 5000 user points = 30000 → 3 → shows 4. A sum
                                            // of 150000 → 15 → capped at 9 → shows 10.
                                            int levelStr = (total + item.Points.intValue()) / 10000;
                                            levelStr = levelStr <= 9 ? levelStr : 9;
                                            bestGradeTxt.setText(mActivity.getString(R.string.energy_level) + "\n" + (levelStr+1));
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }

        });
    }
}
