package com.garmeren.android.utils.factory;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.HVViewPager;
import com.garmeren.module.cupid.holder.TextVoteHolder;
import com.garmeren.module.gram.GramCardHolder;
import com.garmeren.module.ibaa.holder.IbaaMessageViewHolder;
import com.garmeren.module.zorro.holder.HeaderAnswerHolder;
import com.garmeren.module.zorro.holder.TextCardHolder;
import com.garmeren.module.zorro.holder.VotePhotoHolder;

/**
 * The card of one chat in the card pagers, by the channel and the chat:
 * a news channel (IBAA) gets news cards; a quiz channel (StartUp 50 with "qb_source") timed
 * answer cards; a quiz or vote chat (Type 50) a picture vote when it has pictures, else a text
 * vote (cupid) or a text poll; everything else a picture/video card.
 */
public class CardHolderFactory {
    public static final int TYPE_QUIZ = 50;

    /**
     * The checks run in this order, and a chat that fits several gets the first card. So a news
     * channel wins over a quiz channel, and both win over the chat's own type. event may be null,
     * but chat must not be.
     */
    public CardDeforeHolder getHolder(HVViewPager pager, int position, Chat chat, Activity activity, ViewGroup container,
                                      Long channelId, Event event) {
        if (event != null && event.isIBAA()) {
            return new IbaaMessageViewHolder(activity, container, chat, event);
        }
        // Both the quiz start-up and the "qb_source" transfer info are needed. A quiz channel
        // without it falls through to the chat-type checks below.
        if (event != null && event.StartUp == Event.STARTUP_QUIZ && event.hasTransferInfo("qb_source")) {
            return new HeaderAnswerHolder(pager, position, activity, container, channelId, chat, event);
        }
        // Type is boxed, so the null check keeps the comparison from unboxing null.
        if (chat.Type != null && chat.Type == TYPE_QUIZ) {
            if (!TextUtils.isEmpty(chat.FileUrl)) {
                return new VotePhotoHolder(activity, container, channelId, chat);
            }
            if (isCupid(event)) {
                return new TextVoteHolder(activity, container, channelId, chat);
            }
            return new TextCardHolder(activity, container, channelId, chat);
        }
        return new GramCardHolder(activity, container, channelId, chat);
    }

    /**
     * True for a cupid profile event even with no app profile. Also true for app profile 70
     * whatever the event is, including a null one.
     */
    private static boolean isCupid(Event event) {
        return (event != null && event.isCupidProfile())
                || (AppConfiguration.get().appProfile != null && AppConfiguration.get().appProfile == 70);
    }
}
