/*
 * Lets the user edit a chat that is stored locally as JSON, either in a ChatMessage row or in a
 * type-2 Item row, and sends the changes to the server through ChatProxy. onCreate picks one of
 * four layouts from app configuration and intent extras, then loadData parses the stored chat into
 * the `chat` field and fills the form. The finish menu action builds name/value pairs from the
 * visible fields and calls addChat. A picked photo is uploaded through TransferMgr, and its URL is
 * sent as the chat's fileurl. Each successful server update writes the returned chat back to the
 * same local row, posts ChatChangedEvent and closes the screen.
 */
package com.garmeren.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.ChatMessage;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Item;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles clicks on the photo picker view. The item ID from the launch intent selects the stored
 * chat to edit.
 */
public class EditChatActivity extends DefaultActivity implements View.OnClickListener {
    private static final String TAG = EditChatActivity.class.getSimpleName();

    private EditText titleEditBox;
    private EditText contentEditBox;
    private EditText linkEditBox;
    private ActionBar actionBar;
    private EditText nameEdit;
    private EditText infoEdit;
    private TextView headBar;
    private TextView locationEditView;
    private TextView addressEditView;
    private CheckBox privateCheckBox;
    private View selectPhotoView;
    /**
     * Chat parsed from the stored JSON in loadData. Every form field and every server call in this
     * class reads from it, so loadData must run before any of them.
     */
    private Chat chat;

    private EditText fileUrlEditBox;
    private EditText pageUrlEditBox;
    private EditText cdnUrlEditBox;
    private EditText durationEditBox;
    private EditText extraInfoEditBox;
    private EditText cashPointEditBox;
    private EditText shopUrlEditBox;

    private View shopurlTitleBar;

    private EditText pointEdit;
    private TextView pointText;
    private RelativeLayout pointLayout;

    /**
     * Hashtag-style extra-info entries, rebuilt into the extrainfo parameter when the user taps
     * finish. It is parsed from the chat while the shop-URL feature is active and is otherwise an
     * empty map.
     */
    private Map<String, String> exMap;
    /**
     * Stays null until the event request made for type-81 chats returns. Until then, finish takes
     * the general path rather than the points path.
     */
    private Event mEvent;

    private LinearLayout adContainer;
    private AdsProxy adsProxy;

    /**
     * Local row the chat was loaded from. When it is non-null, saveToLocal writes results here and
     * leaves item untouched.
     */
    private ChatMessage chatMessage;
    /**
     * Fallback local row, set only when no ChatMessage matched the item ID.
     */
    private Item item;

    private FontTextView doneBtn;
    /**
     * Launch-mode flags taken from intent extras. readOnly shows the file, page, CDN, duration and
     * extra-info rows; textOnly hides everything except title and content and stops the extra
     * fields from being sent.
     */
    private boolean readOnly = false;
    private boolean textOnly = false;

    /**
     * View lookups must all finish before loadData, because loadData writes into these widgets and
     * the type-81 callback later toggles pointLayout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.edit));
        setContentView(R.layout.activity_edit_chat);

        actionBar = getSupportActionBar();

        pointLayout = (RelativeLayout)findViewById(R.id.point_edit_layout);
        pointEdit = (EditText)findViewById(R.id.point_edit_box);
        pointText = (TextView)findViewById(R.id.point_text_view);

        adContainer = (LinearLayout)findViewById(R.id.ad_container);

        headBar = (TextView) findViewById(R.id.header_bar);

        titleEditBox = (EditText) findViewById(R.id.title_edit_box);
        contentEditBox = (EditText) findViewById(R.id.content_edit_box);
        linkEditBox = (EditText) findViewById(R.id.link_edit_box);
        cashPointEditBox = (EditText)findViewById(R.id.cashpoint_edit_box);
        shopurlTitleBar = findViewById(R.id.shopurl_title_bar);
        shopUrlEditBox = (EditText)findViewById(R.id.shopurl_edit_box);
        locationEditView = (TextView) findViewById(R.id.location_edit_view);
        locationEditView.setOnClickListener(this);
        addressEditView = (TextView) findViewById(R.id.address_edit_view);
        addressEditView.setOnClickListener(this);
        selectPhotoView = findViewById(R.id.select_photo_view);
        selectPhotoView.setOnClickListener(this);

        fileUrlEditBox = (EditText)findViewById(R.id.fileurl_edit_box);
        pageUrlEditBox = (EditText)findViewById(R.id.pageurl_edit_box);
        cdnUrlEditBox = (EditText)findViewById(R.id.cdnurl_edit_box);
        durationEditBox = (EditText)findViewById(R.id.duration_edit_box);
        extraInfoEditBox = (EditText)findViewById(R.id.extrainfo_edit_box);

        privateCheckBox = (CheckBox) findViewById(R.id.private_check_box);

        readOnly = getIntent().getBooleanExtra("readOnly", false);
        textOnly = getIntent().getBooleanExtra("textOnly", false);

        infoEdit = (EditText)findViewById(R.id.info_box);
        nameEdit = (EditText)findViewById(R.id.name_box);

        doneBtn = (FontTextView)findViewById(R.id.down_btn);

        // Layout precedence is freeClaimType 24 first, then readOnly, then textOnly, then the
        // default. A type-24 configuration therefore swaps to the alternate layout and skips the
        // readOnly and textOnly visibility changes entirely.
        if(AppConfiguration.get().freeClaimType == 24) {
            findViewById(R.id.default_edit_layout).setVisibility(View.GONE);
            findViewById(R.id.cobe_edit_layout).setVisibility(View.VISIBLE);
        }
        else if(readOnly) {
            ((View) fileUrlEditBox.getParent()).setVisibility(View.VISIBLE);
            ((View) pageUrlEditBox.getParent()).setVisibility(View.VISIBLE);
            ((View) cdnUrlEditBox.getParent()).setVisibility(View.VISIBLE);
            ((View) durationEditBox.getParent()).setVisibility(View.VISIBLE);
            ((View) extraInfoEditBox.getParent()).setVisibility(View.VISIBLE);
            setActionBarTitle(getString(R.string.edit));
        }
        else if(textOnly) {
            ((View) fileUrlEditBox.getParent()).setVisibility(View.GONE);
            ((View) pageUrlEditBox.getParent()).setVisibility(View.GONE);
            ((View) cdnUrlEditBox.getParent()).setVisibility(View.GONE);
            ((View) durationEditBox.getParent()).setVisibility(View.GONE);
            ((View) extraInfoEditBox.getParent()).setVisibility(View.GONE);

            selectPhotoView.setVisibility(View.GONE);

            findViewById(R.id.attachment_title_bar).setVisibility(View.GONE);
            findViewById(R.id.advanced_title_bar).setVisibility(View.GONE);

            findViewById(R.id.content_seperator).setVisibility(View.GONE);
            findViewById(R.id.link_seperator).setVisibility(View.GONE);
            findViewById(R.id.private_seperator).setVisibility(View.GONE);
            findViewById(R.id.location_seperator).setVisibility(View.GONE);

            findViewById(R.id.fileurl_seperator).setVisibility(View.GONE);
            findViewById(R.id.pageurl_seperator).setVisibility(View.GONE);
            findViewById(R.id.cdnurl_seperator).setVisibility(View.GONE);
            findViewById(R.id.duration_seperator).setVisibility(View.GONE);
            findViewById(R.id.extrainfo_seperator).setVisibility(View.GONE);

            shopurlTitleBar.setVisibility(View.GONE);
            shopUrlEditBox.setVisibility(View.GONE);

            ((View) addressEditView.getParent()).setVisibility(View.GONE);
            ((View) cashPointEditBox.getParent()).setVisibility(View.GONE);
            ((View) privateCheckBox.getParent()).setVisibility(View.GONE);
            ((View) linkEditBox.getParent()).setVisibility(View.GONE);
            setActionBarTitle(getString(R.string.edit));
        }
        else{
            // Default mode keeps title, content, link, location, address, cash points and private
            // visible, but hides the five file/page/CDN/duration/extra-info rows together with
            // their separators.
            findViewById(R.id.fileurl_seperator).setVisibility(View.GONE);
            findViewById(R.id.pageurl_seperator).setVisibility(View.GONE);
            findViewById(R.id.cdnurl_seperator).setVisibility(View.GONE);
            findViewById(R.id.duration_seperator).setVisibility(View.GONE);
            findViewById(R.id.extrainfo_seperator).setVisibility(View.GONE);

            ((View) fileUrlEditBox.getParent()).setVisibility(View.GONE);
            ((View) pageUrlEditBox.getParent()).setVisibility(View.GONE);
            ((View) cdnUrlEditBox.getParent()).setVisibility(View.GONE);
            ((View) durationEditBox.getParent()).setVisibility(View.GONE);
            ((View) extraInfoEditBox.getParent()).setVisibility(View.GONE);
        }

        // Runs after the layout mode is chosen. It sets shop-URL visibility on its own, which
        // overrides any earlier visibility for those two views.
        loadData();

        // Banner ads go into adContainer at index 0. onDestroy releases the proxy created here.
        adsProxy = new AdsProxy();
        adsProxy.insertAds(this,adContainer, 0);
    }

    private void done() {
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("title", nameEdit.getText().toString()));
        nvs.add(new NameValue("message", infoEdit.getText().toString()));

        ChatProxy.getInstance().chatApi(null, chat.ID, nvs, new ChatCallback(){
            @Override
            public void callback(final Chat chat, List<Comment> arrayList) {
                if (ret == 1) {
                    saveToLocal(chat);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dismissProgress();
                            EventBus.getBus().post(new ChatChangedEvent(0, chat));
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dismissProgress();
                            Snackbar.make(titleEditBox, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the chat for the intent's itemId, defaulting to 0. It first looks in ChatMessage by
     * id, then falls back to an Item with the same id and type 2. Both the default and alternate
     * layouts are filled, so the form is correct whichever one onCreate showed.
     */
    private void loadData() {
        Long itemId = getIntent().getLongExtra("itemId", 0l);

        chatMessage = new Select().from(ChatMessage.class).where("id=?", itemId).executeSingle();
        if(chatMessage!=null){
            chat = new Gson().fromJson(chatMessage.content, Chat.class);
        }
        else {
            // Reached only when no ChatMessage matched. The type-2 filter limits the lookup to
            // chat items.
            item = (Item)new Select().from(Item.class).where("id=? and type=?", itemId, 2).executeSingle();
            chat = new Gson().fromJson(item.content, Chat.class);
        }

        titleEditBox.setText(chat.Title);
        nameEdit.setText(chat.Title);
        contentEditBox.setText(chat.Message);
        infoEdit.setText(chat.Message);

        linkEditBox.setText(chat.PageUrl);
        // Shown as "lat,log,radius". For example Lat 1.5, Log 2.5 and Radius 100 give
        // "1.5,2.5,100", and finish sends that text back unchanged as geocode.
        locationEditView.setText(chat.Lat + "," + chat.Log + "," + chat.Radius);
        addressEditView.setText(chat.Address);
        cashPointEditBox.setText(""+chat.CashPoints);
        // The header reads the chat_edit_base string followed by " #" and the chat ID, for example
        // "... #42".
        headBar.setText(getString(R.string.chat_edit_base) + " #"+chat.ID.toString());

        // A negative AccountID marks the chat as private. Finish turns this checkbox into pf "11"
        // or "12".
        privateCheckBox.setChecked(chat.AccountID < 0);

        if (!TextUtils.isEmpty(chat.FileUrl)) {
            fileUrlEditBox.setText(chat.FileUrl);
        }

        if (!TextUtils.isEmpty(chat.PageUrl)) {
            pageUrlEditBox.setText(chat.PageUrl);
        }

        if (!TextUtils.isEmpty(chat.PageUrl)) {
            // The CDN box shows the result of TransferMgr.signUrl for PageUrl, and only when
            // PageUrl is non-empty.
            cdnUrlEditBox.setText(TransferMgr.signUrl(chat.PageUrl));
        }

        // The duration box shows PhotoID as text, so 0 becomes "0".
        durationEditBox.setText(""+chat.PhotoID);

        if (!TextUtils.isEmpty(chat.ExtraInfo)) {
            extraInfoEditBox.setText(chat.ExtraInfo);
        }

        // EXPIRED_TIME is compared with the current epoch milliseconds. The shop-URL field and
        // existing extra-info entries are used only while that time is still in the future.
        if (AppConfiguration.get().EXPIRED_TIME > System.currentTimeMillis()) {
            String shopUrl = chat.getExtraInfo("shopurl");
            exMap = chat.parseExtraInfo();
            if (!TextUtils.isEmpty(shopUrl)) {
                shopUrlEditBox.setText(shopUrl);
            }

            shopUrlEditBox.setVisibility(View.VISIBLE);
            shopurlTitleBar.setVisibility(View.VISIBLE);
        }
        else{
            // An empty map means finish sends no parsed extra-info entries, and sends shopurl only
            // if the hidden box somehow holds text.
            exMap = new HashMap<>();
            shopUrlEditBox.setVisibility(View.GONE);
            shopurlTitleBar.setVisibility(View.GONE);
        }

        // Only type-81 chats fetch the configured event. The points editor depends on that event's
        // "ETH" transfer info.
        if (chat.Type == 81) {
            EventProxy.getInstance().getEvent(AppConfiguration.get().freeClaimId, true, new EventCallback(){
                @Override
                public void callback(Event event) {
                    super.callback(event);

                    if(ret == 1 && event != null) {
                        EditChatActivity.this.runOnUiThread(()->{
                            mEvent = event;

                            // The points row appears only when the event has an ETH entry and
                            // PhotoID is 0 or 1. It shows the minimum points from getPoint and
                            // pre-fills the chat's current Points.
                            if(event.hasTransferInfo("ETH")) {
                                String unit = event.getTransferInfo("ETH");
                                String point = "" + getPoint(chat, unit);
                                if (!TextUtils.isEmpty(point) && (chat.PhotoID == 0 || chat.PhotoID == 1)) {
                                    pointLayout.setVisibility(View.VISIBLE);
                                    pointText.setText(getString(R.string.point_info1)+point+getString(R.string.point_info2));
                                    pointEdit.setText(""+chat.Points);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Converts the event's unit string to a minimum point count using integer division. For
     * example, DeviceFrom 0 gives 2, and with unit "500" the result is 2*1000/500 = 4. It returns
     * 0 when the unit is empty or StringUtil.isNumeric rejects it.
     */
    private int getPoint(Chat chat, String unit) {
        if(unit.isEmpty() || !StringUtil.isNumeric(unit)) {
            return 0;
        } else {
            return getMinPriceInUsd(chat) * 1000 / Integer.parseInt(unit);
        }
    }

    /**
     * Uses DeviceFrom as the base value, with 2 as the default when DeviceFrom is 0.
     */
    private int getMinPriceInUsd(Chat chat) {
        return chat.DeviceFrom == 0 ? 2 : chat.DeviceFrom;
    }

    /**
     * Adds the finish action from menu_action_finish to the options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_finish, menu);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Home closes the screen without saving. Finish first merges the shop-URL box into exMap, then
     * picks either the points path or the general path. Both paths end in addChat, and every case
     * falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_finish:

                // A non-empty box sets or overwrites "shopurl", and an empty box removes it. The
                // serialized extra info therefore always matches the box.
                if (!TextUtils.isEmpty(shopUrlEditBox.getText().toString())) {
                    exMap.put("shopurl", shopUrlEditBox.getText().toString());
                }
                else{
                    exMap.remove("shopurl");
                }

                // Each entry becomes "#key=value " or, when its value is empty, "#key ", in the
                // map's iteration order. For example {shopurl: "s", vip: ""} gives "#shopurl=s
                // #vip " in some order, each with a trailing space.
                StringBuffer sbExtra = new StringBuffer();
                for (String key : exMap.keySet()) {
                    String value = exMap.get(key);
                    if (!TextUtils.isEmpty(value)) {
                        sbExtra.append("#"+key+"="+value);
                    }
                    else{
                        sbExtra.append("#"+key);
                    }
                    sbExtra.append(" ");
                }

                List<NameValue> nvs = NameValue.list();

                // The points path applies only after a type-81 event with ETH info has loaded and
                // PhotoID is 0 or 1. It sends title, content, photoid and points, and nothing
                // else.
                if (mEvent != null && mEvent.hasTransferInfo("ETH") && (chat.PhotoID == 0 || chat.PhotoID == 1)) {
                    // An empty box counts as 0 points.
                    int points = TextUtils.isEmpty(pointEdit.getText().toString().trim()) ? 0 : Integer.parseInt(pointEdit.getText().toString().trim());
                    if(points < 0){
                        Snackbar.make(titleEditBox, R.string.point_zero, Snackbar.LENGTH_SHORT).show();
                    }else{
                        // Zero points sends photoid 0. A positive value must be at least
                        // getPoint's minimum (for example 4 in the getPoint example) and sends
                        // photoid 1; anything lower shows point_min and sends nothing.
                        if(points == 0) {
                            showProgress();

                            nvs.add(new NameValue("title", titleEditBox.getText().toString()));
                            nvs.add(new NameValue("message", contentEditBox.getText().toString()));
                            nvs.add(new NameValue("photoid", 0));
                            nvs.add(new NameValue("points", points));

                            addChat(chat, nvs);
                        }else {
                            if(points < getPoint(chat, mEvent.getTransferInfo("ETH"))) {
                                Snackbar.make(titleEditBox, R.string.point_min, Snackbar.LENGTH_SHORT).show();
                            } else {
                                showProgress();

                                nvs.add(new NameValue("title", titleEditBox.getText().toString()));
                                nvs.add(new NameValue("message", contentEditBox.getText().toString()));
                                nvs.add(new NameValue("photoid", 1));
                                nvs.add(new NameValue("points", points));

                                addChat(chat, nvs);
                            }
                        }
                    }
                }
                else {
                    showProgress();

                    // The alternate layout takes title and message from nameEdit and infoEdit. The
                    // default layout uses titleEditBox and contentEditBox.
                    if(AppConfiguration.get().freeClaimType == 24){
                        nvs.add(new NameValue("title", nameEdit.getText().toString()));
                        nvs.add(new NameValue("message", infoEdit.getText().toString()));
                    }else{
                        nvs.add(new NameValue("title", titleEditBox.getText().toString()));
                        nvs.add(new NameValue("message", contentEditBox.getText().toString()));
                    }

                    // Text-only mode sends just title and message. Otherwise link, geocode,
                    // address, cash points, extra info and the private flag are sent as well.
                    if (!textOnly) {
                        nvs.add(new NameValue("pageurl", linkEditBox.getText().toString()));
                        nvs.add(new NameValue("geocode", locationEditView.getText().toString()));
                        nvs.add(new NameValue("address", addressEditView.getText().toString()));
                        nvs.add(new NameValue("cashpoints", cashPointEditBox.getText().toString()));
                        nvs.add(new NameValue("extrainfo", sbExtra));
                        // "11" is sent when the private box is checked and "12" when it is not.
                        nvs.add(new NameValue("pf", privateCheckBox.isChecked() ? "11" : "12"));
                    }

                    addChat(chat, nvs);
                }

                break;
        }

        // Returned for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends nvs as an update for chat.ID. A ret of 1 saves the returned chat locally, then on the
     * UI thread dismisses progress, posts ChatChangedEvent(0, chat) and finishes. Any other ret
     * dismisses progress and shows tip_update_failed while the screen stays open.
     */
    private void addChat(Chat chat, List<NameValue> nvs){
        ChatProxy.getInstance().chatApi(null, chat.ID, nvs, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                if (ret == 1) {
                    // Persists the server's version of the chat, not the local edit, before the
                    // UI-thread hop.
                    saveToLocal(chat);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            dismissProgress();

                            EventBus.getBus().post(new ChatChangedEvent(0, chat));
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dismissProgress();

                            Snackbar.make(titleEditBox, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * For request code 2 with RESULT_OK, uploads the first path in the "photos" extra as the
     * chat's cover. It then sends the resulting URL as fileurl and closes the screen on success.
     * Extra paths after the first are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                String[] photos = data.getStringArrayExtra("photos");
                if (photos.length > 0) {
                    showProgress();
                    String path = photos[0];
                    TransferMgr transferMgr = new TransferMgr(this);
                    File file = new File(path);
                    // The upload-name suffix is the current millisecond time mod 10000. For
                    // example 1700000004567 gives 4567, which keeps repeated uploads for one chat
                    // under distinct keys.
                    Long chatId = System.currentTimeMillis()%10000;
                    // video chats and HLS streams keep their cover under "flash/"
                    String targetPath = (chat.Type == 14 || (!TextUtils.isEmpty(chat.PageUrl) && chat.PageUrl.endsWith("m3u8"))) ?
                            "flash/"+chat.getFollowingId()+"/sc"+chat.ID+"-"+chatId+".jpg" : "file/"+chat.getFollowingId()+"/sc"+chat.ID+"-"+chatId+".jpg";
                    transferMgr.upload(targetPath, path, new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long id, String path, String key) {
                            // The listener's path parameter shadows the outer one. The file at
                            // that path is deleted once the upload reports success.
                            File file = new File(path);
                            if (file.exists()) {
                                file.delete();
                            }

                            String url = key.startsWith("file")?
                                    "http://"+TransferConfig.get().getS3Bucket()+"/"+key :
                                    "http://"+TransferConfig.get().getS3Domain()+"/"+key;
                            List<NameValue> nvs = NameValue.list();
                            nvs.add(new NameValue("fileurl", url));

                            // With no loaded chat there is nothing to attach the URL to, so only
                            // the dialog is closed.
                            if(chat == null) {
                                dismissProgress();
                                return;
                            }

                            // Sends only fileurl, leaving the chat's other fields as the server
                            // already has them. The result is handled like addChat's, except that
                            // progress is dismissed before ret is checked.
                            ChatProxy.getInstance().chatApi(null, chat.getId(), nvs, new ChatCallback() {
                                @Override
                                public void callback(final Chat chat, List<Comment> comments) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            dismissProgress();
                                            if (ret == 1) {
                                                saveToLocal(chat);
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        EventBus.getBus().post(new ChatChangedEvent(0, chat));
                                                        finish();
                                                    }
                                                });
                                            } else {
                                                Snackbar.make(titleEditBox, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long id) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Snackbar.make(titleEditBox, R.string.tip_upload_image_file_failed, Snackbar.LENGTH_SHORT).show();
                                    dismissProgress();
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Writes the chat JSON back into whichever row loadData read from, so other screens reading
     * that row see the update. If neither row is set, nothing is stored.
     */
    private void saveToLocal(Chat chat){
        if(chatMessage != null){
            chatMessage.content = new Gson().toJson(chat);
            chatMessage.save();
        }
        else if(item != null){
            item.content = new Gson().toJson(chat);
            item.save();
        }
    }

    /**
     * Holds the most recent dialog. showProgress replaces it on each call.
     */
    private ProgressDialog progress;

    /**
     * The dialog cannot be cancelled, so the user waits until a callback dismisses it.
     */
    private void showProgress(){
        progress = ProgressDialog.show(this, "", getString(R.string.please_wait), false, false);
    }

    /**
     * Safe to call when no dialog was shown or when it was already dismissed.
     */
    private void dismissProgress(){
        if(progress!= null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Only the photo view is handled. It opens PickPhotoActivity with request code 1.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.select_photo_view:
                PickPhotoActivity.pickPhoto(EditChatActivity.this, 1);
                break;
        }
    }

    @Override
    public void onDestroy() {
        if(adsProxy != null) {
            adsProxy.destroy();
        }

        super.onDestroy();
    }

    /**
     * Opens the full default editor. Only itemId is passed, so both readOnly and textOnly default
     * to false.
     */
    public static void goActivity(Context context, Long itemId) {
        Intent intent = new Intent(context, EditChatActivity.class);
        intent.putExtra("itemId", itemId);
        context.startActivity(intent);
    }

    /**
     * Adds readOnly, which shows the file, page, CDN, duration and extra-info rows unless
     * freeClaimType is 24.
     */
    public static void goActivityReadOnly(Context context, Long itemId) {
        Intent intent = new Intent(context, EditChatActivity.class);
        intent.putExtra("itemId", itemId);
        intent.putExtra("readOnly", true);
        context.startActivity(intent);
    }

    /**
     * Adds textOnly, which limits the form and the update request to title and content.
     */
    public static void goActivityTextOnly(Context context, Long itemId) {
        Intent intent = new Intent(context, EditChatActivity.class);
        intent.putExtra("itemId", itemId);
        intent.putExtra("textOnly", true);
        context.startActivity(intent);
    }

    /**
     * Puts the same extras as goActivity. Which layout appears depends only on freeClaimType in
     * onCreate.
     */
    public static void goActivityCobe(Context context, Long itemId) {
        Intent intent = new Intent(context, EditChatActivity.class);
        intent.putExtra("itemId", itemId);
        context.startActivity(intent);
    }
}
