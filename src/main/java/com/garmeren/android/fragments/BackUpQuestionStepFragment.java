/*
 * Runs one question-and-answer step of the backup, and the same Question object is reused for
 * three steps. Its index field selects which slot this step fills. The user picks a question from
 * a looping bottom dialog fed by DataUtils.getQuestionList, then types the answer twice. Next
 * checks that all three fields are non-empty and that the two answers match. It then writes the
 * question and answer into Q0/A0, Q1/A1 or Q2/A2, advances the index and posts the Question on
 * EventBus. The answers are stored untrimmed, and the password step later joins them into its key.
 */
package com.garmeren.android.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.model.Question;
import com.garmeren.module.cupid.util.DataUtils;
import com.garmeren.module.xingzuo.listener.LoopScrollListener;
import com.garmeren.module.xingzuo.view.LoopView;

import java.util.List;

public class BackUpQuestionStepFragment extends Fragment {
	private View contentView;
	private FragmentActivity activity;
	private TextView tvQuestion;
	private EditText edtAnswer;
	private EditText edtConfirmAnswer;
	private Button btnNext;
	/**
	 * Index of the picked question; starts at 0 to match the label's initial text.
	 */
	private int mPosition = 0;

	private Question mQuestion;

	public static BackUpQuestionStepFragment newInstance(Question mQuestion) {
		BackUpQuestionStepFragment backUpQuestionFragment = new BackUpQuestionStepFragment();
		backUpQuestionFragment.mQuestion = mQuestion;
		return backUpQuestionFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_back_up_question,
				container, false);
		activity = getActivity();
		init();
		return contentView;
	}

	private void init() {
		initView();
		initListener();
	}

	private void initView() {
		tvQuestion = (TextView) contentView.findViewById(R.id.tv_question);
		edtAnswer = (EditText) contentView.findViewById(R.id.edt_answer);
		edtConfirmAnswer = (EditText) contentView.findViewById(R.id.edt_confirm_answer);
		btnNext = (Button) contentView.findViewById(R.id.btn_next);
	}

	private void initListener() {
		final List<String> questionList = DataUtils
				.getQuestionList(activity,1);
		// With an empty list the label keeps its layout text and the picker has nothing to show.
		if (questionList.size() > 0) {
			tvQuestion.setText(questionList.get(0));
		}
		tvQuestion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater inflaterDl = LayoutInflater.from(activity);
				View dialogView = inflaterDl.inflate(
						R.layout.question_list_dialog, null);
				LoopView loopView = (LoopView) dialogView
						.findViewById(R.id.loop_view);

				loopView.setDataList(questionList);
				// Reopening the picker starts at the last chosen question.
				loopView.setInitPosition(mPosition);
				loopView.setLoopListener(new LoopScrollListener() {
					@Override
					public void onItemSelect(int item) {
						mPosition = item;
						tvQuestion.setText(questionList.get(item));
					}
				});
				// 设置Dialog大小风格
				Dialog dialog = new Dialog(activity, R.style.dialog_background);
				dialog.setContentView(dialogView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				Window window = dialog.getWindow();
				if (window != null) {
					window.setWindowAnimations(R.style.dialog_anim_style);
					WindowManager.LayoutParams lp = window.getAttributes();
					lp.x = 0;
					// A y offset of the full display height pushes the dialog window to the bottom
					// edge.
					lp.y = activity.getWindowManager().getDefaultDisplay().getHeight();
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					dialog.onWindowAttributesChanged(lp);
				}
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any empty field shows tip_answer_question and changes nothing.
				if (!TextUtils.isEmpty(tvQuestion.getText())
						&& !TextUtils.isEmpty(edtAnswer.getText())
						&& !TextUtils.isEmpty(edtConfirmAnswer.getText())) {
					// The comparison is exact, so "Cat" and "cat" or a trailing space count as
					// different and show answer_error.
					if (edtAnswer.getText().toString()
							.equals(edtConfirmAnswer.getText().toString())) {
						// Index 0 fills slot 0 and moves to 1, 1 to 2, and 2 to 3; any other index
						// does nothing and shows no message.
						if (mQuestion.getIndex()==0){
							mQuestion.setQ0(tvQuestion.getText().toString());
							mQuestion.setA0(edtAnswer.getText().toString());
							mQuestion.setIndex(1);
							// The same mutated object is posted each time, so subscribers see all
							// slots filled so far.
							EventBus.getBus().post(mQuestion);
						} else if (mQuestion.getIndex()==1){
							mQuestion.setQ1(tvQuestion.getText().toString());
							mQuestion.setA1(edtAnswer.getText().toString());
							mQuestion.setIndex(2);
							EventBus.getBus().post(mQuestion);
						} else if (mQuestion.getIndex()==2){
							mQuestion.setQ2(tvQuestion.getText().toString());
							mQuestion.setA2(edtAnswer.getText().toString());
							mQuestion.setIndex(3);
							EventBus.getBus().post(mQuestion);
						}
					} else {
						Toast.makeText(activity, R.string.answer_error,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(activity, R.string.tip_answer_question,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

}
