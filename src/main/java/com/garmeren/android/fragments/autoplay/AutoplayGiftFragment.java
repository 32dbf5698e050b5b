/*
 * Autoplay page that shows a received gift: its image loaded from the item's FileUrl, its
 * CashPoints beside a diamond icon, an ad strip, and a burst of diamond particles near the top of
 * the screen. newInstance sets the gift and the nag id. When the autoplay host calls start and the
 * nag id is positive, the gift's cache entry is removed through NagDao and a comment that refers
 * to the gift is sent through CommentProxy. dispose and pause do nothing here.
 */
package com.garmeren.android.fragments.autoplay;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.GiftResultPopup;
import com.garmeren.android.view.nag.NagDao;
import com.plattysoft.leonids.ParticleSystem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AutoplayGiftFragment extends AbstractAutoplayFragment {
    private GiftResultPopup.ResultCallback mCallback;
    private Chat mGift;
    private Long mNagId;

    private FrameLayout topLayout;
    private LinearLayout adsLayout;
    private AdsProxy adsProxy;

    private View contentView;
    private View backBtn;
    private ImageView currencyView;
    private TextView pointView;
    private ImageView giftView;
    private PopupWindow popupWindow;
    private ParticleSystem ps;

    public static AutoplayGiftFragment newInstance(Long nid, Chat item) {
        AutoplayGiftFragment fragment = new AutoplayGiftFragment();
        fragment.mGift = item;
        fragment.mNagId = nid;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gift_result_popup, container, false);

        topLayout = (FrameLayout) rootView.findViewById(R.id.top_layout);
        adsLayout = (LinearLayout) rootView.findViewById(R.id.ads_layout);

        popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        backBtn = rootView.findViewById(R.id.back_btn);
        backBtn.setVisibility(View.GONE);

        currencyView = (ImageView) rootView.findViewById(R.id.currency_view);
        pointView = (TextView) rootView.findViewById(R.id.point_view);
        giftView = (ImageView) rootView.findViewById(R.id.gift_view);

        Picasso.with(getContext()).load(mGift.FileUrl).into(giftView);
        // Converting to a String avoids the setText(int) overload, which treats an int as a string
        // resource id.
        pointView.setText(mGift.CashPoints + "");

        currencyView.setImageResource(R.mipmap.diamond);

        this.adsProxy = new AdsProxy();
        adsProxy.insertAds(getActivity(), adsLayout, 0);

        Drawable drawable = getActivity().getResources().getDrawable(R.mipmap.diamond);
        // Up to 20 diamond particles at once, each living 1000 ms, drawn inside topLayout.
        ps = new ParticleSystem(getActivity(), 20, drawable, 1000, topLayout);
        ps.setScaleRange(0.3f, 1.1f);
        // Speeds range from 0.07 to 0.16 px per ms at angles of 220 to 320 degrees. Android angles
        // grow clockwise from the positive x axis, with 270 pointing straight up, so the particles
        // spray upward in a fan.
        ps.setSpeedModuleAndAngleRange(0.07f, 0.16f, 220, 320);
        ps.setRotationSpeedRange(90, 180);
        // Acceleration at 90 degrees points downward, so the particles rise and then arc back
        // down.
        ps.setAcceleration(0.00008f, 90);
        // Each particle fades out over the last 300 ms of its life.
        ps.setFadeOut(300, new AccelerateInterpolator());
        // Emits from the horizontal centre of the screen, 170 dp down, at 100 particles per
        // second. Emission continues until cancel runs in onDestroy.
        ps.emit(SystemUtil.getScreenWidth(getActivity()) / 2, Util.dip2px(getActivity(), 170), 100);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (this.adsProxy != null) {
            adsProxy.destroy();
        }

        if (ps != null) {
            // Stops the continuous emission started in onCreateView.
            ps.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void dispose() {

    }

    @Override
    public void start() {
        // A nag id of zero or less skips both the cache removal and the comment.
        if (mNagId > 0) {
            NagDao.removeCacheItem(getContext(), mNagId, mGift.ID);

            List<NameValue> params = NameValue.list();
            params.add(new NameValue("referenceid", mGift.ID));
            // Addressed to the gift's FollowingID, with the gift ID passed as the referenceid
            // parameter. The empty callback ignores the returned Comment.
            CommentProxy.getInstance().sendComment(mGift.FollowingID, 12820883L, 6, 23, params, new CommentCallback() {
                @Override
                public void callback(Comment c) {

                }
            });
        }
    }

    @Override
    public void pause() {

    }
}
