/*
 * Collects a verification request (job, name, ID number, two licence numbers, phone and an
 * optional photo) and sends it to the server as a new chat through ChatProxy. onCreateView binds
 * the inputs and a job picker, and the photo picker's result stores the chosen file path in
 * photoView's tag. The done menu item checks the inputs and calls submit, which packs every field
 * into one tagged string. When the server answers with a chat, the photo, if any, is uploaded
 * under a name built from that chat's ID, and the file URL is then sent back to the same chat.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class RequestVerifyFragment extends Fragment {

    /**
     * Only these entries can be chosen in the job dialog; the chosen string is copied into jobView
     * and later read back from there by submit.
     */
    private final static String[] JOBS = {"律师", "实习律师", "其他"};

    private TextView baseInfoView;
    private TextView jobView;
    private EditText nameView;
    private EditText identityView;
    private EditText lawyerView;
    private EditText licenseView;
    private EditText phoneView;
    /**
     * Its tag holds the local path of the picked photo; a null tag means no photo was chosen, and
     * no upload then happens after submit.
     */
    private ImageView photoView;

    public static RequestVerifyFragment newInstance() {
        RequestVerifyFragment fragment = new RequestVerifyFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the done button is missing;
        // the cast requires the host to be a DefaultActivity.
        setHasOptionsMenu(true);
        ((DefaultActivity) getActivity()).setActionBarTitle(getString(R.string.apply_verify));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_request_verify, container, false);
        baseInfoView = (TextView)rootView.findViewById(R.id.base_info_view);
        jobView = (TextView)rootView.findViewById(R.id.job_select_btn);
        nameView = (EditText)rootView.findViewById(R.id.name_edit_box);
        identityView = (EditText)rootView.findViewById(R.id.identity_edit_box);
        lawyerView = (EditText)rootView.findViewById(R.id.lawyer_edit_box);
        licenseView = (EditText)rootView.findViewById(R.id.license_edit_box);
        phoneView = (EditText)rootView.findViewById(R.id.phone_edit_box);

        photoView = (ImageView)rootView.findViewById(R.id.photo_select_btn);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One photo; it comes back under request code 2.
                PickPhotoActivity.pickPhoto(getActivity(), 1);
            }
        });

        jobView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog);
                builder.setTitle(R.string.job)
                        .setItems(JOBS, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index of the tapped row, so it always falls within
                                // JOBS.
                                jobView.setText(JOBS[which]);
                            }
                        })
                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            // The positive button carries the cancel label and only closes the
                            // dialog, leaving jobView's text unchanged.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }

                        })
                        .show();
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            getActivity().onBackPressed();
        } else if (itemId == R.id.action_done) {
            // Only name and identity are required, and name is checked first, so at most one toast
            // is shown; job, licence, lawyer and phone may be empty.
            if(TextUtils.isEmpty(nameView.getText().toString())) {
                Toast.makeText(getContext(), R.string.tip_name_not_null, Toast.LENGTH_SHORT).show();
            } else if(TextUtils.isEmpty(identityView.getText().toString())) {
                Toast.makeText(getContext(), R.string.tip_identity_not_null, Toast.LENGTH_SHORT).show();
            } else {
                submit();
            }
        }

        // The superclass result is returned even when the item was handled here.
        return super.onOptionsItemSelected(item);
    }

    private void upload(final Long chatId) {
        TransferMgr mTransferMgr = new TransferMgr(getContext());
        // The stored name combines verifyId, the chat ID and the last three digits of the clock;
        // for example verifyId 7, chat 42 and a time ending in 123 give "file/7/sc42-123.jpg", so
        // two uploads for one chat in the same millisecond remainder share a name.
        String name = "file/"+ AppConfiguration.get().verifyId + "/sc" + chatId + "-" + (System.currentTimeMillis() % 1000) + ".jpg";
        // The photo path comes from the tag set in onActivityResult, which submit has already
        // checked is non-null.
        mTransferMgr.upload(name, photoView.getTag().toString(), new TransferUploadListener(){

            @Override
            public void onSuccess(Long projectId, String name, String path) {
                // name here is the listener's parameter, which hides the local upload name above.
                File file = new File(name);
                if (file.exists()) {
                    file.delete();
                }

                // The public URL is the S3 bucket host followed by the path reported by the
                // transfer manager.
                String fileUrl = "http://" + TransferConfig.get().getS3Bucket()+ "/" + path;

                List<NameValue> nameValues = NameValue.list();
                nameValues.add(new NameValue("fileurl", fileUrl));
                // Unlike submit, this passes no first argument and the chat ID, attaching fileurl
                // to the chat that submit produced; the reply is ignored.
                ChatProxy.getInstance().chatApi(null, chatId, nameValues, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> commentList) {
                    }
                });
            }

            @Override
            public void onFailure(Long projectId) {

            }
        });
    }

    private void submit() {
        // The dialog cannot be cancelled by the user, so it stays up until the callback below
        // dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(getContext(), null, getString(R.string.please_wait), false, false);
        dialog.show();

        // Each field is appended as " #key=value", so an empty field still leaves its key; for
        // example job 律师 and phone 123 give " #ykv=律师 ... #phone=123".
        StringBuffer extraInfo = new StringBuffer();
        extraInfo.append(" #ykv=").append(jobView.getText().toString());
        extraInfo.append(" #name=").append(nameView.getText().toString());
        extraInfo.append(" #idcard=").append(identityView.getText().toString());
        extraInfo.append(" #personlic=").append(lawyerView.getText().toString());
        extraInfo.append(" #companylic=").append(licenseView.getText().toString());
        extraInfo.append(" #phone=").append(phoneView.getText().toString());

        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("extrainfo", extraInfo.toString()));
        // The title is the entered name, the fixed phrase and the job text, such as name + " 申请认证为
        // " + 律师.
        nameValues.add(new NameValue("title", nameView.getText().toString() + " 申请认证为 " + jobView.getText().toString()));
        nameValues.add(new NameValue("type", 20));
        // submit passes verifyId and no chat ID; the returned chat's ID is what upload later uses.
        ChatProxy.getInstance().chatApi(AppConfiguration.get().verifyId, null, nameValues, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> commentList) {
                // The reply can arrive after the fragment has left its activity, so nothing is
                // done then, and the UI work is posted to the main thread because dialogs and
                // toasts must be touched there.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (ret == 1 && chat != null) {
                                Toast.makeText(getContext(), R.string.tip_operation_success, Toast.LENGTH_SHORT).show();

                                // upload reads the tag and starts before finish() closes the
                                // screen; its callbacks then run without this screen.
                                if(photoView.getTag() != null) {
                                    upload(chat.ID);
                                }
                                getActivity().finish();
                            } else {
                                Toast.makeText(getContext(), R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Only request code 2 is handled, matching the photo picker started from
                // photoView.
                case 2:
                    String[] photoNames = data.getStringArrayExtra("photos");
                    // Only the first returned path is kept; any further paths are ignored.
                    if (photoNames.length > 0) {
                        String photoName = photoNames[0];
                        photoView.setTag(photoName);
                        // The image is decoded at the view's layout size and centre-cropped
                        // instead of at full resolution.
                        Picasso.with(getContext()).load(new File(photoName)).resize(photoView.getLayoutParams().width, photoView.getLayoutParams().height).centerCrop().into(photoView);
                    }
                    break;
            }
        }
    }
}
