/*
 * Shows one on-chain story as a header above its comments, with a composer to post a text comment,
 * an image comment, or both. The story fields passed to newInstance are stored on the instance,
 * and refresh asks ChainUtil.getComments for the comments under the contract and cid. It builds a
 * list of the story as a header Chat, then the comments, then one footer marker. The path the
 * photo picker returns is kept in the tag of ivLocalImage, and that tag decides how a send goes.
 * With no tag the comment JSON goes straight to ChainUtil.sendComment; with a tag the image is
 * uploaded through TransferMgr first and its URL is added to the JSON. A successful send resets
 * the composer and reloads the list.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.fragments.helper.JustViewHolder;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.ExtraObject;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.holder.ItemCommentViewHolder;
import com.garmeren.module.eos.holder.ItemHeaderHotViewHolder;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EosStoryItemDetailFragment extends Fragment {
    private View contentView;
    private FragmentActivity activity;
    private RelativeLayout rlChooseView;
    private ImageView ivAddImg, ivDelImg;
    private ImageView ivLocalImage, ivSend;
    private EditText edtMessage;
    private RecyclerView rlList;
    private SwipeRefreshLayout refreshLayout;
    private long accountId;
    private String accountName;
    private String contractName;
    private String url;
    private String cid;
    private Double radius;
    private String message;
    private FootView footView;

    private StoryDetailAdapter listAdapter;

    /**
     * The parameters go straight into fields instead of the arguments bundle, which stays empty.
     */
    public static EosStoryItemDetailFragment newInstance(String contractName, long accountId, String accountName, String cid, Double radius, String url, String message) {
        EosStoryItemDetailFragment f = new EosStoryItemDetailFragment();
        Bundle args = new Bundle();
        f.accountId = accountId;
        f.accountName = accountName;
        f.contractName = contractName;
        f.url = url;
        f.cid = cid;
        f.radius = radius;
        f.message = message;
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_eos_story_item, container, false);
        activity = getActivity();
        init();
        return contentView;
    }

    /**
     * initView creates listAdapter and refreshLayout, which refresh needs, so it must run before
     * the first load.
     */
    private void init() {
        initView();
        initListener();
        refresh(true);
    }

    private void initListener() {
        ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With text, the send is text-only if no photo is picked and goes through an
                // upload if one is. With empty text, only a picked photo is sent, and if there is
                // neither, nothing happens.
                if (!TextUtils.isEmpty(edtMessage.getText().toString())) {
                    String pvk = PersistStorage.getStorage("eos_keys" + "_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                    // A null tag means no photo was picked or the picked one was removed.
                    if (ivLocalImage.getTag() == null) {
                        EosHotNewsBean hotNewsBean = new EosHotNewsBean();
                        hotNewsBean.setCreate_time(System.currentTimeMillis());
                        hotNewsBean.setDescription(edtMessage.getText().toString());
                        Gson gson = new Gson();
                        String jsonMsg = gson.toJson(hotNewsBean);
                        // The comment uses type "0", the story's cid as target, the current EOS
                        // account name as title and an empty extra.
                        sendComment(contractName, "0", cid, AppConfiguration.get().EOS_ACCOUNT_NAME, jsonMsg, "", pvk);
                    } else {
                        postImageResource(ivLocalImage.getTag().toString(), pvk);
                    }
                } else {
                    if (ivLocalImage.getTag() != null) {
                        String pvk = PersistStorage.getStorage("eos_keys" + "_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                        postImageResource(ivLocalImage.getTag().toString(), pvk);
                    }
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });

        ivAddImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen photo comes back through onActivityResult, which stores its path in
                // the tag.
                PickPhotoActivity.pickPhoto(activity, 1);
            }
        });

        ivDelImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the tag makes the next send text-only.
                ivLocalImage.setTag(null);
                rlChooseView.setVisibility(View.GONE);
            }
        });
    }

    private void sendComment(String contractName, String cType, String cid, String cTitle, String cMsg, String extra, String pvk) {
        ChainUtil.sendComment(contractName, cType, cid, cTitle, cMsg, extra, pvk, new StateCallback() {
            @Override
            public void callback(boolean state) {
                // On success the composer is emptied, the photo is dropped and the list reloads,
                // so the new comment appears.
                if (state) {
                    edtMessage.clearFocus();
                    ivLocalImage.setTag(null);
                    rlChooseView.setVisibility(View.GONE);
                    edtMessage.setText("");
                    refresh(true);
                    Toast.makeText(activity, "success", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void postImageResource(String resourceUrl, final String pvk) {
        // The upload key is unique per account and millisecond, so for account 42 at time 1000 it
        // is "flash/42/sc42-1000.jpg".
        final String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + AppConfiguration.get().ACCOUNT_ID + "-" + System.currentTimeMillis() + ".jpg";
        TransferMgr mgr = new TransferMgr(activity);
        mgr.upload(key, resourceUrl, new TransferUploadListener() {

            @Override
            public void onSuccess(Long transferID, String localPath, final String pathURL) {
                // The local file the upload read from is deleted once the upload succeeds.
                File oldfile = new File(localPath);
                if(oldfile.exists()){
                    oldfile.delete();
                }
                // This work runs on the UI thread because it reads edtMessage and the send
                // callback updates views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The public image URL is the S3 domain joined with the path returned by
                        // the upload.
                        String realUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + pathURL;
                        EosHotNewsBean hotNewsBean = new EosHotNewsBean();
                        hotNewsBean.setCreate_time(System.currentTimeMillis());
                        // The text is read at upload time, so text typed during the upload goes
                        // into the comment.
                        hotNewsBean.setDescription(edtMessage.getText().toString());
                        hotNewsBean.setImage_url(realUrl);
                        Gson gson = new Gson();
                        String jsonMsg = gson.toJson(hotNewsBean);
                        sendComment(contractName, "0", cid, AppConfiguration.get().EOS_ACCOUNT_NAME, jsonMsg, "", pvk);
                    }
                });
            }

            @Override
            public void onFailure(Long transferID) {
                Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void refresh(boolean refresh) {
        // The tile width is the shorter screen side, so a 1080 by 1920 screen gives 1080 in either
        // orientation.
        int height = SystemUtil.getScreenHeight(activity);
        int width = SystemUtil.getScreenWidth(activity);
        int s = height;
        if (width < height) {
            s = width;
        }
        listAdapter.setTileWidth(s);

        ChainUtil.getComments(contractName, cid, true, "60", 999, new ChainListCallback() {
            @Override
            public void callback(boolean state, List<Chat> description) {
                // The spinner stops in both outcomes, and on failure the list keeps what it showed
                // before.
                refreshLayout.setRefreshing(false);
                if (state) {
                    List<Entry> list = new ArrayList<Entry>();
                    // The story itself is shown as the header item above its comments
                    Chat fakeChat = new Chat();
                    fakeChat.AccountID = accountId;
                    fakeChat.Message = message;
                    fakeChat.m_FirstName = accountName;
                    fakeChat.Radius = radius;
                    fakeChat.Title = cid;
                    // ExtraInfo tags the header entry with the contract it belongs to.
                    fakeChat.ExtraInfo = "#onchain=" + contractName;
                    // The story URL is sorted by its ending: "jpg", "png" or "img" becomes
                    // FileUrl, "mp4" becomes PageUrl, and any other non-empty URL becomes
                    // tag_Action. For example, "clip.mp4" sets only PageUrl, and an empty URL sets
                    // none of them.
                    if (!TextUtils.isEmpty(url) && (url.endsWith("jpg") || url.endsWith("png") || url.endsWith("img"))) {
                        fakeChat.FileUrl = url;
                    } else if (!TextUtils.isEmpty(url) && url.endsWith("mp4")) {
                        fakeChat.PageUrl = url;
                    } else if (!TextUtils.isEmpty(url)) {
                        fakeChat.tag_Action = url;
                    }
                    list.add(fakeChat);
                    list.addAll(description);
                    // The list always holds at least the header, so appendData always takes it and
                    // replaces the old contents.
                    listAdapter.appendData(list);
                }
            }
        });
    }

    private void initView() {
        ivSend = (ImageView) contentView.findViewById(R.id.iv_send);
        rlChooseView = (RelativeLayout) contentView.findViewById(R.id.rl_choose_view);
        ivLocalImage = (ImageView) contentView.findViewById(R.id.iv_local_image);
        ivDelImg = (ImageView) contentView.findViewById(R.id.iv_del_img);
        ivAddImg = (ImageView) contentView.findViewById(R.id.iv_add_img);
        edtMessage = (EditText) contentView.findViewById(R.id.edt_message);
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.refresh_pull_down_view);
        rlList = (RecyclerView) contentView.findViewById(R.id.rl_list);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rlList.setLayoutManager(manager);
        rlList.addItemDecoration(new DividerDecoration(getActivity()));
        listAdapter = new StoryDetailAdapter();
        rlList.setAdapter(listAdapter);
        footView = new FootView(getActivity());
        footView.getContentView();
        // The footer's view is built once and kept on footObject, where the adapter reuses it for
        // the footer row.
        footObject.contentView = footView.getContentView();
    }

    /**
     * Holds the entries from refresh, with the header at position 0 and footObject always last
     * after appendData.
     */
    private class StoryDetailAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final int ITEMVIEWTYPE_TYPE_HEADER_HOT = 5;
        private static final int ITEMVIEWTYPE_COMMENT_NORMAL = 6;
        private static final int ITEMVIEWTYPE_FOOT_VIEW = 8;

        List<Entry> datas = new ArrayList<Entry>();
        private int tileWidth;

        /**
         * An empty list is ignored and the old rows stay. A non-empty list replaces everything and
         * is followed by the single footer marker.
         */
        public void appendData(List<Entry> list) {
            if (list.size() > 0) {
                datas.clear();
                datas.addAll(list);
                datas.add(footObject);
                notifyDataSetChanged();
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;

            switch (viewType) {
                case ITEMVIEWTYPE_TYPE_HEADER_HOT:
                    holder = new ItemHeaderHotViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_eos_hot_header, parent, false));
                    break;
                case ITEMVIEWTYPE_COMMENT_NORMAL:
                    holder = new ItemCommentViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_eos_hot_comment, parent, false));
                    break;
                case ITEMVIEWTYPE_FOOT_VIEW:
                    // The same footer view is reused because the list has only one footer entry.
                    holder = new JustViewHolder(footObject.contentView);
                    break;
                default:
                    break;
            }
            if (null != holder) {
                // Each holder gets the adapter and the activity before it binds any data.
                holder.setAdapter(listAdapter);
                holder.setActivity(getActivity());
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // The current tile width is passed on every bind, so rows laid out again after a
            // configuration change pick up the new width.
            holder.setTileWidth(tileWidth);
            holder.bindData(datas.get(position));
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }

        @Override
        public int getItemViewType(int position) {
            Entry e = datas.get(position);
            // A Chat counts as the header only at position 0, and any Chat further down is shown
            // as a comment.
            if (position == 0 && e instanceof Chat) {
                return ITEMVIEWTYPE_TYPE_HEADER_HOT;
            }
            if(e instanceof FootObject){
                return ITEMVIEWTYPE_FOOT_VIEW;
            }
            return ITEMVIEWTYPE_COMMENT_NORMAL;
        }

        public void setTileWidth(int tileWidth) {
            this.tileWidth = tileWidth;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes the screen sides, so the width is worked out again and every row
        // rebinds.
        int height = SystemUtil.getScreenHeight(getActivity());
        int width = SystemUtil.getScreenWidth(getActivity());
        int s = height;
        if (width < height) {
            s = width;
        }
        listAdapter.setTileWidth(s);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * This is the one footer marker, and the adapter finds it with an instanceof check.
     */
    public FootObject footObject = new FootObject();
    private class FootObject extends ExtraObject {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2 with RESULT_OK is handled, and any other result leaves the picked
        // photo as it was.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            String[] paths = data.getStringArrayExtra("photos");
            // Only the first returned path is used. It is stored as the tag, shown center-cropped
            // at the preview's layout size, and the preview panel is made visible.
            if (paths.length > 0) {
                String imagePath = paths[0];
                ivLocalImage.setTag(imagePath);
                Picasso.with(activity).load(new File(imagePath)).resize(ivLocalImage.getLayoutParams().width, ivLocalImage.getLayoutParams().height).centerCrop().into(ivLocalImage);
                rlChooseView.setVisibility(View.VISIBLE);
            }
        }
    }
}
