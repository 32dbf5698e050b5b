/*
 * Asks the user for an answer, uses it as the key to AES-256 decrypt the info in the KeyBean given
 * to newInstance, and accepts the result only if the plaintext contains four expected marker
 * strings. On acceptance the plaintext is stored back into the bean and the bean is posted on the
 * shared event bus. Any other result shows an error toast. The bean reaches the fragment only
 * through newInstance, so instances must be built that way before the button can work.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.model.KeyBean;
import com.garmeren.android.utils.AESHelpUtils;
import com.garmeren.android.widget.FontEditText;

public class PassWordTwoStepFragemt extends Fragment {
    private View contentView;
    private FontEditText edt_answer;
    private Button btn_next;
    //data
    private KeyBean bean;
    /**
     * Last decryption result, kept so it can be copied into the bean once it passes the marker
     * check.
     */
    String keyString2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragemt_passwordtwostep, container, false);
        initView(contentView);
        return contentView;
    }

    private void initView(View view) {
        edt_answer = (FontEditText) view.findViewById(R.id.edt_answer);
        btn_next = (Button) view.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer is trimmed before both the empty check and decryption, so an input of
                // only spaces counts as empty and shows the prompt toast.
                if (!TextUtils.isEmpty(edt_answer.getText().toString().trim()))
                    decodeKey(bean, edt_answer.getText().toString().trim());
                else
                    Toast.makeText(getActivity(), getActivity().getString(R.string.please_enter_your_password), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void decodeKey(KeyBean bean, String answer) {
        keyString2 = AESHelpUtils.AES256Decrypt(bean.getInfo(), answer);
        // Success is judged only by finding all four substrings in the decrypted text; a wrong
        // answer is rejected because its output lacks them, not because the text is parsed.
        if (keyString2.contains("EncryptedPrivateKey") && keyString2.contains("Question_0") && keyString2.contains("Question_1") && keyString2.contains("Question_2")) {
            bean.setKeyString2(keyString2);
            EventBus.getBus().post(bean);
        } else
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_incorrect_password), Toast.LENGTH_SHORT).show();
    }

    public static PassWordTwoStepFragemt newInstance(KeyBean bean) {
        PassWordTwoStepFragemt fragment = new PassWordTwoStepFragemt();
        // The bean is held only in this field and is not put into the arguments bundle.
        fragment.bean = bean;
        return fragment;
    }
}
