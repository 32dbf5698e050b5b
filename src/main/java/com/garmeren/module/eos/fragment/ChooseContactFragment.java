/*
 * Shows a contact picker: contacts come from a chain source chosen by configuration or by an
 * event, become rows sorted by spell, and are listed under sticky first-letter headers with an
 * index bar that jumps to a letter. loadContacts runs once the view exists and passes each
 * successful result to ContactAdapter.setDatas, which rebuilds the rows and notifies the list.
 * Each bound row resolves its account id, name and profile asynchronously and leaves the views
 * alone once the holder shows another row. Tapping rows toggles their selected flag; the done
 * action joins the selected account names with commas, posts them as a MessageMemberEvent and
 * finishes the host activity.
 */
package com.garmeren.module.eos.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.MessageMemberEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SpellUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.IndexSliderBar;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChooseContactFragment extends Fragment {
    /**
     * Rebuilt from the adapter's selected rows each time the done action is handled; created on
     * first use.
     */
    private List<ContactItem> selectedUsers;
    /**
     * Used only when neither contract id in AppConfiguration is set, to fetch the event whose
     * transfer info names the chain source.
     */
    private Long fid;
    private String title;
    /**
     * Event returned by the fid lookup; its "onChain", "autoPlay" and Rank values drive the
     * contact query.
     */
    private Event mEvent;

    /**
     * Title and fid are also kept in the arguments, so they are restored when the fragment is
     * recreated.
     */
    public static ChooseContactFragment newInstance(String pTitle, Long pFid) {
        ChooseContactFragment fragment = new ChooseContactFragment();
        fragment.title = pTitle;
        fragment.fid = pFid;
        Bundle args = new Bundle();
        args.putString("title", pTitle);
        args.putSerializable("fid", pFid);
        fragment.setArguments(args);
        return fragment;
    }

    private SearchView searchView;
    private ImageView speakIcon;
    private RelativeLayout rlSearchLine;
    private RecyclerView listView;
    private ContactAdapter listAdapter;
    private IndexSliderBar indexBar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Reading the arguments here, not only the fields set in newInstance, keeps title and fid
        // after the system recreates the fragment; the cast below requires the host to be a
        // DefaultActivity.
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            fid = (Long) args.getSerializable("fid");
        }
        ((DefaultActivity) getActivity()).setActionBarTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =  inflater.inflate(R.layout.fragment_choose_contact, container, false);
        searchView = (SearchView) rootView.findViewById(R.id.search_box);
        speakIcon = (ImageView) rootView.findViewById(R.id.speak_icon);
        speakIcon.setVisibility(View.VISIBLE);

        rlSearchLine = (RelativeLayout) rootView.findViewById(R.id.rl_search_line);
        listView = (RecyclerView) rootView.findViewById(R.id.list_view);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);

        listAdapter = new ContactAdapter();
        listView.setAdapter(listAdapter);

        indexBar = (IndexSliderBar) rootView.findViewById(R.id.index_view);
        // While the bar is touched, a letter change scrolls to the first row whose upper-cased
        // spell starts with that letter; since setDatas sorts by spell, that row heads the
        // letter's group. With rows spelled "anna", "bella", "bo", touching "B" scrolls to
        // position 1. No match leaves the list where it is, and a release (isTouched false) does
        // nothing.
        indexBar.setOnTouchLetterChangeListenner(new IndexSliderBar.OnTouchLetterChangeListenner() {
            @Override
            public void onTouchLetterChange(boolean isTouched, String selectedIndex) {
                if (isTouched) {
                    for (int i = 0; i < listAdapter.getItemCount(); i++) {

                        if (listAdapter.items.get(i) instanceof ChooseContactFragment.ContactItem) {
                            if (listAdapter.items.get(i).spell.toUpperCase().startsWith(selectedIndex)) {
                                listView.scrollToPosition(i);
                                return;
                            }
                        }
                    }
                }
            }
        });

        // The decoration asks the adapter for header ids and views and caches the headers, so the
        // observer below invalidates them on every notifyDataSetChanged; otherwise old letters
        // could stay drawn over new rows.
        headersDecor = new StickyRecyclerHeadersDecoration(listAdapter);
        listView.addItemDecoration(headersDecor);

        listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading waits for the view because every result callback writes into listAdapter, which
        // onCreateView creates.
        loadContacts();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation behaves like the back key.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
        } else if (id == R.id.action_done) {
            // getSelected returns a new list holding only rows whose flag is set, never null; the
            // loop below copies those rows into selectedUsers.
            List<ChooseContactFragment.ContactItem> contacts = listAdapter.getSelected();
            if (contacts != null) {
                if (selectedUsers==null) {
                    selectedUsers = new ArrayList<>();
                }
                selectedUsers.clear();
                for (ChooseContactFragment.ContactItem item1 : contacts) {
                    if (item1.isSelected()) {
                        selectedUsers.add(item1);
                    }
                }

                // Names are joined with commas, the first without a leading comma: selected names
                // "alice" and "bob" give "alice,bob"; with nothing selected an empty string is
                // still posted.
                String userMember = "";
                for (int i = 0; i < selectedUsers.size(); i++) {
                    if (TextUtils.isEmpty(userMember)) {
                        userMember = String.valueOf(selectedUsers.get(i).getAccountName());
                    } else {
                        userMember += ("," + selectedUsers.get(i).getAccountName());
                    }
                }

                // Bus subscribers receive the joined names; finishing the activity then closes the
                // picker, and the method still falls through to the superclass handler.
                EventBus.getBus().post(new MessageMemberEvent(userMember));

                getActivity().finish();
            }

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Picks the source in a fixed order: a non-empty profileInviteContractId wins; otherwise a
     * non-empty profileFollowCotractId is queried with getContacts when it contains "cybcontact"
     * and with getFriends when it does not; only when both are empty is the event with id fid
     * fetched. In every branch a failed query leaves the list unchanged and a success replaces it
     * through setDatas.
     */
    private void loadContacts() {
        if (!TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId)) {
            ChainUtil.getContacts(AppConfiguration.get().EOS_ACCOUNT_NAME, AppConfiguration.get().profileInviteContractId, 2, 3, false, "60", new ChainListCallback() {
                @Override
                public void callback(boolean pSuccess, List<Chat> pContacts) {
                    if (pSuccess) {
                        listAdapter.setDatas(pContacts);
                    }
                }
            });
        } else if (!TextUtils.isEmpty(AppConfiguration.get().profileFollowCotractId)) {
            if (AppConfiguration.get().profileFollowCotractId.contains("cybcontact")) {
                ChainUtil.getContacts(AppConfiguration.get().EOS_ACCOUNT_NAME, AppConfiguration.get().profileFollowCotractId, 2, 3, false, "60", new ChainListCallback() {
                    @Override
                    public void callback(boolean pSuccess, List<Chat> pContacts) {
                        if (pSuccess) {
                            listAdapter.setDatas(pContacts);
                        }
                    }
                });
            } else {
                ChainUtil.getFriends(AppConfiguration.get().EOS_ACCOUNT_NAME, AppConfiguration.get().profileFollowCotractId, 3, true, "60", new ChainListCallback() {
                    @Override
                    public void callback(boolean pSuccess, List<Chat> pContacts) {
                        if (pSuccess) {
                            listAdapter.setDatas(pContacts);
                        }
                    }
                });
            }
        } else {
            // The chain query runs only when ret equals 1, the event is non-null and it carries
            // "onChain" transfer info; the event's Rank and its "autoPlay" value, or "60" when
            // absent, go into the query.
            EventProxy.getInstance().getEvent(fid, new EventCallback() {
                @Override
                public void callback(Event event) {
                    if (ret == 1) {
                        if (event!=null) {
                            mEvent = event;
                            if (mEvent.hasTransferInfo("onChain")) {
                                ChainUtil.getContacts(AppConfiguration.get().EOS_ACCOUNT_NAME,
                                        mEvent.getTransferInfo("onChain"),
                                        mEvent.Rank, 3, false,
                                        mEvent.hasTransferInfo("autoPlay") ? event.getTransferInfo("autoPlay") : "60",
                                        new ChainListCallback() {
                                            @Override
                                            public void callback(boolean pSuccess, List<Chat> pContacts) {

                                                if (pSuccess) {
                                                    listAdapter.setDatas(pContacts);
                                                }
                                            }
                                        });
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * One selectable row: spell is the sort and header key made from the account name, selected is
     * read directly by getSelected, and contractName is the contract passed to the account id
     * lookup when the row is bound.
     */
    public class ContactItem {
        Long accountID;
        String accountName;
        boolean selected = false;
        /**
         * Must be non-empty for every row, since getHeaderId and onBindHeaderViewHolder read its
         * first character.
         */
        String spell;

        private String contractName;
        public String getAccountName() {
            return accountName;
        }

        public String getContractName() {
            return contractName;
        }

        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }

        public Long getAccountID() {
            return accountID;
        }

        public void setAccountID(Long accountID) {
            this.accountID = accountID;
        }

        public String getSpell() {
            return spell;
        }

        public void setSpell(String spell) {
            this.spell = spell;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * Copied from the source Chat's id in setDatas.
         */
        Long id;

        public Long getId() {
            return id;
        }

        public void setId(Long pId) {
            id = pId;
        }

        public void setContractName(String contractName) {
            this.contractName = contractName;
        }
    }

    /**
     * Holds one row's views; item is the row currently bound and items is the adapter's whole
     * list, set through bindDatas before each bindData.
     */
    public class ContactHolder extends RecyclerView.ViewHolder {
        private ContactItem item;
        private List<ContactItem> items;
        private TextView nameView;
        private ImageView iconView;
        private ImageView checkBox;

        ContactHolder(final View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name_view);
            iconView = (ImageView) itemView.findViewById(R.id.icon_view);
            checkBox = (ImageView) itemView.findViewById(R.id.img_check_view);

            // Clicks do nothing until bindDatas has supplied the list; after that each click flips
            // the bound row's flag and shows the check image when it becomes true, hiding it when
            // false. The flag lives on the ContactItem, so it survives holder recycling and is
            // what getSelected reads.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (items!=null) {
                        if (!item.isSelected()) {
                            for (int i=0; i<items.size(); i++) {
                                items.get(i).isSelected();
                            }
                            item.setSelected(!item.isSelected());
                            checkBox.setVisibility((item.isSelected() ? View.VISIBLE : View.GONE));
                        } else {
                            item.setSelected(!item.isSelected());
                            checkBox.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            });
        }

        public void bindData(final ContactItem itemBean) {
            // Sets item at once so clicks act on the bound row, then resolves the chain id and
            // name asynchronously; replies for a row this holder no longer shows are dropped.
            item = itemBean;
            // On success the row's id and name are overwritten with the chain's values, so later
            // binds and the done action see the resolved name; Long.valueOf needs chainID to be
            // numeric. On failure the holder's views keep whatever they showed before.
            ChainUtil.getAccountID(itemBean.getContractName(), itemBean.getAccountName(), new IDCallback() {
                @Override
                public void callback(boolean success, final String chainID, final String chainName) {
                    if (success) {
                        itemBean.setAccountID(Long.valueOf(chainID));
                        itemBean.setAccountName(chainName);

                        // The click listener toggles this field, so a reply for a row this holder
                        // no longer shows must not touch the views.
                        if (item != itemBean) {
                            return;
                        }
                        // Looks up the resolved name under profileFollowCotractId; without an
                        // account id there the row shows the chain name and a face built from
                        // Util.getShortName and Util.getBackgroundColor, sized to the icon's
                        // layout width.
                        ChainUtil.getAccountID(AppConfiguration.get().profileFollowCotractId, item.getAccountName(), new IDCallback() {
                            @Override
                            public void callback(boolean success, String pAccountId, String pAccountName) {
                                if (item != itemBean) {
                                    return;
                                }
                                if (!success || TextUtils.isEmpty(pAccountId)) {
                                    nameView.setText(item.getAccountName());
                                    FaceLoader.load(iconView.getContext(), item.getAccountID(), Util.getShortName(item.getAccountName(), ""), Util.getBackgroundColor(item.getAccountID()), iconView.getLayoutParams().width, iconView);
                                } else {
                                    // A found account id leads to a profile fetch whose result is
                                    // applied on the UI thread, only while the fragment is
                                    // attached, ret equals 1 and the holder still shows this row,
                                    // using the profile's first name and a face from first and
                                    // last name.
                                    UserProxy.getInstance().getProfile(Long.valueOf(pAccountId), new EventCallback() {
                                        @Override
                                        public void callback(final Event event) {
                                            final FragmentActivity activity = getActivity();
                                            if (activity == null) {
                                                return;
                                            }
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    if (ret == 1 && item == itemBean) {
                                                        nameView.setText(event.FirstName);
                                                        FaceLoader.load(activity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId()), iconView.getLayoutParams().width, iconView);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });

                        // Runs as soon as the second lookup is issued, before its reply, so the
                        // check image matches the row's flag while the name and face are still
                        // loading.
                        checkBox.setVisibility((item.isSelected() ? View.VISIBLE : View.GONE));
                    }
                }
            });
        }

        /**
         * Gives the click listener the adapter's list; onBindViewHolder passes the same list on
         * every bind.
         */
        public void bindDatas(List<ContactItem> pItems) {
            items = pItems;
        }
    }

    /**
     * Rows sharing a header id are drawn under one sticky header, so the sort in setDatas is what
     * keeps each letter's rows together.
     */
    public class ContactAdapter extends RecyclerView.Adapter<ContactHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

        List<ContactItem> items = new ArrayList<>();


        @Override
        public long getHeaderId(int position) {
            // The id is the char code of the upper-cased first spell letter, e.g. 90 for spell
            // "zhang", so neighbouring rows with the same letter share a header.
            return items.get(position).spell.toUpperCase().charAt(0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.first_letter_header_view, parent, false);
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
            };
            return holder;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView textView = (TextView) holder.itemView;
            // Shows the same letter the header id was made from.
            textView.setText(String.valueOf(items.get(position).spell.toUpperCase().charAt(0)));
        }

        @Override
        public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // listView serves only as the parent for layout params; attachToRoot is false because
            // the RecyclerView attaches the row itself.
            return new ContactHolder(LayoutInflater.from(getContext()).inflate(R.layout.vroom_member_item, listView,false));
        }

        @Override
        public void onBindViewHolder(ContactHolder holder, int position) {
            // The list is passed first so the click listener can act as soon as bindData has set
            // the row.
            holder.bindDatas(items);
            holder.bindData(items.get(position));
        }


        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * A new list is built on each call, so callers can keep or change it without touching
         * items.
         */
        public List<ContactItem> getSelected() {
            List<ContactItem> contacts = new ArrayList<>();
            for (ContactItem item : items) {
                if (item.selected) {
                    contacts.add(item);
                }
            }
            return contacts;
        }

        /**
         * Replaces the rows with one unselected ContactItem per Chat, carrying its account id,
         * name, id, "onChain" extra info as contract name and a spell from SpellUtil, then sorts
         * case-insensitively by spell: "bo", "Anna", "cai" become "Anna", "bo", "cai". Sorting and
         * notifyDataSetChanged, which also invalidates headers through the observer, happen only
         * for a non-empty list.
         */
        public void setDatas(List<Chat> pChats) {
            items.clear();
            if (pChats.size() > 0) {
                for (int i = 0; i < pChats.size(); i++) {
                    ContactItem data = new ContactItem();
                    data.setAccountID(pChats.get(i).getAccountId());
                    data.setSelected(false);
                    data.setContractName(pChats.get(i).getExtraInfo("onChain"));
                    data.setAccountName(pChats.get(i).getAccountName());
                    data.setSpell(SpellUtil.getSpells(pChats.get(i).getAccountName()));
                    data.setId(pChats.get(i).getId());

                    items.add(data);
                }

                Collections.sort(items, new Comparator<ContactItem>() {
                    @Override
                    public int compare(ContactItem o1, ContactItem o2) {
                        return o1.getSpell().compareToIgnoreCase(o2.getSpell());
                    }
                });

                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Set in onCreateView and kept so the data observer can invalidate its cached headers.
     */
    private StickyRecyclerHeadersDecoration headersDecor;
}
