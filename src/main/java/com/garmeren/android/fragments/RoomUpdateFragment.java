/*
 * Lets the user edit a room's settings on a grid screen. Members appear as tiles, followed by an
 * add tile and a full-width edit panel. When the view is created, the room is fetched by id. Its
 * members are then fetched, sorted by spelled-out name and handed to the adapter with two
 * placeholder rows whose IDs, -1 and 0, select the view type. Creating the panel's view holder
 * wires the panel to the loaded room, so the room field must be set before the adapter receives
 * rows. The done action asks for confirmation, uploads a newly picked cover photo if there is one,
 * then sends the changed title and cover URL; a successful update or deletion posts an event on
 * the bus and finishes the host activity.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.MemberActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.SelectRoomActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.DeleteRoomEvent;
import com.garmeren.android.events.UpdateRoomEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SpellUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.JoinLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the room being edited and the views of the edit panel as fields shared by the adapter, the
 * view holder and the network callbacks.
 */
public class RoomUpdateFragment extends Fragment {

    /**
     * These placeholder row IDs double as RecyclerView view types. getItemViewType returns a
     * member ID whenever it is not positive, so -1 selects the add tile and 0 the edit panel,
     * while real members (ID above zero) map to type 1.
     */
    private static final int VIEW_ADD_ICON = -1;
    private static final int VIEW_EDIT_PANEL = 0;

    /**
     * Room id given to newInstance and passed to getLike by loadRoom.
     */
    private Long id;
    /**
     * Null until getLike succeeds. The panel, QR, upload, submit and delete code all read it
     * directly; this works because rows, and so the panel, are only added after it is set.
     */
    private Like room;

    /**
     * Local path of the cover photo picked in onActivityResult. Null means no new photo, so the
     * done action skips upload and calls submit directly.
     */
    private String imagePath;

    public static RoomUpdateFragment newInstance(Long id) {

        RoomUpdateFragment fragment = new RoomUpdateFragment();
        // Keeps the id in a field that loadRoom reads once the view is created.
        fragment.id = id;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu is not invoked and the done action never shows.
        // The title call below casts the host, so this fragment must be placed in a
        // DefaultActivity.
        setHasOptionsMenu(true);

        ((DefaultActivity) getActivity()).setActionBarTitle(getString(R.string.edit_room_settings));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    private RecyclerView mListView;
    private GridLayoutManager mLayoutMgr;
    private MemberListAdapter mListAdapter;

    /**
     * Grid column count, set in onCreateView and reused by the span lookup so the edit panel fills
     * a whole row.
     */
    private int column;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_list_only, container, false);

        // The screen counts as landscape when width exceeds height: 1920 by 1080 gives 4 columns,
        // 1080 by 1920 gives 3.
        boolean horizontal = (SystemUtil.getScreenWidth(getActivity()) > SystemUtil.getScreenHeight(getActivity()));//横屏
        column = horizontal ? 4 : 3;

        mListView = (RecyclerView) rootView.findViewById(R.id.list_view);
        mLayoutMgr = new GridLayoutManager(getContext(), column);
        mListAdapter = new MemberListAdapter();
        // The edit panel row (ID 0) spans every column, so it sits alone on a full-width row;
        // every other row takes one cell.
        mLayoutMgr.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (mListAdapter.members.get(position).ID == VIEW_EDIT_PANEL) return column;
                else return 1;
            }
        });
        mListView.setLayoutManager(mLayoutMgr);
        mListView.setAdapter(mListAdapter);

        // Starts the getLike then getMembers chain; the grid stays empty until both replies
        // arrive.
        loadRoom();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local id shadows the room id field and holds the menu item id.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
        } else if (id == R.id.action_done) {
            // Nothing is sent until the user confirms. When a photo was picked, upload sends it
            // first and calls submit itself from its success callback; otherwise submit runs
            // directly.
            new AlertDialog.Builder(getContext(), R.style.GarmerenDialog).setMessage(R.string.tip_sure_to_modify).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    if (imagePath != null) upload();
                    else submit();
                }

            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Views of the edit panel, looked up in initEditPanel each time the panel's view holder is
     * created.
     */
    private View shareRoomBtn;
    private View showQrCodeBtn;
    private View goMemberListBtn;
    private EditText nameBox;

    private CheckBox alertBox;
    private View allStaffBtn;
    private View allCustomerBtn;

    private View allStaffSeperator;
    private View allCustomerSeperator;

    private View coverPhotoView;
    private ImageView coverPhotoBox;
    private EditText coverUrlBox;
    private View deleteBtn;

    /**
     * Root view of the edit panel row, set by MemberViewHolder just before it calls initEditPanel.
     */
    private View panelView;

    /**
     * Needs room loaded and panelView set. It looks up each panel view, fills the name, alert box
     * and cover image from the room, and shows or hides buttons by room type, SubType and host
     * status.
     */
    public void initEditPanel() {

        shareRoomBtn = panelView.findViewById(R.id.share_room_view);
        shareRoomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

            }
        });

        showQrCodeBtn = panelView.findViewById(R.id.show_qr_code_view);
        showQrCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String content;
                if (room.Type == 65
                        || room.Type == 64) {
                    content = "croom://" + room.ID + "+";
                } else if (room.Type == 68
                        || room.Type == 69) {
                    content = "croom://" + room.ID + "!";
                } else {
                    content = "caccount://" + (room.AccountID < 0 ? Math.abs(room.OriginalID) : room.AccountID);
                }
                // The QR screen opens only once an avatar bitmap is ready. Without a cover URL the
                // avatar comes from FaceLoader; otherwise Picasso loads the cover.
                if (TextUtils.isEmpty(room.AudioUrl)) {
                    if (room.Type == 64 || room.Type == 65) {
                        // If loadUpFace returns false, a composite avatar is built from the room's
                        // members instead.
                        if (!FaceLoader.loadUpFace(getContext(), room.ID, new FaceLoader.FaceHandler() {
                            @Override
                            public void handleBitmap(final Bitmap bitmap) {
                                ContainerActivity.go(getContext(), ContainerActivity.FRAGMENT_QRCODE, room.Title, content, ImageUtil.bmpToByteArray(bitmap));
                            }
                        })) {
                            LikeProxy.getInstance().getMembers(room.FollowingID, room.ID, false, new CommentListCallback() {
                                @Override
                                public void callback(List<Comment> records) {
                                    if (ret == 1 && records != null && records.size() > 0) {
                                        // Only the first JoinLayout.max() members in returned
                                        // order feed the composite. Each contributes its account
                                        // ID and the first character of its name, or "T" when the
                                        // name is empty.
                                        final Long[] ids = new Long[Math.min(records.size(), JoinLayout.max())];
                                        final String[] names = new String[Math.min(records.size(), JoinLayout.max())];
                                        for (int i = 0; i < Math.min(records.size(), JoinLayout.max()); i++) {
                                            ids[i] = records.get(i).AccountID;
                                            names[i] = !TextUtils.isEmpty(records.get(i).getAccountName()) ? (records.get(i).getAccountName().substring(0, 1)) : "T";
                                        }

                                        if (getActivity() != null) {
                                            // The composite load is moved onto the main thread and
                                            // is skipped when the fragment has no activity.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    FaceLoader.loadMulti(ApplicationContext.getApplication(), room.ID, ids, names, Util.dip2px(getContext(), 50), new FaceLoader.FaceHandler() {
                                                        @Override
                                                        public void handleBitmap(final Bitmap bitmap) {
                                                            ContainerActivity.go(getContext(), ContainerActivity.FRAGMENT_QRCODE, room.Title, content, ImageUtil.bmpToByteArray(bitmap));
                                                        }
                                                    });
                                                }
                                            });

                                        }
                                    } else {
                                        if (getActivity() != null) {
                                            // With no members or a failed reply, the avatar is a
                                            // 50dp face drawn from the title's first character in
                                            // a random color.
                                            final Bitmap bitmap = Util.drawDefaultFace(room.Title.substring(0, 1), Util.getRandomColor(), Util.dip2px(getContext(), 50));
                                            ContainerActivity.go(getActivity(), ContainerActivity.FRAGMENT_QRCODE, room.Title, content, ImageUtil.bmpToByteArray(bitmap));
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        // Other types load the account's face, using the title's first character
                        // as the fallback letter, or "P" when the title is empty.
                        final String ch = !TextUtils.isEmpty(room.Title) ? room.Title.substring(0, 1) : "P";
                        FaceLoader.load(ApplicationContext.getApplication(), room.AccountID < 0 ? Math.abs(room.OriginalID) : room.AccountID, ch, Util.getRandomColor(), Util.dip2px(getActivity(), 50), new FaceLoader.FaceHandler() {
                            @Override
                            public void handleBitmap(final Bitmap bitmap) {
                                if (getActivity() != null) {
                                    ContainerActivity.go(getActivity(), ContainerActivity.FRAGMENT_QRCODE, room.Title, content, ImageUtil.bmpToByteArray(bitmap));
                                }
                            }
                        });
                    }
                } else {
                    // The cover is fetched through TransferMgr.signUrl and cropped to a 50dp
                    // square. onBitmapFailed falls back to a drawn title-initial face, so the QR
                    // screen still opens when an activity is present.
                    Picasso.with(getContext()).load(TransferMgr.signUrl(room.AudioUrl)).resize(Util.dip2px(getContext(), 50), Util.dip2px(getContext(), 50)).centerCrop().into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            if (getActivity() != null) {
                                ContainerActivity.go(getActivity(), ContainerActivity.FRAGMENT_QRCODE, room.Title, content, ImageUtil.bmpToByteArray(bitmap));
                            }
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            if (getActivity() != null) {
                                final Bitmap bitmap = Util.drawDefaultFace(room.Title.substring(0, 1), Util.getRandomColor(), Util.dip2px(getActivity(), 50));
                                ContainerActivity.go(getActivity(), ContainerActivity.FRAGMENT_QRCODE, room.Title, content, ImageUtil.bmpToByteArray(bitmap));
                            }
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    });
                }
            }
        });

        goMemberListBtn = panelView.findViewById(R.id.go_member_list_view);
        goMemberListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MemberActivity for this room with list 7.
                MemberActivity.listMember(RoomUpdateFragment.this.getActivity(), room.ID, 7);
            }
        });
        if (AppConfiguration.get().homeStyle == 4) {
            goMemberListBtn.setVisibility(View.GONE);
        }

        nameBox = (EditText) panelView.findViewById(R.id.name_box);
        alertBox = (CheckBox) panelView.findViewById(R.id.alert_box);

        coverPhotoView = panelView.findViewById(R.id.cover_photo_view);
        coverPhotoBox = (ImageView) panelView.findViewById(R.id.cover_photo_box);
        coverUrlBox = (EditText) panelView.findViewById(R.id.cover_url_box);
        // One listener serves both the cover row and the image, and opens the photo picker.
        View.OnClickListener coverPhotoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PickPhotoActivity.pickPhoto(RoomUpdateFragment.this.getActivity(), 1);
            }
        };
        coverPhotoBox.setOnClickListener(coverPhotoClickListener);
        coverPhotoView.setOnClickListener(coverPhotoClickListener);

        deleteBtn = panelView.findViewById(R.id.delete_btn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                delete();
            }
        });

        nameBox.setText(room.Title);
        // The alert box is checked for odd room types: 65 checks it, while 64 leaves it clear.
        alertBox.setChecked(room.Type % 2 == 1);
        // An existing cover is shown, resized to the width and height in the image view's layout
        // params.
        if (!TextUtils.isEmpty(room.AudioUrl)) {
            Picasso.with(getContext())
                    .load(TransferMgr.signUrl(room.AudioUrl))
                    .resize(coverPhotoBox.getLayoutParams().width, coverPhotoBox.getLayoutParams().height)
                    .centerCrop()
                    .into(coverPhotoBox);
        }

        // The share button is shown only for types 64 and 65.
        if (room.Type != 64 && room.Type != 65) {
            shareRoomBtn.setVisibility(View.GONE);
        } else {
            shareRoomBtn.setVisibility(View.VISIBLE);
        }

        // The listener is attached after setChecked, so filling the box from the room sends no
        // command; only later toggles reach switchAlert.
        alertBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchAlert(isChecked);
            }
        });
        allStaffBtn = panelView.findViewById(R.id.staff_list_view);
        allCustomerBtn = panelView.findViewById(R.id.customer_list_view);

        allStaffSeperator = panelView.findViewById(R.id.staff_seperator);
        allCustomerSeperator = panelView.findViewById(R.id.customer_seperator);

        // For a host of a room with SubType 12, the staff and customer buttons replace the general
        // member button; the staff button passes 7 and the customer button 9 to MemberActivity.
        if (room.isHost() && room.SubType == 12) {
            allStaffBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MemberActivity.listMember(RoomUpdateFragment.this.getActivity(), room.ID, 7);
                }
            });
            allCustomerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MemberActivity.listMember(RoomUpdateFragment.this.getActivity(), room.ID, 9);
                }
            });
            goMemberListBtn.setVisibility(View.GONE);
        } else {
            // Otherwise the staff and customer rows and their separators are hidden. The member
            // list and QR buttons then appear only for types 64, 65, 68 and 69.
            allStaffBtn.setVisibility(View.GONE);
            allStaffSeperator.setVisibility(View.GONE);

            allCustomerBtn.setVisibility(View.GONE);
            allCustomerSeperator.setVisibility(View.GONE);

            // 显示分享和二维码
            if (room.Type == 68 || room.Type == 69
                    || room.Type == 64 || room.Type == 65) {
                goMemberListBtn.setVisibility(View.VISIBLE);
                showQrCodeBtn.setVisibility(View.VISIBLE);
            } else {
                goMemberListBtn.setVisibility(View.GONE);
                showQrCodeBtn.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are handled only on RESULT_OK. Request 2 carries picked photos, and request 17
        // carries the selection started from the add tile.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {

                final String[] photos = data.getStringArrayExtra("photos");
                // Only the first photo is kept. It is previewed at once but uploaded only after
                // the done action is confirmed.
                if (photos.length > 0) {
                    imagePath = photos[0];
                    final File file = new File(imagePath);

                    Picasso.with(getContext())
                            .load(file)
                            .into(coverPhotoBox);
                }
            } else if (requestCode == 17) {
                final long[] ids = data.getLongArrayExtra("ids");
                final long[] userIds = data.getLongArrayExtra("userids");
                final String[] names = data.getStringArrayExtra("names");
                // Builds the command payload: room ID 5 with userids 11 and 12 gives
                // ":+5+@11|@12|".
                String content = ":+" + room.ID + "+";
                for (int i = 0; i < userIds.length; i++) {
                    content += "@" + userIds[i] + "|";// 系列化content,格式@Id1|@Id2|@Id3.....
                }
                // When ret is 1, the member list reloads on the main thread with blocking set, so
                // the added members appear.
                EventProxy.getInstance().command(room.FollowingID, content, null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadMember(true);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * First loading step. A reply counts only when ret is 1 and a record is present; it is then
     * stored and loadMember is chained, while any other reply leaves the grid empty.
     */
    private void loadRoom() {
        LikeProxy.getInstance().getLike(id, new LikeCallback() {
            @Override
            public void callback(Like record) {
                if (ret == 1 && record != null) {
                    room = record;

                    loadMember(false);
                }
            }
        });
    }

    /**
     * Fetches the room's members and fills each t_Spell from the account name. It sorts the
     * members by that value and appends the two placeholder rows last, so the add tile follows the
     * members and the edit panel ends the list.
     */
    private void loadMember(boolean blocking) {
        LikeProxy.getInstance().getMembers(room.FollowingID, room.ID, blocking, new CommentListCallback() {
            @Override
            public void callback(List<Comment> records) {
                if (ret == 1 && records != null) {
                    // Every record needs t_Spell before sorting, since the comparator reads it.
                    for (Comment record : records) {
                        record.t_Spell = SpellUtil.getSpells(record.getAccountName());
                    }
                    Collections.sort(records, new Comparator<Comment>() {
                        @Override
                        public int compare(Comment lhs, Comment rhs) {
                            // Equal spellings compare as equal. Members are ordered by their
                            // spelled-out names, compared case-insensitively.
                            return lhs.t_Spell.compareToIgnoreCase(rhs.t_Spell);
                        }
                    });

                    // IDs -1 and 0 turn these rows into the add tile and the edit panel in
                    // getItemViewType; they carry no account data.
                    Comment addIcon = new Comment();
                    addIcon.ID = Long.valueOf(VIEW_ADD_ICON);
                    records.add(addIcon);

                    Comment edtPanel = new Comment();
                    edtPanel.ID = Long.valueOf(VIEW_EDIT_PANEL);
                    records.add(edtPanel);

                    // The adapter is replaced on the main thread, and only while the fragment
                    // still has an activity.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListAdapter.setMembers(records);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The object key comes from the room: FollowingID 3 and ID 5 give "file/3/sc5.jpg". On success
     * the local file is deleted, the resulting URL is written into coverUrlBox, and submit reads
     * it from there.
     */
    private void upload() {
        String objectKey = "file/" + room.FollowingID + "/sc" + room.ID + ".jpg";
        final TransferMgr mgr = new TransferMgr(getContext());
        mgr.upload(objectKey, imagePath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String localPath, String remotePath) {

                final File file = new File(localPath);
                if (file.exists()) {
                    file.delete();
                }

                // The public URL is built from the configured S3 domain and the returned remote
                // path.
                coverUrlBox.setText("http://" + TransferConfig.get().getS3Domain() + "/" + remotePath);
                submit();

            }

            @Override
            public void onFailure(Long id) {
            }
        });
    }

    /**
     * Sends ":^+" or ":^-" followed by the room ID to target 1037556; checking the box for room 5
     * sends ":^+5". The reply is not examined.
     */
    private void switchAlert(boolean isChecked) {
        EventProxy.getInstance().command(Long.valueOf(1037556L), ":^" + (isChecked ? "+" : "-") + room.ID, null, null, true, new CommandCallback() {
            @Override
            public void callback() {
            }
        });
    }

    /**
     * Sends only changed fields. The title goes out when it differs from room.Title, and the cover
     * URL when its box is non-empty. With neither, it returns without a request and the screen
     * stays open.
     */
    private void submit() {
        List<NameValue> params = NameValue.list();

        // Requires room.Title to be non-null, since equals is called on it.
        if (!room.Title.equals(nameBox.getText().toString())) {
            params.add(new NameValue("title", nameBox.getText().toString()));
        }
        if (!TextUtils.isEmpty(coverUrlBox.getText().toString())) {
            params.add(new NameValue("audiourl", coverUrlBox.getText().toString()));
        }

        if (params.size() == 0) {
            return;
        }

        LikeProxy.getInstance().likeApi(room.FollowingID, room.ID, params, new LikeCallback() {
            @Override
            public void callback(Like record) {
                if (ret == 1 && record != null) {
                    // Posted on the main looper, so listeners hear of the change even when this
                    // screen was left before the reply.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The returned record travels in UpdateRoomEvent, and then the host
                            // closes.
                            EventBus.getBus().post(new UpdateRoomEvent(record));
                            if (getActivity() != null) getActivity().finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs straight from the delete button, with no confirmation. On a reply with ret 1, and on
     * the main thread, it drops the cached room, posts DeleteRoomEvent and finishes the host.
     */
    private void delete() {
        EventProxy.getInstance().deleteItem(room.ID, 3, new BaseCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            LikeProxy.getInstance().removeCache(room.ID);
                            EventBus.getBus().post(new DeleteRoomEvent());
                            if (getActivity() != null) getActivity().finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Adapter over one flat list: real members, then the add placeholder, then the edit panel.
     */
    public class MemberListAdapter extends RecyclerView.Adapter<MemberViewHolder> {

        /**
         * Owned by the adapter; setMembers copies rows into it, while the span lookup and the add
         * tile read it directly.
         */
        List<Comment> members = new ArrayList<>();


        public MemberListAdapter() {
        }

        /**
         * Copies the given rows and redraws all of them; an empty list clears the grid.
         */
        public void setMembers(List<Comment> members) {
            this.members.clear();
            this.members.addAll(members);
            notifyDataSetChanged();
        }

        public void insertMember(Comment member) {

        }

        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The add tile and member tiles share the user_tile layout, and only the edit panel
            // uses update_room_panel; any other type also gets user_tile.
            int viewId = i == VIEW_ADD_ICON ? R.layout.user_tile
                    : i == VIEW_EDIT_PANEL ? R.layout.update_room_panel
                    : R.layout.user_tile;
            View view = LayoutInflater.from(getContext()).inflate(viewId, null, false);
            // The type is passed on so the holder sets itself up for it; creating the panel holder
            // runs initEditPanel.
            return new MemberViewHolder(view, i);
        }

        @Override
        public void onBindViewHolder(MemberViewHolder memberViewHolder, int i) {
            memberViewHolder.bindData(members.get(i));
        }


        @Override
        public int getItemCount() {
            return members.size();
        }

        @Override
        public int getItemViewType(int position) {

            final Comment member = members.get(position);
            // For example, ID 42 gives type 1, ID -1 gives -1 (add tile) and ID 0 gives 0 (edit
            // panel).
            return member.ID > 0 ? 1 : member.ID.intValue();
        }
    }

    /**
     * Holder for all three row kinds; itemType decides its setup and what a tap does.
     */
    public class MemberViewHolder extends RecyclerView.ViewHolder {

        public int itemType;
        public ImageView iconView;
        public TextView textView;
        /**
         * The row last bound. It stays null until bindData runs, and the click listener ignores
         * taps until then.
         */
        public Comment member;

        public MemberViewHolder(final View v, int type) {
            super(v);

            itemType = type;

            // The panel holder publishes its view in the shared panelView field and wires it
            // immediately, so the panel fields refer to the most recently created panel.
            if (type == VIEW_EDIT_PANEL) {
                panelView = v;
                initEditPanel();
            } else if (type == VIEW_ADD_ICON) {
                iconView = (ImageView) v.findViewById(R.id.icon);
                textView = (TextView) v.findViewById(R.id.text);

                // INVISIBLE rather than GONE keeps the text's space, so the add tile lines up with
                // the member tiles.
                textView.setVisibility(View.INVISIBLE);

                iconView.setImageResource(R.mipmap.add_cross_white);

                // 8dp padding shrinks the cross inside the tile, and the filter tints it black.
                final int dp8 = Util.dip2px(getContext(), 8);
                iconView.setPadding(dp8, dp8, dp8, dp8);
                iconView.setColorFilter(getResources().getColor(R.color.text_black));

                v.setOnClickListener(clickListener);
            } else {
                iconView = (ImageView) v.findViewById(R.id.icon);
                textView = (TextView) v.findViewById(R.id.text);
                // Member names are shown in italics.
                textView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                v.setOnClickListener(clickListener);
            }

        }

        /**
         * Placeholder rows (ID 0 or below) are stored but their views are left untouched. Real
         * members get their name and a face loaded by absolute account ID, with initials from the
         * first and last name and a background color chosen from the absolute row ID.
         */
        public void bindData(final Comment member) {

            this.member = member;

            if (this.member.ID > 0) {
                textView.setText(this.member.getAccountName());
                FaceLoader.load(getContext(), Math.abs(this.member.AccountID), Util.getShortName(this.member.m_FirstName, this.member.m_LastName), Util.getBackgroundColor(Math.abs(this.member.ID)), iconView.getLayoutParams().width, iconView);
            }

        }

        /**
         * The add tile opens SelectRoomActivity with request 17 and the IDs of every row,
         * including the -1 and 0 placeholders. Member tiles open the member's profile, and the
         * panel row does nothing.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (member == null) {
                    return;
                }
                if (itemType == VIEW_ADD_ICON) {
                    final long[] ids = new long[mListAdapter.members.size()];
                    for (int i = 0; i < mListAdapter.members.size(); i++) {
                        ids[i] = mListAdapter.members.get(i).ID;
                    }
                    SelectRoomActivity.pickRoom(RoomUpdateFragment.this.getActivity(), 17, ids);
                } else if (itemType != VIEW_EDIT_PANEL) {
                    ActivityHelper.goProfile(itemView.getContext(), member.AccountID);
                }
            }
        };
    }
}
