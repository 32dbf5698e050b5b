package com.garmeren.module.xingzuo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.Util;

/**
 * The twelve constellation pictures of the trend cover flow, in constellation order.
 */
public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
    private final Context mContext;

    public Adapter(Context context) {
        this.mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(mContext);
        // Every picture is a 96dp square, so all items share one base size before
        // CoverFlowLayoutManger scales them.
        int size = Util.dip2px(mContext, 96);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ((ImageView) holder.itemView).setImageResource(StringUtil.contellationArr3[position]);
    }

    @Override
    public int getItemCount() {
        // The count is the length of contellationArr3, so every bound position indexes that array.
        return StringUtil.contellationArr3.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
