/*
 * Shows one event's page by embedding a RoomFragment and filling its view with the event's
 * address, phone, cover image, host photo, description and a map. Loading is a chain:
 * onViewCreated calls loadEvent, which fetches the event, then fetches the host's profile to get
 * roomId, then posts configView to the UI thread. configView adds the room fragment and fills its
 * views once the room reports that its view exists. The fetched event is kept in mEvent and shared
 * by every later handler. When a map controller is available, the fragment's lifecycle callbacks
 * drive it.
 */
package com.garmeren.android.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class OfficialFragment extends Fragment implements EventFragment, ChatIdsFragment {
    /**
     * Null until configView runs, and stays null if MapProxy returns no controller; each lifecycle
     * forwarder below checks for null.
     */
    public MapController mMapController;
    private View mRoomView;
    private EventActionBarHelper actionBarHelper;
    private RoomFragment roomFragment;
    /**
     * Set directly by newInstance and read again from the arguments in onCreate.
     */
    private Long eventId;
    /**
     * Taken from the host profile's address in loadEvent and read only by configView.
     */
    private Long roomId;
    /**
     * Kept from onCreateView so the map view, created later in configView, can receive the saved
     * state.
     */
    private Bundle savedInstanceState;
    private ImageView themeView;
    private ImageView iconView;
    private TextView descriptionView;
    private FrameLayout mapContainer;

    private TextView addressView;
    private View addressBtn;
    private TextView phoneView;
    private View phoneBtn;
    /**
     * The event loaded in loadEvent; null until then, and returned by getCurrentEvent.
     */
    private Event mEvent;

    /**
     * The id is kept in the arguments so it is restored if the system recreates the fragment.
     */
    public static OfficialFragment newInstance(Long eventId) {
        OfficialFragment f = new OfficialFragment();
        f.eventId = eventId;
        Bundle args = new Bundle();
        args.putSerializable("eventId", eventId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When there are no arguments, eventId keeps whatever newInstance assigned.
        if (getArguments() != null)
            eventId = (Long) getArguments().getSerializable("eventId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // configView runs later, after the network callbacks, and needs this bundle to create the
        // map view.
        this.savedInstanceState = savedInstanceState;
        View view = inflater.inflate(R.layout.activity_container, container, false);
        // Registered here and unregistered in onDestroyView.
        EventBus.getBus().register(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are filled only after both the event request and the profile request succeed.
        loadEvent();
    }

    private void loadEvent() {
        // UI work in these callbacks is posted through runOnUiThread rather than done in the
        // callback itself.
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // Only ret 1 with a non-null event goes on; any other result leaves the page
                // empty.
                if (ret == 1 && event != null) {
                    // The fragment may have been detached while the request ran; getActivity then
                    // returns null and the result is dropped.
                    if (getActivity() == null)
                        return;
                    mEvent = event;
                    actionBarHelper = new EventActionBarHelper(getActivity(), mEvent);

                    // The event's AccountID may be negative, so its absolute value is the profile
                    // fetched, e.g. -1234 fetches profile 1234.
                    UserProxy.getInstance().getProfile(Math.abs(mEvent.AccountID), true, new EventCallback() {
                        @Override
                        public void callback(final Event profile) {
                            if (ret == 1 && profile != null) {
                                // An address with seven characters before 5678 gives roomId 5678.
                                // A shorter address, a non-numeric tail or a detached activity
                                // throws inside this try and is swallowed, so configView is never
                                // reached.
                                try {
                                    // the room id follows a 7-character prefix in the profile address
                                    roomId = Long.valueOf(profile.Address.substring(7));
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            configView();
                                        }
                                    });
                                } catch (Exception ignore) {
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Adds a RoomFragment for roomId and leaves all view setup to its created callback, because
     * the address, phone, image and map views are looked up in the room fragment's view.
     */
    private void configView() {

        // The listener receives the room fragment's own view; each findViewById below searches
        // that view.
        roomFragment = RoomFragment.newExternalInstance(1037556L, roomId, new RoomFragment.OnFragmentCreatedListener() {
            @Override
            public void onFragmentCreated(final View view) {
                mRoomView = view;
                addressView = (TextView) mRoomView.findViewById(R.id.address_text_view);
                // A null or empty address shows as empty text.
                addressView.setText(!TextUtils.isEmpty(mEvent.Address) ? mEvent.Address : "");
                addressBtn = mRoomView.findViewById(R.id.address_layout);
                addressBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens an app that handles geo: URIs at the event's coordinates, e.g.
                        // geo:31.2,121.5.
                        Uri uri = Uri.parse("geo:" + mEvent.getLat() + "," + mEvent.getLng());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        getActivity().startActivity(intent);
                    }
                });

                phoneView = (TextView) mRoomView.findViewById(R.id.phone_text_view);
                // The visible text prefers Phone and falls back to PhoneStr, while the tag holds
                // the number dialed and prefers PhoneStr, then Phone, so the two can differ when
                // both are set.
                phoneView.setText(!TextUtils.isEmpty(mEvent.Phone) ? mEvent.Phone : mEvent.PhoneStr);
                phoneView.setTag(!TextUtils.isEmpty(mEvent.PhoneStr) ? mEvent.PhoneStr : mEvent.Phone);
                phoneBtn = mRoomView.findViewById(R.id.phone_layout);
                phoneBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SuppressLint("MissingPermission")
                    public void onClick(View view) {
                        // From Android M on, the call is placed only if requestCallPhonePermission
                        // returns true; older versions dial directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (SystemUtil.requestCallPhonePermission(getActivity())) {
                                SystemUtil.callPhone(getActivity(), phoneView.getTag().toString());
                            }
                        } else {
                            SystemUtil.callPhone(getActivity(), phoneView.getTag().toString());
                        }
                    }
                });

                themeView = (ImageView) mRoomView.findViewById(R.id.cover_image_view);
                iconView = mRoomView.findViewById(R.id.host_photo_view);
                descriptionView = (TextView) mRoomView.findViewById(R.id.description_view);
                mapContainer = mRoomView.findViewById(R.id.item_map_container);
                // The helper receives the room view so it can bind its own views there.
                actionBarHelper.loadView(view);

                if (!TextUtils.isEmpty(mEvent.CoverUrl)) {
                    // The cover is loaded through a signed URL and center-cropped to the screen
                    // width and the cover view's layout height.
                    Picasso.with(getContext())
                            .load(TransferMgr.signUrl(mEvent.CoverUrl))
                            .resize(SystemUtil.getScreenWidth(getActivity()), themeView.getLayoutParams().height)
                            .centerCrop()
                            .into(themeView);
                } else {
                    // With no cover URL, the cover view is hidden.
                    themeView.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(mEvent.HostPhotoUrl)) {

                    Picasso.with(getContext())
                            .load(mEvent.HostPhotoUrl)
                            .resize(iconView.getLayoutParams().width, iconView.getLayoutParams().height)
                            .centerCrop()
                            .into(iconView, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                    // If the host photo fails to load, a face made from the host's
                                    // initials, on a background color derived from the absolute
                                    // account id, is loaded into the icon instead.
                                    FaceLoader.load(getContext(), Math.abs(mEvent.AccountID)
                                            , Util.getShortName(mEvent.FirstName, mEvent.LastName)
                                            , Util.getBackgroundColor(Math.abs(mEvent.AccountID))
                                            , iconView.getLayoutParams().width, iconView);
                                }
                            });
                }

                if (!TextUtils.isEmpty(mEvent.Description)) {
                    descriptionView.setText(mEvent.Description);
                }

                // May return null; then no map is added and the toolbar setup inside the block
                // below is skipped as well.
                mMapController = MapProxy.generateController(getActivity());

                if (null != mMapController) {
                    mMapController.setMapEventCallback(new MapEventCallback() {
                        @Override
                        public void onInitComplete() {
                            // The marker is set only once the map reports its initialization
                            // complete; the event's Log field supplies the longitude.
                            MapPoint mapPoint = new MapPoint();
                            mapPoint.id = mEvent.ID;
                            mapPoint.lat = mEvent.Lat;
                            mapPoint.lng = mEvent.Log;
                            mapPoint.radius = mEvent.Radius;
                            mapPoint.title = mEvent.DeviceName;
                            mapPoint.descripteion = mEvent.Description;
                            mapPoint.type = 2;
                            mMapController.setPoint(mapPoint);
                        }

                        @Override
                        public void callback(MapPoint mapPoint) {

                        }

                        @Override
                        public void callback(List<MapPoint> listPoints) {

                        }

                        @Override
                        public void onLocationChanged(double latitude, double longitude, double radius, float direction) {

                        }

                        @Override
                        public void onLocationChanged(List<MapPoint> runs) {

                        }
                    });

                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // The bundle captured in onCreateView is passed so the map view can restore
                    // its state.
                    mapContainer.addView(mMapController.getMapView(mapContainer.getContext(), savedInstanceState), layoutParams);

                    actionBarHelper.configTopPanelUI(false);
                    actionBarHelper.setBackgroundColor(getResources().getColor(R.color.barTint));
                    ((AppCompatActivity) getActivity()).setSupportActionBar((Toolbar) mRoomView.findViewById(R.id.toolbar));
                    View bar = mRoomView.findViewById(R.id.app_bar);
                    // The app bar grows by the action bar size, e.g. a 200px bar with a 56px
                    // action bar becomes 256px.
                    bar.getLayoutParams().height += actionBarHelper.getActionBarSize();
                }
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap fetches the event's chats; ret and chats below are read inside the
                        // command callback.
                        EventProxy.getInstance().command(mEvent.ID, ":", null, null, true, new CommandCallback() {
                            @Override
                            public void callback() {
                                // Nothing plays when the request fails, returns no chats, or the
                                // fragment has been detached.
                                if (ret == 1 && chats.size() > 0 && getActivity() != null) {
                                    // Copies the chat IDs into a primitive array for
                                    // AutoPlayActivity, e.g. chats with IDs 7 and 9 give {7, 9}.
                                    final long[] chatIds = new long[chats.size()];
                                    for (int i = 0; i < chats.size(); i++) {
                                        chatIds[i] = chats.get(i).ID;
                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AutoPlayActivity.goPlay(getContext(), chatIds);
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });
        // commitAllowingStateLoss lets the add go through even if it runs after the activity's
        // state has been saved; in that case the addition is not part of the saved state.
        getChildFragmentManager().beginTransaction().add(R.id.fragment_container, roomFragment).show(roomFragment).commitAllowingStateLoss();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public long[] getChatDataIds() {
        // This fragment supplies no chat ids, so the array is always empty.
        return new long[0];
    }

    @Override
    public Event getCurrentEvent() {
        return mEvent;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView.
        EventBus.getBus().unregister(this);
    }

    public void onDestroy() {
        // The helper and the controller may both still be null if the page never finished loading.
        if (actionBarHelper != null)
            actionBarHelper.onDestroy();
        if (null != mMapController) {
            mMapController.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * The map controller is paused only if configView created one.
     */
    public void onPause() {
        super.onPause();
        if (null != mMapController) {
            mMapController.onPause();
        }
    }

    /**
     * Forwards resume to the action bar helper and the map controller when each exists.
     */
    public void onResume() {
        super.onResume();
        if (actionBarHelper != null)
            actionBarHelper.onResume();
        if (null != mMapController) {
            mMapController.onResume();
        }
    }

    /**
     * Passes low-memory notices on to the map controller when one exists.
     */
    public void onLowMemory() {
        super.onLowMemory();
        if (null != mMapController) {
            mMapController.onLowMemory();
        }
    }

    /**
     * Writes only the map controller's state into outState.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (null != mMapController) {
            mMapController.onSaveInstanceState(outState);
        }
    }
}
