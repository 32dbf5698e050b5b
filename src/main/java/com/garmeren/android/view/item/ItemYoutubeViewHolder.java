package com.garmeren.android.view.item;

import android.net.Uri;
import android.view.View;

import com.garmeren.android.model.Chat;

/**
 * A YouTube item (its PageUrl a youtu.be link): the video played in the page through YouTube's
 * embedded player.
 */
public class ItemYoutubeViewHolder extends ItemFilePdfViewHolder {

    public ItemYoutubeViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected String viewerUrl(Chat chat) {
        // No link means nothing to embed.
        if (chat.PageUrl == null) {
            return null;
        }
        // Short links carry the id as the last path segment. A "v" query parameter wins over it,
        // so "watch?v=abc" gives abc.
        Uri uri = Uri.parse(chat.PageUrl);
        String id = uri.getLastPathSegment();
        if (uri.getQueryParameter("v") != null) {
            id = uri.getQueryParameter("v");
        }
        // The link itself is used when no id can be found.
        return id == null ? chat.PageUrl : "https://www.youtube.com/embed/" + id;
    }
}
