/*
 * Shows one text box, filled with a hint and any existing content, and returns what the user typed
 * to the calling activity. The factory methods set title, hint, content and an optional extra
 * string on the instance and also in the argument bundle, and onCreate reads them back so a
 * recreated fragment keeps them. Choosing done with non-empty text puts the text and the unchanged
 * extra into a RESULT_OK Intent and finishes the activity; the home item behaves like the back
 * key.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;

/**
 * 输入文本的fragment，包含一个输入框
 */
public class EnterTextFragment extends Fragment {
    private String title;
    private String hint;
    /**
     * Never shown to the user; it is returned unchanged under the key "extra" in the result
     * Intent.
     */
    private String extra;
    private String content;
    private EditText textBox;
    private ActionBar actionBar;

    /**
     * Fields are set directly and also stored in the arguments, so they are restored after the
     * system recreates the fragment.
     */
    public static EnterTextFragment newInstance(String title, String hint, String content) {
        EnterTextFragment fragment = new EnterTextFragment();
        fragment.title = title;
        fragment.hint = hint;
        fragment.content = content;
        fragment.setArguments(buildArgs(title, hint, content, null));
        return fragment;
    }

    /**
     * Same as the three-argument factory, but also keeps extra so it can be returned with the
     * result.
     */
    public static EnterTextFragment newInstance(String title, String hint, String content, String extra) {
        EnterTextFragment fragment = new EnterTextFragment();
        fragment.title = title;
        fragment.hint = hint;
        fragment.content = content;
        fragment.extra = extra;
        fragment.setArguments(buildArgs(title, hint, content, extra));
        return fragment;
    }

    /**
     * These keys must match the ones read in onCreate; a null value is stored as null and read
     * back as null.
     */
    private static Bundle buildArgs(String title, String hint, String content, String extra) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("hint", hint);
        args.putString("content", content);
        args.putString("extra", extra);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the fragment was built without a factory method; the fields
        // then keep whatever was set on them.
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            hint = args.getString("hint");
            content = args.getString("content");
            extra = args.getString("extra");
        }
        // 设置options menu，这样才能有toolbar上的 action 按钮
        setHasOptionsMenu(true);
        // 设置标题
        ((DefaultActivity) getActivity()).setActionBarTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enter_text, container, false);
        // textBox is assigned only here, and onOptionsItemSelected reads it, so the done action
        // relies on the view having been created.
        textBox = (EditText) view.findViewById(R.id.text_box);
        // 设置提示还有本来的内容
        textBox.setHint(hint);
        textBox.setText(content);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // 这里 inflate 菜单文件
        /**
         * 确定的menu item 对应的menu在  menu_action_done.xml
         */
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /**
         * 这里处理menu的click事件，标题栏左侧的back图标为   android.R.id.home
         */
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // 模拟点击物理back键
            getActivity().onBackPressed();
        } else if (id == R.id.action_done) {
            // 用户点击保存按钮的时候，检查输入框，为空时给出提示，不为空的时候提交数据
            if (TextUtils.isEmpty(textBox.getText().toString())) {
                // TextUtils.isEmpty checks only for zero length, so text made of spaces passes and
                // is returned. On empty text no result is set and the activity stays open.
                Toast.makeText(getContext(), R.string.tip_please_enter_text, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            // 获取用户输入的内容，然后作为结果返回
            Intent intent = new Intent();
            intent.putExtra("text", textBox.getText().toString());
            intent.putExtra("extra", extra);
            // The result is set before finish() so that it is delivered to the caller's
            // onActivityResult.
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
        // Reached for home, for a successful done and for any other item id.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
