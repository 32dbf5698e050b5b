package com.garmeren.android.view.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;

/**
 * The "just for you" switch over a channel's list. A channel whose transferinfo has "JFY" (the
 * command of its picks for the user) shows two toggles, all and for you; a tap hands the command
 * to load to the callback (":" for all). Other channels hide the bar.
 */
public class JfyToggleBar extends LinearLayout {
    public static final String ALL_COMMAND = ":";

    public interface Callback {
        void callback(String command);
    }

    private TextView allView;
    private TextView jfyView;
    private Callback callback;
    private String jfyCommand;

    public JfyToggleBar(Context context) {
        super(context);
    }

    public JfyToggleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the two toggles from scratch; removeAllViews keeps a second call from adding a second
     * pair. The bar stays hidden until setData finds a JFY command.
     */
    public void initView() {
        removeAllViews();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setVisibility(GONE);
        allView = addToggle(getContext().getString(R.string.jfy_all));
        jfyView = addToggle(getContext().getString(R.string.jfy_for_you));
        allView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(false);
            }
        });
        jfyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(true);
            }
        });
    }

    private TextView addToggle(String text) {
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(padding * 2, padding, padding * 2, padding);
        // Zero width with weight 1, so the two toggles split the bar evenly.
        addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return view;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setData(Event event) {
        // Builds the toggles on first use, so setData works without an earlier initView.
        if (allView == null) {
            initView();
        }
        // Overwritten on every call, so a channel without JFY never keeps the previous channel's
        // command.
        jfyCommand = event != null ? event.getTransferInfo("JFY") : null;
        // A null or empty command hides the bar.
        if (jfyCommand == null || jfyCommand.length() == 0) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // Each new channel starts on all, without calling back.
        mark(false);
    }

    private void select(boolean jfy) {
        // A tap on the toggle already on does nothing, so the callback fires only on a change.
        if (jfy == jfyView.isSelected()) {
            return;
        }
        mark(jfy);
        if (callback != null) {
            // For you sends the channel's own JFY command; all sends ":".
            callback.callback(jfy ? jfyCommand : ALL_COMMAND);
        }
    }

    /**
     * Keeps the selected flags and colours in step: the chosen toggle in the bar tint, the other
     * in the light foreground.
     */
    private void mark(boolean jfy) {
        allView.setSelected(!jfy);
        jfyView.setSelected(jfy);
        int on = getResources().getColor(R.color.barTint);
        int off = getResources().getColor(R.color.foreLight);
        allView.setTextColor(jfy ? off : on);
        jfyView.setTextColor(jfy ? on : off);
    }
}
