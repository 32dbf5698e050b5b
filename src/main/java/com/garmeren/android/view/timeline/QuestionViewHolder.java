/*
 * Binds a chat item that carries a question to a timeline row, showing the chat's title, and hands
 * the bound chat to the inherited forChat handler when the row is tapped.
 */
package com.garmeren.android.view.timeline;

import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.sat.Answer;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

public class QuestionViewHolder extends BaseViewHolder<Chat> {

    private FontTextView tvDate, tvTitle;
    private RoundedImageView imgQuestionDifficulty, imgQuestionType;
    /**
     * Holds the last chat passed to bindData; the click listener reads it when tapped, so a tap
     * before any bind passes null.
     */
    public Chat chat;

    Gson mgson;

    public QuestionViewHolder(View itemView) {
        super(itemView);
        tvDate=(FontTextView) itemView.findViewById(R.id.tv_time);
        tvTitle=(FontTextView) itemView.findViewById(R.id.tv_title);
        imgQuestionType=(RoundedImageView)itemView.findViewById(R.id.img_question_type);
        imgQuestionDifficulty=(RoundedImageView)itemView.findViewById(R.id.img_question);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forChat(chat);
            }
        });
    }


    @Override
    public void bindData(Chat data) {
        this.chat=data;
        mgson=new Gson();
        // Parses the chat's message text as JSON into an Answer object.
        Answer an=mgson.fromJson(chat.Message.toString(),Answer.class);
        tvTitle.setText(chat.Title);
    }

    @Override
    public void setTileWidth(int tileWidth) {

    }


    /**
     * Adds nothing of its own to the base single-click behaviour.
     */
    @Override
    public void onSingleClicked() {
        super.onSingleClicked();
    }
}
