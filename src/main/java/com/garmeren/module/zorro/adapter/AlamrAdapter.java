package com.garmeren.module.zorro.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garmeren.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The reminder times with a switch each. The states start from the saved choice and are read
 * back with getBoollern, one per time in the same order.
 */
public class AlamrAdapter extends RecyclerView.Adapter<AlamrAdapter.AlarmHolder> {
    private final List<String> times;
    private final Activity mActivity;
    private final List<Boolean> checked = new ArrayList<>();

    public AlamrAdapter(List<String> times, Activity activity, List<Boolean> initialType) {
        this.times = times;
        this.mActivity = activity;
        for (int i = 0; i < times.size(); i++) {
            // One state per time, so checked always has times.size() entries; a null or short
            // initialType, or a null entry, leaves that time off.
            checked.add(initialType != null && i < initialType.size() && Boolean.TRUE.equals(initialType.get(i)));
        }
    }

    public List<Boolean> getBoollern() {
        // A copy, so taps after this call do not change a list already handed out.
        return new ArrayList<>(checked);
    }

    @Override
    public AlarmHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlarmHolder(LayoutInflater.from(mActivity).inflate(R.layout.alamr_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final AlarmHolder holder, int position) {
        holder.timeView.setText(times.get(position));
        // The previous binding's listener goes first, or setChecked below would write this row's
        // state into the slot of the row the holder showed before.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checked.get(position));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The position is read at tap time, not bind time, since rows can move;
                // NO_POSITION means the row is on its way out and the tap is dropped.
                int at = holder.getAdapterPosition();
                if (at != RecyclerView.NO_POSITION) {
                    checked.set(at, isChecked);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return times.size();
    }

    static class AlarmHolder extends RecyclerView.ViewHolder {
        final TextView timeView;
        final CheckBox checkBox;

        AlarmHolder(View itemView) {
            super(itemView);
            timeView = (TextView) itemView.findViewById(R.id.alarm_time);
            checkBox = (CheckBox) itemView.findViewById(R.id.alarm_check);
        }
    }
}
