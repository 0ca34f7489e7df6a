/*
 * Base list adapter that binds one item per row. getView fetches or creates a CommonViewHolder for
 * the row layout, then hands it, the item and the position to the subclass's convert.
 */
package android.enlude.enlu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class CommonAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected List<T> mDatas;
	protected LayoutInflater mInflater;
	protected int mlayoutId;

	public CommonAdapter(Context context, List<T> datas, int layoutId) {
		this.mContext = context;
		this.mDatas = datas;
		this.mlayoutId = layoutId;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * This constructor leaves the list null, so the adapter reports no rows until refresh supplies
	 * one.
	 */
	public CommonAdapter(Context context, int layoutId) {
		this.mContext = context;
		this.mlayoutId = layoutId;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas == null ? null : mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CommonViewHolder holder = CommonViewHolder.getHolder(mContext, convertView, parent, mlayoutId, position);
		T item = getItem(position);
		convert(holder, item, position);
		return holder.getConvertView();

	}

	/**
	 * Replaces the list by reference and tells the list view to rebind its visible rows against
	 * it.
	 */
	public void refresh(List<T> datas) {
		this.mDatas = datas;
		notifyDataSetChanged();
	}

	public abstract void convert(CommonViewHolder viewHolder, T item, int position);
}
