/*
 * Collects the final answer of the backup flow and turns the shared Question into a layered,
 * encoded payload. A tap on the label opens a bottom dialog with a looping picker over
 * DataUtils.getPasswordChars, and mPosition remembers the last pick so the picker reopens there.
 * ItemSelected builds the payload in stages. It encodes the private key with the three earlier
 * answers, wraps that in JSON with the three questions, and encodes the result again with the
 * typed answer. It then wraps that with account details, stores it as text4 and posts the Question
 * on EventBus. ItemSelected reads the views, so it must run after onCreateView.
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
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.model.Question;
import com.garmeren.android.utils.AESHelpUtils;
import com.garmeren.module.cupid.util.DataUtils;
import com.garmeren.module.xingzuo.listener.LoopScrollListener;
import com.garmeren.module.xingzuo.view.LoopView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BackUpPassWordStepFragment extends Fragment {
	private View contentView;
	private FragmentActivity activity;
	private TextView tvQuestion;
	private EditText edtConfirmAnswer;
	/**
	 * Index of the picked picker entry; it starts at 0 to match the label's initial text, which is
	 * entry 0.
	 */
	private int mPosition = 0;

	/**
	 * Stages of the payload: text0 is the prefixed key, text1 the first encoding, text2 its JSON
	 * wrapper, text3 the second encoding and text4 the final string.
	 */
	private String text0,text1,text2,text3,text4;
	private Question mQuestion;

	/**
	 * mQuestion is set on the field, not in arguments, so it is null if the system recreates this
	 * fragment; ItemSelected then posts nothing.
	 */
	public static BackUpPassWordStepFragment newInstance(Question mQuestion) {
		BackUpPassWordStepFragment backUpPassWordFragment = new BackUpPassWordStepFragment();
		backUpPassWordFragment.mQuestion = mQuestion;
		return backUpPassWordFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_back_up_pin,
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
		edtConfirmAnswer = (EditText) contentView.findViewById(R.id.edt_confirm_answer);
	}

	private void initListener() {
		final List<String> questionList = DataUtils
				.getPasswordChars(activity,1);
		// With an empty list the label keeps its layout text, and the picker opens with no
		// entries.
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
				// Reopening the picker starts at the last picked entry instead of the top.
				loopView.setInitPosition(mPosition);
					loopView.setLoopListener(new LoopScrollListener() {
						@Override
						public void onItemSelect(int item) {
							// The label updates on each selection, so closing the dialog by an
							// outside tap keeps the current pick.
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
					// A y offset of the full display height pushes the window to the bottom edge
					// of the screen.
					lp.y = activity.getWindowManager().getDefaultDisplay().getHeight();
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					// Applies the edited attributes to the window.
					dialog.onWindowAttributesChanged(lp);
				}
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Runs only when the question is set and both the question label and the answer are non-empty;
	 * otherwise nothing is posted and the caller gets no signal.
	 */
	public void ItemSelected() {
		if (mQuestion != null && !TextUtils.isEmpty(tvQuestion.getText())
				&& !TextUtils.isEmpty(edtConfirmAnswer.getText())) {

			// The key is the three earlier answers joined with no separator, e.g. "red" + "cat" +
			// "7" gives "redcat7".
			text0 = "privateKey" + "-" + mQuestion.getPrivateKey();
			String key = mQuestion.getA0()+mQuestion.getA1()+mQuestion.getA2();
			String keyUTF8 = AESHelpUtils.convertStringToUTF8(key);
			text1 = AESHelpUtils.AES256Encode(text0,keyUTF8);
			text2 = toString(text1,
					mQuestion.getQ0(), mQuestion.getQ1(), mQuestion.getQ2());
			// Unlike the earlier answers, this answer is trimmed before use, so " blue " and
			// "blue" produce the same encoding.
			String keyUTF81 = edtConfirmAnswer.getText().toString().trim();

			text3 = AESHelpUtils.AES256Encode(text2,keyUTF81);
			text4 = "AccountSecurityBarcode" + "-" +toStrings(text3,
					mQuestion.getUserName(), mQuestion.getFirstName(), mQuestion.getAppName());

			// Index 4 tells subscribers that this step has finished and text4 is ready.
			mQuestion.setIndex(4);
			mQuestion.setText4(text4);
			EventBus.getBus().post(mQuestion);
		}
	}

	/**
	 * This is an overload that builds a JSON object of the encrypted key and three questions, not
	 * Object.toString. A null argument leaves its key out, and a JSONException yields "".
	 */
	public String toString(String EncryptedPrivateKey,
							String Question_0, String Question_1,String Question_2) {
		JSONObject json = new JSONObject();
		try {
			json.put("EncryptedPrivateKey", EncryptedPrivateKey);
			json.put("Question_0", Question_0);
			json.put("Question_1", Question_1);
			json.put("Question_2", Question_2);
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Wraps the second encoding with the account name, first name and app name in the same way; it
	 * returns "" on JSONException.
	 */
	public String toStrings(String Info, String AccountName,
							String AccountFirstName,String AppName) {
		JSONObject json = new JSONObject();
		try {
			json.put("Info", Info);
			json.put("AccountName", AccountName);
			json.put("AccountFirstName", AccountFirstName);
			json.put("AppName", AppName);
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

}
