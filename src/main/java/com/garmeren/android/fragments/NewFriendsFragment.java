/*
 * Shows the screen of ways to add friends and sends each tap to another screen. A read-only search
 * box opens the search activity. The QR button draws the host user's face into a JPEG and opens
 * the QR-code container. Three more buttons open the nearby list, the contacts screen after a
 * permission check, and a suggestions list. No state is kept between taps; each handler reads the
 * current account id or location from AppConfiguration when it fires.
 */
package com.garmeren.android.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.ContentListActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.SearchActivity;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class NewFriendsFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onOptionsItemSelected is not called for the home (up) item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_friends, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final EditText searchView = view.findViewById(R.id.search_box);
        // Removing the key listener and focus stops the box from showing a keyboard or taking
        // text, so a tap only reaches the click listener below, which hands the search to
        // SearchActivity.
        searchView.setKeyListener(null);
        searchView.setFocusable(false);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchActivity.search(getActivity()
                        , getResources().getString(R.string.search)
                        , getResources().getString(R.string.app_name) + " ID / Keyword"
                        , 1037556L, new ArrayList<Long>());
            }
        });
        ((TextView)view.findViewById(R.id.app_id_view)).setText(getString(R.string.add_friend_id
                , getString(R.string.app_name)
                , AppConfiguration.get().ACCOUNT_ID + ""));

        view.findViewById(R.id.my_qrcode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host user is read at click time; its first and last names give the initials
                // for the face, and its account name becomes the title of the QR screen.
                final User host = UserProxy.getInstance().getHostUser();
                FaceLoader.load(getContext(), AppConfiguration.get().ACCOUNT_ID
                        , Util.getShortName(host.FirstName, host.LastName)
                        , Util.getRandomColor(), Util.dip2px(getContext(), 50), new FaceLoader.FaceHandler() {
                    @Override
                    public void handleBitmap(Bitmap bitmap) {
                        // The face bitmap is compressed to JPEG at quality 80 and passed on as a
                        // byte array rather than as a Bitmap.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                        byte[] photoBytes = baos.toByteArray();
                        ContainerActivity.go(NewFriendsFragment.this.getContext(), ContainerActivity.FRAGMENT_QRCODE, host.getAccountName(), "caccount://"+AppConfiguration.get().ACCOUNT_ID, photoBytes);
                    }
                });

            }
        });

        view.findViewById(R.id.nearby_friends_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The current location is sent as a "lat,lng" string built from AppConfiguration,
                // e.g. 31.2 and 121.5 give "31.2,121.5".
                ContentListActivity.goActivity(getActivity(), getResources().getString(R.string.nearby_friends)
                        , 1464317L
                        , AppConfiguration.get().lat+","+AppConfiguration.get().lng, ":%5E");
            }
        });

        view.findViewById(R.id.contact_friends_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The contacts screen opens only when requestContactPermission returns true;
                // otherwise this tap does nothing.
                if (SystemUtil.requestContactPermission(getActivity())){
                    ContainerActivity.goContact(getActivity());
                }
            }
        });

        view.findViewById(R.id.maybe_friends_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This uses the same list activity as the nearby button, but passes no location
                // argument.
                ContentListActivity.goActivity(getActivity(), getResources().getString(R.string.maybe_friends), 1037556L, null, ":??");
            }
        });
    }

    @Override
    public void onResume() {
        // The title is set on every resume, so coming back to this fragment restores it; the cast
        // requires the host activity to be a DefaultActivity.
        super.onResume();
        ((DefaultActivity) getActivity()).setActionBarTitle(getString(R.string.new_friends));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item acts as back, and the call still falls through to the superclass, whose
        // result is returned.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
