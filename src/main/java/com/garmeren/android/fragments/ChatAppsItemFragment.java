package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.events.AppEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The form of an app listing (AllAppsActivity): name, description, category (one of the apps
 * channel's own channels, or the channel itself), its iOS, Android and web addresses, an icon
 * and a screenshot. Edit mode (flag 1) loads the listing first. The filled form goes to the
 * activity as an AppEvent; name, description, icon and screenshot are required.
 */
public class ChatAppsItemFragment extends Fragment {

    /**
     * Request codes for the two pickers; onActivityResult tells the pictures apart by them.
     */
    static final int REQUEST_ICON = 2;
    static final int REQUEST_SCREENSHOT = 3;

    private Long itemId;
    private int flag;
    private Chat chat;
    private final List<Long> categoryIds = new ArrayList<>();
    private final List<String> categoryNames = new ArrayList<>();
    /**
     * Index into categoryIds and categoryNames; both lists always change together.
     */
    private int category = 0;
    /**
     * Local paths of newly picked pictures; null means none picked on this screen.
     */
    private String iconPath;
    private String screenshotPath;

    private EditText nameBox;
    private EditText infoBox;
    private TextView categoryView;
    private EditText iosBox;
    private EditText androidBox;
    private EditText webBox;
    private ImageView iconView;
    private ImageView screenshotView;

    public static ChatAppsItemFragment newInstance() {
        return new ChatAppsItemFragment();
    }

    public static ChatAppsItemFragment newInstance(Long itemId, int flag) {
        ChatAppsItemFragment fragment = new ChatAppsItemFragment();
        fragment.itemId = itemId;
        fragment.flag = flag;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_apps_item, container, false);
        nameBox = (EditText) view.findViewById(R.id.title_edit_box);
        infoBox = (EditText) view.findViewById(R.id.message_edit_box);
        categoryView = (TextView) view.findViewById(R.id.category_edit_box);
        iosBox = (EditText) view.findViewById(R.id.url_edit_box);
        androidBox = (EditText) view.findViewById(R.id.link_edit_box);
        webBox = (EditText) view.findViewById(R.id.web_edit_box);
        iconView = (ImageView) view.findViewById(R.id.iv_add_img);
        screenshotView = (ImageView) view.findViewById(R.id.cover_photo_box);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickPhotoActivity.pickPhoto(getActivity(), REQUEST_ICON, 1);
            }
        });
        screenshotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickPhotoActivity.pickPhoto(getActivity(), REQUEST_SCREENSHOT, 1);
            }
        });
        categoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the categories load there is nothing to choose from.
                if (categoryNames.isEmpty()) {
                    return;
                }
                new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog)
                        .setItems(categoryNames.toArray(new String[categoryNames.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                category = which;
                                categoryView.setText(categoryNames.get(which));
                            }
                        }).show();
            }
        });
        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // Edit mode loads the listing; otherwise the categories come from the channel named in the
        // activity's intent ("eventId", -1 when missing).
        if (flag == 1 && itemId != null) {
            loadItem();
        } else {
            loadCategories(getActivity().getIntent().getLongExtra("eventId", -1), getActivity().getIntent().getStringExtra("title"));
        }
        return view;
    }

    private void loadItem() {
        ChatProxy.getInstance().getChat(itemId, new ChatCallback() {
            @Override
            public void callback(final Chat item) {
                if (ret != 1 || item == null || getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Edit mode keeps the listing's own category as the only choice, taken
                        // from its FollowingID and "appType", so category stays 0.
                        chat = item;
                        nameBox.setText(item.Title);
                        infoBox.setText(item.Message);
                        iosBox.setText(item.getExtraInfo("iOSPath"));
                        androidBox.setText(item.getExtraInfo("AndroidPath"));
                        webBox.setText(item.getExtraInfo("WebPath"));
                        if (!TextUtils.isEmpty(item.FileUrl)) {
                            // The stored icon is shown through a signed URL. iconPath stays null,
                            // since no new icon was picked.
                            Picasso.with(getActivity()).load(TransferMgr.signUrl(item.FileUrl)).fit().centerCrop().into(iconView);
                        }
                        categoryIds.clear();
                        categoryNames.clear();
                        categoryIds.add(item.FollowingID);
                        String name = item.getExtraInfo("appType");
                        categoryNames.add(name == null ? "" : name);
                        categoryView.setText(categoryNames.get(0));
                    }
                });
            }
        });
    }

    private void loadCategories(final long eventId, final String title) {
        // Asks for the channel's own channels; each becomes one category.
        EventProxy.getInstance().command(eventId, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                // Copies the result on the callback thread, so the UI thread works on its own
                // list.
                final List<Event> found = new ArrayList<>(events);
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        categoryIds.clear();
                        categoryNames.clear();
                        for (Event event : found) {
                            categoryIds.add(event.ID);
                            categoryNames.add(event.getTitle());
                        }
                        // A channel with no own channels is its own single category.
                        if (categoryIds.isEmpty()) {
                            categoryIds.add(eventId);
                            categoryNames.add(title == null ? "" : title);
                        }
                        // Resets to the first category, since the old index may not fit the new
                        // list.
                        category = 0;
                        categoryView.setText(categoryNames.get(0));
                    }
                });
            }
        });
    }

    /**
     * Checks in order name, description, categories, pictures, and flags only the first one
     * missing.
     */
    private void submit() {
        String name = nameBox.getText().toString().trim();
        String info = infoBox.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            nameBox.setError(getString(R.string.enter_title));
        } else if (TextUtils.isEmpty(info)) {
            infoBox.setError(getString(R.string.enter_content));
        } else if (categoryIds.isEmpty()) {
            Toast.makeText(getActivity(), R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
        } else if (flag != 1 && (iconPath == null || screenshotPath == null)) {
            Toast.makeText(getActivity(), R.string.choose_image_video, Toast.LENGTH_SHORT).show();
        } else {
            List<String> images = new ArrayList<>();
            images.add(iconPath);
            images.add(screenshotPath == null ? "" : screenshotPath);
            // The category lists are copied, so later loads do not change the posted event.
            EventBus.getBus().post(new AppEvent(name, category, AppConfiguration.get().lat, AppConfiguration.get().lng, info,
                    iosBox.getText().toString().trim(), androidBox.getText().toString().trim(), webBox.getText().toString().trim(),
                    images, flag == 1 ? 1 : 0, chat, new ArrayList<>(categoryIds), new ArrayList<>(categoryNames)));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any picker result without photos is ignored, and the current pictures are kept.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        String[] photos = data.getStringArrayExtra("photos");
        if (photos == null || photos.length == 0) {
            return;
        }
        if (requestCode == REQUEST_ICON) {
            iconPath = photos[0];
            Picasso.with(getActivity()).load(new File(iconPath)).fit().centerCrop().into(iconView);
        } else if (requestCode == REQUEST_SCREENSHOT) {
            screenshotPath = photos[0];
            Picasso.with(getActivity()).load(new File(screenshotPath)).fit().centerCrop().into(screenshotView);
        }
    }
}
