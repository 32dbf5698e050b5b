/*
 * Binds a radio-station chat item in a list and handles play and stop, a delete-or-save-or-share
 * menu, and building share links. The playing item is tracked in three places that every tap
 * updates together: the chat's state field (-1 for the item last started, 0 otherwise), the shared
 * mradioStationIDList, and AppConfiguration.isPlayingID. A tap toggles all three, posts a
 * ZorroEvent and refreshes the whole adapter, so each row recomputes its state in bindData and
 * redraws its border in switchSelectStyle. When an item has no PageUrl, the URL is read on a
 * background thread from a DynamoDB RadioUrls record keyed by the chat ID. That read uses a static
 * DynamoDBMapper built once the AWS mobile client has started. Save and share go through
 * ChatProxy, whose callbacks switch to the UI thread for toasts and the share sheet.
 */
package com.garmeren.module.ibaa.holder;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.AWSStartupHandler;
import com.amazonaws.mobile.client.AWSStartupResult;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.RoundLayout;
import com.garmeren.module.ibaa.RadioUrls;
import com.garmeren.module.zorro.event.ZorroEvent;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * mActivity and adapter are not declared here, so they come from BaseViewHolder.
 */
public class RadioStationHolder extends BaseViewHolder<Chat> {

    private RoundedImageView imageView;
    private TextView title;
    private TextView message;
    private TextView content;
    CardView cardView;
    private ImageView moveActin;
    /**
     * Static, so all holders share it. It stays null until AWS startup completes, so every reader
     * copies it into a local and checks for null before using it.
     */
    public static DynamoDBMapper dynamoDBMapper;
    private Chat mchat;
    /**
     * The caller's list, not a copy. After a tap that starts playback it holds only this item's
     * ID.
     */
    public List<Long> mradioStationIDList;
    /**
     * A save callback that callers can set; this class never assigns it.
     */
    public SaveActionClick saveActionClickLinster;

    public RadioStationHolder(View itemView, List<Long> radioStationIDList, Activity activity) {
        super(itemView);
        this.mActivity = activity;
        // Initialization is only requested while no mapper exists. The mapper is assigned later,
        // on the startup callback.
        if (dynamoDBMapper==null){
            AWSMobileClient.getInstance().initialize(this.mActivity, new AWSStartupHandler() {
                @Override
                public void onComplete(AWSStartupResult awsStartupResult) {
                    // The DynamoDB endpoint of the settings (a server on this machine) is signed
                    // for with the settings' keys, as TransferMgr's S3 is; without one the client
                    // keeps Amazon's, with the Cognito credentials.
                    String endpoint = AppConfiguration.get().ddbEndpoint;
                    if (!TextUtils.isEmpty(endpoint)) {
                        AWSMobileClient.getInstance().setCredentialsProvider(new StaticCredentialsProvider(
                                new BasicAWSCredentials(TransferConfig.get().getAccessKey(), TransferConfig.get().getSecretKey())));
                    }
                    // The client takes whatever provider the mobile client holds at this point, so
                    // the static provider set just above is used when an endpoint is configured.
                    AmazonDynamoDBClient dynamoDBClient = new AmazonDynamoDBClient(AWSMobileClient.getInstance().getCredentialsProvider());
                    dynamoDBMapper = DynamoDBMapper.builder()
                            .dynamoDBClient(dynamoDBClient)
                            .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                            .build();
                    // The endpoint is set after the mapper is built. This works because the mapper
                    // was given this same client object.
                    if (!TextUtils.isEmpty(endpoint)) {
                        dynamoDBClient.setEndpoint(endpoint);
                    }
                }
            }).execute();
        }

        this.mradioStationIDList = radioStationIDList;
        cardView =  itemView.findViewById(R.id.card_view);
        imageView = itemView.findViewById(R.id.fileurl_image_view);
        title = itemView.findViewById(R.id.tv_title);
        message = itemView.findViewById(R.id.tv_message);
        content = itemView.findViewById(R.id.tv_content);
        moveActin = itemView.findViewById(R.id.more_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a PageUrl, the DynamoDB read blocks, so it runs on a new thread. The key
                // is the ID narrowed to int, so for example ID 42L loads record 42.
                if (TextUtils.isEmpty(mchat.PageUrl)){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing happens while the mapper is not ready or no URL is
                            // stored. The same pattern appears in save and share.
                            final DynamoDBMapper mapper = dynamoDBMapper;
                            final RadioUrls newsItem = mapper == null ? null : mapper.load(RadioUrls.class, Integer.valueOf(mchat.ID.intValue()));
                            if (newsItem == null) {
                                return;
                            }
                            // The URL is stored on the chat, so later taps on this item take the
                            // direct branch below.
                            mchat.PageUrl = newsItem.getUrl();
                            Log.d("News Item:", newsItem.getUrl());
                            // The state changes and the adapter refresh are posted back to the UI
                            // thread, where list updates must happen.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // When this item is marked as playing (-1), the tap stops it:
                                    // state 0, isPlayingID 0, and a ZorroEvent with false.
                                    // Otherwise the list is reduced to this ID, isPlayingID
                                    // becomes the ID, state becomes -1, and the event carries true
                                    // with the page URL.
                                    if (mchat.state == -1) {
                                        mchat.state = 0;
                                        AppConfiguration.get().isPlayingID = 0l;
                                        ZorroEvent event = new ZorroEvent(mchat.ID, false, mchat.PageUrl, -1, mchat.FollowingID);
                                        EventBus.getBus().post(event);
                                    } else {
                                        mradioStationIDList.clear();
                                        mradioStationIDList.add(mchat.ID);
                                        AppConfiguration.get().isPlayingID = mchat.ID;
                                        mchat.state = -1;
                                        ZorroEvent event = new ZorroEvent(mchat.ID, true, mchat.PageUrl, -1, mchat.FollowingID);
                                        EventBus.getBus().post(event);
                                    }
                                    // A full refresh re-binds every row, so the previously playing
                                    // row falls back to state 0 in bindData and loses its
                                    // highlight.
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }).start();
                }else {
                    // The same toggle as in the background branch, run directly because the URL is
                    // already known.
                    if (mchat.state == -1) {
                        mchat.state = 0;
                        AppConfiguration.get().isPlayingID = 0l;
                        ZorroEvent event = new ZorroEvent(mchat.ID, false, mchat.PageUrl, -1, mchat.FollowingID);
                        EventBus.getBus().post(event);
                    } else {
                        mradioStationIDList.clear();
                        mradioStationIDList.add(mchat.ID);
                        mchat.state = -1;
                        AppConfiguration.get().isPlayingID = mchat.ID;
                        Log.e("isPlayingID", "-->" + AppConfiguration.get().isPlayingID.longValue());
                        ZorroEvent event = new ZorroEvent(mchat.ID, true, mchat.PageUrl, -1, mchat.FollowingID);
                        EventBus.getBus().post(event);
                    }
                    adapter.notifyDataSetChanged();
                }

            }
        });
    }


    @Override
    public void bindData(final Chat chat) {
        mchat = chat;
        // State is recomputed from the shared records. An ID not in the list gives 0, and an ID
        // equal to isPlayingID gives -1. Example: list [7] and isPlayingID 7 make item 7 -1 and
        // item 8 0. After a stop (list [7], isPlayingID 0), item 7 keeps the 0 the stop tap
        // already set.
        if (!mradioStationIDList.contains(mchat.ID)) {
            mchat.state = 0;
        }
        Log.e("isPlayingID", "-->" + AppConfiguration.get().isPlayingID.longValue());
        if (AppConfiguration.get().isPlayingID.longValue() == mchat.ID.longValue()) {
            mchat.state = -1;
        }
        title.setText(mchat.Title);
        message.setText(mchat.Message);
        content.setText(mchat.Address);
        moveActin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete prompt appears only when the item's FollowingID equals a non-null
                // favoriteId. A null favoriteId always opens the save/share dialog instead.
                if (AppConfiguration.get().favoriteId !=null && mchat.FollowingID.longValue() == AppConfiguration.get().favoriteId.longValue()) {
                    AlertDialog dialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(R.string.delete_this_item).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes with type 44, the same type that save sends. The toast
                            // appears only when ret is 1 and the activity is present, but the
                            // dialog is dismissed in every case.
                            EventProxy.getInstance().deleteItem(mchat.ID, 44, new BaseCallback() {
                                @Override
                                public void callback() {
                                    if (ret == 1) {
                                        if (mActivity != null) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(mActivity, mActivity.getString(R.string.null_message), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                    dialog.dismiss();
                                }
                            });
                        }
                    }).create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                } else {
                    showImageSelectDialog();
                }
            }
        });
        // Sizes come from the screen width and the image's layout height. Only sizes[0] is used,
        // and only for the generated avatar below.
        int[] sizes = Util.resize(SystemUtil.getScreenWidth(mActivity), imageView.getLayoutParams().height);
        // With a FileUrl, the signed URL is loaded, animated on success, and replaced by the
        // shadow image on error. Without one, FaceLoader draws an avatar from the short name and a
        // background colour chosen from the account ID.
        if (mchat.FileUrl != null && mchat.FileUrl.length() > 0) {
            String url = TransferMgr.signUrl(mchat.FileUrl);
            Picasso.with(imageView.getContext()).load(url)
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            new ImageScaleAnimation(imageView).start();
                        }

                        @Override
                        public void onError() {
                            imageView.setImageResource(R.mipmap.shadow);
                        }
                    });
        } else {
            String name = Util.getShortName(mchat.m_FirstName, mchat.m_LastName);
            int bgColor = Util.getBackgroundColor(mchat.AccountID);
            FaceLoader.load(mActivity, mchat.AccountID, name, bgColor, sizes[0], imageView);
        }

        // Run after the state recompute above, so the border matches the current playing item.
        switchSelectStyle();

    }

    /**
     * Shows a full-width dialog with Save, Cancel and Share actions for the bound item.
     */
    private void showImageSelectDialog() {
        final Dialog mDialog = new Dialog(mActivity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_radiostation_item, null);
        TextView textSave = view.findViewById(R.id.text_save);
        TextView textCancel = view.findViewById(R.id.text_cancel);
        TextView textShare = view.findViewById(R.id.text_share);
        textSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is final so the background thread below can add pageurl to it. A null
                // Message is sent as an empty string, and followingid is favoriteId.
                final List<NameValue> params = NameValue.list();
                params.add(new NameValue("type", 44));
                params.add(new NameValue("followingid", AppConfiguration.get().favoriteId));
                params.add(new NameValue("title", mchat.Title));
                params.add(new NameValue("message", mchat.Message != null ? mchat.Message : ""));
                params.add(new NameValue("address", mchat.Address));
                params.add(new NameValue("fileurl", mchat.FileUrl));
                // With a known PageUrl the save is sent at once. Otherwise the URL is read from
                // DynamoDB first, and chatApi is called from the UI thread. Unlike tap and share,
                // this branch does not store the URL on the chat.
                if (!TextUtils.isEmpty(mchat.PageUrl)) {
                    params.add(new NameValue("pageurl", mchat.PageUrl));
                    ChatProxy.getInstance().chatApi(AppConfiguration.get().favoriteId, null, params, new ChatCallback() {
                        @Override
                        public void callback(Chat item) {
                            if (ret == 1 && item != null) {
                                if (mActivity != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mActivity, mActivity.getString(R.string.success_save), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                    });
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final DynamoDBMapper mapper = dynamoDBMapper;
                            final RadioUrls newsItem = mapper == null ? null : mapper.load(RadioUrls.class, Integer.valueOf(mchat.ID.intValue()));
                            if (newsItem == null) {
                                return;
                            }
                            Log.d("News Item:", newsItem.getUrl());
                            params.add(new NameValue("pageurl", newsItem.getUrl()));
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ChatProxy.getInstance().chatApi(AppConfiguration.get().favoriteId, null, params, new ChatCallback() {
                                        @Override
                                        public void callback(Chat item) {
                                            if (ret == 1 && item != null) {
                                                if (mActivity != null) {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(mActivity, mActivity.getString(R.string.success_save), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }).start();
                }
                // The dialog closes right away, before any lookup or network call finishes; the
                // success toast arrives later from the callback.
                mDialog.dismiss();
            }
        });
        textCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        textShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
               if (!TextUtils.isEmpty(mchat.PageUrl)){
                   shareAction(mchat);
               }else {
                   new Thread(new Runnable() {
                       @Override
                       public void run() {
                           final DynamoDBMapper mapper = dynamoDBMapper;
                           final RadioUrls newsItem = mapper == null ? null : mapper.load(RadioUrls.class, Integer.valueOf(mchat.ID.intValue()));
                           if (newsItem == null) {
                               return;
                           }
                           Log.d("News Item:", newsItem.getUrl());
                           mActivity.runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   // The URL is stored on the chat on the UI thread just before
                                   // sharing, so the next share takes the direct branch.
                                   mchat.PageUrl = newsItem.getUrl();
                                   shareAction(mchat);
                               }
                           });
                       }
                   }).start();
               }

            }
        });

        mDialog.setContentView(view);
        // The window attributes are copied and widened to fill the screen, with the height
        // wrapping the content. They are applied after show().
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window dialogWindow = mDialog.getWindow();
        params.copyFrom(dialogWindow.getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height =WindowManager.LayoutParams.WRAP_CONTENT;
        mDialog.show();
        dialogWindow.setAttributes(params);

    }

    /**
     * Registers a share item through ChatProxy. Only when ret is 1 and an item comes back does it
     * build the link and open the share sheet. Uri.encode turns a PageUrl such as "a b&c" into
     * "a%20b%26c". The entry's heading is "From <account name> (<app name>)". The body is the
     * title, or the message when the title is empty. The image is the signed FileUrl, or null when
     * there is none.
     */
    public void shareAction(Chat chat){
        ChatProxy.getInstance().newShareItem(1470426L, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
            @Override
            public void callback(Chat item, List<Comment> list) {
                if (ret == 1 && item != null) {
                    if (mActivity != null) {
                        // The URL and title are encoded before they are put into the query string,
                        // so characters such as & or spaces keep the parameters intact.
                        String shareUrl = AppConfiguration.get().webDomain + "/share?url=" + Uri.encode(chat.PageUrl) + "&title=" + Uri.encode(chat.Title) + "&uid=" + AppConfiguration.get().ACCOUNT_ID + "&a=" + AppConfiguration.get().APP + "&hid=" + chat.FollowingID;
                        ShareEntry entry;
                            entry = new ShareEntry(5, "From " + item.getAccountName() + " (" + mActivity.getResources().getString(R.string.app_name) + ")", TextUtils.isEmpty(chat.Title) ? chat.Message : chat.Title, shareUrl, TextUtils.isEmpty(chat.FileUrl) ? null : TransferMgr.signUrl(chat.FileUrl), item.getAccountName(), "", chat);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The share sheet is opened on the UI thread, since the callback
                                // may arrive on another thread.
                                ShareHelper.sendShare(mActivity, entry);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void switchSelectStyle() {
        // The row's root view must be a RoundLayout, or this cast throws. A state of -1 gets the
        // yellow border, and any other state gets the normal one.
        RoundLayout roundLayout = (RoundLayout) itemView;
        if (mchat.state == -1) {
            roundLayout.setRoundBorderColor(mActivity.getResources().getColor(R.color.icon_yellow));
        } else {
            roundLayout.setRoundBorderColor(mActivity.getResources().getColor(R.color.backLight));
        }
    }
    /**
     * Width changes are ignored by this holder.
     */
    @Override
    public void setTileWidth(int width) {

    }

    public interface SaveActionClick {
        public void saveAction(Chat chat);
    }
}
