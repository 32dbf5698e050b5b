package com.garmeren.android.widget.tooltips;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows tooltips over their buttons, one at most a button, and takes them away again: by the
 * caller (dismiss, findAndDismiss) or by a tap on the tip. The tip view's tag is the id that
 * dismiss takes (the id of the button it points at).
 */
public class ToolTipsManager {
    private static final long ANIMATION_DURATION = 300;

    public interface TipListener {
        void onTipDismissed(View anchorView, int anchorViewId, boolean byUser);
    }

    private final Map<Integer, View> tipsMap = new HashMap<>();
    private final Map<Integer, View> anchorsMap = new HashMap<>();
    private final TipListener listener;

    public ToolTipsManager(TipListener listener) {
        this.listener = listener;
    }

    public View show(ToolTip toolTip) {
        final View anchor = toolTip.getAnchorView();
        // A button without an id gets a generated one, since the id keys both maps and becomes the
        // tip's tag.
        if (anchor.getId() == View.NO_ID) {
            anchor.setId(View.generateViewId());
        }
        final int id = anchor.getId();
        // At most one tip per button: a second show returns the tip already shown and ignores the
        // new message.
        if (tipsMap.containsKey(id)) {
            return tipsMap.get(id);
        }
        ViewGroup root = toolTip.getRootView();
        int padding = Math.round(8 * root.getResources().getDisplayMetrics().density);
        TextView tipView = new TextView(toolTip.getContext());
        tipView.setText(toolTip.getMessage());
        tipView.setTextColor(Color.WHITE);
        tipView.setBackgroundColor(Color.argb(204, 0, 0, 0));
        tipView.setPadding(padding, padding / 2, padding, padding / 2);
        tipView.setTag(id);
        // Added invisible; place() measures and positions it before the popup animation starts.
        tipView.setVisibility(View.INVISIBLE);
        root.addView(tipView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Must follow addView: place() works in the root's coordinates and sets the translation
        // within it.
        place(tipView, toolTip);
        tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(id, true);
            }
        });
        tipsMap.put(id, tipView);
        anchorsMap.put(id, anchor);
        AnimationUtils.popup(tipView, ANIMATION_DURATION).start();
        return tipView;
    }

    private static void place(TextView tipView, ToolTip toolTip) {
        View anchor = toolTip.getAnchorView();
        int[] anchorXY = new int[2];
        int[] rootXY = new int[2];
        anchor.getLocationOnScreen(anchorXY);
        toolTip.getRootView().getLocationOnScreen(rootXY);
        // UNSPECIFIED lets the text take its natural size, so the offsets below use the tip's full
        // width and height.
        tipView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Button position relative to the root. For example, a button at screen x 300 in a root at
        // x 20 gives 280.
        int x = anchorXY[0] - rootXY[0];
        int y = anchorXY[1] - rootXY[1];
        if (toolTip.getAlign() == ToolTip.ALIGN_CENTER) {
            // Centres the tip: a button 100 wide under a tip 60 wide gives +20.
            x += (anchor.getWidth() - tipView.getMeasuredWidth()) / 2;
        } else if (toolTip.getAlign() == ToolTip.ALIGN_RIGHT) {
            // Right edges line up; a tip wider than the button gives a negative offset, which the
            // clamp below catches.
            x += anchor.getWidth() - tipView.getMeasuredWidth();
        }
        if (toolTip.getPosition() == ToolTip.POSITION_BELOW) {
            y += anchor.getHeight();
        } else {
            // Above: the tip's bottom edge sits on the button's top edge.
            y -= tipView.getMeasuredHeight();
        }
        // Clamped at 0 so a tip never starts left of or above the root's top-left corner.
        tipView.setTranslationX(Math.max(0, x));
        tipView.setTranslationY(Math.max(0, y));
    }

    /**
     * A dismissal by the caller; the listener gets byUser false.
     */
    public boolean dismiss(Integer tipId) {
        return dismiss(tipId, false);
    }

    private boolean dismiss(final Integer tipId, final boolean byUser) {
        // Both entries go before the animation, so a show for the same button during the popout
        // makes a new tip.
        final View tipView = tipsMap.remove(tipId);
        final View anchor = anchorsMap.remove(tipId);
        // For an unknown or already dismissed id this returns false and the listener is not
        // called.
        if (tipView == null) {
            return false;
        }
        AnimationUtils.popout(tipView, ANIMATION_DURATION, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The tip is removed only if it still has a parent.
                if (tipView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) tipView.getParent()).removeView(tipView);
                }
                if (listener != null) {
                    // Runs after the popout ends, so the listener sees the tip already gone.
                    listener.onTipDismissed(anchor, tipId, byUser);
                }
            }
        }).start();
        return true;
    }

    /**
     * Takes away the tip over this button, if one is shown.
     */
    public boolean findAndDismiss(View anchorView) {
        // A button without an id never had a tip shown, because show always gives it an id first.
        return anchorView.getId() != View.NO_ID && dismiss(anchorView.getId(), false);
    }
}
