/*
 * Shows one job entry and its comment thread in a RecyclerView, with a bottom bar of offer, chat,
 * call and finish actions. What each button shows and does depends on the chat's SubType and on
 * whether the current account matches the entry's account, the chat's OriginalID, or neither. When
 * the view is created, the entry becomes row 0 of mData. Its comments are then fetched through
 * CommentProxy, sorted newest first and passed to ChangeOfferState, which sets the offer state and
 * appends type-59 comments as extra rows. Button handlers change the job's subtype through
 * ChatProxy.chatApi, often followed by a CommentProxy.sendComment call, and close the activity on
 * success. Most proxy callbacks post view work to the UI thread, and a bus subscription inserts or
 * removes rows when JobCommentDataRefreshEvent arrives.
 */
package com.garmeren.module.job;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.RTCActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.fragments.BaseItemFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.view.item.ItemMapHeadViewHolder;
import com.garmeren.android.view.item.ItemStateViewHolder;
import com.garmeren.android.view.item.ItemStateViewStateHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * Relies on fields inherited from BaseItemFragment: mItem holds the shown entry, headViewholder
 * receives forwarded lifecycle calls, and savedInstanceState and tileWidth are filled in onCreate.
 */
public class JobItemFragment extends BaseItemFragment {
    private static final String TAG = "JobItemFragment";
    private TextView chatButton;
    private TextView callButton;
    private TextView offerButton;
    private TextView finishButton;
    /**
     * Guard read by the scroll listener; while it is true, reaching the end of the list only logs
     * and returns.
     */
    private boolean isLoadMore = false;
    /**
     * True while the current account has a type-28 comment on this entry. ChangeOfferState sets it
     * from the fetched list, a successful send in offerItemJob sets it, and a successful delete
     * clears it. Its value decides whether the offer button sends an offer or deletes one.
     */
    private boolean isOffered;
    private CommentAdapter listAdapter;
    private LinearLayout actionBottomBar;
    private EditText setReason;
    /**
     * Type-59 comments from the latest fetch; the same list is cleared and refilled each time
     * ChangeOfferState runs.
     */
    private List<Entry> reasonData;

    /**
     * Rows shown by CommentAdapter, which reads this list directly. Index 0 holds the entry added
     * first in onViewCreated, and single inserts go to index 1 so that row stays on top.
     */
    List<Entry> mData = new ArrayList<>();
    /**
     * The entry cast to Chat in onViewCreated; the button handlers read its SubType, OriginalID,
     * AccountID and ids.
     */
    private Chat mChat;
    /**
     * Last value from the rating bar, or -1 when none was chosen; setScore turns -1 into a score
     * of 5.
     */
    private float mRating = -1;
    /**
     * The dialog last shown by setReason or offerItemJob; the offer send callback dismisses
     * whatever this field holds when the reply arrives.
     */
    private AlertDialog dialog;
    /**
     * Type-28 comments, rebuilt by ChangeOfferState when the current account owns the chat. Its
     * size labels the offer button, and the list is handed to JobOfferListActivity.
     */
    private List<Comment> offerComment = new ArrayList<>();

    /**
     * Creates the fragment with an empty argument bundle and stores the entry directly in the
     * inherited mItem field rather than in the bundle.
     */
    public static JobItemFragment newInstance(Entry mItem) {
        JobItemFragment fragment = new JobItemFragment();
        Bundle bundle = new Bundle();

        fragment.setArguments(bundle);
        fragment.mItem = mItem;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stores the incoming state bundle and the host activity's screen width, read through
        // SystemUtil, in inherited fields.
        this.savedInstanceState = savedInstanceState;

        tileWidth = SystemUtil.getScreenWidth(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_job_item, container, false);
        // Paired with unregister in onDestroy, so posted JobCommentDataRefreshEvent objects reach
        // this fragment from view creation until destruction.
        EventBus.getBus().register(this);

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list_view);
        actionBottomBar = (LinearLayout) view.findViewById(R.id.action_bottom_bar);
        finishButton = (TextView) view.findViewById(R.id.finish_button);
        chatButton = (TextView) view.findViewById(R.id.chat_button);
        callButton = (TextView) view.findViewById(R.id.call_button);
        offerButton = (TextView) view.findViewById(R.id.offer_button);
        // The adapter reads the fragment's mData list directly, so its appendData and deleteData
        // calls change fragment state.
        listAdapter = new CommentAdapter();
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity()));
        recyclerView.setAdapter(listAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Holds only when the last adapter position is visible and the scroll moves
                // downward. For example, with 5 rows, position 4 visible and dy = 12 passes, while
                // dy = 0 or an upward scroll does not.
                if (mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager.getItemCount() - 1 && dy > 0) {
                    if (isLoadMore) {
                        CLog.i(TAG, "Ignore load");
                        return;
                    }
                    mItem.getId().longValue();
                }
            }
        });

        offerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The owner, meaning the current account equals the entry's account compared by
                // absolute value, opens the list of received offers. Anyone else toggles their own
                // offer through offerItemJob.
                if (Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                    if (offerComment.size() > 0) {
                        // Passes the collected type-28 comments with the chat's CashPoints, id and
                        // following id. offerComment fills only after the fetch started in
                        // onViewCreated returns, so a tap before then shows the none_offers
                        // message.
                        JobOfferListActivity.goJobOffer(getActivity(), offerComment, mChat.CashPoints, mChat.getId(), mChat.getFollowingId());
                    } else {
                        Snackbar.make(offerButton, R.string.none_offers, Snackbar.LENGTH_SHORT).show();

                    }
                } else {
                    offerItemJob(isOffered);
                }
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both permission requests must return true before the video or audio choice is
                // offered.
                if (SystemUtil.requestFloatWindowPermission(getActivity()) && SystemUtil.requestRecordPermission(getActivity())) {
                    List<NameValue> list = new ArrayList<>();
                    list.add(new NameValue(getActivity().getString(R.string.video_call), 0));
                    list.add(new NameValue(getActivity().getString(R.string.audio_call), 1));
                    OptionListDialog.show(getActivity(), list, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int type) {
                            Long accountID;
                            // The counterpart is chosen by role: the owner calls the chat's
                            // OriginalID account, while everyone else calls the chat's own account
                            // id.
                            if (Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                                accountID = mChat.OriginalID;
                            } else {
                                accountID = mChat.getAccountId();
                            }
                            final Long id = accountID;
                            // Looks up a room shared with the counterpart's absolute id. On ret ==
                            // 1, the first returned Like supplies the room's FollowingID and ID,
                            // and RTCActivity is launched from a Runnable posted to the UI thread.
                            // A failed or empty lookup does nothing.
                            EventProxy.getInstance().command(1037556L, ":?@" + Math.abs(id),
                                    null, null, new CommandCallback() {
                                        @Override
                                        public void callback() {
                                            if (ret == 1) {
                                                if (likes != null && likes.size() > 0) {
                                                    final Like room = likes.get(0);
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            RTCActivity.call(getActivity(), null, room.FollowingID, 22, room.ID, AppConfiguration.get().ACCOUNT_ID, id);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                        }
                    });
                }
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Long id;
                // Same counterpart choice as the call button; the room lookup then opens
                // RoomActivity with the first returned Like's ID, and a failed or empty lookup
                // does nothing.
                if (Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                    id = mChat.OriginalID;
                } else {
                    id = mChat.getAccountId();
                }
                EventProxy.getInstance().command(1037556L, ":?@" + Math.abs(id),
                        null, null, new CommandCallback() {
                            @Override
                            public void callback() {
                                if (ret == 1) {
                                    if (likes != null && likes.size() > 0) {
                                        final Like room = likes.get(0);
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                RoomActivity.goActivity(getActivity(), room.ID);
                                            }
                                        });
                                    }
                                }
                            }
                        });
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The finish button works as a small state machine keyed on SubType. The owner
                // branch handles 2 and 4 with menus and only reports other states. The OriginalID
                // branch can move 1 to 2. Any other account has no branch here; onViewCreated
                // hides the button for them.
                if (Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                    if (mChat.SubType == 2) {
                        List<NameValue> list = new ArrayList<>();
                        NameValue item1 = new NameValue(getString(R.string.finish_job), 1);
                        NameValue item2 = new NameValue(getString(R.string.disapprove_job), 2);
                        list.add(item1);
                        list.add(item2);
                        OptionListDialog.show(getActivity(), list, new OptionListDialog.OnOptionActionListener() {
                            @Override
                            public void onOptionSelected(int type) {
                                // Finishing requests subtype 3 and, only on ret == 1, opens the
                                // rating dialog on the UI thread. A failure shows try_again and
                                // leaves the view unchanged.
                                if (type == 1) {
                                    List<NameValue> params = NameValue.list();
                                    params.add(new NameValue("subtype", 3));
                                    ChatProxy.getInstance().chatApi(null, mItem.getId(), params, new ChatCallback() {
                                        @Override
                                        public void callback(Chat chat, List<Comment> commentList) {
                                            if (ret == 1) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setScore();
                                                    }
                                                });
                                            } else {
                                                Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } else if (type == 2) {
                                    // Disapproval goes through the reason dialog, which needs
                                    // non-blank text before any state change is sent.
                                    setReason();
                                }
                            }
                        });
                    } else if (mChat.SubType == 1) {
                        Snackbar.make(offerButton, R.string.progress_job, Snackbar.LENGTH_SHORT).show();
                    } else if (mChat.SubType == 3) {
                        Snackbar.make(offerButton, R.string.finished_job, Snackbar.LENGTH_SHORT).show();
                    } else if (mChat.SubType == 4) {
                        List<NameValue> list = new ArrayList<>();
                        NameValue item1 = new NameValue(getString(R.string.finish_job), 1);
                        NameValue item2 = new NameValue(getString(R.string.job_state_redo), 2);
                        list.add(item1);
                        list.add(item2);
                        OptionListDialog.show(getActivity(), list, new OptionListDialog.OnOptionActionListener() {
                            @Override
                            public void onOptionSelected(int type) {
                                if (type == 1) {
                                    // In subtype 4, finishing first asks for confirmation. The yes
                                    // handler sends the same subtype 3 request and rating flow as
                                    // the subtype 2 branch, and dismisses the confirmation only on
                                    // success.
                                    AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog)
                                            .setTitle(R.string.tips)
                                            .setMessage(R.string.finished_state)
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, int which) {
                                                    List<NameValue> params = NameValue.list();
                                                    params.add(new NameValue("subtype", 3));
                                                    ChatProxy.getInstance().chatApi(null, mItem.getId(), params, new ChatCallback() {
                                                        @Override
                                                        public void callback(Chat chat, List<Comment> commentList) {
                                                            if (ret == 1) {
                                                                dialog.dismiss();
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        setScore();
                                                                    }
                                                                });
                                                            } else {
                                                                Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                }
                                            }).create();
                                    dialog.setCanceledOnTouchOutside(true);
                                    dialog.show();
                                } else if (type == 2) {
                                    // Redo sends subtype 1 plus a tmp value set to the current
                                    // time in milliseconds, then closes the activity on ret == 1.
                                    List<NameValue> params = NameValue.list();
                                    params.add(new NameValue("subtype", 1));
                                    params.add(new NameValue("tmp", System.currentTimeMillis()));
                                    ChatProxy.getInstance().chatApi(null, mItem.getId(), params, new ChatCallback() {
                                        @Override
                                        public void callback(Chat chat, List<Comment> commentList) {
                                            if (ret == 1) {
                                                getActivity().finish();
                                            } else {
                                                Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        Snackbar.make(offerButton, R.string.can_not, Snackbar.LENGTH_SHORT).show();
                    }
                } else if (Math.abs(mChat.OriginalID) == AppConfiguration.get().ACCOUNT_ID) {
                    if (mChat.SubType == 1) {
                        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog)
                                .setTitle(R.string.tips)
                                .setMessage(R.string.sure_finished)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        List<NameValue> params = NameValue.list();
                                        params.add(new NameValue("subtype", 2));
                                        params.add(new NameValue("tmp", System.currentTimeMillis()));
                                        ChatProxy.getInstance().chatApi(null, mItem.getId(), params, new ChatCallback() {
                                            @Override
                                            public void callback(Chat chat, List<Comment> commentList) {
                                                if (ret == 1) {
                                                    getActivity().finish();
                                                } else {
                                                    Snackbar.make(offerButton, R.string.try_again, Snackbar.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                }).create();
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    } else if (mChat.SubType == 2) {
                        Snackbar.make(offerButton, R.string.confirmation, Snackbar.LENGTH_SHORT).show();
                    } else if (mChat.SubType == 3) {
                        Snackbar.make(offerButton, R.string.finished, Snackbar.LENGTH_SHORT).show();
                    } else if (mChat.SubType == 4) {
                        Snackbar.make(offerButton, R.string.disapprove_state, Snackbar.LENGTH_SHORT).show();
                    } else {
                        Snackbar.make(offerButton, R.string.can_not, Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });
        return view;
    }

    /**
     * Builds the reason dialog. The EditText is kept in the setReason field because doChangeState
     * reads it later, and the shown dialog replaces the dialog field. Send requests subtype 4 and
     * redo requests subtype 1, both through doChangeState.
     */
    private void setReason() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.disapprove_state_dialog, null);
        setReason = (EditText) view.findViewById(R.id.set_reason);
        TextView setView = (TextView) view.findViewById(R.id.send_reason);
        TextView redoView = (TextView) view.findViewById(R.id.tv_redo);
        setView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doChangeState(4);
            }
        });
        redoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doChangeState(1);

            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog);
        builder.setView(view);
        builder.create();

        dialog = builder.show();
    }

    /**
     * Reads the setReason field, so it must run only after setReason has built the dialog. Blank
     * or whitespace-only text shows a prompt and sends nothing. Otherwise the subtype change goes
     * first, and only on ret == 1 is the trimmed reason sent as a type-59 comment. Both must
     * succeed before the activity finishes; either failure shows try_again.
     */
    private void doChangeState(int subtype) {
        if (TextUtils.isEmpty(setReason.getText().toString().trim())) {
            Snackbar.make(setReason, getString(R.string.please_enter_your_reason), Snackbar.LENGTH_SHORT).show();
        } else {
            List<NameValue> params = NameValue.list();
            params.add(new NameValue("subtype", subtype));
            params.add(new NameValue("tmp", System.currentTimeMillis()));
            ChatProxy.getInstance().chatApi(null, mItem.getId(), params, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> commentList) {
                    if (ret == 1) {
                        List<NameValue> messageParams = NameValue.list();
                        messageParams.add(new NameValue("message", setReason.getText().toString().trim()));
                        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 59, messageParams, new CommentCallback() {
                            @Override
                            public void callback(Comment comment) {
                                if (ret == 1 && comment != null) {
                                    getActivity().finish();
                                } else {
                                    Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Toggles the current account's offer. When not offered, it shows a dialog that posts a
     * type-28 comment. When offered, it fetches the comments and deletes each type-28 comment by
     * the current account. isOffered and the button label change only inside the success
     * callbacks.
     */
    private void offerItemJob(boolean offered) {
        if (!offered) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.job_offer_dialog, null);
            final EditText setPrice = (EditText) view.findViewById(R.id.set_price);
            final EditText setRemarks = (EditText) view.findViewById(R.id.set_remarks);
            TextView setView = (TextView) view.findViewById(R.id.offer_job);
            setView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty price or exactly "0" is rejected with the estimate_job message; any
                    // other text goes on to parsing.
                    if (TextUtils.isEmpty(setPrice.getText().toString().trim()) || setPrice.getText().toString().trim().equals("0")) {
                        Snackbar.make(offerButton, R.string.estimate_job, Snackbar.LENGTH_SHORT).show();
                    } else {
                        List<NameValue> params = NameValue.list();
                        params.add(new NameValue("message", setRemarks.getText().toString().trim()));
                        // The price is rounded to two decimals with US symbols, which keep the
                        // separator a dot as Float.parseFloat expects, then scaled to hundredths.
                        // For example, "12.5" formats as "12.50", parses back to 12.5 and becomes
                        // 1250 in photoid.
                        float price = Float.parseFloat(setPrice.getText().toString().trim());
                        DecimalFormat decimalFormat = new DecimalFormat(".00", new DecimalFormatSymbols(Locale.US));
                        float p = Float.parseFloat(decimalFormat.format(price));
                        int points = (int) (p * 100);
                        params.add(new NameValue("photoid", points));
                        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 28, params, new CommentCallback() {
                            @Override
                            public void callback(final Comment comment) {
                                // The activity can be gone when the reply arrives, and
                                // runOnUiThread needs it, so the callback returns early.
                                if (getActivity() == null) {
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1) {
                                            // On success, the new comment is cached locally, the
                                            // label flips to del_offer, and the dialog currently
                                            // held in the dialog field is dismissed.
                                            CommentProxy.getInstance().cacheComment(mItem.getFollowingId(), mItem.getId(), 6, 0, comment);
                                            offerButton.setText(getActivity().getString(R.string.del_offer));
                                            isOffered = true;
                                            Toast.makeText(getActivity(), R.string.success_offered, Toast.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                        } else {
                                            Snackbar.make(offerButton, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                            }
                        });
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog);
            builder.setView(view);
            builder.create();

            dialog = builder.show();
        } else {
            // Proceeds only while the fragment still has an activity and the reply has ret == 1
            // with at least one comment.
            CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getId(), 6, null, true, null, null, new CommentListCallback() {
                @Override
                public void callback(final List<Comment> data) {
                    if (getActivity() != null) {
                        if (ret == 1 && data.size() > 0) {
                            // Sorts newest first by CreateTime. Equal times return 0, so ties
                            // keep their incoming order. The delete loop below checks every
                            // entry anyway, so the order does not change which comments are
                            // removed.
                            Collections.sort(data, new Comparator<Comment>() {
                                @Override
                                public int compare(Comment comment1, Comment comment2) {
                                    if (comment1.CreateTime < comment2.CreateTime) {
                                        return 1;
                                    } else if (comment1.CreateTime > comment2.CreateTime) {
                                        return -1;
                                    } else {
                                        return 0;
                                    }
                                }
                            });
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int pos = 0; pos < data.size(); pos++) {
                                        Comment comment = data.get(pos);
                                        // Each matching comment gets its own delete request, so an
                                        // account with two offers issues two deletes. Each
                                        // successful reply resets isOffered and the label on its
                                        // own.
                                        if (comment.CommentType == 28 && Math.abs(comment.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                                            CommentProxy.getInstance().deleteComment(comment.getFollowingId(), comment.getId(), new BaseCallback() {
                                                @Override
                                                public void callback() {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (ret == 1) {
                                                                isOffered = false;
                                                                offerButton.setText(getActivity().getString(R.string.offer));
                                                            } else {
                                                                Snackbar.make(offerButton, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    // 评分并提交评价
    private void setScore() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.rating_popupwindow, null);
        final MaterialRatingBar ratingBar = (MaterialRatingBar) view.findViewById(R.id.rtb_core);
        final EditText contentEditBox = (EditText) view.findViewById(R.id.content_edit_box);
        TextView doneView = (TextView) view.findViewById(R.id.tv_done);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog);
        builder.setView(view);
        builder.create();

        AlertDialog dialog = builder.show();
        // Outside touches do not close the rating dialog, so a stray tap cannot skip the rating.
        dialog.setCanceledOnTouchOutside(false);

        ratingBar.setOnRatingChangeListener(new MaterialRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(MaterialRatingBar ratingBar, float rating) {
                // Each band sets a hint that doubles as the default review text: 1.5 gives
                // not_satisfied, 2.5 so_so, 3.0 satisfied, 4.5 very_satisfied, and exactly 5
                // perfect. The rating is stored in mRating in every case.
                if (rating >= 0 && rating < 2) {
                    contentEditBox.setHint(R.string.not_satisfied);
                } else if (rating >= 2 && rating < 3) {
                    contentEditBox.setHint(R.string.so_so);
                } else if (rating >= 3 && rating < 4) {
                    contentEditBox.setHint(R.string.satisfied);
                } else if (rating >= 4 && rating < 5) {
                    contentEditBox.setHint(R.string.very_satisfied);
                } else if (rating == 5) {
                    contentEditBox.setHint(R.string.perfect);
                }
                mRating = rating;
            }
        });

        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> params = NameValue.list();
                int score;
                // The score is sent as a whole number: no change leaves mRating at -1 and sends 5,
                // and 3.5 is cast down to 3. mRating is a field, so a value from an earlier rating
                // dialog carries over.
                if (mRating == -1) {
                    score = 5;
                } else {
                    score = (int) mRating;
                }
                params.add(new NameValue("photoid", score));

                // The score goes to the chat's id taken as an absolute value. Only after ret == 1
                // is the review sent as a type-60 comment, using the typed text or, when that is
                // blank, the hint currently shown.
                ChatProxy.getInstance().chatApi(null, Math.abs(mChat.getId()), params, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> commentList) {
                        if (ret == 1) {
                            List<NameValue> messageParams = NameValue.list();
                            messageParams.add(new NameValue("message", TextUtils.isEmpty(contentEditBox.getText().toString().trim()) ? contentEditBox.getHint().toString() : contentEditBox.getText().toString().trim()));
                            CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 60, messageParams, new CommentCallback() {
                                @Override
                                public void callback(Comment comment) {
                                    if (ret == 1 && comment != null) {
                                        // Both the score and the review must succeed before the
                                        // activity closes; either failure shows try_again and
                                        // leaves the dialog open.
                                        getActivity().finish();
                                    } else {
                                        Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // mData is empty at this point, so the entry becomes row 0 and is rendered as the job row.
        listAdapter.appendData(mItem);

        // mChat is assigned only when the entry is a Chat instance.
        if (mItem instanceof Chat) {
            mChat = (Chat) mItem;
        }
        // Only entries with a positive id fetch comments. The desc flag is true when the chat's
        // AccountID equals the current account, compared as int values.
        if (mItem.getId() > 0) {
            loadMore(null, mChat.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue());
        }

        // Visibility by role and SubType. The owner sees offer only in subtype 0, and chat, call
        // and finish otherwise, with finish coloured barForeLight in 2 and 4. The OriginalID
        // account always sees chat, sees offer only in 0, and finish and call otherwise, with
        // finish highlighted in 1. Any other account sees the bar only in 0 and never sees finish.
        if (Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
            actionBottomBar.setVisibility(View.VISIBLE);
            offerButton.setVisibility(mChat.SubType == 0 ? View.VISIBLE : View.GONE);
            callButton.setVisibility(mChat.SubType == 0 ? View.GONE : View.VISIBLE);
            chatButton.setVisibility(mChat.SubType == 0 ? View.GONE : View.VISIBLE);
            finishButton.setVisibility(mChat.SubType == 0 ? View.GONE : View.VISIBLE);
            finishButton.setTextColor((mChat.SubType == 2 || mChat.SubType == 4) ? getActivity().getResources().getColorStateList(R.color.barForeLight) : getActivity().getResources().getColorStateList(R.color.black_black_small));
        } else if (Math.abs(mChat.OriginalID) == AppConfiguration.get().ACCOUNT_ID) {
            actionBottomBar.setVisibility(View.VISIBLE);
            offerButton.setVisibility(mChat.SubType == 0 ? View.VISIBLE : View.GONE);
            finishButton.setVisibility(mChat.SubType == 0 ? View.GONE : View.VISIBLE);
            chatButton.setVisibility(View.VISIBLE);
            callButton.setVisibility(mChat.SubType == 0 ? View.GONE : View.VISIBLE);
            finishButton.setTextColor(mChat.SubType == 1 ? getActivity().getResources().getColorStateList(R.color.barForeLight) : getActivity().getResources().getColorStateList(R.color.black_black_small));

        } else {
            actionBottomBar.setVisibility(mChat.SubType == 0 ? View.VISIBLE : View.GONE);
            offerButton.setVisibility(mChat.SubType == 0 ? View.VISIBLE : View.GONE);
            finishButton.setVisibility(View.GONE);
            callButton.setVisibility(mChat.SubType == 0 ? View.GONE : View.VISIBLE);
            chatButton.setVisibility(View.VISIBLE);
            finishButton.setTextColor(getActivity().getResources().getColorStateList(R.color.black_black_small));
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Lifecycle calls here and in the overrides below are forwarded only when the inherited
        // header holder is an ItemMapHeadViewHolder; other header types receive none.
        if (this.headViewholder != null) {
            if (this.headViewholder instanceof ItemMapHeadViewHolder) {
                ((ItemMapHeadViewHolder) this.headViewholder).onLowMemory();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.headViewholder != null) {
            if (this.headViewholder instanceof ItemMapHeadViewHolder) {
                ((ItemMapHeadViewHolder) this.headViewholder).onSaveInstanceState(outState);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.headViewholder != null) {
            if (this.headViewholder instanceof ItemMapHeadViewHolder) {
                ((ItemMapHeadViewHolder) this.headViewholder).onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.headViewholder != null) {
            if (this.headViewholder instanceof ItemMapHeadViewHolder) {
                ((ItemMapHeadViewHolder) this.headViewholder).onPause();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the bus before forwarding destruction, ending the event delivery that
        // began in onCreateView.
        EventBus.getBus().unregister(this);
        if (this.headViewholder != null) {
            if (this.headViewholder instanceof ItemMapHeadViewHolder) {
                ((ItemMapHeadViewHolder) this.headViewholder).onDestroy();
            }
        }

    }

    /**
     * Passes localLastTakenTime (null from onViewCreated) and desc to CommentProxy.getList. A
     * non-empty reply is sorted newest first, then handed to ChangeOfferState on the UI thread. A
     * reply with ret other than 1, or a missing activity, changes nothing, while an empty
     * successful list still reaches ChangeOfferState.
     */
    private void loadMore(final Long localLastTakenTime, boolean desc) {
        CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getId(), 6, localLastTakenTime, desc, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> commentList) {
                if (getActivity() != null) {
                    if (ret == 1) {
                        if (commentList.size() > 0) {
                            // Same newest-first comparator as in offerItemJob, applied only when
                            // the list has entries.
                            Collections.sort(commentList, new Comparator<Comment>() {
                                @Override
                                public int compare(Comment comment1, Comment comment2) {
                                    if (comment1.CreateTime < comment2.CreateTime) {
                                        return 1;
                                    } else if (comment1.CreateTime > comment2.CreateTime) {
                                        return -1;
                                    } else {
                                        return 0;
                                    }
                                }
                            });
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ChangeOfferState(commentList);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Derives the offer state from the fetched comments, then collects type-59 rows. When the
     * chat's account is not the current one, isOffered becomes true on the first type-28 comment
     * by the current account and false if none matches; an empty list leaves it unchanged because
     * the loop never runs. For the owner, offerComment is rebuilt from all type-28 comments.
     */
    private void ChangeOfferState(List<Comment> comments) {
        if (Math.abs(mChat.getAccountId()) != AppConfiguration.get().ACCOUNT_ID) {
            for (int i = 0; i < comments.size(); i++) {
                if (Math.abs(comments.get(i).getAccountId()) == AppConfiguration.get().ACCOUNT_ID && comments.get(i).CommentType == 28) {
                    isOffered = true;
                    break;
                }
                isOffered = false;
            }
            offerButton.setText(isOffered ? getActivity().getString(R.string.del_offer) : getActivity().getString(R.string.offer));
        } else {
            if (offerComment.size() != 0) {
                offerComment.clear();
            }
            for (int i = 0; i < comments.size(); i++) {
                if (comments.get(i).CommentType == 28) {
                    offerComment.add(comments.get(i));
                }
            }
            // In subtype 0 the owner's label counts offers: three type-28 comments give "3 "
            // followed by the offered string. Other subtypes show the plain offer label.
            offerButton.setText(mChat.SubType==0 ? offerComment.size() + " " + getActivity().getString(R.string.offered) : getActivity().getString(R.string.offer));

        }

        if (reasonData == null) {
            reasonData = new ArrayList<>();
        }
        reasonData.clear();

        for (int j = 0; j < comments.size(); j++) {
            if (comments.get(j).CommentType == 59) {
                reasonData.add(comments.get(j));
            }
        }

        // When reasons exist, the entry is inserted again at index 1 and the reasons are appended.
        // mData [entry] with two reasons becomes [entry, entry, r1, r2], shown as the job row, the
        // state row, then two comment rows.
        if (reasonData.size() > 0) {
            listAdapter.appendData(mItem);
            listAdapter.appendData(reasonData);
        }

    }

    /**
     * Otto calls this for each posted JobCommentDataRefreshEvent while the fragment is registered.
     * add inserts the comment at index 1; otherwise the equal entry is removed.
     */
    @Subscribe
    public void JobCommentDataRefreshEvent(final JobCommentDataRefreshEvent event) {
        if (event.add) {
            listAdapter.appendData(event.comment);
        } else {
            listAdapter.deleteData(event.comment);
        }
    }

    private class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final int ITEMVIEWTYPE_TYPE_JOB = 12;
        private static final int ITEMVIEWTYPE_ACTION_STATE = 13;
        private static final int ITEMVIEWTYPE_TYPE_DISAPPROVE = 14;
        private static final int ITEMVIEWTYPE_TYPE_STATE = 15;

        /**
         * Inserts at index 1 once a row exists so the first row stays on top: [job, a, b] plus c
         * becomes [job, c, a, b]. An empty list takes the entry at index 0. Every call refreshes
         * the whole list.
         */
        public void appendData(Entry entry) {
            if (mData.size() >= 1) {
                mData.add(1, entry);
            } else {
                mData.add(entry);
            }
            notifyDataSetChanged();
        }

        /**
         * Appends to the end; null or empty input is ignored without a refresh.
         */
        public void appendData(List<Entry> entryList) {
            if (entryList != null && entryList.size() > 0) {
                mData.addAll(entryList);
                notifyDataSetChanged();
            }
        }

        /**
         * Removes the first row equal to the entry, if there is one; the list is refreshed even
         * when nothing was removed.
         */
        void deleteData(Entry entry) {
            if (mData.size() > 0) {
                mData.remove(entry);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the taken time of the last row only when that row is a Comment; an empty list or
         * a non-Comment last row gives null.
         */
        public Long getLastItemTime() {
            if (mData.size() > 0) {
                Entry entry = mData.get(mData.size() - 1);
                if (entry instanceof Comment) {
                    return entry.getTakenTime();
                }
            }
            return null;
        }

        /**
         * Maps each view type to its layout and holder. getItemViewType returns only the four
         * declared types, so the default branch is not reached from it. Holders receive the
         * adapter and activity only while the fragment is attached.
         */
        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;
            switch (viewType) {
                case ITEMVIEWTYPE_TYPE_JOB:
                    View itemJobView = LayoutInflater.from(getActivity()).inflate(R.layout.item_job_comment, parent, false);
                    holder = new ItemJobViewHolder(itemJobView);
                    break;
                case ITEMVIEWTYPE_ACTION_STATE:
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_job_state, parent, false);
                    holder = new ItemStateViewHolder(view);
                    break;
                case ITEMVIEWTYPE_TYPE_DISAPPROVE:
                    View disapproveView = LayoutInflater.from(getActivity()).inflate(R.layout.item_job_disapprove_comment, parent, false);
                    holder = new ItemJobCommentViewHolder(disapproveView, mItem);
                    break;
                case ITEMVIEWTYPE_TYPE_STATE:
                    View itemStateView = LayoutInflater.from(getActivity()).inflate(R.layout.item_job_state_title, parent, false);
                    holder = new ItemStateViewStateHolder(itemStateView);
                    break;
                default:
                    holder = null;
                    break;
            }
            if (holder != null && getActivity() != null) {
                holder.setAdapter(listAdapter);
                holder.setActivity(getActivity());
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int pos) {
            Entry entry = mData.get(pos);
            holder.bindData(entry);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        /**
         * Row type is decided by position first: row 0 is the job row and row 1 the state title,
         * whatever they hold. Later rows are comment rows if they are Comment instances, and
         * action state rows otherwise.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return ITEMVIEWTYPE_TYPE_JOB;
            } else if (position == 1) {
                return ITEMVIEWTYPE_TYPE_STATE;
            } else if (mData.get(position) instanceof Comment) {
                return ITEMVIEWTYPE_TYPE_DISAPPROVE;
            }
            return ITEMVIEWTYPE_ACTION_STATE;
        }
    }
}
