/*
 * Shows one on-chain message in detail: the text or a parsed JSON news item, up to four image or
 * video tiles, an attachment row, a link, and the sender and recipient accounts, with buttons to
 * delete or reply. newInstance stores the message fields as arguments, and onCreateView restores
 * them before init runs initView, initListener and initData in that order. The later two steps use
 * the views, tile sizes and Chat that the first one builds. Account tiles are filled
 * asynchronously: names are resolved through ChainUtil, profiles are fetched through UserProxy,
 * and views are added on the UI thread. Video thumbnails come from inner ThumbLoader threads,
 * which share one loader field of the fragment and cache frames on disk.
 */
package com.garmeren.module.eos.fragment;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.huber.youtubeExtractor.YoutubeUtil;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.SimplePlayActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.FlowLayout;
import com.garmeren.module.eos.activity.EosMessageActivity;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DetailMessageFragment extends Fragment {
    private FragmentActivity activity;
    private View contentView;
    private ImageView ivDel, ivReply;
    private FlowLayout flFromLayout, flToLayout;
    private TextView tvTime, tvMessage, tvTitle, tvLink;
    private LinearLayout fileViewLayout, llViewLayout;
    /**
     * Set only when message parses as JSON. loadImageView and loadFile read it without a null
     * check, so they are called only from the JSON branch of initData.
     */
    private EosHotNewsBean messageBean;
    /**
     * names holds either one account name or several joined by commas. onChain and mid are passed
     * to deleteMessage and embedded in the Chat's extra info, and the reply screen also receives
     * onChain and names.
     */
    private String onChain, mid, names;
    /**
     * Direction flag. initData compares it with 5 to decide which side names goes on, and it is
     * also copied into the Chat and passed to deleteMessage.
     */
    private double radius;
    private String message;
    private String to;
    private Chat chat;
    private long mEventId;
    /**
     * Private key string, loaded lazily from PersistStorage on the first delete click and then
     * kept for later clicks.
     */
    String pvk;
    /**
     * Created on the first delete click and reused on later ones, so only one dialog instance ever
     * exists per fragment.
     */
    private ProgressDialog progress;
    private ImageView addBtn;
    /**
     * Both are set in initView to five sevenths of the screen width, so the media area is square.
     * For example, a 1080-pixel screen gives 1080 * 5 / 7 = 771 by integer division, and half
     * tiles are 385.
     */
    private int tileWidth, coverHeight;
    /**
     * ThumbLoader most recently stored here, or null. load() stores a loader when it starts a
     * thread, and run() clears the field when its thread ends. So it refers to at most one thread
     * even when several tiles load thumbnails at the same time.
     */
    private ThumbLoader loader;

    /**
     * Arguments are copied straight into fields and also stored in the Bundle passed to
     * setArguments, so a recreated fragment reads them back in onCreateView().
     */
    public static Fragment newInstance(String onChain, String mid, String names, double radius, String message) {
        DetailMessageFragment fragment = new DetailMessageFragment();
        fragment.onChain = onChain;
        fragment.mid = mid;
        fragment.names = names;
        fragment.radius = radius;
        fragment.message = message;
        // The same values are kept in the Bundle so they survive recreation.
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        args.putString("mid", mid);
        args.putString("names", names);
        args.putDouble("radius", radius);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates the layout, restores the arguments, then builds the whole screen synchronously
     * through init() before returning the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_detail_message, container, false);
        activity = getActivity();
        Bundle args = getArguments();
        // The restore runs only when the Bundle has a "names" key; without one, the fields keep
        // whatever newInstance assigned directly.
        if (args != null && args.containsKey("names")) {
            onChain = args.getString("onChain");
            mid = args.getString("mid");
            names = args.getString("names");
            radius = args.getDouble("radius");
            message = args.getString("message");
        }
        // Must run after the restore above, because initView builds the Chat and initData fills
        // the views from onChain, mid, names, radius and message.
        init();
        return contentView;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the send-action menu items to the menu passed in by the host.
        inflater.inflate(R.menu.menu_action_send, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void init() {
        // The order matters. initListener and initData dereference the views found in initView,
        // and initData also needs tileWidth and coverHeight, which initView computes.
        initView();
        initListener();
        initData();
    }

    private void initData() {
        // Shows the raw text first. When the text is JSON, the branch below overwrites it with the
        // parsed description.
        tvMessage.setText(message);
        // JSON text is decoded as an EosHotNewsBean, which supplies the title, time, media,
        // attachment and link. Any other text is shown as-is and the media container is hidden.
        if (ChainUtil.isJson(message)) {
            messageBean = new Gson().fromJson(message, EosHotNewsBean.class);
            tvMessage.setText(messageBean.getDescription());
            tvTitle.setText(messageBean.getTitle());
            // create_time is turned into relative age text through DateUtil, using the TextView's
            // context for resources.
            tvTime.setText(DateUtil.getDataTimeAgo(tvTime.getContext(), messageBean.getCreate_time()));
            loadImageView();
            // The attachment row appears only when audio_url is non-empty. loadFile treats that
            // url as a generic file and picks a viewer by its suffix.
            if (!TextUtils.isEmpty(messageBean.getAudio_url())) {
                loadFile();
                fileViewLayout.setVisibility(View.VISIBLE);
            } else {
                fileViewLayout.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(messageBean.getLink_url())) {
                final String linkUrl = messageBean.getLink_url();
                SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
                String urlName = linkUrl;
                // shortUrl returns an array. When it has at least one entry, the displayed text
                // becomes the short host plus the first entry; otherwise the full link is
                // displayed.
                String[] shorts = Util.shortUrl(linkUrl);
                if (shorts.length > 0) {
                    urlName = "http://t.cn/" + shorts[0];
                }
                messageBuilder.append(urlName);
                // The tap always opens the full linkUrl, whatever text is displayed, so shortening
                // only changes the label.
                ClickableSpan span = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        BrowserActivity.goActivity(activity, "", linkUrl);
                    }
                };

                // Both the colour span and the click span cover the whole text, from 0 to
                // urlName.length().
                messageBuilder.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.chat_blue)), 0, urlName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                messageBuilder.setSpan(span, 0, urlName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Without LinkMovementMethod, the TextView would not deliver touches to the
                // ClickableSpan and the link could not be tapped.
                tvLink.setMovementMethod(LinkMovementMethod.getInstance());
                tvLink.setText(messageBuilder);
            }
        } else {
            tvMessage.setText(message);
            llViewLayout.setVisibility(View.GONE);
        }

        // radius 5: the message was received, so the named account is the sender and the current user the recipient
        if (radius == 5) {
            // Resolves the name to an account id and public key through the follow contract. Only
            // when success is true and both values are non-empty is the profile fetched and a
            // sender tile added to flFromLayout.
            ChainUtil.getAccountID(AppConfiguration.get().profileFollowCotractId, names, new IDCallback() {
                @Override
                public void callback(boolean success, String id, String pubKey) {
                    if (success && !TextUtils.isEmpty(id) && !TextUtils.isEmpty(pubKey)) {
                        // Long.valueOf throws NumberFormatException if id is not a decimal number;
                        // nothing here catches it.
                        UserProxy.getInstance().getProfile(Long.valueOf(id), new EventCallback() {
                            @Override
                            public void callback(final Event event) {
                                // getActivity() returns null once the fragment is detached. In
                                // that case the tile is skipped instead of being inflated against
                                // a missing activity.
                                final FragmentActivity host = getActivity();
                                if (host == null) {
                                    return;
                                }
                                host.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // ret is read from the callback object. A tile is added
                                        // only when it equals 1; any other value leaves the layout
                                        // unchanged.
                                        if (ret == 1) {
                                            View view = LayoutInflater.from(host).inflate(R.layout.flowlayout_item, null);
                                            TextView itemTitle = view.findViewById(R.id.tv_item_title);
                                            // The tile is labelled with the profile's FirstName,
                                            // and tapping it opens that account's profile through
                                            // ActivityHelper.
                                            itemTitle.setText(event.FirstName);
                                            view.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    ActivityHelper.goProfile(activity, event.getAccountId());
                                                }
                                            });

                                            // The margins are raw pixel values in the FlowLayout
                                            // parameters, so spacing does not scale with screen
                                            // density.
                                            FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            param.rightMargin = 10;
                                            param.topMargin = 10;
                                            view.setLayoutParams(param);

                                            flFromLayout.addView(view);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            });
            // Fetches the current user's own profile by ACCOUNT_ID, in parallel with the lookup
            // above. The user appears on the recipient side under the "my" string resource instead
            // of a name.
            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    // Uses the activity field captured in onCreateView, so this path does not
                    // check for detachment the way the sender path does.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1) {
                                View view = LayoutInflater.from(activity).inflate(R.layout.flowlayout_item, null);
                                TextView itemTitle = view.findViewById(R.id.tv_item_title);
                                itemTitle.setText(activity.getText(R.string.my));
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActivityHelper.goProfile(activity, event.getAccountId());
                                    }
                                });

                                FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                param.rightMargin = 10;
                                param.topMargin = 10;
                                view.setLayoutParams(param);

                                flToLayout.addView(view);
                            }
                        }
                    });
                }
            });
        } else {
            // Outgoing message: each name in names becomes a recipient tile in flToLayout, and the
            // current user goes to flFromLayout below. For example, "alice,bob" starts two
            // independent lookups and yields up to two tiles.
            if (names.contains(",")) {
                // split keeps surrounding spaces, so "alice, bob" looks up " bob" with its leading
                // space.
                String[] split = names.split(",");
                for (String s : split) {
                    // Each name gets its own lookup and profile request. Tiles are added as their
                    // callbacks reach the UI thread, so their order follows arrival order, not the
                    // order in names.
                    ChainUtil.getAccountID(AppConfiguration.get().profileFollowCotractId, s, new IDCallback() {
                        @Override
                        public void callback(boolean success, String id, String pubKey) {
                            if (success && !TextUtils.isEmpty(id) && !TextUtils.isEmpty(pubKey)) {
                                UserProxy.getInstance().getProfile(Long.valueOf(id), new EventCallback() {
                                    @Override
                                    public void callback(final Event event) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // As in the other branches, a tile is added only
                                                // when the callback's ret is 1.
                                                if (ret == 1) {
                                                    View view = LayoutInflater.from(activity).inflate(R.layout.flowlayout_item, null);
                                                    TextView itemTitle = view.findViewById(R.id.tv_item_title);
                                                    itemTitle.setText(event.FirstName);
                                                    view.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            ActivityHelper.goProfile(activity, event.getAccountId());
                                                        }
                                                    });

                                                    FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                    param.rightMargin = 10;
                                                    param.topMargin = 10;
                                                    view.setLayoutParams(param);

                                                    flToLayout.addView(view);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }

            } else {
                // Single-name case: the same lookup-then-profile chain as the loop above, run once
                // for the whole names string.
                ChainUtil.getAccountID(AppConfiguration.get().profileFollowCotractId, names, new IDCallback() {
                    @Override
                    public void callback(boolean success, String id, String pubKey) {
                        if (success && !TextUtils.isEmpty(id) && !TextUtils.isEmpty(pubKey)) {
                            UserProxy.getInstance().getProfile(Long.valueOf(id), new EventCallback() {
                                @Override
                                public void callback(final Event event) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                View view = LayoutInflater.from(activity).inflate(R.layout.flowlayout_item, null);
                                                TextView itemTitle = view.findViewById(R.id.tv_item_title);
                                                itemTitle.setText(event.FirstName);
                                                view.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        ActivityHelper.goProfile(activity, event.getAccountId());
                                                    }
                                                });

                                                FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                param.rightMargin = 10;
                                                param.topMargin = 10;
                                                view.setLayoutParams(param);

                                                flToLayout.addView(view);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });

            }

            // In this branch the current user is the sender, so the "my" tile goes into
            // flFromLayout instead of flToLayout.
            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1) {
                                View view = LayoutInflater.from(activity).inflate(R.layout.flowlayout_item, null);
                                TextView itemTitle = view.findViewById(R.id.tv_item_title);
                                itemTitle.setText(activity.getText(R.string.my));
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActivityHelper.goProfile(activity, event.getAccountId());
                                    }
                                });

                                FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                param.rightMargin = 10;
                                param.topMargin = 10;
                                view.setLayoutParams(param);

                                flFromLayout.addView(view);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds one attachment row in fileViewLayout. removeAllViews runs first, so a repeated call
     * replaces the row instead of appending a second one.
     */
    private void loadFile() {
        final String fileUrl = messageBean.getAudio_url();
        fileViewLayout.removeAllViews();
        View view = LayoutInflater.from(activity).inflate(R.layout.chat_item_file_content, null, false);
        TextView nameView = view.findViewById(R.id.name_view);
        TextView infoView = view.findViewById(R.id.info_view);

        // The labels come from fixed string resources; the attachment's file name is never shown.
        nameView.setText(R.string.enclosure);
        infoView.setText(R.string.loadordownload);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewer is chosen by a case-sensitive suffix test on the url. For example,
                // "x.pdf" takes this branch, while "x.PDF" matches no suffix and falls through to
                // the download branch.
                if (fileUrl != null && fileUrl.endsWith("pdf")) {
                    // Inside the China region, the signed PDF url opens directly in
                    // BrowserActivity. Elsewhere, the signed url is appended as a parameter to a
                    // hosted document viewer page.
                    if (TransferConfig.get().isInChina) {
                        BrowserActivity.goActivity(activity, "Document", TransferMgr.signUrl(fileUrl));
                    } else {
                        BrowserActivity.goActivity(activity, "Document", "https://docs.google.com/gview?embedded=true&url=" + TransferMgr.signUrl(fileUrl));
                    }
                } else if (fileUrl != null && (fileUrl.endsWith("doc") || fileUrl.endsWith("docx") || fileUrl.endsWith("xlsx") || fileUrl.endsWith("xls") || fileUrl.endsWith("ppt") || fileUrl.endsWith("pptx"))) {
                    BrowserActivity.goActivity(activity, "Document", "https://view.officeapps.live.com/op/view.aspx?src=" + TransferMgr.signUrl(fileUrl));
                } else {
                    // Any other suffix is handed to SystemUtil.downloadFile with the unsigned url.
                    SystemUtil.downloadFile(activity, "download", fileUrl);
                }
            }
        });
        fileViewLayout.addView(view);
        fileViewLayout.requestLayout();
    }

    private void loadImageView() {
        // Image urls are added first and video urls after them, so the image tiles fill the low
        // positions. For example, image_url "a.jpg,b.jpg" and video_url "v.mp4" give [a.jpg,
        // b.jpg, v.mp4] and take case 3.
        List<String> urls = new ArrayList<>();
        if (messageBean.getImage_url() != null && messageBean.getImage_url().length() > 0) {
            if (messageBean.getImage_url().contains(",")) {
                // Comma-separated values are split into one entry each. Empty pieces between
                // commas are kept, and trailing empty pieces are dropped by String.split.
                urls.addAll(Arrays.asList(messageBean.getImage_url().split(",")));
            } else {
                urls.add(messageBean.getImage_url());
            }
        }
        if (messageBean.getVideo_url() != null && messageBean.getVideo_url().length() > 0) {
            if (messageBean.getVideo_url().contains(",")) {
                urls.addAll(Arrays.asList(messageBean.getVideo_url().split(",")));
            } else {
                urls.add(messageBean.getVideo_url());
            }
        }
        if (urls.size() > 0) {
            llViewLayout.setVisibility(View.VISIBLE);
            // Each case clears llViewLayout, inflates a layout with that many tiles, sets each
            // tile to open its url in SimplePlayActivity, and loads each url by kind. Counts above
            // four match no case, so no tile is added.
            switch (urls.size()) {
                case 1:
                    llViewLayout.removeAllViews();
                    View simpleView = LayoutInflater.from(activity).inflate(R.layout.image_item_view_simple, null, false);
                    final RoundedImageView roundImgSimple = simpleView.findViewById(R.id.round_img_simple);
                    roundImgSimple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping passes the tile's url to SimplePlayActivity, whether that
                            // url is an image or a video.
                            SimplePlayActivity.play(activity, urls.get(0));

                        }
                    });

                    // A url counts as an image when the raw image_url string contains it as a
                    // substring. Glide then loads it at full tile size with centerCrop and shows
                    // the shadow resource on error.
                    if (messageBean.getImage_url() != null && messageBean.getImage_url().contains(urls.get(0))) {
                        Glide.with(activity).load(urls.get(0)).centerCrop().error(R.mipmap.shadow).override(tileWidth, coverHeight).into(roundImgSimple);
                    } else if (urls.get(0).startsWith("https://youtu.be/")) {
                        // thumbnail is taken from the extracted stream url, or from the original link on failure
                        YoutubeUtil.extractUrl(activity, urls.get(0), new BaseCallback() {
                            @Override
                            public void callback() {
                                // extractUrl reports back through callback(). The work moves to
                                // the UI thread because ThumbLoader creates its Handler on the
                                // thread that constructs it, and that Handler must post to the
                                // main thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1) {
                                            // Any earlier loader is stopped before being replaced,
                                            // so its frame is not posted into the view afterwards.
                                            if (loader != null) {
                                                loader.triggerStop();
                                                loader = null;
                                            }
                                            loader = new ThumbLoader(result, roundImgSimple, tileWidth, coverHeight);
                                            loader.load();
                                        } else {
                                            if (loader != null) {
                                                loader.triggerStop();
                                                loader = null;
                                            }
                                            loader = new ThumbLoader(urls.get(0), roundImgSimple, tileWidth, coverHeight);
                                            loader.load();
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // A plain video url goes straight to a ThumbLoader, which either shows a
                        // cached frame or starts a thread to grab one.
                        if (loader != null) {
                            loader.triggerStop();
                            loader = null;
                        }
                        loader = new ThumbLoader(urls.get(0), roundImgSimple, tileWidth, coverHeight);
                        loader.load();
                    }
                    // The inflated layout is added at tileWidth by coverHeight, so the whole media
                    // area stays square in every case.
                    llViewLayout.addView(simpleView, tileWidth, coverHeight);
                    llViewLayout.requestLayout();
                    break;
                // Two tiles side by side, each requested at half width and full height, for
                // example 385 by 771 on a 1080-pixel screen.
                case 2:
                    llViewLayout.removeAllViews();
                    View doubleView = LayoutInflater.from(activity).inflate(R.layout.image_item_view_double, null, false);
                    RoundedImageView roundImgOne = doubleView.findViewById(R.id.round_img_one);
                    RoundedImageView roundImgTwo = doubleView.findViewById(R.id.round_img_two);
                    roundImgOne.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SimplePlayActivity.play(activity, urls.get(0));

                        }
                    });
                    roundImgTwo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SimplePlayActivity.play(activity, urls.get(1));

                        }
                    });
                    // Each url is classified in turn: a substring of image_url goes to Glide, a
                    // youtu.be link is extracted first, and anything else goes directly to a
                    // ThumbLoader.
                    for (int i = 0; i < urls.size(); i++) {
                        final String url = urls.get(i);
                        if (messageBean.getImage_url() != null && messageBean.getImage_url().contains(url)) {
                            DrawableTypeRequest<String> request = Glide.with(roundImgOne.getContext()).load(url);
                            request.centerCrop().error(R.mipmap.shadow).override(tileWidth / 2, coverHeight).into(i == 0 ? roundImgOne : roundImgTwo);
                        } else if (url.startsWith("https://youtu.be/")) {
                            // A final copy of i is needed because the anonymous callbacks may
                            // capture only effectively final locals, and i changes on each pass of
                            // the loop.
                            final int finalPosition = i;
                            YoutubeUtil.extractUrl(activity, url, new BaseCallback() {
                                @Override
                                public void callback() {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                // Only a loader already attached to this same tile
                                                // is stopped. The check compares view identity, so a
                                                // loader running for the other tile keeps going.
                                                if (loader != null && loader.imageView == (finalPosition == 0 ? roundImgOne : roundImgTwo)) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                loader = new ThumbLoader(result, finalPosition == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight);
                                                loader.load();
                                            } else {
                                                if (loader != null && loader.imageView == (finalPosition == 0 ? roundImgOne : roundImgTwo)) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                loader = new ThumbLoader(url, finalPosition == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight);
                                                loader.load();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            // The identity comparison against the chosen tile decides whether the
                            // current loader belongs to this position.
                            if (loader != null && loader.imageView == (i == 0 ? roundImgOne : roundImgTwo)) {
                                loader.triggerStop();
                                loader = null;
                            }
                            // Video tiles are handled in a loop that shares the one loader field.
                            // A new loader stops only an earlier one for the same tile.
                            loader = new ThumbLoader(url, i == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight);
                            loader.load();
                        }

                    }


                    llViewLayout.addView(doubleView, tileWidth, coverHeight);
                    llViewLayout.requestLayout();
                    break;
                // Three tiles: position 0 is tall, and positions 1 and 2 are stacked beside it.
                // Position 0 is requested at half width and full height; the others use half width
                // and half height, for example 385 by 385.
                case 3:
                    llViewLayout.removeAllViews();
                    View tribleView = LayoutInflater.from(activity).inflate(R.layout.image_item_view_triple, null, false);
                    RoundedImageView roundImageSimple = tribleView.findViewById(R.id.round_image_simple);
                    RoundedImageView roundImageDouble = tribleView.findViewById(R.id.round_image_double);
                    RoundedImageView roundImageTriple = tribleView.findViewById(R.id.round_image_triple);
                    roundImageSimple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SimplePlayActivity.play(activity, urls.get(0));
                        }
                    });
                    roundImageDouble.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SimplePlayActivity.play(activity, urls.get(1));
                        }
                    });
                    roundImageTriple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SimplePlayActivity.play(activity, urls.get(2));
                        }
                    });
                    for (int i = 0; i < urls.size(); i++) {
                        final String url = urls.get(i);
                        if (messageBean.getImage_url() != null && messageBean.getImage_url().contains(url)) {
                            DrawableTypeRequest<String> glide = Glide.with(activity).load(messageBean.getImage_url());
                            glide.load(url).centerCrop().error(R.mipmap.shadow);
                            if (i == 0) {
                                glide.override(tileWidth / 2, coverHeight);
                                glide.into(roundImageSimple);
                            } else if (i == 1) {
                                glide.override(tileWidth / 2, coverHeight / 2);
                                glide.into(roundImageDouble);
                            } else if (i == 2) {
                                glide.override(tileWidth / 2, coverHeight / 2);
                                glide.into(roundImageTriple);
                            }
                        } else if (urls.get(i).startsWith("https://youtu.be/")) {
                            // As in case 2, the position is copied so that the callback can choose
                            // the matching tile and size after the loop has moved on.
                            final int finalPosition = i;
                            YoutubeUtil.extractUrl(activity, urls.get(i), new BaseCallback() {
                                @Override
                                public void callback() {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                // The nested ternary maps position 0, 1 and 2 to the
                                                // simple, double and triple views; any other value
                                                // would map to the triple view.
                                                if (loader != null && loader.imageView == (finalPosition == 0 ? roundImageSimple : finalPosition == 1 ? roundImageDouble : roundImageTriple)) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                // The requested sizes mirror the layout: the tall
                                                // first tile uses full height, and the two stacked
                                                // tiles use half height.
                                                if (finalPosition == 0) {
                                                    loader = new ThumbLoader(result, roundImageSimple, tileWidth / 2, coverHeight);
                                                } else if (finalPosition == 1) {
                                                    loader = new ThumbLoader(result, roundImageDouble, tileWidth / 2, coverHeight / 2);
                                                } else {
                                                    loader = new ThumbLoader(result, roundImageTriple, tileWidth / 2, coverHeight / 2);
                                                }
                                                loader.load();
                                            } else {
                                                if (loader != null && loader.imageView == (finalPosition == 0 ? roundImageSimple : finalPosition == 1 ? roundImageDouble : roundImageTriple)) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                if (finalPosition == 0) {
                                                    loader = new ThumbLoader(url, roundImageSimple, tileWidth / 2, coverHeight);
                                                } else if (finalPosition == 1) {
                                                    loader = new ThumbLoader(url, roundImageDouble, tileWidth / 2, coverHeight / 2);
                                                } else {
                                                    loader = new ThumbLoader(url, roundImageTriple, tileWidth / 2, coverHeight / 2);
                                                }
                                                loader.load();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            // This is the same identity check as in the async path, evaluated
                            // synchronously with the loop index.
                            if (loader != null && loader.imageView == (i == 0 ? roundImageSimple : i == 1 ? roundImageDouble : roundImageTriple)) {
                                loader.triggerStop();
                                loader = null;
                            }
                            if (i == 0) {
                                loader = new ThumbLoader(url, roundImageSimple, tileWidth / 2, coverHeight);
                            } else if (i == 1) {
                                loader = new ThumbLoader(url, roundImageDouble, tileWidth / 2, coverHeight / 2);
                            } else {
                                loader = new ThumbLoader(url, roundImageTriple, tileWidth / 2, coverHeight / 2);
                            }
                            loader.load();
                        }
                    }

                    llViewLayout.addView(tribleView, tileWidth, coverHeight);
                    llViewLayout.requestLayout();
                    break;
                // Four tiles. Image urls are all requested at half width and half height, and each
                // of the four views opens its own url on tap.
                case 4:
                    llViewLayout.removeAllViews();
                    View quarticView = LayoutInflater.from(activity).inflate(R.layout.image_item_view_quartic, null, false);
                    RoundedImageView mRoundImageOne = quarticView.findViewById(R.id.round_image_simple);
                    RoundedImageView mRoundImageTwo = quarticView.findViewById(R.id.round_image_double);
                    RoundedImageView mRoundImageThree = quarticView.findViewById(R.id.round_image_triple);
                    RoundedImageView mRoundImageFor = quarticView.findViewById(R.id.round_image_quartic);
                    mRoundImageOne.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SimplePlayActivity.play(activity, urls.get(0));

                        }
                    });
                    mRoundImageTwo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SimplePlayActivity.play(activity, urls.get(1));

                        }
                    });
                    mRoundImageThree.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SimplePlayActivity.play(activity, urls.get(2));

                        }
                    });
                    mRoundImageFor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SimplePlayActivity.play(activity, urls.get(3));

                        }
                    });
                    for (int i = 0; i < urls.size(); i++) {
                        final String url = urls.get(i);
                        // This uses the same image test as the other cases: the url must occur
                        // inside the raw image_url string.
                        if (messageBean.getImage_url() != null && messageBean.getImage_url().contains(url)) {
                            DrawableTypeRequest<String> glide = Glide.with(activity).load(messageBean.getImage_url());
                            glide.load(url).centerCrop().error(R.mipmap.shadow);
                            glide.override(tileWidth / 2, coverHeight / 2);
                            if (i == 0) {
                                glide.into(mRoundImageOne);
                            } else if (i == 1) {
                                glide.into(mRoundImageTwo);
                            } else if (i == 2) {
                                glide.into(mRoundImageThree);
                            } else {
                                glide.into(mRoundImageFor);
                            }
                        } else if (url.startsWith("https://youtu.be/")) {
                            final int finalPosition = i;
                            YoutubeUtil.extractUrl(activity, url, new BaseCallback() {
                                @Override
                                public void callback() {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                // The position selects one of four views through a
                                                // chained ternary. Positions above 2 map to the
                                                // fourth view.
                                                if (loader != null && loader.imageView == (finalPosition == 0 ? mRoundImageOne : finalPosition == 1 ? mRoundImageTwo : finalPosition == 2 ? mRoundImageThree : mRoundImageFor)) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                // Video thumbnails use the same size rule as case 3:
                                                // position 0 requests full height, and the others
                                                // request half height.
                                                if (finalPosition == 0) {
                                                    loader = new ThumbLoader(result, mRoundImageOne, tileWidth / 2, coverHeight);
                                                } else if (finalPosition == 1) {
                                                    loader = new ThumbLoader(result, mRoundImageTwo, tileWidth / 2, coverHeight / 2);
                                                } else if (finalPosition == 2) {
                                                    loader = new ThumbLoader(result, mRoundImageThree, tileWidth / 2, coverHeight / 2);
                                                } else {
                                                    loader = new ThumbLoader(result, mRoundImageFor, tileWidth / 2, coverHeight / 2);
                                                }
                                                loader.load();
                                            } else {
                                                if (loader != null && loader.imageView == (finalPosition == 0 ? mRoundImageOne : finalPosition == 1 ? mRoundImageTwo : finalPosition == 2 ? mRoundImageThree : mRoundImageFor)) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                if (finalPosition == 0) {
                                                    loader = new ThumbLoader(url, mRoundImageOne, tileWidth / 2, coverHeight);
                                                } else if (finalPosition == 1) {
                                                    loader = new ThumbLoader(url, mRoundImageTwo, tileWidth / 2, coverHeight / 2);
                                                } else if (finalPosition == 2) {
                                                    loader = new ThumbLoader(url, mRoundImageThree, tileWidth / 2, coverHeight / 2);
                                                } else {
                                                    loader = new ThumbLoader(url, mRoundImageFor, tileWidth / 2, coverHeight / 2);
                                                }
                                                loader.load();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            // Synchronous variant of the same per-tile stop-and-replace for
                            // non-YouTube video urls.
                            if (loader != null && loader.imageView == (i == 0 ? mRoundImageOne : i == 1 ? mRoundImageTwo : i == 2 ? mRoundImageThree : mRoundImageFor)) {
                                loader.triggerStop();
                                loader = null;
                            }
                            if (i == 0) {
                                loader = new ThumbLoader(url, mRoundImageOne, tileWidth / 2, coverHeight);
                            } else if (i == 1) {
                                loader = new ThumbLoader(url, mRoundImageTwo, tileWidth / 2, coverHeight / 2);
                            } else if (i == 2) {
                                loader = new ThumbLoader(url, mRoundImageThree, tileWidth / 2, coverHeight / 2);
                            } else {
                                loader = new ThumbLoader(url, mRoundImageFor, tileWidth / 2, coverHeight / 2);
                            }
                            loader.load();
                        }
                    }

                    llViewLayout.addView(quarticView, tileWidth, coverHeight);
                    llViewLayout.requestLayout();
                    break;

            }

        } else {
            llViewLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Wires the two action icons. Both read the fields restored in onCreateView, so the click
     * handlers act on the message currently shown.
     */
    private void initListener() {

        ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is read from storage only while pvk is empty, and is then cached in the
                // field for later clicks.
                if (TextUtils.isEmpty(pvk)) {
                    // The storage file name includes the app id, and the entry key includes the
                    // account id, so each account on each app build has its own key.
                    PersistStorage storage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
                    pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                }
                // A non-cancelable dialog is shown while the chain call runs. It is created once
                // and simply shown again on later clicks.
                if (progress == null) {
                    progress = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait), false, false);
                } else {
                    progress.show();
                }
                // The deletion request carries the chain id, message id, the user's chain account
                // name, the direction flag and the private key. The result arrives through
                // StateCallback.
                ChainUtil.deleteMessage(onChain, mid, AppConfiguration.get().EOS_ACCOUNT_NAME, radius, pvk, new StateCallback() {
                    @Override
                    public void callback(boolean success) {
                        // The dialog is dismissed before the outcome is checked, so it closes on
                        // both success and failure.
                        progress.dismiss();
                        if (success) {
                            // The ChatChangedEvent is posted with code 2 and the Chat built in
                            // initView, which carries the same onChain and id, so subscribers can
                            // find the removed message.
                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                            Toast.makeText(activity, "delete successful", Toast.LENGTH_SHORT).show();
                            // On success the whole host activity finishes, not just this fragment.
                            activity.finish();
                        } else {
                            Toast.makeText(activity, "delete failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        ivReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the compose screen for the same chain and names, prefilled with the reply
                // string resource followed by a colon.
                EosMessageActivity.go(activity, onChain, names, activity.getString(R.string.reply) + ":");
            }
        });
    }

    /**
     * Looks up every view and computes tile sizes. Must run first in init(), because the listener
     * and data steps dereference these fields.
     */
    private void initView() {
        ivDel = contentView.findViewById(R.id.iv_del);
        ivReply = contentView.findViewById(R.id.iv_reply);
        flFromLayout = contentView.findViewById(R.id.fl_from_layout);
        flToLayout = contentView.findViewById(R.id.fl_to_layout);
        tvTime = contentView.findViewById(R.id.tv_time);
        fileViewLayout = contentView.findViewById(R.id.file_layout);
        tvTitle = contentView.findViewById(R.id.tv_title);
        llViewLayout = contentView.findViewById(R.id.ll_img_control);
        tvMessage = contentView.findViewById(R.id.tv_message);
        tvLink = contentView.findViewById(R.id.tv_link);

        // The Chat mirrors the shown message for the change event posted after a delete. For
        // example, onChain "c1" and mid "42" give ExtraInfo "#onchain=c1 #id=42".
        chat = new Chat();
        chat.ExtraInfo = "#onchain=" + onChain + " #id=" + mid;
        chat.Message = message;
        chat.Radius = radius;
        chat.m_LastName = names;

        // Width and height use the same formula, giving a square area. For example, 720 * 5 / 7 =
        // 514 on a 720-pixel screen.
        tileWidth = SystemUtil.getScreenWidth(activity) * 5 / 7;
        coverHeight = SystemUtil.getScreenWidth(activity) * 5 / 7;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Grabs a frame of a video as its thumbnail, caches it on disk and shows it in the given view.
     */
    private class ThumbLoader extends Thread {
        /**
         * The original url. run() signs it before fetching, and load() derives the cache file name
         * from it.
         */
        private final String videoUrl;
        /**
         * Absolute path of the thumbnail cache file. load() sets it only when no cached file
         * exists, just before start(), and run() writes the frame there.
         */
        String mPath;
        /**
         * Read by the fragment to decide whether an existing loader belongs to the same tile
         * before stopping it.
         */
        private final ImageView imageView;
        private final int width, height;
        /**
         * Created inside run(). It can be released both by the finally block and by triggerStop()
         * from another thread, and either release swallows exceptions.
         */
        private MediaMetadataRetriever retriever;
        /**
         * Cleared by triggerStop(). run() checks it only after the frame has been fetched and
         * saved, so it suppresses the post to the view, not the download.
         */
        private boolean running = true;

        {
            // A Handler built without a Looper binds to the constructing thread's Looper. Every
            // ThumbLoader here is constructed on the main thread, so handleMessage sets the bitmap
            // on the UI thread. imageView is read only when a message arrives, after the
            // constructor has assigned it.
            uiHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    imageView.setImageBitmap(bitmap);
                }
            };
        }

        private Handler uiHandler;

        /**
         * Construction only records the arguments; nothing runs until load() decides between the
         * disk cache and a new thread.
         */
        ThumbLoader(String url, ImageView imageView, int width, int height) {
            this.videoUrl = url;
            this.imageView = imageView;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            // Runs on the worker thread: it signs the url, reads one frame, saves it to mPath and
            // posts it to the UI handler.
            retriever = new MediaMetadataRetriever();
            String signedUrl = TransferMgr.signUrl(videoUrl);
            Bitmap bitmap = null;
            // An empty header map is passed, so the request carries no extra headers beyond what
            // the signed url encodes.
            HashMap<String, String> headers = new HashMap<>();

            try {
                // If the data source or frame read fails, the exception is printed and bitmap
                // stays null. Without an argument, getFrameAtTime returns a frame the platform
                // picks as representative.
                retriever.setDataSource(signedUrl, headers);
                bitmap = retriever.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // The retriever is released in every case. A release failure, including one
                    // after triggerStop has already released it, is ignored.
                    retriever.release();
                } catch (Exception ex) {
                }
            }
            // When no frame was read, nothing is saved or shown, and the tile keeps whatever it
            // displayed before.
            if (bitmap != null) {
                File o = new File(mPath);
                // The frame is saved even if triggerStop was called, so the next load() for this
                // url finds the .thumb file and skips the thread.
                FileUtil.saveBitmap(bitmap, o);
                if (running) {
                    // The bitmap is sent as the message object. handleMessage casts it back and
                    // sets it on imageView on the main thread.
                    Message message = uiHandler.obtainMessage(0, bitmap);
                    uiHandler.sendMessage(message);
                }
            }
            // Clears the fragment's shared loader field once this thread is done with its work.
            loader = null;
        }

        /**
         * Marks the loader as stopped and releases the retriever. A later frame is then not
         * posted, and a release error is swallowed.
         */
        private void triggerStop() {
            running = false;
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }

        private void load() {
            // The cache file is named after the url's parsed file name plus ".thumb" in the
            // "video" directory. For example, a url whose parsed name is "clip" maps to
            // video/clip.thumb.
            String fileName = Util.parseFileName(videoUrl);
            File file = FileUtil.getDirectory("video");
            File value = new File(file, fileName + ".thumb");
            // The directory is created on demand, so the existence check below works on a fresh
            // install.
            if (!file.exists()) {
                file.mkdirs();
            }
            // A cached frame is decoded by Glide at the loader's width and height with centerCrop,
            // and no thread is started.
            if (value.exists()) {
                Glide.with(imageView.getContext()).load(value).centerCrop().override(width, height).error(R.mipmap.shadow).into(imageView);
            } else {
                // mPath must be set before start(), because run() reads it on the new thread.
                this.mPath = value.getAbsolutePath();
                start();
                // The loader registers itself as the fragment's current loader only when it
                // actually starts a thread; cache hits leave the field as it was.
                loader = this;
            }
        }
    }
}
