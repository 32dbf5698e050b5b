/*
 * Shows one shop item, an Event, as a single list row that draws the item with its comments, above
 * a bar of buy, cart and chat actions. The item comes from newInstance, or from its JSON arguments
 * in onCreate. onViewCreated starts loadMore, which sorts the fetched comments, fills the shared
 * mData list and re-sets the one row. The buttons add the item to a cart with the current
 * quantity, offer a payment choice, open a chat room with the owner, or open the cart event.
 * Quantity arrives over the Otto event bus, which the fragment joins in onCreateView and leaves in
 * onDestroyView.
 */
package com.garmeren.module.shop;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.common.pay.PayProxy;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.ChangedQuantityEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.widget.BaseViewHolder;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShopUsItemFragment extends Fragment {

    private static final String TAG = "ShopUsItemFragment";

    /**
     * The item shown; each handler and request reads its ID, owner and prices, so it must be set
     * before onCreateView runs.
     */
    private Event mItem;
    /**
     * Proxy for the payment started by goPay; that payment's callback destroys it and clears the
     * field.
     */
    protected PayProxy mPayProxy;

    private RecyclerView listView;
    private TextView addCartButton;
    private TextView buyButton;
    private TextView chatButton;
    private LinearLayout actionBottomBar;
    private CommentAdapter listAdapter;
    private FloatingActionButton addContentFloatBtn;
    private int tileWidth;
    /**
     * Adapter rows; appendData keeps this at one entry at most, the item itself.
     */
    List<Entry> datas = new ArrayList<>();
    /**
     * Comments of the item, handed by reference to the row holder, so whatever loadMore puts here
     * is what the row shows.
     */
    private List<Comment> mData = new ArrayList<>();
    private FragmentActivity mActivity;
    /**
     * Sent as timecount when the item is added to the cart; replaced by each ChangedQuantityEvent.
     */
    private int quantity=1;
    /**
     * Price in cash points; the buy dialog opens only while this is above 0.
     */
    private Integer amount=0;

    /**
     * The item must not be null, since its CashPoints is read here.
     */
    public static ShopUsItemFragment newInstance(Event item) {
        ShopUsItemFragment fragment = new ShopUsItemFragment();
        Bundle bundle = new Bundle();
        bundle.putString("item", new Gson().toJson(item));
        fragment.setArguments(bundle);
        fragment.mItem = item;
        // The item is kept in a field and also in the arguments bundle as JSON, so an instance
        // recreated by the system restores it in onCreate. The buy button reads amount, which is
        // copied from CashPoints once and never refreshed.
        fragment.amount = item.CashPoints;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mItem is null when the instance was not built through newInstance, as after the system
        // recreates it; the JSON copy in the arguments then restores both the item and amount.
        if (mItem == null) {
            mItem = new Gson().fromJson(getArguments().getString("item"), Event.class);
            amount = mItem.CashPoints;
        }
        tileWidth = SystemUtil.getScreenWidth(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_item, container, false);
        // From here on, quantityChanged receives each ChangedQuantityEvent posted while the view
        // exists.
        EventBus.getBus().register(this);
        quantity = 1; // as the new view's chooser shows
        // Kept so network callbacks can post UI work through runOnUiThread.
        mActivity = getActivity();
        listView = view.findViewById(R.id.list_view);
        addCartButton =view.findViewById(R.id.add_cart_button);
        buyButton =view.findViewById(R.id.buy_button);
        chatButton =view.findViewById(R.id.chat_button);
        actionBottomBar =view.findViewById(R.id.action_bottom_bar);
        addContentFloatBtn =view.findViewById(R.id.add_content_float_btn);
        // The adapter starts empty; its one row appears only after the loadMore callback calls
        // appendData.
        listAdapter = new CommentAdapter();
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLinearLayoutManager);
        listView.addItemDecoration(new DividerDecoration(getActivity()));
        listView.setAdapter(listAdapter);
        // Posts the item to the cart chat, using the configured cartId when set and a fixed ID
        // otherwise. timecount is quantity but never below 1, so a quantity of 0 sends 1.
        addCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("title", mItem.getTitle()));
                params.add(new NameValue("message", mItem.getContent()));
                params.add(new NameValue("type", 0x42));
                params.add(new NameValue("referenceid", mItem.getId()));
                params.add(new NameValue("timecount", quantity>=1?quantity:1));
                params.add(new NameValue("cashpoints", mItem.CashPoints));
                params.add(new NameValue("fileurl", mItem.CoverUrl));
                params.add(new NameValue("points", mItem.Points));
                params.add(new NameValue("tmp", System.currentTimeMillis()));
                ChatProxy.getInstance().chatApi(AppConfiguration.get().cartId != null ? AppConfiguration.get().cartId:Long.valueOf(1841142), null, params, new ChatCallback() {
                    @Override
                    public void callback(Chat chat) {
                        // A Toast must be shown from the main thread, hence the post; ret 1 shows
                        // the success text, any other value the failure text.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(ret == 1) {
                                    Toast.makeText(mActivity,mActivity.getString(R.string.add_success),Toast.LENGTH_SHORT).show();
                                }else{
                                    Toast.makeText(mActivity,mActivity.getString(R.string.add_failed),Toast.LENGTH_SHORT).show();
                                }

                            }
                        });

                    }
                });
            }
        });
        // Nothing happens when amount is 0 or less; otherwise a two-entry dialog offers the
        // payment methods.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(amount >0) {
                    final CharSequence[] items = {"Stripe", getString(R.string.alipay)};
                    new AlertDialog.Builder(ShopUsItemFragment.this.getContext(), R.style.GarmerenDialog)
                            .setTitle("Choose appreicate method")
                            .setItems(items, new DialogInterface.OnClickListener() {
                                // The handler goes by position: 0 opens CreateOrderActivity with
                                // the item as JSON, and any other position runs aipayforstripe
                                // with the item's ID.
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        String item = new Gson().toJson(mItem);
                                        CreateOrderActivity.createDonate(ShopUsItemFragment.this.getActivity(),item);
                                    } else {
                                        aipayforstripe(mItem.ID);
                                    }

                                    dialog.dismiss();
                                }
                            }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        // The cancel label sits on the positive button and only closes the dialog.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                            .show();
                }
            }
        });
        // Sends a command built from the owner's account ID. On ret 1 with a non-empty likes list,
        // the first entry's ID opens RoomActivity; otherwise nothing happens.
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventProxy.getInstance().command(1037556L,":?@"+mItem.getAccountId(),null,null,new CommandCallback() {
                    @Override
                    public void callback() {
                        if(ret == 1 && likes !=null && likes.size()>0){
                            final Like room = likes.get(0);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomActivity.goActivity(getActivity(),room.ID);
                                }
                            });

                        }
                    }
                });
            }
        });
        // Fetches the cart event, using the configured cartId or a fixed ID, and opens it: a
        // timeline when StartUp is 66, the generic event screen otherwise.
        addContentFloatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventProxy.getInstance().getEvent(AppConfiguration.get().cartId == null ? 1841143L : AppConfiguration.get().cartId, true, new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        if (ret == 1 && event != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (event.StartUp == 66) {
                                        EventTimelineActivity.goActivity(mActivity, event.ID, event.getTitle(), ":@");
                                    } else {
                                        ActivityHelper.goEvent(mActivity, event);
                                    }
                                }
                            });
                        }
                    }
                });

            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Comments are fetched only for an item with a positive ID. isOwner is true when AccountID
        // equals the signed-in ACCOUNT_ID, compared as int values.
        if(mItem.getId() > 0) {
            loadMore(null,mItem.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue() );
        }
        // Hides the action bar from the owner. The sign of getAccountId() is dropped here, so -7
        // and 7 both match account 7, while the isOwner test above compares AccountID as it is.
        if (Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
            actionBottomBar.setVisibility(View.GONE);
        } else {
            actionBottomBar.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with the register call in onCreateView. Otto rejects registering an object
        // twice, so it leaves the bus with each view it made.
        EventBus.getBus().unregister(this);
    }

    /**
     * Holds at most one row: getItemViewType maps an Event to the shop type, and
     * onCreateViewHolder builds a holder for that type.
     */
    private class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final int ITEMVIEWTYPE_TYPE_SHOP = 0;
        private static final int ITEMVIEWTYPE_ACTION_BAR = 0x1;


        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;
            switch (viewType) {
                case ITEMVIEWTYPE_TYPE_SHOP:
                    // The holder shares the fragment's comment list instead of a copy.
                    holder = new ItemShopUsViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_shop_us_holder, parent, false), mData);
                    break;
            }
            holder.setActivity(getActivity());

            return holder;
        }

        /**
         * Replaces rather than appends: after any call the list holds exactly item, and the whole
         * list is redrawn.
         */
        public void appendData(Entry item) {

            if (datas.size() > 0) {
                datas.clear();
            }
            datas.add(item);
            notifyDataSetChanged();
        }


        public Long getLastItemTime() {
            return null;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bindData(datas.get(position));
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (datas.get(position) instanceof Event) {
                return ITEMVIEWTYPE_TYPE_SHOP;
            }
            return ITEMVIEWTYPE_ACTION_BAR;
        }
    }

    /**
     * Fetches a page of the item's comments, with the item's ID given as both of the first two
     * arguments; a null startId asks for the first page, and isOwner is passed through.
     */
    private void loadMore(Long startId, boolean isOwner) {
        CommentProxy.getInstance().getList(mItem.getId(), mItem.getId(), 1, startId, isOwner, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> list) {
                // A reply that arrives after the fragment lost its activity, or with ret other
                // than 1, changes nothing.
                if (getActivity() == null || ret != 1) {
                    return;
                }
                // newest first
                Collections.sort(list, new Comparator<Comment>() {
                    @Override
                    public int compare(Comment lhs, Comment rhs) {
                        // Sorts by CreateTime in descending order. Equal times compare as 0.
                        return Long.compare(rhs.CreateTime, lhs.CreateTime);
                    }
                });
                // Sorting runs where the callback runs; only the changes to mData and the adapter
                // are posted to the UI thread, where RecyclerView expects them.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Later pages accumulate in mData; a first page (a new view) starts it
                        // afresh. Re-setting the item then triggers notifyDataSetChanged, so the
                        // holder redraws with the grown list.
                        if (startId == null) mData.clear();
                        mData.addAll(list);
                        listAdapter.appendData(mItem);
                    }
                });

            }
        });
    }

    /**
     * Pays amount in currency with payType. The order ID joins the account ID and the current time
     * in milliseconds, so account 42 at time 123456 gives 42_123456.
     */
    private void goPay(int payType, float amount, String currency) {
        mPayProxy = new PayProxy();
        final PayEntry payEntry = new PayEntry();
        payEntry.description = getString(R.string.app_name) + " appreicate";
        payEntry.amount = amount;
        payEntry.orderID = AppConfiguration.get().ACCOUNT_ID + "_" + System.currentTimeMillis();
        payEntry.currency = currency;
        payEntry.productID = "temporder";
        mPayProxy.pay(payType, getActivity(), payEntry, new PayCallback() {
            @Override
            public void payCallback(int ret, String text, Bundle extra) {
                // A successful payment is recorded as a type 24 comment whose text is the currency
                // followed by the amount: USD and 2.5 give USD2.5. On failure the returned text is
                // toasted.
                if (ret == 1) {
                    sendComment(24, null, 0, payEntry.currency+payEntry.amount, null, null);
                } else {
                    Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                }
                // The proxy is released after every result, success or failure.
                if (mPayProxy != null) {
                    mPayProxy.destroy();
                    mPayProxy = null;
                }
            }
        });
    }

    /**
     * Posts a comment of commentType on the item, with productids sent as referenceid. Once ret is
     * 1 and an activity is attached, a returned comment gets cashPoint; for type 2 the item is
     * also saved as liked in CacheMap. A null comment of type 13 marks the item disliked instead.
     */
    public void sendComment(final int commentType, Long productids, final int photoid, String content, String pageurl, final Integer cashPoint) {
        List<NameValue> parms = NameValue.list();
        parms.add(new NameValue("message", content));
        parms.add(new NameValue("photoid", photoid));
        parms.add(new NameValue("referenceid", productids));
        parms.add(new NameValue("pageurl", pageurl));
        CommentProxy.getInstance().sendComment(mItem.ID, mItem.ID,
                1, commentType, parms, new CommentCallback() {
                    @Override
                    public void callback(final Comment comment) {
                        if (ret != 1 || getActivity() == null)
                            return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (comment != null) {
                                    comment.t_CashPoint = cashPoint;
                                    if (commentType == 2) {
                                        CacheMap.saveLikeItemId(getActivity(), mItem.getId());
                                    }
                                } else if (commentType == 13) {
                                    final Comment dislikeComment = new Comment();
                                    dislikeComment.CommentType = 13;
                                    CacheMap.dislikeItemId(getActivity(), mItem.getId());
                                }
                            }
                        });
                    }
                });
    }


    /**
     * Otto calls this for each ChangedQuantityEvent while the fragment is registered; the last
     * value wins and is read when the item is added to the cart.
     */
    @Subscribe
    public void quantityChanged(ChangedQuantityEvent chatEvent) {
        quantity = chatEvent.quantity;
    }

    // Looks up the item's owner and pays them a fixed 0.5 USD through their Stripe account
    private void aipayforstripe(Long eventId){
        // The two lookups run one after the other: the event by ID gives AccountID, and that
        // account's profile gives the transfer info. A ret other than 1 or a null result stops the
        // chain without a message.
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if(ret == 1 && event !=null){
                    UserProxy.getInstance().getProfile(event.AccountID, new EventCallback() {
                        @Override
                        public void callback(Event spender_event) {
                            if(ret == 1 && spender_event !=null){
                                // A local proxy, separate from the field, so goPay's cleanup never
                                // touches it.
                                PayProxy mPayProxy = new PayProxy();
                                PayEntry payEntry = new PayEntry();
                                payEntry.amount = 0.5f;
                                payEntry.currency = "USD";
                                payEntry.extra = new Bundle();
                                // The Stripe account ID comes from the owner's transfer info under
                                // stripeAccountId and travels in the entry's extras.
                                payEntry.extra.putString("stripe_account_id",spender_event.getTransferInfo("stripeAccountId"));
                                // Pay type 5 carries this entry. Both outcomes toast the returned
                                // text on the UI thread: success posts through mActivity and
                                // failure through getActivity().
                                mPayProxy.pay(5, getActivity(), payEntry, new PayCallback() {
                                    @Override
                                    public void payCallback(final int ret, final String text, Bundle extra) {
                                        if(ret == 1) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(getActivity(),text,Toast.LENGTH_SHORT).show();

                                                }
                                            });

                                        }else{
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(getActivity(),text,Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    });

                }
            }
        });
    }

}
