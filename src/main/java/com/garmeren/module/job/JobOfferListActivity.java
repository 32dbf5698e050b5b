package com.garmeren.module.job;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The offers made on one of the owner's jobs (type 28 comments: the price in hundredths in
 * PhotoID, a remark in Message). Accepting one gives the job to that worker: the job's OriginalID
 * becomes the worker's account and its SubType 1 (in progress).
 */
public class JobOfferListActivity extends DefaultActivity {
    private List<Comment> offers = new ArrayList<>();
    private Long chatId;

    public static void goJobOffer(Activity activity, List<Comment> offers, Integer cashPoints, Long chatId, Long followingId) {
        Intent intent = new Intent(activity, JobOfferListActivity.class);
        intent.putExtra("offers", new Gson().toJson(offers));
        intent.putExtra("cashPoints", cashPoints == null ? 0 : cashPoints);
        intent.putExtra("chatId", chatId);
        intent.putExtra("followingId", followingId);
        activity.startActivityForResult(intent, 28);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatId = getIntent().getLongExtra("chatId", 0);
        List<Comment> list = new Gson().fromJson(getIntent().getStringExtra("offers"), new TypeToken<List<Comment>>() {
        }.getType());
        if (list != null) {
            offers = list;
        }
        int budget = getIntent().getIntExtra("cashPoints", 0);
        setActionBarTitle(offers.size() + " " + getString(R.string.offered) + " / " + getString(R.string.usd) + " " + (budget / 100f));
        RecyclerView listView = new RecyclerView(this);
        listView.setId(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(new RecyclerView.Adapter<OfferHolder>() {
            @Override
            public OfferHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
                row.setPadding(padding, padding, padding, padding);
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new OfferHolder(row);
            }

            @Override
            public void onBindViewHolder(OfferHolder holder, int position) {
                holder.bind(offers.get(position));
            }

            @Override
            public int getItemCount() {
                return offers.size();
            }
        });
        setContentView(listView);
    }

    private void accept(final Comment offer) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("originalid", Math.abs(offer.AccountID)));
        params.add(new NameValue("subtype", 1));
        params.add(new NameValue("tmp", System.currentTimeMillis()));
        ChatProxy.getInstance().chatApi(null, chatId, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Toast.makeText(JobOfferListActivity.this, R.string.try_again, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private class OfferHolder extends RecyclerView.ViewHolder {
        private Comment offer;

        OfferHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(JobOfferListActivity.this, R.style.GarmerenDialog)
                            .setMessage(getString(R.string.accept) + " " + offer.getAccountName() + "?")
                            .setPositiveButton(R.string.confirm, (dialog, which) -> accept(offer))
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
            });
        }

        void bind(Comment offer) {
            this.offer = offer;
            int price = offer.PhotoID == null ? 0 : offer.PhotoID.intValue();
            String text = offer.getAccountName() + "  " + getString(R.string.usd) + " " + (price / 100f);
            if (!TextUtils.isEmpty(offer.Message)) {
                text += "\n" + offer.Message;
            }
            ((TextView) itemView).setText(text);
        }
    }
}
