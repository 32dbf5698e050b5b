package com.garmeren.android.plugin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapPopupViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Map plug-in standing in where the map vendor's SDK is not in this build. It draws no tiles: a
 * plain panel shows each point as a marker at its place around the centre, on a flat projection
 * where the shorter side of the panel spans twice the radius. Moving the camera (lookAt or a drag)
 * reports the new centre and radius and the points in view, as a map's camera-idle event does; a
 * tap on a marker shows the popup holder over it and reports the point (or, in group mode, all the
 * points gathered under that marker).
 */
public class StandInMapController implements MapController {
    /**
     * Metres in one degree of latitude. Longitude degrees are further scaled by cos(centre
     * latitude) in eastOf.
     */
    private static final double METERS_PER_DEGREE = 111320d;
    /**
     * Half the equator in web-map metres. At zoom 0 the radius is 20037508 m.
     */
    private static final double HALF_EQUATOR = 20037508d;
    private static final int MARKER_DP = 24;
    private static final String KEY_LAT = "standin_map_lat";
    private static final String KEY_LNG = "standin_map_lng";
    private static final String KEY_RADIUS = "standin_map_radius";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MapPoint> points = new ArrayList<>();
    private MapPanel panel;
    private MapEventCallback callback;
    private MapPopupViewHolder popupHolder;
    private boolean ready;
    private boolean untouchable;
    private int mapType = MAP_MODE_STANDARD;
    private int markerMode = MARKER_MODE_POINT;
    private double centerLat;
    private double centerLng;
    /**
     * Metres from the centre to the edge of the shorter panel side. 1000 m matches zoom of about
     * 14.29.
     */
    private double radius = 1000;

    @Override
    public View getMapView(Context context, Bundle savedInstanceState) {
        // onSaveInstanceState always writes all three keys together, so checking KEY_LAT alone is
        // enough.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LAT)) {
            centerLat = savedInstanceState.getDouble(KEY_LAT);
            centerLng = savedInstanceState.getDouble(KEY_LNG);
            radius = savedInstanceState.getDouble(KEY_RADIUS);
        }
        panel = new MapPanel(context);
        applyMapType();
        // Deferred to a later main-loop turn, so a callback set just after getMapView still hears
        // onInitComplete. The panel check skips it if onDestroy ran first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (panel == null) {
                    return;
                }
                ready = true;
                if (callback != null) {
                    callback.onInitComplete();
                }
            }
        });
        return panel;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble(KEY_LAT, centerLat);
        outState.putDouble(KEY_LNG, centerLng);
        outState.putDouble(KEY_RADIUS, radius);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onDestroy() {
        // Drops the pending init post so onInitComplete cannot arrive after destroy.
        handler.removeCallbacksAndMessages(null);
        ready = false;
        callback = null;
        popupHolder = null;
        if (panel != null) {
            panel.removeAllViews();
            panel = null;
        }
    }

    @Override
    public boolean isMapReady() {
        return ready;
    }

    /**
     * Zoom level as on web maps: at level z the panel's half side covers 20037508 / 2^z metres.
     */
    @Override
    public void setInitialRange(int zoom) {
        // For example, zoom 10 gives 20037508 / 1024, about 19568 m. The zoom is not clamped.
        radius = HALF_EQUATOR / Math.pow(2, zoom);
        placeMarkers();
    }

    @Override
    public void setMapType(int mapType) {
        this.mapType = mapType;
        applyMapType();
    }

    @Override
    public void setUntouchable(boolean untouchable) {
        this.untouchable = untouchable;
    }

    @Override
    public void setMapEventCallback(MapEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setMarkPopupHolder(MapPopupViewHolder holder) {
        this.popupHolder = holder;
    }

    @Override
    public void setPoints(int mode, List<MapPoint> pointList) {
        // The mode is kept for every later layout. A null list clears all points.
        markerMode = mode;
        points.clear();
        if (pointList != null) {
            points.addAll(pointList);
        }
        placeMarkers();
    }

    /**
     * Adds one marker (or moves the one of the same entry) and keeps the others.
     */
    @Override
    public void setPoint(MapPoint point) {
        if (point == null) {
            return;
        }
        for (int i = 0; i < points.size(); i++) {
            // Entries match by type and id, and only the first match is replaced. The moved point
            // goes to the end, so it is laid out last.
            if (points.get(i).type == point.type && points.get(i).id == point.id) {
                points.remove(i);
                break;
            }
        }
        points.add(point);
        placeMarkers();
    }

    /**
     * Null values keep the current centre or radius.
     */
    @Override
    public void lookAt(Double latitude, Double longitude, Double span) {
        if (latitude != null && longitude != null) {
            centerLat = latitude;
            centerLng = longitude;
        }
        // A null or non-positive span keeps the radius above zero, which zoom() and metersPerPixel
        // divide by.
        if (span != null && span > 0) {
            radius = span;
        }
        placeMarkers();
        // The camera-idle events are reported even when nothing changed.
        cameraIdle();
    }

    /**
     * The centre of the view as a point.
     */
    @Override
    public MapPoint getPoint() {
        MapPoint point = new MapPoint();
        point.lat = centerLat;
        point.lng = centerLng;
        point.radius = radius;
        return point;
    }

    @Override
    public List<MapPoint> getList() {
        // A copy, so callers cannot change the points behind placeMarkers.
        return new ArrayList<>(points);
    }

    /**
     * The panel is flat; there is no tilted view to switch to.
     */
    @Override
    public void show3D(boolean enable) {
    }

    private float zoom() {
        // Inverse of setInitialRange, not rounded: a radius of 1000 gives about 14.29.
        return (float) (Math.log(HALF_EQUATOR / radius) / Math.log(2));
    }

    private void cameraIdle() {
        if (callback != null) {
            // Two events in this order: centre, radius and zoom first, then the points in view.
            callback.onLocationChanged(centerLat, centerLng, radius, zoom());
            callback.onLocationChanged(pointsInView());
        }
    }

    private List<MapPoint> pointsInView() {
        List<MapPoint> inView = new ArrayList<>();
        for (MapPoint point : points) {
            // The square of side 2 × radius around the centre counts as the view, whatever the
            // panel's shape.
            if (Math.abs(northOf(point)) <= radius && Math.abs(eastOf(point)) <= radius) {
                inView.add(point);
            }
        }
        return inView;
    }

    private double northOf(MapPoint point) {
        return (point.lat - centerLat) * METERS_PER_DEGREE;
    }

    private double eastOf(MapPoint point) {
        // A degree of longitude shrinks with cos(centre latitude); at 60° it spans about 55660 m.
        return (point.lng - centerLng) * METERS_PER_DEGREE * Math.cos(Math.toRadians(centerLat));
    }

    private void applyMapType() {
        if (panel == null) {
            return;
        }
        if (mapType == MAP_MODE_SATELLITE) {
            panel.setBackgroundColor(Color.rgb(0x3b, 0x4a, 0x3a));
        } else if (mapType == MAP_MODE_HYBRID) {
            panel.setBackgroundColor(Color.rgb(0x6b, 0x7a, 0x6a));
        } else {
            panel.setBackgroundColor(Color.rgb(0xe8, 0xe4, 0xd8));
        }
    }

    /**
     * Lays out one marker per point, or in group mode one per cluster of points closer than a
     * marker's size on screen. Waits for the panel to be measured.
     */
    private void placeMarkers() {
        if (panel == null) {
            return;
        }
        panel.removeAllViews();
        int width = panel.getWidth();
        int height = panel.getHeight();
        // Before the first layout the size is 0; onSizeChanged calls this again once the panel is
        // measured.
        if (width == 0 || height == 0) {
            return;
        }
        // 24 dp in pixels, for example 72 px at density 3.
        int size = (int) (MARKER_DP * panel.getResources().getDisplayMetrics().density);
        // The shorter side spans 2 × radius. For example, 1000 m over a 1080 px short side gives
        // 540 px, about 1.85 m per pixel.
        double metersPerPixel = radius / (Math.min(width, height) / 2d);
        List<List<MapPoint>> groups = new ArrayList<>();
        List<int[]> places = new ArrayList<>();
        for (MapPoint point : points) {
            int x = (int) Math.round(width / 2d + eastOf(point) / metersPerPixel);
            int y = (int) Math.round(height / 2d - northOf(point) / metersPerPixel);
            // Points off the panel get no marker. The panel edges themselves still count.
            if (x < 0 || y < 0 || x > width || y > height) {
                continue;
            }
            List<MapPoint> group = null;
            if (markerMode == MARKER_MODE_GROUP) {
                for (int i = 0; i < places.size(); i++) {
                    int[] place = places.get(i);
                    // A point joins the first group whose place is within one marker size on both
                    // axes. The group stays at its first point's place.
                    if (Math.abs(place[0] - x) < size && Math.abs(place[1] - y) < size) {
                        group = groups.get(i);
                        break;
                    }
                }
            }
            if (group == null) {
                group = new ArrayList<>();
                groups.add(group);
                places.add(new int[]{x, y});
            }
            group.add(point);
        }
        for (int i = 0; i < groups.size(); i++) {
            panel.addView(newMarker(groups.get(i), size), markerParams(places.get(i), size));
        }
    }

    private FrameLayout.LayoutParams markerParams(int[] place, int size) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        // Centres the marker on its place.
        params.leftMargin = place[0] - size / 2;
        params.topMargin = place[1] - size / 2;
        return params;
    }

    private View newMarker(final List<MapPoint> group, final int size) {
        TextView marker = new TextView(panel.getContext());
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        // The colour follows the group's first point: type 0 is blue, any other type red.
        dot.setColor(group.get(0).type == 0 ? Color.rgb(0x1e, 0x88, 0xe5) : Color.rgb(0xe5, 0x39, 0x35));
        marker.setBackground(dot);
        marker.setGravity(Gravity.CENTER);
        marker.setTextColor(Color.WHITE);
        marker.setTextSize(10);
        // Only groups show a count; a single marker stays blank.
        if (group.size() > 1) {
            marker.setText(String.valueOf(group.size()));
        }
        MapPoint first = group.get(0);
        // The accessibility label is the title, or the id when the title is empty.
        marker.setContentDescription(TextUtils.isEmpty(first.title) ? String.valueOf(first.id) : first.title);
        marker.setTag(group);
        marker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback == null) {
                    return;
                }
                // A group tap reports a copy of its points and shows no popup. Nothing at all
                // happens without a callback.
                if (group.size() > 1) {
                    callback.callback(new ArrayList<>(group));
                } else {
                    showPopup(v, group.get(0));
                    callback.callback(group.get(0));
                }
            }
        });
        return marker;
    }

    private void showPopup(View marker, MapPoint point) {
        if (popupHolder == null || panel == null) {
            return;
        }
        View popup = popupHolder.itemView;
        // A view can have only one parent, so the popup is detached from where it was before being
        // added here.
        if (popup.getParent() instanceof ViewGroup) {
            ((ViewGroup) popup.getParent()).removeView(popup);
        }
        popupHolder.bindData(point);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Math.max(0, marker.getLeft());
        // Places the popup three marker heights above the marker's top, clamped to the panel's
        // edge.
        params.topMargin = Math.max(0, marker.getTop() - marker.getHeight() * 3);
        panel.addView(popup, params);
    }

    private void hidePopup() {
        // Only removes the popup when it sits in this panel.
        if (popupHolder != null && popupHolder.itemView.getParent() == panel && panel != null) {
            panel.removeView(popupHolder.itemView);
        }
    }

    /**
     * The map's surface: lays markers out once measured, and pans the centre with a drag.
     */
    private class MapPanel extends FrameLayout {
        private float downX;
        private float downY;
        private double downLat;
        private double downLng;
        private boolean dragged;

        MapPanel(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Posted so the markers are added after the current layout pass rather than during it.
            post(new Runnable() {
                @Override
                public void run() {
                    placeMarkers();
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // When untouchable, touches are neither intercepted nor handled, so they pass on.
            if (untouchable) {
                return false;
            }
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // A down on a marker goes to the marker, not onTouchEvent, so the drag start is
                // recorded here too.
                begin(ev);
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                // The panel takes the gesture from a marker once the finger moves more than 8 dp
                // in x plus y, for example 24 px at density 3.
                return Math.abs(ev.getX() - downX) + Math.abs(ev.getY() - downY) > getResources().getDisplayMetrics().density * 8;
            }
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (untouchable) {
                return false;
            }
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    begin(ev);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (getWidth() > 0 && getHeight() > 0) {
                        double metersPerPixel = radius / (Math.min(getWidth(), getHeight()) / 2d);
                        // The map follows the finger, so dragging down moves the centre north. The
                        // longitude scale uses the latitude at touch-down.
                        centerLat = downLat + (ev.getY() - downY) * metersPerPixel / METERS_PER_DEGREE;
                        centerLng = downLng - (ev.getX() - downX) * metersPerPixel
                                / (METERS_PER_DEGREE * Math.cos(Math.toRadians(downLat)));
                        dragged = true;
                        placeMarkers();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // A drag reports the new camera once, on lift. A plain tap on the panel hides
                    // the popup.
                    if (dragged) {
                        cameraIdle();
                    } else {
                        hidePopup();
                    }
                    return true;
                default:
                    return super.onTouchEvent(ev);
            }
        }

        private void begin(MotionEvent ev) {
            downX = ev.getX();
            downY = ev.getY();
            downLat = centerLat;
            downLng = centerLng;
            dragged = false;
        }
    }
}
