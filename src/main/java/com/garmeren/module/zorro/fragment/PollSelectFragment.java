/*
 * Shows two buttons that let the user pick the photo or text variant of a question, then tells the
 * rest of the screen which editor to open by posting a ZorroChangeFragmentEvent on the shared
 * EventBus. The question kind given to newInstance (FRAGMENT_QUZI or FRAGMENT_POLL) sets the
 * button labels and decides which of the four editor codes each click posts. The fragment
 * registers on the bus when its view is built and unregisters when that view is destroyed.
 */
package com.garmeren.module.zorro.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.zorro.event.ZorroChangeFragmentEvent;

public class PollSelectFragment extends Fragment {
    /**
     * Question kinds passed to newInstance and compared against fragmentFlag.
     */
    public static int FRAGMENT_QUZI = 10;//Quzi类型的question
    public static int FRAGMENT_POLL = 20;//Poll类型的question

    /**
     * Editor codes carried by the ZorroChangeFragmentEvent; each click handler picks one from the
     * question kind and the button pressed.
     */
    public static int FRAGMENT_TEXT_PULL = 0;//文字选择的Poll
    public static int FRAGMENT_PHOTO_PULL = 1;//图片选择的Poll
    public static int FRAGMENT_TEXT_QUZI = 2;//文字选择的Quzi
    public static int FRAGMENT_PHOTO_QUZI = 3;//图片选择的Quzi

    private FontTextView photoBtn, textBtn;
    private int fragmentFlag;
    /**
     * Editor code chosen by the latest click, overwritten on every click.
     */
    private int flag;

    public static PollSelectFragment newInstance(int flag) {
        Bundle args = new Bundle();
        PollSelectFragment fragment = new PollSelectFragment();
        // The question kind goes straight into the field; the arguments bundle stays empty.
        fragment.fragmentFlag = flag;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pull_select, parent, false);
        EventBus.getBus().register(this);
        photoBtn = view.findViewById(R.id.photo_poll_btn);
        textBtn = view.findViewById(R.id.text_poll_btn);

        // Any value other than these two keeps the labels from the layout.
        if (fragmentFlag == FRAGMENT_QUZI) {
            photoBtn.setText("Photo Quzi");
            textBtn.setText("Text Quzi");
        } else if (fragmentFlag == FRAGMENT_POLL) {
            photoBtn.setText("Photo Poll");
            textBtn.setText("Text Poll");
        }

        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only FRAGMENT_QUZI gives the quiz code; every other kind takes the poll branch,
                // so the photo button posts 3 for a quiz and 1 otherwise.
                if (fragmentFlag == FRAGMENT_QUZI) {
                    flag = FRAGMENT_PHOTO_QUZI;
                } else {
                    flag = FRAGMENT_PHOTO_PULL;
                }
                EventBus.getBus().post(new ZorroChangeFragmentEvent(flag));
            }
        });

        textBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same choice for the text button: 2 for a quiz, 0 otherwise.
                if (fragmentFlag == FRAGMENT_QUZI) {
                    flag = FRAGMENT_TEXT_QUZI;
                } else {
                    flag = FRAGMENT_TEXT_PULL;

                }
                EventBus.getBus().post(new ZorroChangeFragmentEvent(flag));
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register in onCreateView, so each built view holds one registration.
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
