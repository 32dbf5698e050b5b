package com.garmeren.android.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Friends from the phone's contacts (ContainerActivity FRAGMENT_ADD_FROM_CONTACT): a tap looks the
 * number up among the app's users; a user found gets a chat room with this one, anyone else an
 * invitation by SMS with the app's download address.
 */
public class AddContactFragment extends Fragment {

    /**
     * Passed both as the command's channel and as NewRoomEvent's channelId, so the list of that
     * channel reloads.
     */
    private static final long ROOMS_CHANNEL = 1037556L;

    private String title;
    /**
     * One entry per phone row: [0] the display name, [1] the number as stored.
     */
    private final List<String[]> contacts = new ArrayList<>();

    public static AddContactFragment newInstance(String title) {
        AddContactFragment fragment = new AddContactFragment();
        fragment.title = title;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((DefaultActivity) getActivity()).setActionBarTitle(title);
        RecyclerView listView = (RecyclerView) inflater.inflate(R.layout.activity_select_list, container, false);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        readContacts();
        listView.setAdapter(new RecyclerView.Adapter<ContactHolder>() {
            @Override
            public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ContactHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.select_list_tile, parent, false));
            }

            @Override
            public void onBindViewHolder(ContactHolder holder, int position) {
                // Kept on the holder so that a tap after recycling acts on the row's current
                // contact.
                holder.contact = contacts.get(position);
                holder.titleView.setText(holder.contact[0] + "  " + holder.contact[1]);
            }

            @Override
            public int getItemCount() {
                return contacts.size();
            }
        });
        return listView;
    }

    private void readContacts() {
        Cursor cursor = null;
        try {
            // The query returns one row per phone number, sorted by name. A contact with two
            // numbers shows twice.
            cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            while (cursor != null && cursor.moveToNext()) {
                contacts.add(new String[]{cursor.getString(0), cursor.getString(1)});
            }
        } catch (Exception e) {
            // Any failure, such as a missing READ_CONTACTS permission, leaves only the rows read
            // so far.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Digits (and a leading +) of a phone number.
     */
    static String normalize(String number) {
        // Every + is kept, not only a leading one: "+1 (555) 010-99" gives "+155501099". A null
        // number gives an empty string.
        return number == null ? "" : number.replaceAll("[^0-9+]", "");
    }

    private void onContact(final String[] contact) {
        final String number = normalize(contact[1]);
        UserProxy.getInstance().searchProfiles(number, true, new EventCallback() {
            @Override
            public void callback(List<Event> profiles) {
                // The reply can come after the fragment has left its activity; then nothing
                // happens.
                if (getActivity() == null) {
                    return;
                }
                // Only ret 1 with at least one profile opens a room, using the first match. Any
                // other reply sends an invitation instead.
                if (ret == 1 && profiles != null && !profiles.isEmpty()) {
                    openRoom(profiles.get(0));
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
                            sms.putExtra("sms_body", getString(R.string.app_name) + " " + AppConfiguration.get().downloadUrl);
                            // When no app handles smsto:, startActivity throws, and a toast
                            // reports it instead.
                            try {
                                startActivity(sms);
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    private void openRoom(Entry profile) {
        // The command is COMMAND_CREATE_CHAT_ROOM followed by the account id without its sign,
        // e.g. -42 gives 42.
        EventProxy.getInstance().command(ROOMS_CHANNEL, Entry.COMMAND_CREATE_CHAT_ROOM + Math.abs(profile.getAccountId()), null, null, new CommandCallback() {
            @Override
            public void callback() {
                // The first returned Like is the room; with no Like returned, nothing opens.
                if (ret == 1 && likes.size() > 0 && getActivity() != null) {
                    final Long roomId = likes.get(0).ID;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted before the room opens, so the rooms list is already reloading
                            // behind it.
                            EventBus.getBus().post(new NewRoomEvent(ROOMS_CHANNEL));
                            RoomActivity.goActivity(getActivity(), roomId);
                        }
                    });
                }
            }
        });
    }

    private class ContactHolder extends RecyclerView.ViewHolder {
        String[] contact;
        TextView titleView;

        ContactHolder(View itemView) {
            super(itemView);
            // Every row has the same icon and no checkbox: a tap acts on one contact.
            titleView = (TextView) itemView.findViewById(R.id.title_view);
            ((ImageView) itemView.findViewById(R.id.image_view)).setImageResource(R.mipmap.new_friends);
            ((CheckBox) itemView.findViewById(R.id.check_box)).setVisibility(View.GONE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder that is not yet bound has a null contact, so a tap on it does
                    // nothing.
                    if (contact != null) {
                        onContact(contact);
                    }
                }
            });
        }
    }
}
