/*
 * Builds and drives the top bar of an event screen. loadView must run first: on the UI thread it
 * finds the bar's views in the given content view and registers the helper on the event bus.
 * configTopPanelUI and setSecondTop then read transfer-info keys of mEvent, or of a second event,
 * together with the app configuration, and decide each corner button's visibility, icon and action
 * string. The action string is stored as the button's tag, and onClick later passes that tag to
 * ActivityHelper. Buttons, tabs, mEvent and mSecondEvent are shared by all of these steps, and
 * onResume and onDestroy finish the lifecycle.
 */
package com.garmeren.android.fragments.helper;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.ChangedHeadIconEvent;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.EventMenuPopup;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Serves as the click listener for both corner buttons, so a single onClick handles both and reads
 * the action from whichever view was clicked.
 */
public class EventActionBarHelper implements View.OnClickListener {
    private FragmentActivity mActivity;
    private TextView topTitleView;
    private Event mEvent;
    /**
     * Event whose actions take over from mEvent. setSecondTop sets it, configRightBtn clears it on
     * a synchronous show, and onClick uses it only for the right button.
     */
    private Event mSecondEvent;
    private ImageView menuBtn;
    private RoundedImageView rightMenuBtn;
    private RoundedImageView topLeftBtn;
    private RoundedImageView topRightBtn;
    private boolean isShowPull = true;
    private SearchListener searchListener;
    private PulldownListener pulldownListener;
    /**
     * Shop points labels for the left (pointsOfShop) and right (pointsOfShop1) buttons; both get
     * the same value from updatePointOfShop.
     */
    private FontTextView pointsOfShop;
    private FontTextView pointsOfShop1;

    private View tabContainer;
    private View tabLayout;

    private ImageView profileIconView;
    private ChangeProfileIconEventHandler changeProfileIconEventHandler;
    /**
     * Set by the bus handler when the head icon changes, then read and cleared in onResume, so the
     * avatar reloads once per change.
     */
    private boolean needRefreshProfileIcon = false;

    private View mContentView;
    /**
     * Holds the last locale check from configTopPanelUI; true only for language "zh".
     */
    private boolean isChainese;

    public EventActionBarHelper(FragmentActivity activity, Event event) {
        mActivity = activity;
        mEvent = event;
    }

    /**
     * Keeps the content view, then binds views on the UI thread. With no activity it returns early
     * and binds nothing, so the methods below that touch view fields need this runnable to have
     * run first.
     */
    public void loadView(View contentView) {
        mContentView = contentView;
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Matched by the unregister call in onDestroy.
                EventBus.getBus().register(EventActionBarHelper.this);
                tabContainer = mContentView.findViewById(R.id.tabs_container);
                menuBtn = (ImageView) mContentView.findViewById(R.id.menu_btn);
                menuBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Inside MainActivity the dots button has no click effect; elsewhere it
                        // opens a popup menu for mEvent.
                        if (!(mActivity instanceof MainActivity)) {
                            new EventMenuPopup(mActivity, mEvent).popupMenu();
                        }

                    }
                });
                topTitleView = (TextView) mContentView.findViewById(R.id.top_title);
                final EditText edtSearch = (EditText) mContentView.findViewById(R.id.edt_search);
                LinearLayout llSearchView = (LinearLayout) mContentView.findViewById(R.id.ll_search_view);
                topRightBtn = (RoundedImageView) mContentView.findViewById(R.id.top_right_btn);
                rightMenuBtn = (RoundedImageView) mContentView.findViewById(R.id.right_menu_btn);
                // The right menu button shows only when an event exists, that event lacks
                // rtHidden, and rtMenu is nonzero.
                if (mEvent != null && !mEvent.hasTransferInfo("rtHidden") && AppConfiguration.get().rtMenu != 0) {
                    rightMenuBtn.setVisibility(View.VISIBLE);
                } else {
                    rightMenuBtn.setVisibility(View.GONE);
                }
                // The search row may be absent from the layout; the search text field is only
                // touched when it is present.
                if (llSearchView != null) {
                    if (mEvent != null && mEvent.hasTransferInfo("iSearch")) {
                        Drawable dw = mActivity.getResources().getDrawable(R.mipmap.search_grey);
                        // setCompoundDrawables uses the drawable's own bounds, so without this 70
                        // by 70 px box the icon would not be drawn.
                        dw.setBounds(0, 0, 70, 70);
                        edtSearch.setCompoundDrawables(dw, null, null, null);
                        llSearchView.setVisibility(View.VISIBLE);
                        edtSearch.setHint(mEvent.getTransferInfo("iSearch"));
                    } else {
                        llSearchView.setVisibility(View.GONE);
                        topTitleView.setVisibility(View.VISIBLE);
                    }
                    // The watcher is attached even while the search row is hidden; each edit sends
                    // the full current text to the search listener, if one is set.
                    edtSearch.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (searchListener != null) {
                                searchListener.searchTextChanged(s.toString());
                            }
                        }
                    });
                }
                rightMenuBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the timeline for the configured rtMenu value, not for the current
                        // event.
                        EventTimelineActivity.goActivity(mActivity, AppConfiguration.get().rtMenu);
                    }
                });
                // Both corner buttons use this helper's onClick, which reads the action from the
                // view tag set in setTopBtnStyle.
                topRightBtn.setOnClickListener(EventActionBarHelper.this);

                topLeftBtn = (RoundedImageView) mContentView.findViewById(R.id.top_left_btn);
                topLeftBtn.setOnClickListener(EventActionBarHelper.this);
                tabLayout = mContentView.findViewById(R.id.tabs);

                pointsOfShop = (FontTextView) mContentView.findViewById(R.id.points_of_shop);
                pointsOfShop1 = (FontTextView) mContentView.findViewById(R.id.points_of_shop1);
            }
        });
    }

    /**
     * Needs loadView's runnable to have bound topTitleView.
     */
    public void setTitle(String title) {
        topTitleView.setText(title);
    }

    /**
     * The colour goes on the parent of the tab container, which tints the bar behind the tabs.
     */
    public void setBackgroundColor(final int color) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = (View) tabContainer.getParent();
                view.setBackgroundColor(color);
            }
        });
    }

    /**
     * For each of rtAct, ltAct and mtMenu, secondEvent is used only when it has that key, and
     * mEvent is used otherwise. For example, a secondEvent with rtAct but no ltAct configures the
     * right button from secondEvent and the left from mEvent. mSecondEvent is replaced only when
     * rtAct or ltAct is present.
     */
    public void setSecondTop(Event secondEvent) {
        if (secondEvent.hasTransferInfo("rtAct")) {
            mSecondEvent = secondEvent;
            configRightBtn(secondEvent);
        } else {
            configRightBtn(mEvent);
        }
        if (secondEvent.hasTransferInfo("ltAct")) {
            mSecondEvent = secondEvent;
            configLeftBtn(secondEvent);
        } else {
            configLeftBtn(mEvent);
        }
        if (secondEvent.hasTransferInfo("mtMenu")) {
            configRightMenuBtn(secondEvent);
        } else {
            configRightMenuBtn(mEvent);
        }
    }

    /**
     * Sets tab visibility, title text and visibility, the localised menu title and the mtMenu
     * drop-down, then configures all three buttons from mEvent. mEvent must be non-null.
     */
    public void configTopPanelUI(boolean isPlaceNav) {

        if (tabLayout != null) {
            if (isPlaceNav) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }
        }
        if (!TextUtils.isEmpty(mEvent.DeviceName)) {
            // For the poollive app, the home event hides its title instead of showing DeviceName.
            if ("poollive".equals(AppConfiguration.get().APP) && AppConfiguration.get().homeId.equals(mEvent.getId())) {
                topTitleView.setVisibility(View.GONE);
            } else {
                topTitleView.setText(mEvent.DeviceName);
            }
        }

        // The visibility set here replaces any set above. A jMenuStyle of "1" keeps the title
        // shown beside the tabs; otherwise the title hides while tabs show. So the home-event hide
        // above lasts only when isPlaceNav is true and jMenuStyle is not "1".
        if ("1".equals(mEvent.getTransferInfo("jMenuStyle"))) {
            topTitleView.setVisibility(View.VISIBLE);
        } else {
            topTitleView.setVisibility(isPlaceNav ? View.GONE : View.VISIBLE);
        }

        // Default text is the jMenuTitle value. For a "zh" locale the <cn> section is sliced from
        // the raw TransferInfo, otherwise the <en> section, and jMenuTitle is looked up in that
        // slice with StringUtil. An empty slice keeps the default.
        if (mEvent.hasTransferInfo("jMenuTitle")) {
            String language = mActivity.getResources().getConfiguration().locale.getLanguage();
            String translateInfo = mEvent.TransferInfo;
            String msg = mEvent.getTransferInfo("jMenuTitle");
            if ("zh".equals(language)) {
                isChainese = true;
            } else {
                isChainese = false;
            }
            String translationMsg = "";
            if (isChainese) {
                if (translateInfo.contains("<cn>")) {
                    int indexStart = translateInfo.indexOf("<cn>");
                    int indexEnd = translateInfo.indexOf("</cn>");
                    translationMsg = translateInfo.substring(indexStart, indexEnd);
                }
                if (!TextUtils.isEmpty(translationMsg)) {
                    msg = StringUtil.getString("jMenuTitle", translationMsg);
                }
            } else {
                if (translateInfo.contains("<en>")) {
                    int indexStart = translateInfo.indexOf("<en>");
                    int indexEnd = translateInfo.indexOf("</en>");
                    translationMsg = translateInfo.substring(indexStart, indexEnd);
                }
                if (!TextUtils.isEmpty(translationMsg)) {
                    msg = StringUtil.getString("jMenuTitle", translationMsg);
                }
            }
            topTitleView.setText(msg);
        }
        // Appends a down arrow to whatever title is now set and makes the title open the mtMenu
        // dialog.
        if (mEvent.hasTransferInfo("mtMenu")) {
            topTitleView.append("▼");
            topTitleView.setOnClickListener(v -> showMtMenuDialog(mEvent.getTransferInfo("mtMenu")));
        }

        // Left goes before right. configFinalResult changes tab margins only once both corner
        // buttons are selected, so on the first pass the margins settle during the right button's
        // call.
        configLeftBtn(mEvent);
        configRightBtn(mEvent);
        configRightMenuBtn(mEvent);
    }

    /**
     * Order of precedence for the left button. Outside MainActivity it is always back. Inside
     * MainActivity, an rtID together with ltIcon navLogo gives the logo, or else ltMenu above zero
     * gives the drawer. The check after that block overrides it.
     */
    private void configLeftBtn(Event event) {
        String action = event.getTransferInfo("ltAct");
        String icon = event.getTransferInfo("ltIcon");
        String onSelectAction = event.getTransferInfo("rtID");
        if (mActivity != null) {
            if (!(mActivity instanceof MainActivity)) {
                action = "func://back";
                icon = "icon_back";
            } else if (!TextUtils.isEmpty(onSelectAction)) {
                if ("navLogo".equals(icon)) {
                    action = "logo://";
                    icon = "icon_logo";
                }
            } else if (AppConfiguration.get().ltMenu > 0) {
                action = "menu://drawer";
                if (AppConfiguration.get().homeStyle == 302)
                    icon = "icon_menu1";
                else
                    icon = "icon_menu";
            }
        }
        if (AppConfiguration.get().ltMenu != 0 && mActivity instanceof MainActivity){
            action = "menu://drawer";
            if (AppConfiguration.get().homeStyle == 302)
                    icon = "icon_menu1";
            else
                    icon = "icon_menu";
        }
        // The icon_shop_points icon is drawn as icon_shop and also shows the left points label,
        // with a fresh points fetch.
        if (icon != null && icon.equals("icon_shop_points")) {
            icon = "icon_shop";
            pointsOfShop.setVisibility(View.VISIBLE);
            updatePointOfShop(AppConfiguration.get().ACCOUNT_ID);
        }
        configTopBtn(event, action, icon, topLeftBtn);
    }

    public void configRightBtn(Event event) {
        String action = event.getTransferInfo("rtAct");
        String icon = event.getTransferInfo("rtIcon");
        String actionId = event.getTransferInfo("rtID");
        if (TextUtils.isEmpty(action)) {
            action = event.getTransferInfo("rtAction");
        }
        if (TextUtils.isEmpty(action) && event.hasTransferInfo("rtapi")) {
            action = "api://" + event.getTransferInfo("rtapi");
            icon = "icon_add";
        }
        // A forward action is re-read from rtAct, so one that came from rtAction is replaced by
        // the rtAct value.
        if (!TextUtils.isEmpty(action) && action.startsWith("forward")) {
            action = event.getTransferInfo("rtAct");
            icon = "icon_star";
        }
        if (!TextUtils.isEmpty(action) && action.startsWith("localERAsearch://")) {
            action = event.getTransferInfo("rtAct");
            icon = event.getTransferInfo("rtIcon");
        }
        if (event.isPlace()) {
            if (event.Type == 1) {
                if (!TextUtils.isEmpty(action) && action.startsWith("forward")) {
                    action = event.getTransferInfo("rtAct");
                    icon = "icon_star";
                }
            } else {
                action = "post://" + event.ID;
                icon = "icon_camera";
            }
        }
        if (!TextUtils.isEmpty(action) && action.startsWith("menu://")) {
            action = "right" + action;
        }

        if (mActivity != null) {
            if ("Voice".equals(icon)) {
                icon = "icon_voice";
            } else if (!TextUtils.isEmpty(actionId)) {
                action = "redirect://" + actionId;
                icon = "icon_search";
            }
        }
        if (event.hasTransferInfo("myTeams")) {
            action = "addTeam://";
            icon = "icon_add";
        }
        // Profile used by the premium check below. In the host check, && binds before ||, and both
        // the list and the account id are wrapped in commas so only whole entries match: iHost
        // "3,112" gives ",3,112,", which does not contain ",12,".
        Event myProfile = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
        // hide the button for expired premium profiles or for accounts not in the host list
        if (event.hasTransferInfo("iPremium") && myProfile != null && myProfile.isExpired()
            || event.hasTransferInfo("iHost") && !(","+event.getTransferInfo("iHost")+",").contains(","+AppConfiguration.get().ACCOUNT_ID.toString()+",")){
            action = "";
            icon = "";
        }
        // Same points handling as the left button, but it shows the right-side label.
        if (icon != null && icon.equals("icon_shop_points")) {
            icon = "icon_shop";
            pointsOfShop1.setVisibility(View.VISIBLE);
            updatePointOfShop(AppConfiguration.get().ACCOUNT_ID);
        }
        if (configTopBtn(event, action, icon, topRightBtn)) {
            mSecondEvent = null;
        }
    }

    /**
     * The dots button shows when the event has mtMenu or the screen is not MainActivity, unless
     * rtHidden is set. In every case its tag is reset to null.
     */
    private void configRightMenuBtn(Event event) {

        if (event.hasTransferInfo("mtMenu") || !(mActivity instanceof MainActivity)) {
            menuBtn.setVisibility(View.VISIBLE);
            if (event.hasTransferInfo("rtHidden")) {
                menuBtn.setVisibility(View.GONE);
            } else {
                menuBtn.setImageResource(R.mipmap.dots_vertical);
            }

            menuBtn.setTag(null);
        } else {
            menuBtn.setVisibility(View.GONE);
            menuBtn.setTag(null);
        }
    }

    private boolean configTopBtn(Event event, final String action, final String iconName, final RoundedImageView button) {
        boolean result = false;

        if (!TextUtils.isEmpty(action)) {
            // A post action with no icon defaults to a camera for places and to add otherwise.
            if (action.startsWith("post://") && TextUtils.isEmpty(iconName)) {
                String tmpIcon;
                if (event.isPlace()) {
                    tmpIcon = "icon_camera";
                } else {
                    tmpIcon = "icon_add";
                }
                String iGroup = event.getTransferInfo("iGroup");
                // A numeric iGroup defers the decision to a membership check. The result stays
                // false because the button's state is only known in the callback.
                if (!TextUtils.isEmpty(iGroup) && Util.isLong(iGroup)) {
                    Long iGroupId = Long.parseLong(iGroup);
                    final String finalIcon = tmpIcon;
                    ActivityHelper.isInGroup(mActivity, iGroupId, new BaseCallback() {
                        @Override
                        public void callback() {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A ret of 1 shows the post button; any other value hides it.
                                    if (ret == 1) {
                                        configFinalResult(true, action, finalIcon, button);
                                    } else {
                                        configFinalResult(false, action, finalIcon, button);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    configFinalResult(true, action, tmpIcon, button);
                    result = true;
                }
            } else if (action.startsWith("addMember://")) {
                if (event.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    configFinalResult(true, action, iconName, button);
                } else {
                    configFinalResult(true, "removeMember://", "icon_out", button);
                }
                result = true;
            } else if (action.startsWith("forward://")) {
                configFinalResult(true, action, "icon_star", button);
                result = true;
            } else if (action.startsWith("sendMessage://")) {
                String iconname = iconName;
                if (action.contains("menu://")) {
                    if (AppConfiguration.get().homeStyle == 302)
                        iconname = "icon_menu1";
                    else
                        iconname = "icon_menu";
                }
                configFinalResult(true, action, iconname, button);
            } else if (action.startsWith("Invite://")) {
                String iconname = iconName;
                if (action.contains("menu://")) {
                    if (AppConfiguration.get().homeStyle == 302)
                        iconname = "icon_menu1";
                    else
                        iconname = "icon_menu";
                }
                configFinalResult(true, action, iconname, button);
            } else {
                String iconname = iconName;
                if (action.contains("menu://")) {
                    if (AppConfiguration.get().homeStyle == 302)
                        iconname = "icon_menu1";
                    else
                        iconname = "icon_menu";
                }
                configFinalResult(true, action, iconname, button);
                result = true;
            }
        } else {
            configFinalResult(false, action, iconName, button);
        }
        return result;
    }

    /**
     * Marks the button as selected to record that it has been configured, then shows it styled or
     * hides it. Because selection is never reset here, every call after both corners are
     * configured recomputes the tab container margins.
     */
    private synchronized void configFinalResult(boolean action, String actionString, String iconName, RoundedImageView imageView) {
        imageView.setSelected(true);
        if (action) {
            setTopBtnStyle(actionString, iconName, imageView);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
        if (topLeftBtn.isSelected() && topRightBtn.isSelected()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabContainer.getLayoutParams();
            // With jMenuStyle "1", the tabs move below the bar (the top margin equals the button
            // height), lose their side margins and take bar colours.
            if ("1".equals(mEvent.getTransferInfo("jMenuStyle"))) {
                params.topMargin = topRightBtn.getLayoutParams().height;
                params.rightMargin = 0;
                params.leftMargin = 0;
                ((TabLayout) tabLayout).setTabTextColors(mActivity.getResources().getColor(R.color.barForeLight)
                        , mActivity.getResources().getColor(R.color.barTint));
                ((TabLayout) tabLayout).setSelectedTabIndicatorColor(mActivity.getResources().getColor(R.color.barTint));
                tabContainer.setBackgroundColor(mActivity.getResources().getColor(R.color.barFore));
            } else if (menuBtn.getVisibility() == View.VISIBLE && topRightBtn.getVisibility() == View.VISIBLE) {
                params.rightMargin = topRightBtn.getLayoutParams().height * 2;
            } else {
                params.rightMargin = topRightBtn.getLayoutParams().height;
            }
        }
    }

    private void setTopBtnStyle(final String action, final String iconName, RoundedImageView button) {
        // The tag is the action that onClick later reads and runs.
        button.setTag(action);
        if (action.startsWith("me://")) {
            button.setOval(true);
            button.setBorderWidth((float) Util.dip2px(mActivity, 3));
            int padding = Util.dip2px(mActivity, 8);
            button.setPadding(padding, padding, padding, padding);
            User profile = UserProxy.getInstance().getHostUser();
            FaceLoader.load(mActivity, Math.abs(profile.ID), Util.getShortName(profile.FirstName, profile.LastName), Util.getBackgroundColor(profile.ID), button.getLayoutParams().width, button);
            profileIconView = button;
            if (changeProfileIconEventHandler != null) {
                EventBus.getBus().unregister(changeProfileIconEventHandler);
            }
            changeProfileIconEventHandler = new ChangeProfileIconEventHandler();
            changeProfileIconEventHandler.imageView = button;
            EventBus.getBus().register(changeProfileIconEventHandler);
        } else if (action.startsWith("logo://")) {
            int padding = Util.dip2px(mActivity, 10);
            int margin = Util.dip2px(mActivity, 5);
            // The logo gets wrap-content params with margins of 5dp on the left and 10dp
            // elsewhere, and no padding, so it is not squeezed like an icon.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, padding, padding, padding);
            button.setLayoutParams(params);
            button.setPadding(0, 0, 0, 0);
            button.setOval(false);
            getTopButtonRes(iconName, button, action);
        } else {
            int padding = Util.dip2px(mActivity, 12);
            button.setPadding(padding, padding, padding, padding);
            button.setBorderWidth(0f);
            button.setOval(false);
            getTopButtonRes(iconName, button, action);
        }
    }

    private void getTopButtonRes(String path, RoundedImageView button, String action) {
        if (!TextUtils.isEmpty(path)) {
            if (!path.endsWith(".png")) {
                path += ".png";
            }
            if (path.startsWith("http://")) {
                Picasso.with(mActivity).load(path).into(button);
            } else {
                Bitmap bitmap=ImageUtil.loadAssetsImage(mActivity,path);
                if (bitmap!= null) button.setImageBitmap(bitmap);
                // The poollive app tints every icon except the logo green. Other apps tint with
                // the bar colour unless homeStyle is 302.
                if ("poollive".equals(AppConfiguration.get().APP) && !action.startsWith("logo://")) {
                    button.setColorFilter(mActivity.getResources().getColor(R.color.poollive_green));
                } else if (!"poollive".equals(AppConfiguration.get().APP) && AppConfiguration.get().homeStyle != 302) {
                    button.setColorFilter(mActivity.getResources().getColor(R.color.barFore));
                }
            }
        } else {
            if (!TextUtils.isEmpty(action) && action.equals("sendMessage://")) {
                button.setImageResource(R.mipmap.send_message);
                button.setColorFilter(mActivity.getResources().getColor(R.color.barFore));
            } else {
                button.setImageResource(R.mipmap.phone);
                if ("poollive".equals(AppConfiguration.get().APP) && !action.startsWith("logo://")) {
                    button.setColorFilter(mActivity.getResources().getColor(R.color.poollive_green));
                } else if (!"poollive".equals(AppConfiguration.get().APP)) {
                    button.setColorFilter(mActivity.getResources().getColor(R.color.barFore));
                }
            }

        }
    }

    /**
     * The bar size is taken as the right button's layout height.
     */
    public int getActionBarSize() {
        return topRightBtn.getLayoutParams().height;
    }

    public void onResume() {
        if (needRefreshProfileIcon && profileIconView != null) {
            User profile = UserProxy.getInstance().getHostUser();
            FaceLoader.load(mActivity, Math.abs(profile.ID), Util.getShortName(profile.FirstName, profile.LastName), Util.getBackgroundColor(profile.ID), profileIconView.getLayoutParams().width, profileIconView);
            needRefreshProfileIcon = false;
        }
    }

    /**
     * If unregistering this helper throws, the catch also skips unregistering the icon handler.
     */
    public void onDestroy() {
        try {
            EventBus.getBus().unregister(this);
            if (changeProfileIconEventHandler != null) {
                EventBus.getBus().unregister(changeProfileIconEventHandler);
                changeProfileIconEventHandler = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null tag means the button was never given an action, so the click is ignored. A pulldown
     * action needs a pulldown listener to have been added.
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag == null) {
            return;
        }
        String action = tag.toString();
        Event tmpEvent = mEvent;
        if (v.getId() == R.id.top_right_btn) {
            tmpEvent = mSecondEvent != null ? mSecondEvent : mEvent;
        }
        if (action.startsWith("pulldown://")) {
            isShowPull = !isShowPull;
            pulldownListener.showPulldown(isShowPull);
        } else {
            ActivityHelper.executeActionCommand(mActivity, tmpEvent, action);
        }
    }

    public void addSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    public void addPulldownListener(PulldownListener pulldownListener) {
        this.pulldownListener = pulldownListener;
    }

    /**
     * Inner handler so it can reach the helper's flag; it only marks the icon for refresh and
     * leaves the reload to onResume.
     */
    public class ChangeProfileIconEventHandler {
        public ImageView imageView;

        @Subscribe
        public void whenProfileIconChanged(ChangedHeadIconEvent event) {
            needRefreshProfileIcon = true;
        }
    }

    /**
     * mtMenuId must parse as a long. On ret 1 with at least one event, the dialog lists a "Switch"
     * entry valued -1, then one entry per event valued by its index. For example, events A and B
     * give Switch(-1), A(0), B(1). A selection posts the event at that index on the bus.
     */
    private void showMtMenuDialog(final String mtMenuId) {
        EventProxy.getInstance().command(Long.parseLong(mtMenuId), ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                super.callback();
                if (ret == 1 && events.size() > 0 && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<NameValue> names = NameValue.list();
                            names.add(new NameValue("Switch", -1));
                            for (int i = 0; i < events.size(); i++) {
                                names.add(new NameValue(events.get(i).DeviceName, i));
                            }
                            OptionListDialog.OnOptionActionListener listener = new OptionListDialog.OnOptionActionListener() {
                                @Override
                                public void onOptionSelected(int which) {
                                    EventBus.getBus().post(new DrawerMenuItemSelectedEvent(
                                            DrawerMenuItemSelectedEvent.From.MTMENU,
                                            events.get(which)));
                                }
                            };
                            OptionListDialog.show(mActivity, names, listener);
                        }
                    });
                }
            }
        });
    }

    /**
     * Only replaces the event used by later configure calls and clicks; it does not reconfigure
     * the bar.
     */
    public void setmEvent(Event mEvent) {
        this.mEvent = mEvent;
    }

    /**
     * Fetches the account's profile, and on ret 1 writes its Points to both labels on the UI
     * thread.
     */
    public void updatePointOfShop(Long accountId) {
        UserProxy.getInstance().getProfile(accountId, true, new EventCallback(){
            @Override
            public void callback(Event event) {
                super.callback(event);
                if(mActivity!=null && this.ret == 1 && pointsOfShop!=null){
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pointsOfShop.setText(event.Points+"");
                            pointsOfShop1.setText(event.Points+"");
                        }
                    });
                }
            }
        });
    }
}
