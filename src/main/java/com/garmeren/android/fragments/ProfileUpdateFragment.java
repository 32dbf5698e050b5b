package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.CropImageActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.NFCWriteTextActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.activities.WorkFixChooseActivity;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.events.DescriptionChangedEvent;
import com.garmeren.android.events.NicknameChangedEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileUpdateFragment extends Fragment {
    private Activity mActivity;
    private EditText confirmPasswordBox;
    private EditText newPasswordBox;
    private EditText oldPasswordBox;
    private ProgressDialog progressDialog;
    private EditText firstnameBox;
    private EditText lastnameBox;
    private EditText descriptionBox;
    private EditText creditCardNumberBox;
    private EditText creditCardCvcBox;
    private EditText creditCardExpiredBox;
    private RadioGroup genderRadio;
    private TextView changeprofilepic;
    private RelativeLayout userTypeItem;
    private LinearLayout userTypeLayout;
    private RelativeLayout rlLastNameView;
    private int code = 101;
    public Event host;
    public int type;
    public static final int UPDATE_USERINFO = 0;
    public static final int UPDATE_PASSWORD = 1;
    private ActionBar actionBar;
    public double lat;
    public double lng;
    private TextView locationEditView;
    private EditText addressEditView;
    public int completeCount = 0;
    private String usertypeId;
    private String usertype;
    private String flag;
    private TextView tvUserType;
    private OptionListDialog.OnOptionActionListener itemDialogListener;
    StringBuffer sb = new StringBuffer();

    public static ProfileUpdateFragment newInstance(int type) {
        ProfileUpdateFragment fragmentFirst = new ProfileUpdateFragment();
        fragmentFirst.type = type;
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_profile,
                container, false);
        if (type == UPDATE_USERINFO) {
            initUserInfoView(view);
        } else if (type == UPDATE_PASSWORD) {
            initPassword(view);
        }
        return view;
    }

    private void initUserInfoView(View contentView) {
        ((DefaultActivity) getActivity()).setActionBarTitle(getString(R.string.change_userinfo));
        contentView.findViewById(R.id.nickname_layout).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.description_layout).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.change_profile_pic_layout).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.password_layout).setVisibility(View.GONE);
        contentView.findViewById(R.id.credit_card_layout).setVisibility(View.GONE);
        genderRadio = contentView.findViewById(R.id.gender_radio);
        genderRadio.setVisibility(View.VISIBLE);
        firstnameBox = contentView.findViewById(R.id.firstname_edit_box);
        lastnameBox = contentView.findViewById(R.id.lastname_edit_box);
        descriptionBox = contentView.findViewById(R.id.description_edit_box);
        changeprofilepic = contentView.findViewById(R.id.change_profile_dp);
        userTypeLayout = contentView.findViewById(R.id.change_user_type_layout);
        userTypeItem = contentView.findViewById(R.id.user_type_item);
        tvUserType = contentView.findViewById(R.id.tv_user_type);
        TextView firstnameTextView = contentView.findViewById(R.id.firstname_text_view);
        rlLastNameView = contentView.findViewById(R.id.rl_lastName_view);
        if (!TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
            rlLastNameView.setVisibility(View.GONE);
            lastnameBox.setClickable(false);
            lastnameBox.setFocusable(false);
            lastnameBox.setFocusableInTouchMode(false);
            firstnameTextView.setText(R.string.username);
        }
        initListener();

        RelativeLayout chnge_profile_view = contentView.findViewById(R.id.chnge_profile_view);
        chnge_profile_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host != null) {
                    if (host.ID.intValue() == AppConfiguration.get().PROFILE_ID.intValue()) {
                        new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog).setTitle(R.string.tip_upload_perfect_profile)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        CropImageActivity.cropImage(getActivity(), Math.abs(host.AccountID), FaceLoader.getHeadIconUrl(AppConfiguration.get().ACCOUNT_ID));
                                        Toast.makeText(getActivity(), R.string.icon_changed, Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }
            }
        });

        locationEditView = contentView.findViewById(R.id.location_edit_view);
        locationEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PinMapActivity.pinMap(getActivity());
            }
        });
        addressEditView = contentView.findViewById(R.id.address_edit_view);

        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(Event host) {
                if (ret == 1) {
                    if (host != null) {
                        ProfileUpdateFragment.this.host = host;
                        ProfileUpdateFragment.this.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                firstnameBox.setText(ProfileUpdateFragment.this.host.FirstName);
                                lastnameBox.setText(ProfileUpdateFragment.this.host.LastName);
                                descriptionBox.setText(ProfileUpdateFragment.this.host.Description);
                                if (ProfileUpdateFragment.this.host.m_Sex.intValue() == 1) {
                                    RadioButton checkedradio = (RadioButton) contentView.findViewById(R.id.male_radio);
                                    checkedradio.setChecked(true);
                                } else if (ProfileUpdateFragment.this.host.m_Sex.intValue() == 2) {
                                    RadioButton checkedradio = (RadioButton) contentView.findViewById(R.id.female_radio);
                                    checkedradio.setChecked(true);
                                }
                                lat = ProfileUpdateFragment.this.host.getLat();
                                lng = ProfileUpdateFragment.this.host.getLng();

                                flag = ProfileUpdateFragment.this.host.getTransferInfo("roleflag");
                                usertype = ProfileUpdateFragment.this.host.getTransferInfo("usertype");
                                if (!TextUtils.isEmpty(flag) && AppConfiguration.get().homeStyle == 101){
                                    userTypeLayout.setVisibility(View.VISIBLE);
                                    tvUserType.setText(usertype);
                                }else {
                                    if (AppConfiguration.get().homeStyle == 101) {
                                        userTypeLayout.setVisibility(View.VISIBLE);
                                    }else {
                                        userTypeLayout.setVisibility(View.GONE);
                                    }
                                }

                                locationEditView.setText(ProfileUpdateFragment.this.host.getLat() + "," + ProfileUpdateFragment.this.host.getLng());
                                addressEditView.setText(ProfileUpdateFragment.this.host.Address);
                            }
                        });
                    }
                }
            }
        });
    }

    private void initPassword(View view) {
        ((DefaultActivity) getActivity()).setActionBarTitle(getString(R.string.change_password));
        view.findViewById(R.id.gender_radio).setVisibility(View.GONE);
        view.findViewById(R.id.nickname_layout).setVisibility(View.GONE);
        view.findViewById(R.id.location_layout).setVisibility(View.GONE);
        view.findViewById(R.id.description_layout).setVisibility(View.GONE);
        view.findViewById(R.id.change_profile_pic_layout).setVisibility(View.GONE);
        view.findViewById(R.id.password_layout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.credit_card_layout).setVisibility(View.GONE);
        oldPasswordBox = view.findViewById(R.id.old_password_edit_box);
        newPasswordBox = view.findViewById(R.id.new_password_edit_box);
        confirmPasswordBox = view.findViewById(R.id.confirm_password_edit_box);
    }
    private void initListener(){
        List<NameValue> options = new ArrayList<>();
        NameValue nameValue1 = new NameValue(getString(R.string.offer_service), 1);
        NameValue nameValue2 = new NameValue(getString(R.string.machine_tech), 2);
        NameValue nameValue3 = new NameValue(getString(R.string.other), 3);
        options.add(nameValue1);
        options.add(nameValue2);
        options.add(nameValue3);
        userTypeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionListDialog.show(getActivity(), options, itemDialogListener);
            }
        });

       itemDialogListener = new OptionListDialog.OnOptionActionListener() {
           @Override
           public void onOptionSelected(int which) {
               if(which != 2){
                   Intent intent = new Intent(getActivity(), WorkFixChooseActivity.class);
                   Bundle bundle = new Bundle();
                   bundle.putInt("value",which);
                   intent.putExtras(bundle);
                   startActivityForResult(intent,code);
               }else {
                   tvUserType.setText(options.get(1).name);
                   usertype = options.get(1).name;
                   usertypeId = "101";
               }
           }
       };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.action_done: {
                if (type == UPDATE_USERINFO) {
                    String location = host.getLat() + "," + host.getLng();
                    if (host.LastName.equals(lastnameBox.getText().toString().trim())
                            && host.FirstName.equals(firstnameBox.getText().toString().trim())
                            && ((TextUtils.isEmpty(host.Description) && TextUtils.isEmpty(descriptionBox.getText().toString().trim()))
                            || (host.Description != null && host.Description.equals(descriptionBox.getText().toString().trim())))
                            && location.equals(locationEditView.getText().toString().trim())
                            && host.Address.equals(addressEditView.getText().toString().trim())) {
                        // Nothing was edited: hand the account credentials to the NFC writer instead
                        String key = "";
                        String account = "";
                        if (!TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
                            key = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                            account = AppConfiguration.get().EOS_ACCOUNT_NAME;
                        } else {
                            key = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE).getString("psw", "null");
                            account = AppConfiguration.get().ACCOUNT_ID + "";
                        }
                        NFCWriteTextActivity.goNFCRead(getActivity(), account, key);
                        completeCount++;
                        finishEdit();

                        break;
                    }
                    List<NameValue> params = NameValue.list();
                    NameValue firstnameValue = new NameValue("firstname", firstnameBox.getText().toString());
                    NameValue lastnameValue = new NameValue("lastname", lastnameBox.getText().toString());

                    params.add(firstnameValue);
                    params.add(lastnameValue);
                    int gender = genderRadio.getCheckedRadioButtonId() == R.id.male_radio ? 1 : 2;
                    NameValue genderValue = new NameValue("sex", gender);

                    params.add(genderValue);

                    UserProxy.getInstance().updateProfile(params, new BaseCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            EventBus.getBus().post(new NicknameChangedEvent(firstnameBox.getText().toString(), lastnameBox.getText().toString()));
                                            completeCount++;
                                            finishEdit();
                                        }
                                    });
                                }
                            }
                        }
                    });
                    List<NameValue> nameValues = NameValue.list();
                    NameValue descriptionValue = new NameValue("description", descriptionBox.getText().toString());
                    nameValues.add(descriptionValue);
                    if (Util.validateLocation(lat, lng)) {
                        NameValue geoValue = new NameValue("geocode", locationEditView.getText().toString());
                        NameValue addValue = new NameValue("address", addressEditView.getText().toString());
                        nameValues.add(geoValue);
                        nameValues.add(addValue);
                    }
                    if (!TextUtils.isEmpty(usertypeId) && userTypeLayout.getVisibility()==View.VISIBLE){
                        Map<String, String> transferInfoMap = new HashMap<>();
                        transferInfoMap.putAll(host.parseTransferInfo());
                        transferInfoMap.put("roleflag",usertypeId);
                        transferInfoMap.put("usertype",usertype);
                        sb.setLength(0);
                        for (String key : transferInfoMap.keySet()) {
                            String value = transferInfoMap.get(key);
                            if (!TextUtils.isEmpty(value)) {
                                sb.append("#"+key +"="+ value);
                            } else {
                                sb.append("#"+key);
                            }
                            sb.append(" ");
                        }
                        String newTransferInfo = sb.toString();
                        NameValue transferValue = new NameValue("transferinfo",newTransferInfo);
                        nameValues.add(transferValue);
                    }

                    EventProxy.getInstance().eventApi(AppConfiguration.get().PROFILE_ID, nameValues, new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            if (ret == 1) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            EventBus.getBus().post(new DescriptionChangedEvent(descriptionBox.getText().toString()));
                                            completeCount++;
                                            finishEdit();
                                        }
                                    });
                                }
                            }
                        }
                    });
                } else if (type == UPDATE_PASSWORD) {
                    String error = validatePassword();
                    if (error != null) {
                        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    UserProxy.getInstance().updateProfile(null, null, oldPasswordBox.getText().toString(), newPasswordBox.getText().toString(), new BaseCallback() {
                        @Override
                        public void callback() {
                            getActivity().runOnUiThread(() -> {
                                progressDialog.dismiss();
                                progressDialog = null;
                                if (ret == 1) {
                                    new AlertDialog.Builder(getContext(), R.style.GarmerenDialog)
                                            .setTitle(R.string.tip_operation_success)
                                            .setMessage(R.string.update_new_password_success)
                                            .setPositiveButton(R.string.close, (dialog, which) -> {
                                                dialog.dismiss();
                                                getActivity().finish();
                                            }).setCancelable(false)
                                            .show();
                                } else {
                                    Snackbar.make(oldPasswordBox, "" + error, Snackbar.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 4) {
            lat = data.getDoubleExtra("lat", 0);
            lng = data.getDoubleExtra("lng", 0);
            locationEditView.setText(lat + "," + lng);
            addressEditView.setText("");
            GeocoderProxy geocoderProxy = new GeocoderProxy(getContext());
            geocoderProxy.searchAddressByGeo(lat, lng, new SearchAddressCallback() {
                @Override
                public void callback(boolean found, GpsLocation location) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addressEditView.setText(location.address);
                            }
                        });
                    }
                }
            });
        }

        if (resultCode == Activity.RESULT_OK){
            String result = data.getStringExtra("result");
            if (!TextUtils.isEmpty(result)){
                usertypeId = "110";
                usertype = result;
                tvUserType.setText(result);
            }
        }
    }

    private void finishEdit() {
        if (completeCount >= 1) {
            getActivity().finish();
        }
    }

    private String validatePassword() {
        User host = UserProxy.getInstance().getHostUser();
        String old = oldPasswordBox.getText().toString();
        String newpsw = newPasswordBox.getText().toString();
        String confirmpsw = confirmPasswordBox.getText().toString();

        if (TextUtils.isEmpty(newpsw)) {
            return getString(R.string.error_enter_new_password);
        } else if (newpsw.length() < 8) {
            return getString(R.string.error_new_password_more_than_7);
        } else {
            if (!TextUtils.isEmpty(host.Password)) {
                if (TextUtils.isEmpty(old)) {
                    return getString(R.string.error_enter_old_password);
                } else if (newpsw.equals(old)) {
                    return getString(R.string.error_old_new_should_different);
                }
            }
            if (TextUtils.isEmpty(confirmpsw)) {
                return getString(R.string.error_confirm_new_password);
            } else if (!newpsw.equals(confirmpsw)) {
                return getString(R.string.error_confirm_old_new_password);
            }
        }
        return null;
    }
}
