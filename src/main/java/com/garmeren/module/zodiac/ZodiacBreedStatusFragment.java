/*
 * Shows the breeding status of a father and mother, and of their child once it exists, with a live
 * countdown that triggers the birth when it reaches zero. newInstance stores the three ids,
 * onCreate loads the matching local Chat records, and onViewCreated calls update once. Later Otto
 * bus events call update again. The childId sign picks the state: negative means breeding has
 * started, zero shows the check-in text, and positive shows the born child and stops counting. A
 * one-second Timer both redraws the remaining time and decrements cooldownTime. The share button
 * and the parent image taps build offscreen views for a share image or a popup.
 */
package com.garmeren.module.zodiac;

import android.animation.ObjectAnimator;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.otto.Subscribe;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class ZodiacBreedStatusFragment extends Fragment {
    public static final String TAG = "ZodiacBreedStatusFragment";
    private ImageView motherImageView;
    private ImageView childImageView;
    private ImageView fatherImageView;
    private TextView cooldownTextView;
    private TextView progressTextView;
    private TextView tagTextView;
    private TextView duedayTextView;
    private long cooldownTime;
    /**
     * Boxed ids; onCreate unboxes childId in a comparison, so all three must be non-null before
     * the fragment is created.
     */
    private Long fatherId;
    private Long motherId;
    private Long childId;

    private Chat mother;
    private Chat child;
    private Chat father;
    private Timer timer;
    /**
     * Public static handle to the live fragment, set in onCreate and reset to null in onDestroy,
     * so callers must null-check it.
     */
    public static ZodiacBreedStatusFragment instance;
    private View heartView;
    private View upperContainer;
    private ObjectAnimator objectAnimator;


    /**
     * The ids go straight into fields rather than a Bundle, so they are read back by onCreate only
     * on this same object.
     */
    public static ZodiacBreedStatusFragment newInstance(Long fatherId, Long motherId, Long childId) {
        ZodiacBreedStatusFragment breedStatusFragment = new ZodiacBreedStatusFragment();
        breedStatusFragment.fatherId = fatherId;
        breedStatusFragment.motherId = motherId;
        breedStatusFragment.childId = childId;
        return breedStatusFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SystemUtil.hideSystemStatusBar(getActivity());

        father = ChatProxy.getInstance().getLocalChat(fatherId);
        mother = ChatProxy.getInstance().getLocalChat(motherId);
        if(childId > 0) {
            // A child record is looked up only for a positive id; zero and negative ids leave
            // child null.
            child = ChatProxy.getInstance().getLocalChat(childId);
        }
        NotificationManager mManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any posted notification with id 11 when this screen opens.
        mManager.cancel(11);
        instance = this;
        // Registration must be paired with the unregister in onDestroy, or the bus keeps
        // delivering update calls to a destroyed fragment.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // freeClaimType 16 and 23 each get their own layout; the null checks on some text views in
        // update let a layout leave those views out.
        if (AppConfiguration.get().freeClaimType == 16) {
            rootView = inflater.inflate(R.layout.fragment_etherdog_breed_status, container, false);
        } else if (AppConfiguration.get().freeClaimType == 23) {
            rootView = inflater.inflate(R.layout.fragment_linglongcat_breed_status, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_zodiac_breed_status, container, false);
        }
        heartView = rootView.findViewById(R.id.heart_icon_view);
        upperContainer = rootView.findViewById(R.id.upper_container);
        fatherImageView = (ImageView) rootView.findViewById(R.id.father_image_view);
        motherImageView = (ImageView) rootView.findViewById(R.id.mother_image_view);
        childImageView = (ImageView) rootView.findViewById(R.id.egg_image_view);
        progressTextView = (TextView) rootView.findViewById(R.id.progress_text_view);
        cooldownTextView = (TextView) rootView.findViewById(R.id.left_time_view);
        tagTextView = (TextView) rootView.findViewById(R.id.tag_text_view);
        duedayTextView = (TextView) rootView.findViewById(R.id.dueday_text_view);

        rootView.findViewById(R.id.share_btn).setOnClickListener((View view) -> toShare());
        rootView.findViewById(R.id.close_btn).setOnClickListener((View view) -> getActivity().onBackPressed());
        fatherImageView.setOnClickListener((View v) -> popupDogInfo(father));
        motherImageView.setOnClickListener((View v) -> popupDogInfo(mother));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Passing null draws from the ids loaded in onCreate without replacing the child.
        update(null);
        // The animator is kept in a field so onDestroy can cancel it.
        objectAnimator = Util.startShakeByPropertyAnim(childImageView, 0.97f, 1.03f, 10f, 1000);
    }

    @Subscribe
    public void update(ZodiacBreedStatusEvent event) {
        // A bus event that carries a childId switches the screen to that child; an event without
        // one just redraws with the current state.
        if (event != null && event.childId != null) {
            childId = event.childId;
            child = ChatProxy.getInstance().getLocalChat(event.childId);
        }

        // Milliseconds until the mother's TakenTime; this value is what the timer counts down.
        cooldownTime = mother.TakenTime - System.currentTimeMillis();
        if (progressTextView != null) {
            // Days passed, out of seven, from whole remaining days by integer division: with 2.5
            // days left, 2 whole days remain and the text shows 7 - 2 = 5.
            progressTextView.setText(getString(R.string.day_number_tag, "" + (7 - cooldownTime / Constant.TIME_ONE_DAY)));
        }

        Boolean isZodiac = true;
        if (AppConfiguration.get().freeClaimType == 16 || AppConfiguration.get().freeClaimType == 23) {
            isZodiac = false;
        }

        // Parents are drawn with the isZodiac flag, while the child below is always drawn with
        // false.
        Bitmap fatherImage = ImageUtil.composeZodiac(getContext(), father.SubType, father.Radius == 0, father.getExtraInfo("gene"), father.getExtraInfo("xgene"), isZodiac);
        fatherImageView.setImageBitmap(fatherImage);
        Bitmap motherImage = ImageUtil.composeZodiac(getContext(), mother.SubType, mother.Radius == 0, mother.getExtraInfo("gene"), mother.getExtraInfo("xgene"), isZodiac);
        motherImageView.setImageBitmap(motherImage);
        if (childId < 0) {
            if (tagTextView != null) {
                // SubType is used as a 1-based index into zodiac_names, so SubType 1 picks the
                // first name.
                tagTextView.setText(getString(R.string.start_for_baby_breed, getResources().getStringArray(R.array.zodiac_names)[father.SubType - 1]));
            }
            // Every update call with childId <= 0 creates a new Timer and cancels the previous
            // one.
            startupTimer();
        } else if (childId > 0L) {
            if (child != null) {
                Bitmap childImage = ImageUtil.composeZodiac(getContext(), child.SubType, child.Radius == 0, child.getExtraInfo("gene"), child.getExtraInfo("xgene"), false);
                childImageView.setImageBitmap(childImage);
            }
            if (tagTextView != null && child != null) {
                tagTextView.setText(getString(R.string.end_for_baby_birth, getResources().getStringArray(R.array.zodiac_names)[child.SubType - 1]));
            }
            // A born child ends the countdown, so both time views are hidden and the incubator
            // state is cleared.
            cooldownTextView.setVisibility(View.INVISIBLE);
            duedayTextView.setVisibility(View.INVISIBLE);
            ZodiacBreedIncubator.clear();
        } else {
            if (tagTextView != null) {
                tagTextView.setText(getString(R.string.checkin_for_baby_birth, getResources().getStringArray(R.array.zodiac_names)[father.SubType - 1]));
            }
            startupTimer();
        }
    }

    /**
     * Cancels any running timer before starting a new one, so only one countdown ever ticks and
     * decrements cooldownTime.
     */
    private void startupTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread; once the fragment is detached there is no
                // activity to post to, so the tick is skipped.
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(() -> {
                    if (AppConfiguration.get().freeClaimType != 16 && AppConfiguration.get().freeClaimType != 23) {
                        // The standard layout shows whole days plus the remainder: with 1 day and
                        // 3,661 s left, day is 1 and cooltime is 3661, so it reads as the day
                        // string followed by the formatted duration.
                        int day = (int) (cooldownTime / Constant.TIME_ONE_DAY);
                        String dayText = "";
                        if (day > 0) {
                            dayText = getString(R.string.day, String.valueOf(day)) + " ";
                        }
                        long cooltime = cooldownTime % Constant.TIME_ONE_DAY / 1000L;
                        cooldownTextView.setText(dayText + DateUtil.getDurationTime((int) cooltime));
                    } else {
                        // Types 16 and 23 recompute the remaining seconds from TakenTime on each
                        // tick instead of using the decremented cooldownTime.
                        long time = mother.TakenTime - System.currentTimeMillis();
                        time = time / 1000L;
                        cooldownTextView.setText(DateUtil.getDurationTime((int) time));
                    }
                    // cooldownTime - 1 sec
                    cooldownTime = cooldownTime - 1000L;
                    // Birth fires on the first tick at which the counter reaches zero or below,
                    // including the first tick if TakenTime has already passed.
                    if (cooldownTime <= 0) {
                        //birth
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        ZodiacBreedIncubator.birth(getActivity(), mother);
                    }
                });
            }
        }, 1000, 1000);
    }

    @Override
    public void onDestroy() {
        // Stopping the timer here keeps ticks from posting work to an activity that is going away.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (objectAnimator != null) {
            objectAnimator.cancel();
            objectAnimator = null;
        }
        instance = null;
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Builds a share image offscreen: a snapshot of the upper status area as background, a 200 dp
     * QR code of the official website, and a title.
     */
    private void toShare() {
        View shareView = LayoutInflater.from(getActivity()).inflate(R.layout.autobreed_status_share, null);
        ImageView imageBackgroundView = (ImageView) shareView.findViewById(R.id.sample_image_view);
        ImageView qrcodeView = (ImageView) shareView.findViewById(R.id.qr_code_view);
        TextView titleView = (TextView) shareView.findViewById(R.id.title_view);
        TextView websiteView = (TextView) shareView.findViewById(R.id.website_view);
        Bitmap qrcode = EncodingUtils.createQRCode(AppConfiguration.get().officialWebsite, Util.dip2px(getActivity(), 200), Util.dip2px(getActivity(), 200), null);
        qrcodeView.setImageBitmap(qrcode);

        Bitmap upperBackground = ImageUtil.loadBitmapFromView(upperContainer);
        imageBackgroundView.setImageBitmap(upperBackground);
        titleView.setText(getString(R.string.autobreed_share_text, getString(R.string.app_name)));
        websiteView.setText(AppConfiguration.get().officialWebsite);

        // The inflated view is never attached, so it is measured and laid out at screen size here;
        // without this, the bitmap capture below would have no size.
        ImageUtil.layoutView(shareView, SystemUtil.getScreenWidth(getActivity()), SystemUtil.getScreenHeight(getActivity()));
        // Share type 5 marked as a photo share; the text reuses the check-in string with the
        // father's zodiac name.
        ShareEntry shareEntry = new ShareEntry(5, getString(R.string.breed),
                getString(R.string.checkin_for_baby_birth, getResources().getStringArray(R.array.zodiac_names)[father.SubType - 1]), null, null, null, null, null, ImageUtil.loadBitmapFromView(shareView));
        shareEntry.isSharePhoto = true;
        ShareHelper.shareImage(getActivity(), shareEntry);
    }

    private ProgressDialog progress;

    /**
     * Must run on the UI thread because it creates and shows the dialog directly.
     */
    private void showProgress() {
        progress = new ProgressDialog(getContext());
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * Can be called from any thread: the dismissal is posted to the UI thread, and nothing happens
     * when no dialog is showing or the fragment is detached.
     */
    private void hideProgress() {
        if (getActivity() != null && progress != null && progress.isShowing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.dismiss();
                    progress = null;
                }
            });
        }
    }


    /**
     * Wraps the given view in a full-screen popup frame and shows it centred over the activity's
     * window, returning it so the caller can dismiss it.
     */
    private PopupWindow showPopupLayout(View view) {
        RelativeLayout popupview = (RelativeLayout) View.inflate(getContext(), R.layout.popup_window_layout_2, null);

        ViewGroup contentLayout = (ViewGroup) popupview.findViewById(R.id.window_content_layout);
        contentLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final PopupWindow popup = new PopupWindow(popupview,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        // Focusable and outside-touchable, together with a background drawable, let touches
        // outside the popup and the back key dismiss it.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        popupview.findViewById(R.id.close_btn).setOnClickListener((View v) -> popup.dismiss());
        // Giving the content area its own click listener consumes taps inside it, so only taps on
        // the surrounding frame reach the root listener that dismisses the popup.
        popupview.findViewById(R.id.window_content_layout).setOnClickListener((View v) -> {
            CLog.i("", "");
        });
        popupview.setOnClickListener((View v) -> {
            popup.dismiss();
        });
        return popup;
    }


    /**
     * Fills the single-animal info card for a parent and shows it in a popup; tapping the card
     * opens that item's page and closes the popup.
     */
    private void popupDogInfo(final Chat dog) {
        View inflate = View.inflate(getContext(), R.layout.zodiac_single_info_layout, null);
        ImageView imageIconView = (ImageView) inflate.findViewById(R.id.image_icon_view);
        TextView titleView = (TextView) inflate.findViewById(R.id.title_view);
        TextView infoView = (TextView) inflate.findViewById(R.id.info_view);
        TextView ownerView = (TextView) inflate.findViewById(R.id.owner_view);
        TextView parentTagView = (TextView) inflate.findViewById(R.id.parent_tag_view);


        Bitmap iconBitmap = ImageUtil.composeZodiac(getContext(), dog.SubType, dog.Radius == 0, dog.getExtraInfo("gene"), dog.getExtraInfo("xgene"), true);
        imageIconView.setImageBitmap(iconBitmap);
        String finalName = dog.Title;
        long until = System.currentTimeMillis() - dog.CreateTime;
        // A marker is appended to the title when the record was created less than seven days ago.
        finalName += until < Constant.TIME_ONE_DAY * 7 ? "\uD83C\uDF80" : "";

        titleView.setText(finalName);
        // The generation is formatted to two digits, so Radius 3 shows as "03", followed by the
        // Points value.
        infoView.setText(getResources().getString(R.string.generation) + " " + new DecimalFormat("00").format(dog.Radius) + " \uD83C\uDFF7" + dog.Points);
        if (TextUtils.isEmpty(dog.getAccountName())) {
            // With no cached owner name, the profile is fetched asynchronously; the names are
            // stored on the Chat and the owner text is set on the UI thread, and only while the
            // fragment is still attached.
            UserProxy.getInstance().getProfile(dog.AccountID, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    if (ret == 1) {
                        if (event != null && getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                dog.m_FirstName = event.FirstName;
                                dog.m_LastName = event.LastName;
                                ownerView.setText(getString(R.string.possessor) + ": " + event.getAccountName());
                            });
                        }
                    }
                }
            });
        } else {
            ownerView.setText(getString(R.string.possessor) + ": " + dog.getAccountName());
        }
        // Any id other than the mother's is labelled as the father.
        if (dog.ID.longValue() == motherId.longValue()) {
            parentTagView.setText(R.string.mother);
        } else {
            parentTagView.setText(R.string.father);
        }

        PopupWindow popup = showPopupLayout(inflate);
        inflate.setOnClickListener((View v) -> {
            ActivityHelper.goItem(getActivity(), null, dog);
            popup.dismiss();
        });

    }

}
