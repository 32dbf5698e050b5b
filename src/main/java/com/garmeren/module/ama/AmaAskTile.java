/*
 * Shows the question-entry row at the top of another user's AMA list. bindData turns the Event's
 * two price fields from hundredths into a hint on the input box, and clicks only post events on
 * the shared EventBus. setPoint2 can replace the reward figure on the tip line after binding.
 */
package com.garmeren.module.ama;

import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class AmaAskTile extends BaseViewHolder<Event> {

    private EditText questionContentBox;
    private TextView questionHelpTip;
    private View submitBtn;

    private Event profile;

    public AmaAskTile(View itemView) {
        super(itemView);
        questionContentBox = (EditText)itemView.findViewById(R.id.question_content_box);
        questionHelpTip = (TextView)itemView.findViewById(R.id.question_help_tip);
        submitBtn = itemView.findViewById(R.id.submit_btn);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input is ignored. Otherwise the text goes out once as a
                // SubmitQuestionEvent, and the box is then cleared so a second tap has nothing to
                // resend.
                if(!TextUtils.isEmpty(questionContentBox.getText().toString())) {
                    EventBus.getBus().post(new SubmitQuestionEvent(questionContentBox.getText().toString()));
                    questionContentBox.setText("");
                    SystemUtil.hideSoftKeyboard(questionContentBox);
                }
            }
        });

        questionHelpTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tip tap posts GoSetPointEvent with 1, while AmaSetTile's button posts it
                // with 0, so receivers can tell the two sources apart.
                EventBus.getBus().post(new GoSetPointEvent(1));
            }
        });
    }

    @Override
    public void bindData(Event data) {
        profile = data;
        // The priced hint is used when either price is positive. Each positive field is divided by
        // 100 as a Float. For example, m_PointsAMA 250 gives "2.5" followed by the cny string; a
        // zero field leaves its part empty.
        if (profile.m_PointsAMA > 0 || profile.m_CashPointsAMA > 0) {

            String point = "";
            String cny = "";
            if (profile.m_PointsAMA > 0) {
                Float fen = new Float(profile.m_PointsAMA);
                cny = (fen / 100) + itemView.getContext().getString(R.string.cny);
            }

            String usd = "";
            if (profile.m_CashPointsAMA > 0) {
                Float fen = new Float(profile.m_CashPointsAMA);
                usd = (fen / 100) + itemView.getContext().getString(R.string.usd);
            }

            if (!TextUtils.isEmpty(cny)) {
                point += cny;
            }
            if (!TextUtils.isEmpty(usd)) {
                // The "or" separator is inserted only when a CNY part is already present, so a
                // USD-only price has no leading "or".
                if (!TextUtils.isEmpty(point)) {
                    point += itemView.getContext().getResources().getString(R.string.or);
                }

                point += usd;
            }

            // Util.getColorSpan combines the price text with the prompt string using icon_red, and
            // the result becomes the box's hint rather than its text.
            SpannableString builder = Util.getColorSpan(itemView.getResources(), point, itemView.getContext().getString(R.string.type_your_question_spend), R.color.icon_red);
            questionContentBox.setHint(builder);
        } else {
            questionContentBox.setHint(itemView.getContext().getString(R.string.type_your_question));
            questionHelpTip.setText(itemView.getContext().getString(R.string.free_public_question));
        }

        // This runs after both branches, so the tip line always ends up showing the reward text
        // with 100 and the diamond icon until setPoint2 is called.
        Util.setRichTextIcon(questionHelpTip, itemView.getContext().getString(R.string.public_question_get_money), "100", R.mipmap.diamond);
    }

    public void setPoint2(int pointValue) {
        Util.setRichTextIcon(questionHelpTip, itemView.getContext().getString(R.string.public_question_get_money), "" + pointValue, R.mipmap.diamond);
    }

    /**
     * The ask row ignores the width; AmaListAdapter makes this tile span the full grid width
     * instead.
     */
    @Override
    public void setTileWidth(int width) {

    }
}
