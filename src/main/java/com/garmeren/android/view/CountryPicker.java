/*
 * Full-screen dialog that lists countries with their flags, filters them by name as the user
 * types, and reports the tapped country to a listener. show creates the fragment, puts the title
 * in its arguments and commits it. onCreate reads the title back, and onCreateView wires the
 * views, loads the countries from a raw JSON resource and fills the adapter. The adapter keeps its
 * own list of shown countries, separate from the full list, so filtering rebuilds only that list.
 * A tap on a row or on either back control dismisses the dialog.
 */
package com.garmeren.android.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Country;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CountryPicker extends DialogFragment {
    private static final String TAG = "CountryPicker";
    private ImageView navBackBtn;
    private TextView navBackView;
    private SearchBox searchView;
    private RecyclerView listView;
    private String title;
    /**
     * Full parsed list; the search only reads it, so clearing the search can restore every entry.
     */
    private List<Country> allCountries;
    private CountryAdapter adapter;
    private CountryPickerListener listener;

    /**
     * The title is kept in arguments; the listener is set on a field, so a recreated fragment has
     * no listener and a tap then only dismisses the picker.
     */
    public static void show(FragmentActivity activity, String title, final CountryPickerListener listener) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString("title", title);
        picker.setArguments(args);
        picker.listener = listener;
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        // DialogFragment.show adds the fragment to this transaction and commits it.
        picker.show(ft, "countrypicker");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("title");
        }
        // Set in onCreate so the style is in place before the dialog is built.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dial_country_picker, container, false);
        navBackBtn = (ImageView) view.findViewById(R.id.navbar_back_btn);
        navBackView = (TextView) view.findViewById(R.id.navbar_back_view);
        searchView = (SearchBox) view.findViewById(R.id.search_view);
        listView = (RecyclerView) view.findViewById(R.id.country_list_view);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        };
        navBackView.setOnClickListener(onClickListener);
        navBackBtn.setOnClickListener(onClickListener);
        navBackView.setText(title);
        searchView.clearFocus();
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String key = s.toString();
                // Filtering starts at two characters and matches a case-insensitive substring, so
                // typing an keeps Japan and France.
                if(key != null && key.length() > 1){
                    adapter.showCountries.clear();
                    for(Country country : allCountries){
                        if(country.name.toLowerCase().contains(key.toLowerCase())){
                            adapter.showCountries.add(country);
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else if(key == null || key.length() == 0){
                    adapter.showCountries.clear();
                    for(Country country : allCountries){
                        adapter.showCountries.add(country);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Must run before the loop below, which reads allCountries; the text watcher reads adapter
        // only on later edits, once it exists.
        loadAllCountries();

        adapter = new CountryAdapter();
        for(Country country : allCountries){
            adapter.showCountries.add(country);
        }
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);
        return view;
    }

    public void loadAllCountries(){
        // On an IOException the stack trace is printed and no list is assigned, since both
        // assignments come after the read.
        try{
            String fileContent =  FileUtil.convertStreamToString(getResources().openRawResource(R.raw.country));
            fileContent = Util.readEncodingJson(fileContent);
            allCountries = new ArrayList<>();
            Gson gson = new Gson();
            // The TypeToken carries the List<Country> element type, which Gson needs in order to
            // build Country objects rather than maps.
            allCountries = gson.fromJson(fileContent, new TypeToken<List<Country>>(){}.getType());
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    private class CountryAdapter extends RecyclerView.Adapter<ViewHolder>{
        List<Country> showCountries = new ArrayList<>();

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The click reads vh.data when tapped, not when the holder is created, so a recycled
            // holder reports the country it currently shows.
            final ViewHolder vh = new ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.dial_country_item, parent, false));
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onCountrySelect(vh.data);
                    }
                    dismiss();
                }
            });
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Positions outside the shown list leave the holder as it was.
            if(position >= 0 && position < showCountries.size()) {
                Country entity = showCountries.get(position);
                holder.nameView.setText(entity.name);

                // The whole path is lowercased, so a code of US loads flags/flag_us.png from
                // assets.
                String path = "flags/flag_" + entity.code + ".png";
                Bitmap logoImg = ImageUtil.loadAssetsImage(getContext(), path.toLowerCase());
                holder.flagView.setImageBitmap(logoImg);

                holder.data = entity;
            }
        }

        @Override
        public int getItemCount() {
            return showCountries.size();
        }
    }

    /**
     * Static, so it holds no reference to the fragment; onBindViewHolder fills data and both
     * views.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        Country data;
        TextView nameView;
        ImageView flagView;

        public ViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.item_name_view);
            flagView = (ImageView) itemView.findViewById(R.id.item_flag_view);
        }
    }

    /**
     * Receives the country of the tapped row, and is called before the dialog dismisses.
     */
    public interface CountryPickerListener{
        public void onCountrySelect(Country country);
    }
}
