/*
 * Builds the app's "more" screen: a vertical RecyclerView menu of the user's collections followed
 * by fixed account, settings and diagnostic rows, plus an optional wallet action in the options
 * menu. Once the view exists it requests the host's profile. When that succeeds it stores the
 * profile, asks the options menu to rebuild, and issues a command on the collections id. Each
 * Event entry returned by that command becomes a row with a negative id, and the rows are handed
 * to a new MenuAdapter on the UI thread. The adapter adds its own fixed rows and acts as the one
 * click listener for all tappable rows, dispatching on the row id.
 */
package com.garmeren.android.fragments;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.StyleHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.nag.NagDao;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.eos.activity.EosActivity;
import com.garmeren.module.sns.SNS;
import com.garmeren.module.zodiac.WalletActivity;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MoreFragment extends Fragment {

    private final static String TAG = "MoreFragment";
    /**
     * Assigned in onCreateView and used later by the collections callback to attach the adapter,
     * and by the crash-report callback as the Snackbar anchor.
     */
    private RecyclerView menuView;
    /**
     * Replaced each time the collections command completes. It is assigned before setAdapter runs,
     * so view holders that register it as their click listener during binding never see null.
     */
    private MenuAdapter menuAdapter;
    /**
     * Stays null until the profile request succeeds. onPrepareOptionsMenu reads it to decide
     * whether the wallet action is shown.
     */
    private Event mProfile;

    public MoreFragment() {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first drops any items already in the menu, so the wallet action appears at most
        // once and disappears again when the condition no longer holds.
        menu.clear();
        // The wallet action is shown when the profile carries "czAddress" transfer info or when
        // cybchainapiDomain is configured. Before the profile arrives, only the configuration
        // check can make it appear.
        if ((mProfile != null && mProfile.hasTransferInfo("czAddress"))||!TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
            getActivity().getMenuInflater().inflate(R.menu.menu_action_wallet, menu);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onPrepareOptionsMenu and onOptionsItemSelected are not called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment manager attaches the
        // returned view to the container itself.
        View linearView = inflater.inflate(R.layout.fragment_more, container, false);

        menuView = (RecyclerView) linearView.findViewById(R.id.menu_view);
        // A vertical, non-reversed layout shows rows in exactly the order the adapter's list holds
        // them.
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        menuView.setLayoutManager(manager);

        FontTextView goNfcWrite = (FontTextView) linearView.findViewById(R.id.go_nfc_write);
        return linearView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The profile of the current account is requested first because each collection row's
        // style is computed from it. All view changes made from the callbacks are posted through
        // runOnUiThread.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(final Event profile) {
                // A ret of 1 is treated as success. The getActivity check skips all work once the
                // fragment has detached, since the later steps need the activity.
                if (ret == 1 && getActivity() != null) {
                    mProfile = profile;

                    // The collections command is issued only after the profile is known, because
                    // StyleHelper.getStyle takes the profile as an argument.
                    EventProxy.getInstance().command(AppConfiguration.get().myCollectionsId, ":", null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            // The list stays empty when the command fails or returns no entries.
                            // The adapter is still built in that case, so the fixed rows always
                            // appear.
                            final List<OptionItem> options = new ArrayList<>();
                            if (ret == 1) {
                                // These are the entries the collections command produced. Entries
                                // that are not Events are skipped when rows are built.
                                List<Entry> collections = getAll();
                                if (null != collections && collections.size() > 0) {
                                    int i = 0;
                                    for (Entry entry : collections) {
                                        if (entry instanceof Event) {
                                            Event event = (Event) entry;
                                            StyleHelper style = StyleHelper.getStyle(event, profile);
                                            // The row id is the negated event ID, so onClick can
                                            // tell collection rows from fixed rows; for example,
                                            // event ID 42 becomes row id -42. When HostPhotoUrl is
                                            // empty, the style's icon resource is used and the URL
                                            // is null. Otherwise iconId is 0 and the URL is kept,
                                            // so bindData loads it remotely. The background -1 is
                                            // opaque white, and the tint cycles through
                                            // Util.colors.
                                            options.add(build(-event.ID, TextUtils.isEmpty(event.HostPhotoUrl) ? style.iconRes : 0, TextUtils.isEmpty(event.HostPhotoUrl) ? null : event.HostPhotoUrl, event.DeviceName, OptionItem.TYPE_ITEM, -1, Util.colors[i % Util.colors.length]));
                                        }
                                        // The counter grows for every entry, Event or not, so the
                                        // color index follows the position in the server list
                                        // rather than the count of rows added. A list with more
                                        // entries than Util.colors wraps around to the start of
                                        // that array.
                                        i++;
                                    }
                                }
                            }

                            // The activity is checked again because it may have gone away between
                            // the profile callback and this one.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A fresh adapter is built for each result, so any earlier
                                        // adapter on menuView is simply replaced.
                                        menuAdapter = new MenuAdapter(options);
                                        menuView.setAdapter(menuAdapter);
                                    }
                                });
                            }
                        }
                    });

                    // Invalidating makes onPrepareOptionsMenu run again now that mProfile is set.
                    // This is posted right after the command is issued, without waiting for the
                    // collections result.
                    getActivity().runOnUiThread(()->getActivity().invalidateOptionsMenu());
                }

            }
        });
    }

    /**
     * Each time the fragment resumes it resets the action bar title. The cast means the host
     * activity must be a DefaultActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((DefaultActivity) getActivity()).setActionBarTitle(getString(R.string.action_settings));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button behaves like the system back button.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        } else if (item.getItemId() == R.id.action_wallet) {
            // A positive walletId opens that wallet event after it is fetched. Otherwise the
            // activity is chosen by whether cybchainapiDomain is set.
            if (AppConfiguration.get().walletId > 0) {
                EventProxy.getInstance().getEvent(AppConfiguration.get().walletId, true, new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        // Both the success check and the null check run on the UI thread, so
                        // navigation happens only for a fetched, non-null event.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1 && event != null) {
                                    ActivityHelper.goEvent(getActivity(), event);
                                }
                            }
                        });
                    }
                });
            } else {
                // An empty domain opens WalletActivity; any non-empty domain opens EosActivity
                // instead.
                if (TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
                    WalletActivity.go(getContext());
                } else {
                    EosActivity.go(getContext());
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A single holder class serves all three row layouts. Which fields it uses depends on the
     * option's type.
     */
    public class OptionItemViewHolder extends RecyclerView.ViewHolder {
        public OptionItem option;
        public TextView textView;
        public ImageView imageView;

        public OptionItemViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.text_view);
            imageView = (ImageView) view.findViewById(R.id.image_view);
            // The holder stores itself as the view's tag so the shared click listener can get back
            // the option bound to the tapped row.
            view.setTag(this);
        }

        public void bindData(OptionItem option) {
            this.option = option;
            textView.setText(option.title);
            itemView.setBackgroundColor(option.bgColor);
            // Tinting is applied only when the row has no remote icon, so downloaded images keep
            // their own colors. imageView can be null when the inflated layout has no image_view.
            if (imageView != null && TextUtils.isEmpty(option.iconUrl)) {
                imageView.setColorFilter(option.iconColor);
            }
            // Id 11 is the logout button, whose background is text_black, so its text is drawn
            // white. Every other row uses black text.
            if (option.id == 11) {
                textView.setTextColor(Color.WHITE);
            } else {
                textView.setTextColor(getContext().getResources().getColor(R.color.text_black));
            }
            // Group rows get no click listener, so tapping a header does nothing. Groups use their
            // own view type, so a group holder is never recycled from a clickable row.
            if (option.type != OptionItem.TYPE_GROUP) {
                if (option.type == OptionItem.TYPE_ITEM) {
                    // A resource icon takes precedence over a URL. Collection rows set only one of
                    // the two, and fixed rows only set a resource.
                    if (option.iconId > 0) {
                        imageView.setImageResource(option.iconId);
                    } else if (!TextUtils.isEmpty(option.iconUrl)) {
                        // The URL is signed through TransferMgr before loading, and the image is
                        // resized to 100 by 100 pixels.
                        Picasso.with(getActivity()).load(TransferMgr.signUrl(option.iconUrl)).resize(100, 100).into(imageView);
                    }
                    itemView.setOnClickListener(menuAdapter);
                } else {
                    // Button rows share the adapter's listener, which handles them by id just like
                    // items.
                    itemView.setOnClickListener(menuAdapter);
                }
            }
        }
    }

    /**
     * A plain factory with no checks. Note that bgColor comes before iconColor in the argument
     * order, so swapping them silently changes which color is used for the background and which
     * for the tint.
     */
    OptionItem build(long id, int iconId, String iconUrl, String title, int type, int bgColor, int iconColor) {
        OptionItem groupItem = new OptionItem();
        groupItem.id = id;
        groupItem.iconId = iconId;
        groupItem.iconUrl = iconUrl;
        groupItem.title = title;
        groupItem.type = type;
        groupItem.bgColor = bgColor;
        groupItem.iconColor = iconColor;
        return groupItem;
    }

    /**
     * The full row list is built once in the constructor and never changes afterwards, so
     * positions stay stable for the life of the adapter.
     */
    public class MenuAdapter extends RecyclerView.Adapter<OptionItemViewHolder> implements View.OnClickListener {
        List<OptionItem> items;

        /**
         * Rows are added in display order, and some are included only when a configuration or user
         * condition holds.
         */
        public MenuAdapter(List<OptionItem> options) {
            items = new ArrayList<>();
            User hostUser = UserProxy.getInstance().getHostUser();
            // The "collections" header is added only when at least one collection row exists.
            if (null != options && options.size() > 0) {
                items.add(build(0, 0, null, getString(R.string.collections), OptionItem.TYPE_GROUP, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_black)));
                items.addAll(options);
            }
            // The account section header shows the current ACCOUNT_ID in its title.
            items.add(build(4, 0, null, getString(R.string.account) + " . " + getString(R.string.userid) + ": " + AppConfiguration.get().ACCOUNT_ID, OptionItem.TYPE_GROUP, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_black)));
            items.add(build(5, R.mipmap.edit_persion_info, null, getString(R.string.change_userinfo), OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
            // The change-password row appears only when FBID parses as an integer of at most 1.
            // For example, "0" or "1" adds the row, while "5" or a non-numeric value omits it.
            // hostUser must be non-null at this point.
            if(Util.isInteger(hostUser.FBID)){
                if (Integer.parseInt(hostUser.FBID) <= 1)
                    items.add(build(17, R.mipmap.changepassword, null, getString(R.string.change_password), OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
            }
            // The backup row appears only when an EOS account name is configured.
            if(!TextUtils.isEmpty(AppConfiguration.get().EOS_ACCOUNT_NAME))
                items.add(build(21, R.mipmap.changepassword, null, getString(R.string.back_up_account), OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
            // The import row depends only on freeClaimId being non-null; an empty value still adds
            // it.
            if(null!=AppConfiguration.get().freeClaimId) {
                items.add(build(20, R.mipmap.changepassword, null, getString(R.string.import_account), OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
            }

            // The personal QR row is tinted poollive_green when APP equals "poollive", and black
            // otherwise. APP must be non-null for this comparison.
            items.add(build(16, R.mipmap.qrcode_person, null, getResources().getString(R.string.my_qr_code), OptionItem.TYPE_ITEM, -1, AppConfiguration.get().APP.equals("poollive") ? getResources().getColor(R.color.poollive_green) : getResources().getColor(R.color.text_black)));
            // The Stripe binding row appears only when a publishable key is configured.
            if (!TextUtils.isEmpty(AppConfiguration.get().stripePublishKey)) {
                items.add(build(19, R.mipmap.changepassword, null, getString(R.string.bind_stripe_account), OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
            }
            items.add(build(7, 0, null, getString(R.string.setting), OptionItem.TYPE_GROUP, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_black)));
            items.add(build(8, R.mipmap.setting, null, getString(R.string.action_settings), OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
            // The storage row is offered only when cybchainapiDomain is empty.
            if (TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain))
                items.add(build(9, android.R.drawable.stat_notify_sdcard, null, getString(R.string.storage), OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
            items.add(build(15, R.mipmap.qrcode_person, null, getResources().getString(R.string.qr_code_for_app_downloads), OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
            // The crash-report row appears only when today's log file exists and is non-empty.
            // onClick looks the file up again, because it can change while the menu is open.
            File parentDir = FileUtil.getDirectory("log");
            File crashFile = new File(parentDir, DateUtil.getToday() + ".log");
            if (crashFile.exists() && crashFile.length() > 0) {
                items.add(build(12, R.mipmap.report, null, getString(R.string.report_crash_log), OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
            }
            // The package lookup comes before both adds. If it throws NameNotFoundException,
            // neither the system row nor the version row is added, and the rest of the menu still
            // builds.
            try {
                PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                items.add(build(18, R.mipmap.report, null, getString(R.string.system) + ": " + Build.VERSION.SDK_INT, OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
                // The version row uses a grey background, unlike the white item rows above it.
                items.add(build(13, R.mipmap.report, null, getString(R.string.version) + ": " + info.versionName, OptionItem.TYPE_ITEM, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_black)));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Logout is always the last row and the only button. Its text_black background pairs
            // with the white text set in bindData.
            items.add(build(11, 0, null, getString(R.string.log_out), OptionItem.TYPE_BUTTON, getResources().getColor(R.color.text_black), -1));
        }

        /**
         * The view type is the option's type, through getItemViewType. Any value other than item
         * or button falls back to the group layout.
         */
        public OptionItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            int resId = R.layout.menu_group_tile_view;
            if (viewType == OptionItem.TYPE_ITEM) {
                resId = R.layout.menu_item_tile_view;
            } else if (viewType == OptionItem.TYPE_BUTTON) {
                resId = R.layout.menu_button_tile_view;
            }
            View linearView = LayoutInflater.from(getContext()).inflate(resId, viewGroup, false);
            return new OptionItemViewHolder(linearView);

        }

        @Override
        public void onBindViewHolder(OptionItemViewHolder holder, int position) {
            OptionItem option = items.get(position);
            holder.bindData(option);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the type here is what lets onCreateViewHolder choose the matching layout
            // per row.
            return items.get(position).type;
        }

        @Override
        public void onClick(View v) {
            // The tag was set in the holder's constructor, so every clickable row view yields its
            // holder here.
            OptionItemViewHolder holder = (OptionItemViewHolder) v.getTag();
            long id = holder.option.id;
            // Non-negative ids are fixed rows and are matched one by one below. Negative ids are
            // turned back into event IDs with Math.abs; for example, -42 opens the timeline of
            // event 42, titled with the row text.
            if (id >= 0) {
                if (id == 10) {
                    LoginActivity.goActivity(getActivity(), 1);
                    getActivity().finish();
                } else if (id == 11) {
                    new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog).setTitle(getResources().getString(R.string.logout)).setMessage(getResources().getString(R.string.logout))
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Local logout happens right away. Finishing the activity
                                    // waits for the optional topic unsubscribe below.
                                    ActivityHelper.logoutLocal(getActivity());
                                    // When both endpoint and awstopic are set, the topic
                                    // unsubscribe runs on a new thread because it does network
                                    // I/O. The activity finishes on the UI thread after success or
                                    // after an IOException, so the user leaves the screen either
                                    // way. When either value is missing, the activity finishes
                                    // immediately.
                                    if (!TextUtils.isEmpty(AppConfiguration.get().endpoint) && !TextUtils.isEmpty(AppConfiguration.get().awstopic))
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    SNS.Account account = new SNS.Account(AppConfiguration.get().EOS_ACCOUNT_NAME, AppConfiguration.get().endpoint, AppConfiguration.get().awstopic, AppConfiguration.get().EOS_ACCOUNT_NAME);
                                                    // The SNS client is created before unsubscribing the
                                                    // account from the topic.
                                                    account.getSNS().create();
                                                    account.unsubscribeTopic(account);
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            getActivity().finish();
                                                        }
                                                    });
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            getActivity().finish();
                                                        }
                                                    });
                                                }

                                            }
                                        }).start();
                                    else getActivity().finish();
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else if (id == 12) {
                    // Tapping crash-report uploads today's log file and then posts a chat message
                    // that links to it.
                    final TransferMgr tm = new TransferMgr(getContext());
                    File parentDir = FileUtil.getDirectory("log");
                    final File crashFile = new File(parentDir, DateUtil.getToday() + ".log");
                    // The file is checked again here, because the row was created when the adapter
                    // was built and the file may have been removed since.
                    if (!crashFile.exists()) {
                        CLog.e(TAG, "Log file is not exist");
                        return;
                    }
                    User host = UserProxy.getInstance().getHostUser();
                    // The key joins a fixed prefix with the host's first name, last name, ID and
                    // the log file name. For example, host Ann Lee with ID 7 gives
                    // "file/…/Ann_Lee_7_" followed by the file name.
                    final String key = "file/" + 1037556 + "/" + host.FirstName + "_" + host.LastName + "_" + host.ID + "_" + crashFile.getName();
                    tm.upload(key, crashFile.getAbsolutePath(), new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long uploadId, String uploadKey, String url) {
                            // The link is rebuilt from the S3 domain and the same key rather than
                            // taken from the url argument.
                            String fileUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                            // These name/value pairs form the chat message that carries the log's
                            // title, text, type, room, file link and send time.
                            List<NameValue> nvs = NameValue.list();
                            nvs.add(new NameValue("title", crashFile.getName()));
                            nvs.add(new NameValue("message", "I have a crash report."));
                            nvs.add(new NameValue("type", 4));
                            nvs.add(new NameValue("subtype", 0));
                            nvs.add(new NameValue("room", 128484));
                            nvs.add(new NameValue("fileurl", fileUrl));
                            nvs.add(new NameValue("takentime", System.currentTimeMillis()));
                            ChatProxy.getInstance().chatApi(1037556L, null, nvs, new ChatCallback() {
                                @Override
                                public void callback(Chat chat, List<Comment> comments) {
                                    if (ret == 1) {
                                        // On success a short Snackbar is shown on the menu list; a
                                        // failure is only logged.
                                        Snackbar.make(menuView, R.string.tip_send_success, Snackbar.LENGTH_SHORT).show();
                                    } else {
                                        CLog.i(TAG, "Submit crash log failed");
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long uploadId) {
                            // Upload failures are reported with a Toast posted to the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                } else if (id == 15) {
                    // The launcher icon is encoded as a lossless PNG and passed as the logo for
                    // the app download QR code, which encodes downloadUrl.
                    Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                    ByteArrayOutputStream qrOutput = new ByteArrayOutputStream();
                    logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, qrOutput);
                    byte[] qrData = qrOutput.toByteArray();
                    ContainerActivity.go(getContext(), ContainerActivity.FRAGMENT_QRCODE, getString(R.string.qr_code_for_app_downloads), AppConfiguration.get().downloadUrl, qrData);
                } else if (id == 16) {
                    User host = UserProxy.getInstance().getHostUser();
                    // The user's avatar, or a placeholder built from their initials and a random
                    // color, is loaded at 50dp. It is then used as the QR logo, encoded as JPEG at
                    // quality 80.
                    FaceLoader.load(getContext(), AppConfiguration.get().ACCOUNT_ID, Util.getShortName(host.FirstName, host.LastName), Util.getRandomColor(), Util.dip2px(getContext(), 50), new FaceLoader.FaceHandler() {
                        @Override
                        public void handleBitmap(Bitmap bitmap) {
                            ByteArrayOutputStream qrOutput = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, qrOutput);
                            byte[] qrData = qrOutput.toByteArray();
                            if (TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId))
                                ContainerActivity.go(getContext(), ContainerActivity.FRAGMENT_QRCODE, host.getAccountName(), "caccount://" + AppConfiguration.get().ACCOUNT_ID, qrData);
                            else
                                ContainerActivity.go(getContext(), ContainerActivity.FRAGMENT_ADD_FRIEND_QRCODE, host.FirstName + "@" + host.LastName, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().profileInviteContractId, qrData);

                        }
                    });
                } else if (id == 5) {
                    // The remaining fixed rows each open a screen in ContainerActivity, chosen by
                    // a fragment constant.
                    ContainerActivity.go(getContext(), ContainerActivity.FRAGMENT_UPDATE_USERINFO);
                }else if(id==17){
                    ContainerActivity.go(getContext(), ContainerActivity.FRAGMENT_UPDATE_PASSWORD);
                } else if (id == 8) {
                    ContainerActivity.go(getContext(), ContainerActivity.FRAGMENT_SETTING);
                } else if (id == 19) {
                    ContainerActivity.go(getContext(), ContainerActivity.FRAGMENT_BIND_STRIPE_ACCOUNT);
                } else if (id == 20) {
                    ContainerActivity.goImportZodiac(getContext());
                } else if (id == 21) {
                    ContainerActivity.go(getContext(), ContainerActivity.FRAGMENT_BACK_UP_ACCOUNT);
                } else if (id == 9) {
                    final long size = System.currentTimeMillis();
                    // The storage total is computed on the main thread at click time by walking
                    // the whole root directory, then formatted for the message.
                    final long fileSize = FileUtil.statisticStorageSize(FileUtil.getRoot());
                    String message = getResources().getString(R.string.used_storage, Util.getFileSize(fileSize));
                    new AlertDialog.Builder(getContext(), R.style.GarmerenDialog).setTitle(R.string.storage)
                            .setMessage(message).setPositiveButton(R.string.release_cache, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    long start = System.currentTimeMillis();
                                    // "Release cache" deletes the files under the app's root
                                    // storage directory.
                                    FileUtil.deleteDirectory(FileUtil.getRoot(), FileUtil.ROOT_DIR);
                                    Toast.makeText(getContext(), R.string.done, Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(R.string.release_data, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // "Release data" clears the DAO cache and the stored nag data
                                    // instead of deleting files.
                                    DaoCore.clearCache();
                                    NagDao.clear(getActivity());
                                    dialog.dismiss();
                                    Toast.makeText(getContext(), R.string.done, Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            } else {
                // negative ids are collection events
                EventTimelineActivity.goActivity(getContext(), Math.abs(holder.option.id), holder.option.title);
            }
        }
    }

    /**
     * Plain data holder for one menu row. Fixed rows use non-negative ids, and collection rows use
     * negated event IDs.
     */
    public class OptionItem {
        /**
         * These constants double as the RecyclerView view types, so they must stay distinct.
         */
        static final int TYPE_GROUP = 0;
        static final int TYPE_ITEM = 1;
        static final int TYPE_BUTTON = 2;
        /**
         * This id drives click dispatch in MenuAdapter.onClick, and the value 11 also sets white
         * text in bindData.
         */
        long id;
        String iconUrl;
        /**
         * A positive resource id is preferred over iconUrl when both are set.
         */
        int iconId;
        String title;
        int type;
        /**
         * Color ints as used by Android; -1 is opaque white.
         */
        int bgColor;
        /**
         * Applied as a color filter only when iconUrl is empty and the layout has an image view.
         */
        int iconColor;
    }

}
