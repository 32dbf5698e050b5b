/*
 * Lets the user pick and claim a free item, with the layout and flow chosen by AppConfiguration's
 * freeClaimType. Types below 16 show a 12-tile grid to choose from, and type 100 shows month and
 * day wheels whose date maps to a constellation index. Other types show an animated view. The
 * claim button leads to createWallet, which loads the profile, may add a wallet address to its
 * transfer info, then calls claim. For type 100, claim sends an on-chain constellation claim; for
 * other types it posts a comment. The progress dialog shown in createWallet is shared state that
 * each ending callback dismisses, and symbol is set by the "next" step before claim reads it.
 */
package com.garmeren.module.zodiac;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.ethereum.EthUtil;
import com.garmeren.android.events.GoHomeEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.xingzuo.listener.LoopScrollListener;
import com.garmeren.module.xingzuo.view.LoopView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ClaimZodiacFragment extends Fragment {
    private static final String TAG = "ClaimZodiacFragment";
    private ZodiacAdapter listAdapter;
    private ImageView giftView;
    private FontTextView claimBtn;
    private TextView claimTipView;
    private String dataText;
    /**
     * Width of one grid column in pixels, used as each tile's height in ZodiacHolder.setIndex; for
     * example a 1080-pixel-wide portrait screen with 3 columns gives 360.
     */
    private int tileWidth;
    private AnimZodiacBgView randomView;
    private View contentView;
    /**
     * Grid column count, fixed in onCreate from the orientation at creation time: 4 in landscape,
     * 3 otherwise.
     */
    private int column;
    private RecyclerView listView;
    private int day, month, year;
    private DatePickerDialog dateDialog;
    private RelativeLayout horoscopeLayout;
    private LinearLayout dateLayout;
    private LoopView monthView, dayView;
    private RoundedImageView horoscopeImage;
    private FontTextView horoscopeText;
    /**
     * True only when the locale language is "zh"; the pickers then build labels from two-digit
     * numbers plus a localized suffix instead of StringUtil.monthString names.
     */
    private boolean isChainese;
    /**
     * Zero-based constellation index chosen in the "next" step of type 100; claim sends it as
     * symbol+1.
     */
    private int symbol;

    public static ClaimZodiacFragment newInstance() {
        ClaimZodiacFragment fragment = new ClaimZodiacFragment();

        // The bundle is empty; the fragment reads its settings from AppConfiguration instead of
        // arguments.
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtil.hideSystemStatusBar(getActivity());
        setHasOptionsMenu(true);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            column = 4;
        } else {
            column = 3;
        }
        // Division is integer, so any leftover pixels of the screen width are dropped.
        tileWidth = SystemUtil.getScreenWidth(getActivity()) / column;

        String language = getActivity().getResources().getConfiguration().locale.getLanguage();
        // Only the language part of the locale is compared, so any regional variant of "zh"
        // counts.
        if("zh".equals(language)){
            isChainese = true;
        }else {
            isChainese = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Picks one layout per known freeClaimType value, falling back to the zodiac layout for
        // any other value.
        if(AppConfiguration.get().freeClaimType == 16){
            contentView = inflater.inflate(R.layout.fragment_claim_etherdog, container, false);
        }else if(AppConfiguration.get().freeClaimType == 23){
            contentView = inflater.inflate(R.layout.fragment_claim_linglongcat, container, false);
        }else if(AppConfiguration.get().freeClaimType == 24){
            contentView = inflater.inflate(R.layout.fragment_claim_cobefriends, container, false);
        }else if(AppConfiguration.get().freeClaimType == 100){
            contentView = inflater.inflate(R.layout.fragment_claim_constellation, container, false);
        }else {
            contentView = inflater.inflate(R.layout.fragment_claim_zodiac, container, false);
        }

        // The wheel and horoscope views exist only in the type 100 layout; for other types these
        // fields stay null, and the click handler's "next" branch that uses them is only meant to
        // be reached in that layout.
        if(AppConfiguration.get().freeClaimType == 100){
            horoscopeLayout = contentView.findViewById(R.id.horoscope_layout);
            dateLayout = contentView.findViewById(R.id.date_layout);
            monthView = contentView.findViewById(R.id.month_loop_view);
            dayView = contentView.findViewById(R.id.day_loop_view);
            horoscopeImage = contentView.findViewById(R.id.horoscope_image);
            horoscopeText = contentView.findViewById(R.id.name_textview);
            // Stores the zero-based month position and rebuilds the day wheel, because months
            // differ in length; the constellation index computed here is only logged.
            monthView.setLoopListener(new LoopScrollListener() {
                @Override
                public void onItemSelect(int item) {
                    monthPos = item;
                    initDayPickerView();

                    int month = monthPos + 1;
                    int day = dayPos + 1;
                    int index = DateUtil.getConstellationPosition(month, StringUtil.format2LenStr(day));
                    CLog.e("====月======",month+"=="+day+"====="+index);

                }
            });

            dayView.setLoopListener(new LoopScrollListener() {
                @Override
                public void onItemSelect(int item) {
                    // Keeps dayPos current, but the index actually claimed is read from the
                    // wheels' selected items when "next" is pressed.
                    dayPos = item;
                    int month = monthPos + 1;
                    int day = dayPos + 1;
                    int index = DateUtil.getConstellationPosition(month, StringUtil.format2LenStr(day));
                    CLog.e("====日======",(monthPos+1)+"=="+day+"====="+index);
                }
            });
        }
        giftView = contentView.findViewById(R.id.gift_image_view);
        claimTipView = contentView.findViewById(R.id.claim_tip_view);
        // Type 100 leaves the tip untouched; type 24 first replaces the text with claim_cobe, and
        // every other type keeps its layout text, then the app name is appended.
        if(AppConfiguration.get().freeClaimType != 100){
            if(AppConfiguration.get().freeClaimType == 24){
                claimTipView.setText(R.string.claim_cobe);
            }
            claimTipView.append(" " + getResources().getString(R.string.app_name));
        }

        randomView = contentView.findViewById(R.id.anim_zodiac_view);
        // The animation is started for every type; onViewCreated then hides this view where the
        // grid or date pickers are used instead.
        randomView.show(true, true, true);

        claimBtn = contentView.findViewById(R.id.claim_button);
        claimBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button works in two steps, recognized by its trimmed label: while it reads
                // "next" a press reveals the constellation and relabels the button "claim"; any
                // other label starts the claim.
                if(getActivity().getString(R.string.next).equals(claimBtn.getText().toString().trim())){
                    //星座判断
                    claimBtn.setText(getActivity().getString(R.string.claim));
                    dateLayout.setVisibility(View.GONE);
                    horoscopeImage.setVisibility(View.VISIBLE);
                    horoscopeText.setVisibility(View.VISIBLE);
                    int tempMonth = monthView.getSelectedItem();
                    int tempDay = dayView.getSelectedItem();
                    // Wheel positions are zero-based, so both get 1 added; for example month
                    // position 2 and day position 14 become month 3 and day "15", and the returned
                    // index selects both the image and the name from the StringUtil arrays.
                    int index = DateUtil.getConstellationPosition(tempMonth + 1,
                            StringUtil.format2LenStr(tempDay + 1));
                    symbol = index;
                    horoscopeImage.setImageResource(StringUtil.contellationArr3[index]);
                    horoscopeText.setText(getString(StringUtil.constellatesArrl[index]));
                }else {
                    createWallet();
                }
            }
        });

        listView = (RecyclerView) contentView.findViewById(R.id.list_view);
        // Vertical grid with the column count from onCreate, so the 12 tiles fill 3 or 4 rows.
        listView.setLayoutManager(new GridLayoutManager(getContext(), column, GridLayoutManager.VERTICAL, false));
        listAdapter = new ZodiacAdapter();
        listView.setAdapter(listAdapter);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A null freeClaimType closes the activity, since every later step branches on it.
        if (AppConfiguration.get().freeClaimType != null) {
            if (AppConfiguration.get().freeClaimType < 16) {
                listView.setVisibility(View.VISIBLE);
                randomView.setVisibility(View.GONE);
            } else if (AppConfiguration.get().freeClaimType == 100) {
                // Calendar.MONTH is zero-based and matches the month wheel's position directly,
                // while DAY_OF_MONTH is one-based and is shifted down by one in initDayPickerView.
                Calendar calendar = Calendar.getInstance();
                year = calendar.get(Calendar.YEAR);
                monthOfYear1 = calendar.get(Calendar.MONTH); //获取系统的月
                dayOfMonth1 = calendar.get(Calendar.DAY_OF_MONTH); //获取系统的日

                listView.setVisibility(View.GONE);
                randomView.setVisibility(View.GONE);

                horoscopeLayout.setVisibility(View.VISIBLE);
                dateLayout.setVisibility(View.VISIBLE);
                initDataPicker();
            } else {
                listView.setVisibility(View.GONE);
                randomView.setVisibility(View.VISIBLE);
            }
            return;
        } else {
            getActivity().finish();
        }
    }
    private List<String> monthList = new ArrayList<>();
    private List<String> dayList = new ArrayList<>();
    /**
     * Zero-based wheel positions updated by the loop listeners; monthPos also chooses the month
     * whose length initDayPickerView uses.
     */
    private int monthPos = 0, dayPos = 0;
    private int monthOfYear,dayOfMonth;
    private int monthOfYear1,dayOfMonth1;
    /**
     * Fills the month wheel with 12 labels, such as "03" plus the localized month suffix in
     * Chinese, starts it on today's month, then builds the day wheel.
     */
    private void initDataPicker(){
        for (int i = 0; i < 12; i++) {
            if(isChainese){
                monthList.add(StringUtil.format2LenStr(i+1)+getString(R.string.month));
            }else {
                monthList.add(StringUtil.monthString[i]);
            }
        }
        // The cast holds because monthList is created as an ArrayList.
        monthView.setDataList((ArrayList<String>) monthList);
        monthView.setInitPosition(monthOfYear1);
        initDayPickerView();
    }



    /**
     * Counts the days of the month at monthPos in the current year using getActualMaximum; for
     * example February in a non-leap year yields labels "01" to "28". The list is replaced on each
     * call and the wheel is reset to today's day.
     */
    private void initDayPickerView(){
        Calendar aCalendar = Calendar.getInstance();
        dayList = new ArrayList<>();
        aCalendar.set(Calendar.MONTH, monthPos);
        int day = aCalendar.getActualMaximum(Calendar.DATE);
        for (int i = 0; i < day; i++) {
            String dayStr = StringUtil.format2LenStr(i + 1);
            if(isChainese){
                dayStr = dayStr+getString(R.string.m_day);
            }
            dayList.add(dayStr);
        }
        dayView.setDataList((ArrayList<String>) dayList);
        dayView.setInitPosition(dayOfMonth1-1);
    }

    /**
     * Created in createWallet and dismissed by whichever callback ends the claim flow, on success
     * or failure.
     */
    ProgressDialog progress;

    /**
     * Grid types need a tile to be selected: with none selected (-1) the method returns before any
     * dialog appears. Other types use the freeClaimType value itself as the selection.
     * AtomicInteger gives the lambdas below one object to read after its value has been set.
     */
    private void createWallet() {
        if (listAdapter == null) {
            return;
        }
        AtomicInteger selected = new AtomicInteger(listAdapter.getSelected());
        if (AppConfiguration.get().freeClaimType < 16) {
            if (selected.get() < 0) {
                return;
            }
        } else {
            selected.set(AppConfiguration.get().freeClaimType);
        }

        progress = new ProgressDialog(this.getContext());
        // The dialog cannot be cancelled, so the user waits until a callback dismisses it.
        progress.setCancelable(false);
        progress.show();
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(final Event item) {
                // A profile counts as loaded only when the callback's ret equals 1 and the event
                // is non-null.
                if (ret == 1 && item != null) {

                    // A wallet is created only when zodiacApiDomain is set and the profile lacks a
                    // czAddress entry. Its publicKey is stored under czAddress in the transfer
                    // info and saved through eventApi on the profile's ID. claim then runs on the
                    // UI thread whatever eventApi returned.
                    if (!TextUtils.isEmpty(AppConfiguration.get().zodiacApiDomain) && !item.hasTransferInfo("czAddress")) {
                        Map<String, String> map = item.parseTransferInfo();
                        Map<String, String> result = EthUtil.createWallet(AppConfiguration.get().ACCOUNT_ID);
                        map.put("czAddress", result.get("publicKey"));
                        List<NameValue> nvs = NameValue.list();
                        nvs.add(new NameValue("transferinfo", item.joinTransferInfo(map)));
                        EventProxy.getInstance().eventApi(item.ID, nvs, new EventCallback() {
                            @Override
                            public void callback(Event chatApi) {
                                getActivity().runOnUiThread(() -> claim(selected.get()));
                            }
                        });
                    } else {
                        // Here claim is called directly from inside the profile callback, without
                        // switching threads.
                        claim(selected.get());
                    }
                } else if (getActivity() != null) {
                    // On a failed profile load the dialog is just dismissed, and no message is
                    // shown.
                    getActivity().runOnUiThread(() -> progress.dismiss());
                }
            }
        });
    }

    private void claim(int selected) {
        if(AppConfiguration.get().freeClaimType == 100){
            // The private key comes from persistent storage keyed by app and account, with an
            // empty string when none is stored.
            String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP)
                    .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            // Fetches the claim event named by freeClaimId; its "onChain" transfer info is passed
            // to the chain call.
            EventProxy.getInstance().getEvent(AppConfiguration.get().freeClaimId, true, new EventCallback() {
                @Override
                public void callback(Event item) {
                    super.callback(item);
                    if (ret == 1 && item != null) {
                        // The constellation is sent one-based, so index 0 becomes 1 and index 11
                        // becomes 12.
                        getActivity().runOnUiThread(() -> ChainUtil.claimConstellation(AppConfiguration.get().EOS_ACCOUNT_NAME, item.getTransferInfo("onChain"), pvk, symbol+1, true, new StateCallback() {
                            @Override
                            public void callback(boolean success) {
                                // On success inside a ContainerActivity the fragment shows a
                                // snackbar, returns RESULT_OK and finishes; in any other host it
                                // posts GoHomeEvent(0) to the bus.
                                if (success && ClaimZodiacFragment.this.getActivity() != null) {
                                    ClaimZodiacFragment.this.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progress.dismiss();
                                            if (ClaimZodiacFragment.this.getActivity() instanceof ContainerActivity) {
                                                Snackbar.make(listView, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();

                                                Intent retData = new Intent();
                                                ClaimZodiacFragment.this.getActivity().setResult(Activity.RESULT_OK, retData);
                                                ClaimZodiacFragment.this.getActivity().finish();
                                            } else {
                                                EventBus.getBus().post(new GoHomeEvent(0));
                                            }
                                        }
                                    });
                                } else if (ClaimZodiacFragment.this.getActivity() != null) {
                                    // A failed chain call only dismisses the dialog.
                                    ClaimZodiacFragment.this.getActivity().runOnUiThread(() -> progress.dismiss());
                                }
                            }
                        }));
                    } else if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> progress.dismiss());
                    }
                }
            });
        }else {
            // The comment carries a message, the selection as photoid and the account as
            // recipient; for grid types photoid is the tile's one-based index, otherwise the
            // freeClaimType value.
            List<NameValue> nvs = NameValue.list();
            if(AppConfiguration.get().freeClaimType == 24){
                // Type 24 builds a localized message around the account ID; other types send a
                // fixed English text.
                String locMsg = getString(R.string.new_user) + AppConfiguration.get().ACCOUNT_ID + getString(R.string.claim_new);
                nvs.add(new NameValue("message", locMsg));
            }else {
                nvs.add(new NameValue("message", "Gift new user promotion"));
            }
            nvs.add(new NameValue("photoid", Integer.valueOf(selected)));
            nvs.add(new NameValue("to", AppConfiguration.get().ACCOUNT_ID));
            CommentProxy.getInstance().sendComment(AppConfiguration.get().freeClaimId, null, 100, 81, nvs, new CommentCallback() {
                @Override
                public void callback(Comment item) {
                    if (ClaimZodiacFragment.this.getActivity() != null) {
                        ClaimZodiacFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Dismissed before ret is checked, so the dialog closes on failure
                                // as well.
                                progress.dismiss();
                                if (ret != 1) {
                                    return;
                                }
                                if (ClaimZodiacFragment.this.getActivity() instanceof ContainerActivity) {
                                    Snackbar.make(listView, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();

                                    Intent retData = new Intent();
                                    ClaimZodiacFragment.this.getActivity().setResult(Activity.RESULT_OK, retData);
                                    ClaimZodiacFragment.this.getActivity().finish();
                                } else {
                                    EventBus.getBus().post(new GoHomeEvent(0));
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lets the owner read the current selection without depending on the concrete adapter type.
     */
    public interface SelectAdapter {
        int getSelected();
    }

    public class ZodiacHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView textView;
        public int index;

        public ZodiacHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.item_image_view);
            textView = itemView.findViewById(R.id.item_title_view);
        }

        public void setIndex(int index) {
            // Sets the row height to tileWidth so each tile's height matches the column width.
            itemView.getLayoutParams().height = tileWidth;
            this.index = index;

            // The index is written in hex between zero runs; for example index 12 gives
            // "000c000000".
            String gene = "000" + Integer.toHexString(this.index) + "000000";
            Bitmap bitmap = ImageUtil.composeZodiac(getContext(), this.index, false, gene, "",true);
            imageView.setImageBitmap(bitmap);
            // zodiac_names is read with index - 1 because tile indexes run from 1 to 12.
            textView.setText(getResources().getStringArray(R.array.zodiac_names)[index - 1]);
        }

        /**
         * Highlights the tile in barTint when it holds the adapter's selection, and clears it
         * otherwise.
         */
        public void setSelected(boolean selected) {
            if (selected) {
                itemView.setBackgroundColor(getResources().getColor(R.color.barTint));
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    public class ZodiacAdapter extends RecyclerView.Adapter<ZodiacHolder> implements SelectAdapter {

        /**
         * Holds the one-based index of the chosen tile, or -1 before any tap; createWallet refuses
         * to go on while it is negative.
         */
        private int selected = -1;

        @Override
        public ZodiacHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.zodiac_claim_item, parent, false);
            ZodiacHolder holder = new ZodiacHolder(itemView);
            itemView.setTag(holder);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder is taken from the tag set above, so the listener always gets the
                    // holder currently bound to the tapped view.
                    ZodiacHolder holder = (ZodiacHolder) v.getTag();
                    selected = holder.index;
                    // Rebinding every tile lets onBindViewHolder move the highlight to the new
                    // selection only; the options menu is then invalidated so it can reflect the
                    // change.
                    notifyDataSetChanged();
                    getActivity().getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ZodiacHolder holder, int position) {
            // Positions 0 to 11 become indexes 1 to 12, which setIndex and the selection check
            // both use.
            holder.setIndex(position + 1);
            holder.setSelected(selected == holder.index);
        }

        @Override
        public int getItemCount() {
            // The count is fixed at 12, one tile for each entry of zodiac_names.
            return 12;
        }

        public int getSelected() {
            return selected;
        }
    }
}
