/*
 * Shows one Entry as a map with an address title, an optional phone row and a navigate button.
 * getContentView inflates the layout lazily and only once, creates the map controller and adds its
 * view at the configured height. setData stores the entry and pushes its point, title and phone
 * into whichever views already exist, and the map's init-complete callback repeats that push, so
 * data set before the map is ready still appears. The remaining methods forward the host's
 * lifecycle events to the controller when one exists.
 */
package com.garmeren.android.view.timeline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;

import java.util.List;

public class MapTopView {
    private Activity mActivity;
    /**
     * Null until getContentView runs, and stays null if MapProxy returns no controller; then no
     * map view is added and every lifecycle method does nothing.
     */
    public MapController mMapController;
    /**
     * Read only while the content view is first built, so calling setHeight after getContentView
     * does not resize the map container.
     */
    private int height;
    /**
     * Handed to the map view when it is created so it can restore earlier state.
     */
    private Bundle savedInstanceState;
    private Entry entry;

    private View phoneLayout;
    private TextView titleView;
    private TextView phoneNumView;
    private View callBtn;
    private TextView goNowBtn;
    private FrameLayout mapContainer;

    private View contentView;

    public MapTopView(Activity mActivity, int height, Bundle savedInstanceState) {
        this.mActivity = mActivity;
        this.height = height;
        this.savedInstanceState = savedInstanceState;
    }

    public View getContentView() {
        // Built once; later calls return the same view without rebinding listeners or creating
        // another controller.
        if (contentView == null) {
            contentView = LayoutInflater.from(mActivity).inflate(R.layout.map_top_view, null, false);
            phoneLayout = contentView.findViewById(R.id.phone_layout);//活动电话按钮布局
            titleView = (TextView) contentView.findViewById(R.id.address_view);//地址栏
            phoneNumView = (TextView) contentView.findViewById(R.id.phonenum_view);//电话号码
            callBtn = contentView.findViewById(R.id.call_btn);//电话按钮
            callBtn.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onClick(View v) {
                    // The number dialled is the phone view's tag, which prefers PhoneStr, not its
                    // displayed text, which prefers Phone; on M and later the call is placed only
                    // when requestCallPhonePermission returns true.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (SystemUtil.requestCallPhonePermission(mActivity))
                            SystemUtil.callPhone(mActivity, phoneNumView.getTag().toString());
                    } else {
                        SystemUtil.callPhone(mActivity, phoneNumView.getTag().toString());
                    }
                }
            });
            goNowBtn = (TextView) contentView.findViewById(R.id.go_now_btn);//立即前往按钮
            goNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entry != null) {
                        // Joins latitude and longitude into a geo: URI, e.g. 31.2 and 121.5 give
                        // geo:31.2,121.5; the catch covers devices with no app that handles it,
                        // and a tap with no entry does nothing.
                        Uri uri = Uri.parse("geo:" + entry.getLat() + "," + entry.getLng());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            mActivity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No installed app handles geo: URIs.
                        }
                    }
                }
            });
            mapContainer = (FrameLayout) contentView.findViewById(R.id.map_container);//地图容器
            mMapController = MapProxy.generateController(mActivity);
            if (mMapController != null) {
                // Only onInitComplete acts; the location and point callbacks are left empty.
                mMapController.setMapEventCallback(new MapEventCallback() {
                    @Override
                    public void onLocationChanged(double latitude, double lontitude, double altitude, float bearing) {

                    }

                    @Override
                    public void onLocationChanged(List<MapPoint> points) {

                    }

                    @Override
                    public void callback(MapPoint point) {

                    }

                    @Override
                    public void callback(List<MapPoint> points) {

                    }

                    @Override
                    public void onInitComplete() {
                        // Repeats the binding in setData so an entry supplied before the map
                        // finished initializing is placed on the map and shown; nothing happens if
                        // no entry has been set yet.
                        if (entry != null) {
                            mMapController.setPoint(getMapPoint());
                            titleView.setText(entry.getTitle());
                            if (entry instanceof Event) {
                                Event event = (Event) entry;
                                if (!TextUtils.isEmpty(event.Phone) || !TextUtils.isEmpty(event.PhoneStr)) {//判断是否有电话
                                    phoneNumView.setText(!TextUtils.isEmpty(event.Phone) ? event.Phone : event.PhoneStr);
                                    phoneNumView.setTag(!TextUtils.isEmpty(event.PhoneStr) ? event.PhoneStr : event.Phone);
                                    phoneLayout.setVisibility(View.VISIBLE);
                                } else {
                                    phoneLayout.setVisibility(View.GONE);
                                }
                            } else {
                                phoneLayout.setVisibility(View.GONE);
                            }
                        }
                    }

                });
                // The container gets the stored height and the map view fills it through
                // MATCH_PARENT params.
                mapContainer.getLayoutParams().height = height;//地图容器高度
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                mapContainer.addView(mMapController.getMapView(mapContainer.getContext(), savedInstanceState), lp);
            }
        }
        return contentView;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Can be called before or after getContentView: each update is skipped while its view or
     * controller is null, and onInitComplete applies the entry later. Once the views exist, entry
     * must be non-null because its point and title are read directly.
     */
    public void setData(Entry entry) {
        this.entry = entry;
        if (mMapController != null) {
            mMapController.setPoint(getMapPoint());
        }
        if (titleView != null) {
            titleView.setText(entry.getTitle());
        }
        if (phoneLayout != null) {
            if (entry instanceof Event) {
                Event event = (Event) entry;
                if (!TextUtils.isEmpty(event.Phone) || !TextUtils.isEmpty(event.PhoneStr)) {//判断是否有电话
                    // Displayed text prefers Phone while the dialled tag prefers PhoneStr; the row
                    // is hidden when both are empty or when the entry is not an Event.
                    phoneNumView.setText(!TextUtils.isEmpty(event.Phone) ? event.Phone : event.PhoneStr);
                    phoneNumView.setTag(!TextUtils.isEmpty(event.PhoneStr) ? event.PhoneStr : event.Phone);
                    phoneLayout.setVisibility(View.VISIBLE);
                } else {
                    phoneLayout.setVisibility(View.GONE);
                }
            } else {
                phoneLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies the entry's id, coordinates, title, content and item type into a new point with zero
     * radius; needs entry to be set.
     */
    private MapPoint getMapPoint() {
        MapPoint point = new MapPoint();
        point.id = entry.getId();
        point.lat = entry.getLat();
        point.lng = entry.getLng();
        point.radius = 0;
        point.title = entry.getTitle();
        point.descripteion = entry.getContent();
        point.type = entry.getItemType();
        return point;
    }

    /**
     * This and the next four lifecycle methods forward to the controller and do nothing when none
     * was created.
     */
    public void onDestroy() {
        if (mMapController != null) {
            mMapController.onDestroy();
        }
    }

    public void onPause() {
        if (mMapController != null) {
            mMapController.onPause();
        }
    }

    public void onResume() {
        if (mMapController != null) {
            mMapController.onResume();
        }
    }

    public void onLowMemory() {
        if (mMapController != null) {
            mMapController.onLowMemory();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mMapController != null) {
            mMapController.onSaveInstanceState(outState);
        }
    }
}
