/*
 * Adapts a list of items of type T to a RecyclerView, inflating one layout for every row and
 * leaving the binding of each item to the abstract convert method. onCreateViewHolder builds a
 * BaseViewHolder and, through setListener, attaches click and long-click handlers that look up the
 * row's current adapter position when the event fires. Payload-carrying bind requests go to the
 * overridable updateItem instead of convert. The add, remove and setEdit methods change the shared
 * list or edit flag and then send the matching RecyclerView notification, so rows are rebound from
 * mList.
 */
package com.garmeren.android.baseadapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.widget.BaseViewHolder;

import java.util.List;

public abstract class BaseRcvAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    protected Context context;
    /**
     * The list passed to a constructor is kept by reference, so add and remove change the caller's
     * list too.
     */
    protected List<T> mList;
    protected boolean isEdit = false;
    /**
     * Every row, whatever its viewType, is inflated from this one layout id.
     */
    protected int mLayoutId;
    protected LayoutInflater mLayoutInflater;
    protected Fragment fragment;
    protected BaseRcvAdapter.OnItemClickListener onItemClickListener;
    protected OnItemLongClickListener  onLongClickListener;

    public interface OnItemClickListener {
        void onItemClick(View v, int pos);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View v, int pos);
    }

    public BaseRcvAdapter(Context context, int layoutId, List<T> datas) {
        mList = datas;
        this.context = context;
        this.mLayoutId = layoutId;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Leaves mLayoutId at its default 0 and fragment null.
     */
    public BaseRcvAdapter(Context context, List<T> datas) {
        mList = datas;
        this.context = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * 支持fragment（除context之外）
     * @param fragment
     * @param layoutId
     * @param datas
     */
    public BaseRcvAdapter(Fragment fragment, int layoutId, List<T> datas) {
        this.fragment = fragment;
        mList = datas;
        mLayoutId = layoutId;
        // The context comes from getActivity(), so the fragment has to be attached to an activity
        // when the adapter is built.
        context = fragment.getActivity();
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so no bind is requested.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType does not choose the layout; it is used only by isEnabled to decide whether
        // listeners are attached.
        BaseViewHolder viewHolder = BaseViewHolder.get(context, null, parent, mLayoutId);
        setListener(parent, viewHolder, viewType);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        convert(holder, position, mList.get(position));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind through convert. Payloads posted with
        // notifyItemChanged(pos, payload) reach updateItem, which does nothing unless a subclass
        // overrides it.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            updateItem(holder, position, payloads);
        }
    }

    protected void updateItem(BaseViewHolder holder, int position, List<Object> payloads) {
    }

    public abstract void convert(BaseViewHolder holder, int pos, T t);

    /**
     * Returning false for a viewType makes setListener skip click and long-click handlers for rows
     * of that type.
     */
    protected boolean isEnabled(int viewType) {
        return true;
    }

    protected void setListener(final ViewGroup parent, final BaseViewHolder viewHolder, int viewType) {
        if (!isEnabled(viewType)) return;
        //设置item点击事件
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The position is read when the click happens, not when the holder was built,
                    // so it follows later inserts and removals. It can be RecyclerView.NO_POSITION
                    // (-1) while a layout is pending.
                    int position = getPosition(viewHolder);
                    onItemClickListener.onItemClick(v, position);
                }
            }
        });
        //设置item长按事件
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onLongClickListener != null) {
                    int position = getPosition(viewHolder);
                    onLongClickListener.onItemLongClick(v, position);
                    // Returning true consumes the long press. With no listener, false lets the
                    // event continue.
                    return true;
                }
                return false;
            }
        });
    }

    public void setEdit(boolean flag) {
        isEdit = flag;
        // A full rebind is triggered so that convert can redraw every row for the new isEdit
        // value.
        this.notifyDataSetChanged();
    }

    public boolean getEdit() {
        return isEdit;
    }

    public void remove(int position) {
        // An index outside the list throws from List.remove before any notification is sent.
        mList.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * A null position throws NullPointerException when it is unboxed for List.add(int, T).
     */
    public void add(Integer position, T str) {
        mList.add(position, str);
        notifyItemInserted(position);
    }

    public void add(T str) {
        mList.add(str);
        // An append triggers a full rebind rather than notifyItemInserted, so no insert animation
        // is shown.
        notifyDataSetChanged();
    }

    protected int getPosition(BaseViewHolder baseViewHolder) {
        int position = baseViewHolder.getAdapterPosition();
        return position;
    }

    public void setOnItemClickListener(OnItemClickListener onClickListener) {
        this.onItemClickListener = onClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }
}
