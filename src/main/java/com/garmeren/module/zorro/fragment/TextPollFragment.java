/*
 * Collects a text question, an optional description and up to four options, and posts them in a
 * TextPreviewFragmentEvent on the shared EventBus when the next button is pressed. fragmentFla
 * from newInstance decides whether radio images for picking a correct answer are shown, and
 * selection decides how many option rows stay visible. Tapping a radio image stores that option's
 * text as the answer and marks it as the chosen one. The next button checks the question, and
 * checks the answer only when fragmentFla is 2, before posting. The fragment registers on the bus
 * in onCreateView and unregisters in onDestroy.
 */
package com.garmeren.module.zorro.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.widget.FontEditText;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.zorro.event.TextPreviewFragmentEvent;
import com.makeramen.roundedimageview.RoundedImageView;

public class TextPollFragment extends Fragment {
    private static final String TAG = TextPollFragment.class.getSimpleName();
    /**
     * Codes compared against fragmentFla; only POLL_TEXT is tested, and it hides the radio images.
     */
    private static final int POLL_TEXT = 0;
    private static final int QUZI_TEXT = 1;

    private int flag = QUZI_TEXT;
    private int selection;
    private FontEditText questionEdit, descriptionEdit;
    private FontEditText option1Edit, option2Edit, option3Edit, option4Edit;
    private RelativeLayout rl1, rl2, rl3, rl4;
    private RoundedImageView selectImage1, selectImage2, selectImage3, selectImage4;
    private FontTextView nextBtn;
    /**
     * Holds POLL_TEXT until newInstance or the arguments set it.
     */
    private int fragmentFla = POLL_TEXT;
    private String question;
    private String description;
    private String option1;
    private String option2;
    private String option3;
    private String option4;
    /**
     * Trimmed text of the last option picked through a radio image; it is null until an option is
     * picked and may still be null when the next button is pressed.
     */
    private String answer = null;


    /**
     * fragmentFla and selection are also kept in the arguments, so they are restored after
     * recreation.
     */
    public static TextPollFragment newInstance( int fragmentFla, int selection) {
        Bundle args = new Bundle();
        args.putInt("fragmentFla", fragmentFla);
        args.putInt("selection", selection);
        TextPollFragment fragment = new TextPollFragment();
        fragment.setArguments(args);
        fragment.fragmentFla = fragmentFla;
        fragment.selection = selection;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // The current field values serve as defaults, so a missing key keeps what newInstance
            // set.
            fragmentFla = args.getInt("fragmentFla", fragmentFla);
            selection = args.getInt("selection", selection);
        }
        View view = inflater.inflate(R.layout.fragment_text_pull, parent, false);
        EventBus.getBus().register(this);
        initView(view);
        return view;
    }

    private void initView(View view) {
        rl1 = view.findViewById(R.id.rl1);
        rl2 = view.findViewById(R.id.rl2);
        rl3 = view.findViewById(R.id.rl3);
        rl4 = view.findViewById(R.id.rl4);
        selectImage1 = view.findViewById(R.id.select_image1);
        selectImage2 = view.findViewById(R.id.select_image2);
        selectImage3 = view.findViewById(R.id.select_image3);
        selectImage4 = view.findViewById(R.id.select_image4);
        questionEdit = view.findViewById(R.id.question_text_pull_et);
        descriptionEdit = view.findViewById(R.id.description_text_pull_et);
        option1Edit = view.findViewById(R.id.option1_text_pull_et);
        option2Edit = view.findViewById(R.id.option2_text_pull_et);
        option3Edit = view.findViewById(R.id.option3_text_pull_et);
        option4Edit = view.findViewById(R.id.option4_text_pull_et);
        nextBtn = view.findViewById(R.id.next_btn);

        // selection is the number of option rows to keep: 1, 2 or 3 hide the rows after it, and
        // any other value leaves all four visible.
        if (selection == 1) {
            rl2.setVisibility(View.GONE);
            rl3.setVisibility(View.GONE);
            rl4.setVisibility(View.GONE);
        } else if (selection == 2) {
            rl3.setVisibility(View.GONE);
            rl4.setVisibility(View.GONE);
        } else if (selection == 3) {
            rl4.setVisibility(View.GONE);
        }

        // POLL_TEXT hides all four radio images; any other value, including 2, shows them.
        if (fragmentFla == POLL_TEXT) {
            selectImage1.setVisibility(View.GONE);
            selectImage2.setVisibility(View.GONE);
            selectImage3.setVisibility(View.GONE);
            selectImage4.setVisibility(View.GONE);
        } else {
            selectImage1.setVisibility(View.VISIBLE);
            selectImage2.setVisibility(View.VISIBLE);
            selectImage3.setVisibility(View.VISIBLE);
            selectImage4.setVisibility(View.VISIBLE);
        }

        selectImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty option cannot be picked: the toast shows and the previous answer stays.
                // Otherwise the tapped image becomes radiobutton1 and the other three
                // radiobutton2, so the four images act as one single-choice group.
                if (!TextUtils.isEmpty(option1Edit.getText().toString().trim())) {
                    answer = option1Edit.getText().toString().trim();
                    selectImage1.setImageResource(R.mipmap.radiobutton1);
                    selectImage2.setImageResource(R.mipmap.radiobutton2);
                    selectImage3.setImageResource(R.mipmap.radiobutton2);
                    selectImage4.setImageResource(R.mipmap.radiobutton2);
                } else {
                    Toast.makeText(getActivity(), R.string.vote_info1, Toast.LENGTH_LONG).show();
                }
            }
        });
        // The handlers for options 2 to 4 repeat the first, each marking only its own image and
        // storing its own option text.
        selectImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(option2Edit.getText().toString().trim())) {
                    answer = option2Edit.getText().toString().trim();
                    selectImage1.setImageResource(R.mipmap.radiobutton2);
                    selectImage2.setImageResource(R.mipmap.radiobutton1);
                    selectImage3.setImageResource(R.mipmap.radiobutton2);
                    selectImage4.setImageResource(R.mipmap.radiobutton2);
                } else {
                    Toast.makeText(getActivity(), R.string.vote_info1, Toast.LENGTH_LONG).show();

                }
            }
        });
        selectImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(option3Edit.getText().toString().trim())) {
                    answer = option3Edit.getText().toString().trim();
                    selectImage1.setImageResource(R.mipmap.radiobutton2);
                    selectImage2.setImageResource(R.mipmap.radiobutton2);
                    selectImage3.setImageResource(R.mipmap.radiobutton1);
                    selectImage4.setImageResource(R.mipmap.radiobutton2);
                } else {
                    Toast.makeText(getActivity(), R.string.vote_info1, Toast.LENGTH_LONG).show();
                }
            }
        });
        selectImage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(option4Edit.getText().toString().trim())) {
                    answer = option4Edit.getText().toString().trim();
                    selectImage1.setImageResource(R.mipmap.radiobutton2);
                    selectImage2.setImageResource(R.mipmap.radiobutton2);
                    selectImage3.setImageResource(R.mipmap.radiobutton2);
                    selectImage4.setImageResource(R.mipmap.radiobutton1);
                } else {
                    Toast.makeText(getActivity(), R.string.vote_info1, Toast.LENGTH_LONG).show();
                }
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty or blank question stops here with vote_info3, and nothing is posted.
                if (!TextUtils.isEmpty(questionEdit.getText().toString().trim())) {
                    question = questionEdit.getText().toString().trim();
                    // The description may be empty and is passed on as it is.
                    description = descriptionEdit.getText().toString().trim();
                    // Options and the picked answer are trimmed and lowercased alike, so the
                    // preview finds the answer among the options. Editing an option after picking
                    // it still leaves the old answer text.
                    option1 = option1Edit.getText().toString().trim().toLowerCase();
                    // Rows hidden by selection are still read, so any text left in them is posted
                    // too.
                    option2 = option2Edit.getText().toString().trim().toLowerCase();
                    option3 = option3Edit.getText().toString().trim().toLowerCase();
                    option4 = option4Edit.getText().toString().trim().toLowerCase();
                    if (answer != null) answer = answer.toLowerCase();

                    // a text quiz needs a chosen answer before preview
                    if (fragmentFla == 2) {
                        if (!TextUtils.isEmpty(answer)) {
                            EventBus.getBus().post(new TextPreviewFragmentEvent(fragmentFla, question, description,
                                    option1, option2, option3, option4, answer));
                        } else {
                            Toast.makeText(getActivity(), R.string.vote_info1, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Any fragmentFla other than 2 posts without checking the answer. For
                        // example, a poll where no image was tapped sends an answer of null.
                        EventBus.getBus().post(new TextPreviewFragmentEvent(fragmentFla, question, description,
                                option1, option2, option3, option4, answer));
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.vote_info3, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreateView.
        EventBus.getBus().unregister(this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
