/*
 * Caches a row's inflated view and its looked-up children, so list adapters can rebind recycled
 * rows without searching the view tree again. The holder is stored as the tag of its root view.
 * getHolder either builds a fresh holder with a new inflation, or takes the old one from a
 * recycled view's tag and updates its position. The flag variant adds a second key, so two row
 * layouts in one list are not mixed up.
 */
package android.enlude.enlu.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CommonViewHolder {
    private boolean flag;
    private SparseArray<View> mViews;
    private View mConvertView;
    private int mPosition;

    private CommonViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        this.mViews = new SparseArray<View>();
        this.mPosition = position;
        this.mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // The tag is how getHolder finds this holder again when the list recycles the view; a
        // convertView not built here would fail the cast there.
        this.mConvertView.setTag(this);
    }

    private CommonViewHolder(Context context, ViewGroup parent, int layoutId, int position, boolean flag) {
        this.mViews = new SparseArray<View>();
        this.mPosition = position;
        this.flag = flag;
        this.mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        this.mConvertView.setTag(this);
    }

    public static CommonViewHolder getHolder(Context context, View convertView, ViewGroup parent, int layoutId,
                                             int position) {
        if (convertView == null) {
            return new CommonViewHolder(context, parent, layoutId, position);
        } else {
            CommonViewHolder holder = (CommonViewHolder) convertView.getTag();
            holder.mPosition = position;
            return holder;
        }
    }

    public static CommonViewHolder getHolder(Context context, View convertView, ViewGroup parent, int layoutId,
                                             int position, boolean flag) {
        if (convertView == null) {
            return new CommonViewHolder(context, parent, layoutId, position, flag);
        } else {
            CommonViewHolder holder = (CommonViewHolder) convertView.getTag();
            // A recycled view is reused only when its flag matches; a view built with flag true is
            // never reused for a flag false row, which gets a new inflation instead.
            if (holder.flag == flag) {
                holder.mPosition = position;
                holder.flag = flag;
                return holder;
            } else {
                return new CommonViewHolder(context, parent, layoutId, position, flag);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        // Each id is resolved with findViewById once and then served from the SparseArray. The
        // cast is unchecked, so the caller's target type must match the real view class.
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }

    public View getConvertView() {
        return mConvertView;
    }

    public int getPosition() {
        return mPosition;
    }

    public CommonViewHolder setText(int viewId, String text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }
}
