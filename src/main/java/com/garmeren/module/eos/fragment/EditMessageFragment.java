/*
 * Composes a titled message with picture or video attachments, or with one shared file, uploads
 * the attachments, and sends the result as JSON to chain accounts through ChainUtil. Recipients
 * come from the `to` factory argument or from MessageMemberEvent on the event bus. Their
 * comma-separated account names are kept as the recipient view's tag, which submitMessage later
 * reads, while loadNames fills in display names. On send, dealMessage resets the shared upload
 * state and starts one upload per attachment. Each upload callback appends its URL and bumps
 * totalCount on the UI thread, and the callback that reaches the attachment count builds the bean
 * and submits it, or first uploads the shared file when fileType is 5. The progress dialog shown
 * on send is dismissed by the upload-failure, key-failure and send callbacks.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.PublicKeyCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.MessageMemberEvent;
import com.garmeren.android.fragments.helper.ImageViewChooseAdapter;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditMessageFragment extends Fragment {

    private View contentView;
    private EditText editMessage;
    private EditText editTitleText;
    private TextView tvTo;
    private RoundedImageView ivImgChoose;
    /**
     * Set to "photo" or "video" when an option is picked; onActivityResult adds a picker result
     * only when it matches the kind that was requested.
     */
    private String currentChoose;

    //发送中
    private ProgressDialog progress;

    /**
     * Holds the chosen attachments as Chat items: Type 1 is a picture, Type 2 a video, and PageUrl
     * is a local path. init builds it only when null, so chosen items survive a rebuilt view.
     */
    private ImageViewChooseAdapter mAdapter;

    /**
     * Comma-joined URLs of uploaded pictures, in completion order; dealMessage clears it, and
     * mVideoUrl below, at the start of each send.
     */
    private String mImageurl;
    private String mVideoUrl;

    /**
     * Used in upload key names and passed to the recipient picker; when it is positive, init does
     * not apply the `to` value.
     */
    private long mEventId;
    /**
     * Send target passed to sendMessage unless AppConfiguration.postMessageId is non-empty, which
     * takes precedence.
     */
    private String onChain;
    private FragmentActivity activity;

    /**
     * Comma-separated account names to preset as recipients; title is a prefix that loadNames
     * combines with a single resolved recipient name.
     */
    private String to;
    private String title;

    /**
     * Snapshot of the adapter items taken when a send starts; its size is the number of upload
     * completions needed before submitting.
     */
    private List<Chat> items;
    /**
     * Count of finished picture and video uploads in the current send; it is only changed inside
     * runOnUiThread blocks, so increments from different uploads run one at a time.
     */
    private long totalCount;
    /**
     * When true, init prefills the form from the share fields, and a successful send shows a stay
     * or leave dialog instead of finishing at once.
     */
    private boolean shareType = false;

    private String shareTitle;
    private String shareMessage;
    private String shareLink;
    private String shareVideoUrl;
    private String shareImageUrl;
    private RelativeLayout fileContentLayout;
    private TextView fileNameView;
    /**
     * A value of 5 marks shareImageUrl as a plain file path that is uploaded separately and sent
     * as audio_url; other values treat it as a picture.
     */
    private int fileType;
    /**
     * Last timestamp used in a picture key, so pictures queued within the same millisecond still
     * get distinct names.
     */
    private long lastImageStamp;

    /**
     * Direct-message form: values go straight into fields, and the empty argument bundle carries
     * none of them. Sharing stays off, so init does not call loadShareData.
     */
    public static EditMessageFragment newInstance(String onChain, long eventId, String to, String title) {
        EditMessageFragment fragment = new EditMessageFragment();
        fragment.onChain = onChain;
        fragment.mEventId = eventId;
        fragment.title = title;
        fragment.to = to;
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Share form: the title argument becomes shareTitle, and `to` and `title` stay null, so no
     * recipient is preset.
     */
    public static EditMessageFragment newInstance(String onChain, long eventId, String title, String message, String shareLink, String imageUrl, String videoUrl, int fileType, boolean shareType) {
        EditMessageFragment fragment = new EditMessageFragment();
        fragment.onChain = onChain;
        fragment.mEventId = eventId;
        fragment.shareVideoUrl = videoUrl;
        fragment.shareMessage = message;
        fragment.shareImageUrl = imageUrl;
        fragment.fileType = fileType;
        fragment.shareLink = shareLink;
        fragment.shareTitle = title;
        fragment.shareType = shareType;
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_edit_message, container, false);
        // The fragment is registered in onCreate and unregistered in onDestroy, so member-change
        // events can arrive while it exists.
        setHasOptionsMenu(true);
        // Cached for the upload, chain and profile callbacks, which call runOnUiThread and finish
        // on it.
        activity = getActivity();

        // Needs contentView inflated and activity cached first, since it looks up views and builds
        // the adapter with them.
        init();

        return contentView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_send, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_send) {
            // The text shows display names, but the tag holds the account names that are actually
            // sent, so both must be present.
            if (TextUtils.isEmpty(tvTo.getText().toString())
                    || tvTo.getTag() == null) {
                Toast.makeText(activity, "Recipients can not be empty.", Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            if (TextUtils.isEmpty(editMessage.getText().toString()) || TextUtils.isEmpty(editTitleText.getText().toString())) {
                Toast.makeText(activity, "The content of the title and message can not be empty.", Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            // The final false makes the dialog non-cancelable, so it stays up until one of the
            // callbacks dismisses it.
            progress = ProgressDialog.show(activity, null, activity.getString(R.string.send_to), false, false);
            dealMessage();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses one of three paths. With attachments, it starts one upload per item and the last
     * completion submits. With no attachments and a shared file (fileType 5), it uploads the file
     * and then submits. Otherwise it builds the bean from the text fields and submits it directly.
     */
    private void dealMessage() {
        // start every send with a clean upload state
        totalCount = 0;
        mImageurl = null;
        mVideoUrl = null;
        // The size of this snapshot is what the upload callbacks compare totalCount against.
        items = mAdapter.getItems();
        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                Chat chat = items.get(i);
                if (chat.Type == 1) {
                    postImageResource(chat.PageUrl);
                } else if (chat.Type == 2) {
                    postVideoResource(chat.PageUrl);
                }
            }
        } else {
            if (!TextUtils.isEmpty(shareImageUrl) && fileType == 5) {
                postFileResource(shareImageUrl);
            } else {
                EosHotNewsBean bean = new EosHotNewsBean();
                bean.setCreate_time(System.currentTimeMillis());
                bean.setTitle(editTitleText.getText().toString());
                String message = editMessage.getText().toString();
                if (!TextUtils.isEmpty(message)) {
                    String linkUrl = Util.findUrl(message);
                    if (TextUtils.isEmpty(linkUrl)) {
                        bean.setDescription(message);
                    } else {
                        bean.setDescription(message.replace(linkUrl, ""));
                        bean.setLink_url(linkUrl);
                    }
                }
                Gson gson = new Gson();
                // The JSON of the bean is the payload that sendMessage puts on chain.
                String messageStr = gson.toJson(bean);
                submitMessage(messageStr);
            }
        }
    }

    private void postFileResource(String imagePath) {
        TransferMgr mgr = new TransferMgr(activity);
        File imgFile = new File(imagePath);
        String name = "flash/" + mEventId + "-" + System.currentTimeMillis() + "/" + imgFile.getName();
        mgr.upload(name, imagePath, new TransferUploadListener() {

            @Override
            public void onFailure(Long id) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                // A failure ends the send here: nothing is submitted and the form stays open for
                // another try.
                Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Long id, String file, final String key) {
                // The path reported by the transfer is removed from local storage once the upload
                // succeeds.
                File file1 = new File(file);
                if (file1.exists()) {
                    file1.delete();
                }
                // Moves to the UI thread before reading the edit fields, so the bean uses the text
                // as it is when the upload finishes.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String audioUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                        EosHotNewsBean bean = new EosHotNewsBean();
                        bean.setCreate_time(System.currentTimeMillis());
                        bean.setTitle(editTitleText.getText().toString());
                        if (!TextUtils.isEmpty(mImageurl)) {
                            bean.setImage_url(mImageurl);
                        }
                        if (!TextUtils.isEmpty(mVideoUrl)) {
                            bean.setVideo_url(mVideoUrl);
                        }
                        bean.setAudio_url(audioUrl);
                        String message = editMessage.getText().toString();
                        if (!TextUtils.isEmpty(message)) {
                            String linkUrl = Util.findUrl(message);
                            if (TextUtils.isEmpty(linkUrl)) {
                                bean.setDescription(message);
                            } else {
                                bean.setDescription(message.replace(linkUrl, ""));
                                bean.setLink_url(linkUrl);
                            }
                        }
                        Gson gson = new Gson();
                        String messageStr = gson.toJson(bean);
                        submitMessage(messageStr);
                    }
                });
            }
        });
    }

    private void postVideoResource(String videoUrl) {
        TransferMgr mgr = new TransferMgr(activity);
        File imgFile = new File(videoUrl);
        String name = "flash/" + mEventId + "-" + System.currentTimeMillis() + "/" + imgFile.getName();
        mgr.upload(name, videoUrl, new TransferUploadListener() {

            @Override
            public void onFailure(Long id) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Long id, String file, final String key) {
                File file1 = new File(file);
                if (file1.exists()) {
                    file1.delete();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed upload never reaches this increment, so no submission follows
                        // it.
                        totalCount++;
                        if (TextUtils.isEmpty(mVideoUrl)) {
                            mVideoUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                        } else {
                            // URLs are joined in completion order, not list order: if the second
                            // video finishes first, its URL comes first.
                            mVideoUrl = mVideoUrl + "," + "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                        }

                        // Only the callback that completes the last item continues; earlier ones
                        // just record their URL.
                        if (totalCount == items.size()) {
                            // A shared file goes last, so its bean can include every collected
                            // media URL.
                            if (fileType == 5 && !TextUtils.isEmpty(shareImageUrl)) {
                                postFileResource(shareImageUrl);
                            } else {
                                EosHotNewsBean bean = new EosHotNewsBean();
                                bean.setCreate_time(System.currentTimeMillis());
                                bean.setTitle(editTitleText.getText().toString());
                                // Either URL may still be null when no item of that kind was
                                // attached; Gson leaves null fields out of the JSON by default.
                                bean.setImage_url(mImageurl);
                                bean.setVideo_url(mVideoUrl);
                                String message = editMessage.getText().toString();
                                if (!TextUtils.isEmpty(message)) {
                                    String linkUrl = Util.findUrl(message);
                                    if (TextUtils.isEmpty(linkUrl)) {
                                        bean.setDescription(message);
                                    } else {
                                        bean.setDescription(message.replace(linkUrl, ""));
                                        bean.setLink_url(linkUrl);
                                    }
                                }
                                Gson gson = new Gson();
                                String messageStr = gson.toJson(bean);
                                submitMessage(messageStr);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Uploads one picture under "flash/<ACCOUNT_ID>/sc<eventId>-<stamp>.jpg". The key ignores the
     * source file name, so uniqueness rests on the stamp.
     */
    private void postImageResource(String imagePath) {
        TransferMgr mgr = new TransferMgr(activity);
        // Two pictures queued at 1000 ms get stamps 1000 and 1001, so their keys differ.
        long stamp = Math.max(System.currentTimeMillis(), lastImageStamp + 1);
        lastImageStamp = stamp;
        String name = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + mEventId + "-" + stamp + ".jpg";
        mgr.upload(name, imagePath, new TransferUploadListener() {

            @Override
            public void onFailure(Long id) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Long id, String file, final String key) {
                File file1 = new File(file);
                if (file1.exists()) {
                    file1.delete();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same completion protocol as the video callback: the counter is shared,
                        // and the last upload of either kind submits.
                        totalCount++;
                        if (TextUtils.isEmpty(mImageurl)) {
                            mImageurl = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                        } else {
                            mImageurl = mImageurl + "," + "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                        }
                        if (totalCount == items.size()) {
                            if (fileType == 5 && !TextUtils.isEmpty(shareImageUrl)) {
                                postFileResource(shareImageUrl);
                            } else {
                                EosHotNewsBean bean = new EosHotNewsBean();
                                bean.setCreate_time(System.currentTimeMillis());
                                bean.setTitle(editTitleText.getText().toString());
                                bean.setImage_url(mImageurl);
                                bean.setVideo_url(mVideoUrl);
                                String message = editMessage.getText().toString();
                                if (!TextUtils.isEmpty(message)) {
                                    String linkUrl = Util.findUrl(message);
                                    if (TextUtils.isEmpty(linkUrl)) {
                                        bean.setDescription(message);
                                    } else {
                                        bean.setDescription(message.replace(linkUrl, ""));
                                        bean.setLink_url(linkUrl);
                                    }
                                }
                                Gson gson = new Gson();
                                String messageStr = gson.toJson(bean);
                                submitMessage(messageStr);
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * Reads the private key stored as "_user_pvk" plus ACCOUNT_ID in the per-app "eos_keys_"
     * storage, with "" as the default. It asks ChainUtil for the matching public key. Only on
     * success does it send from EOS_ACCOUNT_NAME to the tagged recipients.
     */
    private void submitMessage(final String message) {
        final String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP)
                .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        ChainUtil.getPublicKey(pvk, new PublicKeyCallback() {
            @Override
            public void callback(final boolean ret, final String publicKey) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret) {
                            // The tag holds the raw comma-separated account names set by init or
                            // membersChanged; the send check rejects a null tag before this point.
                            String to = tvTo.getTag().toString();
                            // A non-empty configured postMessageId overrides the onChain value
                            // given at creation.
                            ChainUtil.sendMessage(TextUtils.isEmpty(AppConfiguration.get().postMessageId)
                                            ? onChain : AppConfiguration.get().postMessageId,
                                    AppConfiguration.get().EOS_ACCOUNT_NAME,
                                    to, message, pvk, false, new StateCallback() {
                                        @Override
                                        public void callback(boolean ret) {
                                            progress.dismiss();
                                            if (ret) {
                                                // In the share flow, "stay" opens MainActivity and
                                                // then finishes this screen, while "leave" only
                                                // finishes it.
                                                if (shareType) {
                                                    new AlertDialog.Builder(activity, R.style.GarmerenDialog).setMessage(R.string.tip_send_success)
                                                            .setPositiveButton(R.string.stay_app, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    activity.startActivity(new Intent(activity, MainActivity.class));
                                                                    activity.finish();
                                                                }
                                                            }).setNegativeButton(R.string.leave_app, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            activity.finish();
                                                        }
                                                    }).show();
                                                } else {
                                                    Toast.makeText(activity, "successful", Toast.LENGTH_SHORT).show();
                                                    activity.finish();
                                                }
                                            } else {
                                                // The screen stays open after a failed send, so the
                                                // user can retry with the same content.
                                                Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        } else {
                            progress.dismiss();
                            Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Binds the views and attaches the reused adapter. It presets the recipient only when `to` was
     * given and mEventId is not positive, prefills shared content, and wires the recipient and
     * attachment buttons.
     */
    private void init() {
        tvTo = (TextView) contentView.findViewById(R.id.tv_to);
        ImageView addBtn = (ImageView) contentView.findViewById(R.id.add_btn);
        editMessage = (EditText) contentView.findViewById(R.id.tv_message);
        editTitleText = (EditText) contentView.findViewById(R.id.edt_title);

        ivImgChoose = (RoundedImageView) contentView.findViewById(R.id.iv_img_choose);
        fileContentLayout = (RelativeLayout) contentView.findViewById(R.id.file_content_layout);
        fileNameView = (TextView) contentView.findViewById(R.id.file_name_view);

        RecyclerView rcyImgList = (RecyclerView) contentView.findViewById(R.id.rcy_list_img);
        rcyImgList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        if (mAdapter == null) {
            mAdapter = new ImageViewChooseAdapter(activity);
        }
        rcyImgList.setAdapter(mAdapter);

        if (!TextUtils.isEmpty(to) && mEventId <= 0) {
            // The tag is set before the lookup, so the raw names can be sent even if display-name
            // resolution fails.
            tvTo.setTag(to);
            loadNames(to);
        }

        if (shareType) loadShareData();

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.goMessageTarget(activity, mEventId);
            }
        });
        ivImgChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's item count caps attachments at four, pictures and videos together.
                if (mAdapter.getItemCount() < 4) {
                    List<NameValue> optionList = new ArrayList<>();
                    NameValue imgValue = new NameValue(getString(R.string.picture), 1);
                    NameValue videoValue = new NameValue(getString(R.string.video), 2);
                    optionList.add(imgValue);
                    optionList.add(videoValue);
                    OptionListDialog.show(activity, optionList, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int option) {
                            if (option == 1) {
                                currentChoose = "photo";
                                PickPhotoActivity.pickPhoto(activity, 1);
                            } else if (option == 2) {
                                currentChoose = "video";
                                PickVideoActivity.pickVideo(activity);
                            }
                        }
                    });
                } else {
                    Toast.makeText(activity, "Picture and video selection should not exceed four", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Order matters. The message is set first, and then the link is prepended with a space, so
     * link L and message M give "L M". For a shared file, the title is overwritten with the file
     * name even when shareTitle was set.
     */
    private void loadShareData() {
        if (!TextUtils.isEmpty(shareTitle)) {
            editTitleText.setText(shareTitle);
        }

        if (!TextUtils.isEmpty(shareMessage)) {
            editMessage.setText(shareMessage);
        }

        if (!TextUtils.isEmpty(shareLink)) {
            editMessage.setText(shareLink + " " + editMessage.getText().toString());
        }

        if (!TextUtils.isEmpty(shareImageUrl)) {
            if (fileType == 5) { //file path
                fileContentLayout.setVisibility(View.VISIBLE);
                fileNameView.setText(new File(shareImageUrl).getName());
                editTitleText.setText(new File(shareImageUrl).getName());
            } else {
                fileContentLayout.setVisibility(View.GONE);
                // A shared picture is added only when its path exists on disk; a shared video
                // below is added without that check.
                if (new File(shareImageUrl).exists()) {
                    Chat model = new Chat();
                    model.PageUrl = shareImageUrl;
                    model.Type = 1;
                    mAdapter.setData(model);
                }
            }
        }

        if (!TextUtils.isEmpty(shareVideoUrl)) {
            Chat model = new Chat();
            model.PageUrl = shareVideoUrl;
            model.Type = 2;
            mAdapter.setData(model);
        }
    }

    /**
     * Replaces the recipients with the names from the event and resolves their display names
     * again; the previous tag is discarded.
     */
    @Subscribe
    public void membersChanged(MessageMemberEvent event) {
        tvTo.setTag(event.names);
        loadNames(event.names);
    }

    /**
     * Looks up each account name's id with getAccountID and then its profile, and shows FirstName,
     * or the raw name when the lookup fails. With several names, results are appended as they
     * arrive, so "a,b" may show b's name first.
     */
    private void loadNames(final String names) {
        if (names.contains(",")) {
            // Cleared so that the names appended by the callbacks start from empty text.
            tvTo.setText(null);
            String[] nameArry = names.split(",");
            for (final String name : nameArry) {
                ChainUtil.getAccountID(AppConfiguration.get().profileFollowCotractId, name, new IDCallback() {
                    @Override
                    public void callback(boolean success, String accountId, String accountName) {
                        if (success && !TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(accountName)) {
                            UserProxy.getInstance().getProfile(Long.valueOf(accountId), new EventCallback() {
                                @Override
                                public void callback(final Event event) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                // Appends with a comma unless the text is still
                                                // empty, so the first name that arrives has no
                                                // leading comma.
                                                String name = TextUtils.isEmpty(tvTo.getText()) ? event.FirstName : tvTo.getText().toString() + "," + event.FirstName;
                                                tvTo.setText(name);
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            // This path appends the raw account name, so the list can mix raw
                            // names and profile names.
                            String currentNames = TextUtils.isEmpty(tvTo.getText()) ? name : tvTo.getText().toString() + "," + name;
                            tvTo.setText(currentNames);
                        }
                    }
                });
            }
        } else {
            // Single-recipient path: besides the display name, it also sets the title to the title
            // prefix followed by the resolved or raw name.
            ChainUtil.getAccountID(AppConfiguration.get().profileFollowCotractId, names, new IDCallback() {
                @Override
                public void callback(boolean success, String accountId, String accountName) {
                    if (success && !TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(accountName)) {
                        UserProxy.getInstance().getProfile(Long.valueOf(accountId), new EventCallback() {
                            @Override
                            public void callback(final Event event) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1) {
                                            tvTo.setText(event.FirstName);
                                            if (!TextUtils.isEmpty(title)) {
                                                String content = title + event.FirstName;
                                                editTitleText.setText(content);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        tvTo.setText(names);
                        if (!TextUtils.isEmpty(title)) {
                            String content = title + names;
                            editTitleText.setText(content);
                        }
                    }
                }
            });
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    /**
     * Only the first returned path is used, and it is added only when currentChoose matches the
     * kind of picker that answered.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // 2: photo picker result, 10: video picker result
            if (requestCode == 2) {
                String[] paths = data.getStringArrayExtra("photos");
                if (paths.length > 0) {
                    String path = paths[0];
                    if (currentChoose != null && currentChoose.equals("photo")) {
                        Chat model = new Chat();
                        model.PageUrl = path;
                        model.Type = 1;
                        mAdapter.setData(model);
                    }
                }
            } else if (requestCode == 10) {
                String[] paths = data.getStringArrayExtra("videos");
                if (paths.length > 0) {
                    String path = paths[0];
                    if ("video".equals(currentChoose)) {
                        Chat model = new Chat();
                        model.PageUrl = path;
                        model.Type = 2;
                        mAdapter.setData(model);
                    }
                }
            }
        }
    }




}
