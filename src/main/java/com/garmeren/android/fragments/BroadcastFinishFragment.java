/*
 * Shows the end-of-stream screen for one chat: setChat fills the bound views with the title,
 * counts, duration and viewer figure, a blurred background and either a cover picker or an ad. The
 * chat comes either from newInstance, in which case onCreateView applies it once the views exist,
 * or from a later setChat call. Every button handler reads the shared chat field, so it must be
 * set before any button is pressed. The owner of a non-live chat can pick a new cover: the picker
 * result reaches onActivityResult, which uploads the photo, writes its URL to the chat and posts a
 * ChatChangedEvent.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.List;

public class BroadcastFinishFragment extends Fragment {
    private Chat chat;
    /**
     * Passed unchanged to ItemActivity when the item button is pressed.
     */
    private long linkId;
    private Event channel;
    private LinearLayout mainContainerLayoutView;
    private TextView broadcastInfoView;
    private ImageView coverView;
    private ViewGroup coverContainer;
    private View tipView;
    private View pickBtn;
    private WebView dataLinkWeb;
    private TextView favCountView;
    private TextView shareCountView;
    private TextView titleView;
    private ProgressDialog progressDialog;
    private View contentView;
    private AdsProxy adsProxy;

    public void setChannel(Event channel) {
        this.channel = channel;
    }

    /**
     * Selects the live layout in setChat. onCreateView overwrites it from the "isLive" argument,
     * or with false when there are no arguments, so a setLive call made before the view exists
     * does not last.
     */
    private boolean isLive = false;

    public void setLive(boolean isLive) {
        this.isLive = isLive;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mainContainerLayoutView.setOrientation(LinearLayout.VERTICAL);
        } else {
            mainContainerLayoutView.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_broadcast_finish, container, false);
        // Registers on the bus every time the view is created; onDestroyView unregisters it.
        EventBus.getBus().register(this);
        // Re-read on each view creation; newInstance sets no arguments, so fragments built by it
        // always get false here.
        Bundle arguments = getArguments();
        if (arguments != null) {
            isLive = arguments.getBoolean("isLive");
        } else {
            isLive = false;
        }

        mainContainerLayoutView = contentView.findViewById(R.id.main_container_layout);
        broadcastInfoView = contentView.findViewById(R.id.broadcast_info_view);
        coverView = contentView.findViewById(R.id.stream_cover_view);
        coverContainer = contentView.findViewById(R.id.stream_cover_container);
        tipView = contentView.findViewById(R.id.tip_view);
        dataLinkWeb = contentView.findViewById(R.id.data_link_webview);
        favCountView = contentView.findViewById(R.id.fav_count_view);
        shareCountView = contentView.findViewById(R.id.share_count_view);
        titleView = contentView.findViewById(R.id.title_view);

        pickBtn = contentView.findViewById(R.id.cover_select_btn);
        pickBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the picker opens, the user's profile is fetched. An account whose
                // CreateTime is less than 2 × Constant.TIME_ONE_DAY before now gets a warning and
                // no picker. If the lookup fails (ret not 1 or a null event), the picker still
                // opens.
                UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        if (ret == 1 && event != null) {
                            if (System.currentTimeMillis() - event.CreateTime < Constant.TIME_ONE_DAY * 2) {
                                new AlertDialog.Builder(getContext(), R.style.GarmerenDialog).setTitle(R.string.warning).setMessage(R.string.tip_new_user_cannot_change_image)
                                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                                return;
                            }
                        }
                        // One photo at most; the picker answers with request code 2, the one
                        // onActivityResult acts on.
                        PickPhotoActivity.pickPhoto(getActivity(), 1);
                    }
                });
            }
        });

        contentView.findViewById(R.id.wechat_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each share button asks the server for a new share item for this chat. On success
                // it builds a ShareEntry whose text is the title, or the message when the title is
                // empty, and whose file URL is signed, or null when the chat has no file. The four
                // buttons differ only in the first ShareEntry argument: 0 here, then 1, 3 and 2
                // below.
                ChatProxy.getInstance().newShareItem(1470426L, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
                    @Override
                    public void callback(Chat item, List<Comment> comments) {
                        if (ret == 1 && item != null) {
                            ShareEntry shareEntry = new ShareEntry(0, "From " + chat.getAccountName() + " (" + getContext().getResources().getString(R.string.app_name) + ")",
                                    TextUtils.isEmpty(chat.Title) ? chat.Message : chat.Title,
                                    item.getShareUrl(),
                                    TextUtils.isEmpty(chat.FileUrl) ? null : TransferMgr.signUrl(chat.FileUrl),
                                    item.getAccountName(), "", chat);
                            ShareHelper.sendShare(getActivity(), shareEntry);
                        }

                    }
                });
            }
        });
        contentView.findViewById(R.id.weibo_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatProxy.getInstance().newShareItem(1470426L, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
                    @Override
                    public void callback(Chat item, List<Comment> comments) {
                        if (ret == 1 && item != null) {
                            ShareEntry shareEntry = new ShareEntry(1, "From " + chat.getAccountName() + " (" + getContext().getResources().getString(R.string.app_name) + ")",
                                    TextUtils.isEmpty(chat.Title) ? chat.Message : chat.Title,
                                    item.getShareUrl(),
                                    TextUtils.isEmpty(chat.FileUrl) ? null : TransferMgr.signUrl(chat.FileUrl),
                                    item.getAccountName(), "", chat);
                            ShareHelper.sendShare(getActivity(), shareEntry);
                        }

                    }
                });
            }
        });
        contentView.findViewById(R.id.twitter_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatProxy.getInstance().newShareItem(1470426L, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
                    @Override
                    public void callback(Chat item, List<Comment> comments) {
                        if (ret == 1 && item != null) {
                            ShareEntry shareEntry = new ShareEntry(3, "From " + chat.getAccountName() + " (" + getContext().getResources().getString(R.string.app_name) + ")",
                                    TextUtils.isEmpty(chat.Title) ? chat.Message : chat.Title,
                                    item.getShareUrl(),
                                    TextUtils.isEmpty(chat.FileUrl) ? null : TransferMgr.signUrl(chat.FileUrl),
                                    item.getAccountName(), "", chat);
                            ShareHelper.sendShare(getActivity(), shareEntry);
                        }

                    }
                });
            }
        });
        contentView.findViewById(R.id.facebook_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatProxy.getInstance().newShareItem(1470426L, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
                    @Override
                    public void callback(Chat item, List<Comment> comments) {
                        if (ret == 1 && item != null) {
                        ShareEntry shareEntry = new ShareEntry(2, "From " + chat.getAccountName() + " (" + getContext().getResources().getString(R.string.app_name) + ")",
                                TextUtils.isEmpty(chat.Title) ? chat.Message : chat.Title,
                                item.getShareUrl(),
                                TextUtils.isEmpty(chat.FileUrl) ? null : TransferMgr.signUrl(chat.FileUrl),
                                item.getAccountName(), "", chat);
                        ShareHelper.sendShare(getActivity(), shareEntry);
                        }

                    }
                });
            }
        });


        // Both close buttons only finish the host activity.
        contentView.findViewById(R.id.cls_btn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        contentView.findViewById(R.id.cls_btn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        contentView.findViewById(R.id.nav_item_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fetches the chat again and opens ItemActivity with the fetched copy's
                // FollowingID and ID. Starting the activity and finishing this one both run on the
                // UI thread. Nothing happens if the fragment is detached when the answer arrives.
                ChatProxy.getInstance().getChat(chat.ID, new ChatCallback() {

                    @Override
                    public void callback(final Chat c, List<Comment> comments) {
                        if (ret == 1 && chat != null) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ItemActivity.goActivity(getContext(), c.FollowingID, c.ID, linkId);

                                        getActivity().finish();
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });

        // setChat writes into the views bound above, so it cannot run before onCreateView; a chat
        // given to newInstance is applied here, once the views exist.
        if (chat != null) {
            setChat(chat);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView, so a recreated view does not register
        // twice.
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The container holds any ad view that setChat inserted; it is emptied before the ad proxy
        // is destroyed.
        coverContainer.removeAllViews();
        if (adsProxy != null) {
            adsProxy.destroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2 with RESULT_OK is handled, and only the first path in the "photos"
        // array is uploaded; an empty array does nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                String[] photoPath = data.getStringArrayExtra("photos");
                if (photoPath.length > 0) {
                    String local_path = photoPath[0];
                    //upload to server
                    String namePrefix = "sc" + chat.ID;
                    // The remote key joins the account, an "sc" + chat ID prefix and the last four
                    // digits of the current millisecond time. For example, account 7, chat 42 and
                    // a time ending in 812345 give "flash/7/sc42-2345.jpg". setChat looks for the
                    // same "sc" + ID prefix to decide whether the background comes from the cover.
                    String coverUrl = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + namePrefix + "-" + (System.currentTimeMillis() % 10000) + ".jpg";
                    TransferMgr tmgr = new TransferMgr(getActivity());
                    // The dialog cannot be cancelled by the user; the success and failure
                    // callbacks both dismiss it.
                    progressDialog = ProgressDialog.show(getActivity(), null, "Uploading", false, false);
                    tmgr.upload(coverUrl, local_path, new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long eventId, String filePath, final String key) {
                            // Once the upload succeeds, the local file at the path the listener
                            // reports is deleted.
                            File f = new File(filePath);
                            if (f.exists()) {
                                f.delete();
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    // The public URL is the configured S3 domain plus the key
                                    // returned by the upload. It is stored on the chat as the
                                    // "fileurl" field.
                                    String img_path = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                                    List<NameValue> valueList = NameValue.list();
                                    valueList.add(new NameValue("fileurl", img_path));
                                    ChatProxy.getInstance().chatApi(null, chat.getId(), valueList, new ChatCallback() {
                                        @Override
                                        public void callback(final Chat item, List<Comment> comments) {
                                            if (ret == 1) {
                                                // Other bus subscribers receive the updated chat
                                                // through this event.
                                                EventBus.getBus().post(new ChatChangedEvent(0, item));
                                                if (progressDialog != null && progressDialog.isShowing()) {
                                                    // Finish runs only while the dialog is still
                                                    // showing, but it was dismissed above, so this
                                                    // branch normally does nothing.
                                                    getActivity().finish();
                                                    progressDialog.dismiss();
                                                }
                                            } else {
                                                Snackbar.make(pickBtn, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    // The activity finishes right after the update request is
                                    // sent, without waiting for its result.
                                    getActivity().finish();
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long eventId) {
                            // On failure the dialog closes and a Snackbar anchored on the cover
                            // view reports it; the local file is kept.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Snackbar.make(coverView, R.string.tip_upload_image_file_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    public void setChat(final Chat chat) {
        this.chat = chat;
        // The stats URL carries the app, the account and the chat ID as query values.
        final String statusUrl = "http://stats.example/stat?a=" + AppConfiguration.get().APP + "&u=" + AppConfiguration.get().ACCOUNT_ID + "&i="
                + chat.ID;
        // Every link the page follows loads inside this WebView; returning true tells it the load
        // was handled here.
        dataLinkWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        dataLinkWeb.loadUrl(statusUrl);
        if (!TextUtils.isEmpty(chat.Title)) {
            titleView.setText(chat.Title);
        }
        // Prefixing "" turns the counts into strings, so setText does not take the number as a
        // string resource ID.
        favCountView.setText("" + chat.VoteNumber);
        shareCountView.setText("" + chat.CommentCount);

        // A positive FollowingID shows the downstair container and hides the failed one; zero or
        // below does the reverse.
        if (chat.FollowingID > 0) {
            contentView.findViewById(R.id.downstair_container).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.failed_container).setVisibility(View.GONE);
        } else {
            contentView.findViewById(R.id.downstair_container).setVisibility(View.GONE);
            contentView.findViewById(R.id.failed_container).setVisibility(View.VISIBLE);
        }
        // The WebView is hidden right after its load starts, so the stats page loads without being
        // shown.
        contentView.findViewById(R.id.data_link_webview).setVisibility(View.GONE);

        // The owner of a non-live chat sees the cover picker, tip and cover. In every other case
        // (a live chat, or another account's chat) these are hidden and an ad is inserted into the
        // cover container. The comparison uses Math.abs, so a negative AccountID still counts as
        // the owner. None of this runs while the fragment is detached.
        if (getActivity() != null) {
            if (Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                if (isLive) {
                    pickBtn.setVisibility(View.GONE);
                    tipView.setVisibility(View.GONE);
                    coverView.setVisibility(View.GONE);
                    adsProxy = new AdsProxy();
                    adsProxy.insertAds(getActivity(), coverContainer, 1);
                } else {
                    pickBtn.setVisibility(View.VISIBLE);
                    tipView.setVisibility(View.VISIBLE);
                    coverView.setVisibility(View.VISIBLE);
                }
            } else {
                pickBtn.setVisibility(View.GONE);
                tipView.setVisibility(View.GONE);
                coverView.setVisibility(View.GONE);
                adsProxy = new AdsProxy();
                adsProxy.insertAds(getActivity(), coverContainer, 1);
            }
        }

        // INVISIBLE hides the share and item buttons but keeps their space in the layout.
        if (isLive) {
            contentView.findViewById(R.id.share_tip_view).setVisibility(View.INVISIBLE);
            contentView.findViewById(R.id.facebook_share_btn).setVisibility(View.INVISIBLE);
            contentView.findViewById(R.id.twitter_share_btn).setVisibility(View.INVISIBLE);
            contentView.findViewById(R.id.weibo_share_btn).setVisibility(View.INVISIBLE);
            contentView.findViewById(R.id.wechat_share_btn).setVisibility(View.INVISIBLE);
            contentView.findViewById(R.id.nav_item_btn).setVisibility(View.INVISIBLE);
        }

        // The duration is PhotoID times ten before formatting; for example, PhotoID 36 gives 360.
        // The yellow span covers both the duration and the viewer count on the next line.
        int duration = chat.PhotoID.intValue() * 10;
        final String durationStr = DateUtil.getDurationTime(duration) + "\n" + chat.ViewerCount;
        broadcastInfoView.setText(getString(R.string.stream_ended) + " ");
        SpannableString ss = new SpannableString(durationStr);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.font_yellow)), 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        broadcastInfoView.append(ss);
        broadcastInfoView.append(" ");
        broadcastInfoView.append(getString(R.string.people_watched
        ));

        // This owner check has no Math.abs, so only a positive AccountID equal to the current
        // account loads the cover. The resize takes the cover view's layout-param width and
        // height, so these need fixed pixel sizes.
        if (chat.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
            if (!TextUtils.isEmpty(chat.FileUrl)) {
                Picasso.with(getActivity()).load(TransferMgr.signUrl(chat.FileUrl)).resize(coverView.getLayoutParams().width, coverView.getLayoutParams().height).centerCrop().into(coverView);
            }
        }

        // A file URL containing the "sc" + ID prefix of an uploaded cover is loaded at 300×300 and
        // blurred into the background. Otherwise the owner's generated face image is blurred
        // instead.
        if (!TextUtils.isEmpty(chat.FileUrl) && chat.FileUrl.contains("sc" + chat.ID)) {
            Picasso.with(getActivity()).load(TransferMgr.signUrl(chat.FileUrl)).resize(300, 300).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Bitmap blurBitmap = ImageUtil.blurImage(bitmap, 70, false);
                    if (getActivity() != null) {
                        contentView.setBackground(new BitmapDrawable(getActivity().getResources(), blurBitmap));
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // A failed cover load leaves a solid red background.
                    contentView.setBackgroundColor(0xffff0000);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    if (placeHolderDrawable != null) {
                        contentView.setBackground(placeHolderDrawable);
                    }
                }
            });
        } else {
            // The face image is built from the account's short name and a colour derived from the
            // absolute account ID, at 200dp converted to pixels.
            FaceLoader.load(getContext(), Math.abs(chat.AccountID), Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(Math.abs(chat.AccountID)),
                    Util.dip2px(getContext(), 200), new FaceLoader.FaceHandler() {
                        @Override
                        public void handleBitmap(Bitmap bitmap) {
                            Bitmap blurBitmap = ImageUtil.blurImage(bitmap, 70, false);
                            if (getActivity() != null) {
                                contentView.setBackground(new BitmapDrawable(getActivity().getResources(), blurBitmap));
                            }
                        }
                    });
        }

        // When the owner views a live chat's end screen, the chat is deleted on the server with an
        // empty callback, and the item button is hidden again.
        if (isLive) {
            if (Math.abs(chat.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                EventProxy.getInstance().deleteItem(chat.ID, 6, new BaseCallback() {
                    @Override
                    public void callback() {

                    }
                });
                contentView.findViewById(R.id.nav_item_btn).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Plain factory; the chat must be supplied later with setChat, after the view exists.
     */
    public static BroadcastFinishFragment newInstance() {
        BroadcastFinishFragment broadcastActivity = new BroadcastFinishFragment();
        return broadcastActivity;
    }


    /**
     * Values are stored in fields rather than in an arguments Bundle, so onCreateView reads isLive
     * as false for this fragment.
     */
    public static BroadcastFinishFragment newInstance(Event channel, Chat chat, long linkId) {
        BroadcastFinishFragment broadcastActivity = new BroadcastFinishFragment();
        broadcastActivity.channel = channel;
        broadcastActivity.chat = chat;
        broadcastActivity.linkId = linkId;
        return broadcastActivity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On each resume, the user's rotation setting drives the orientation again; the resulting
        // changes are what onConfigurationChanged handles.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

}
