package com.garmeren.module.wepro.holder;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.module.wepro.activity.WeproEditActivity;

import java.util.List;

/**
 * The links section: LinkedIn, website and publication, each a comment of the section (photo id
 * 10, 11, 12). On the user's own profile a tap on a row edits that link.
 */
public class WeproProfileLinkHolder extends WeproProfileNormalHolder {
    /**
     * Entry i is the photo id of linkViews[i]: 10 LinkedIn, 11 website, 12 publication.
     */
    private static final int[] PHOTO_IDS = {10, 11, 12};
    private final TextView[] linkViews = new TextView[3];

    public WeproProfileLinkHolder(View itemView) {
        super(itemView);
        linkViews[0] = (TextView) itemView.findViewById(R.id.wepro_link_linkedin);
        linkViews[1] = (TextView) itemView.findViewById(R.id.wepro_link_website);
        linkViews[2] = (TextView) itemView.findViewById(R.id.wepro_link_publication);
        for (int i = 0; i < linkViews.length; i++) {
            final int photoId = PHOTO_IDS[i];
            linkViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOwn()) {
                        edit(photoId);
                    }
                }
            });
        }
        // Replaces the base listener, so the edit button opens the link editor on the LinkedIn
        // row.
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat != null) {
                    edit(PHOTO_IDS[0]);
                }
            }
        });
    }

    @Override
    public void bindData(final Chat data) {
        super.bindData(data);
        // Cleared first so a reused row shows no links of its previous section while the comments
        // load.
        for (TextView view : linkViews) {
            view.setText("");
        }
        CommentProxy.getInstance().getList(data.FollowingID, data.ID, 6, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                // The holder may have been rebound to another section meanwhile; a result for the
                // old one is dropped.
                if (mActivity == null || comments == null || chat != data) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (Comment comment : comments) {
                            for (int i = 0; i < PHOTO_IDS.length; i++) {
                                // Comments without a photo id are skipped. When two comments share
                                // a photo id, the later one shows.
                                if (comment.PhotoID != null && comment.PhotoID == PHOTO_IDS[i]) {
                                    linkViews[i].setText(comment.getContent());
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    protected int style() {
        return WeproEditActivity.STYLE_LINK;
    }
}
