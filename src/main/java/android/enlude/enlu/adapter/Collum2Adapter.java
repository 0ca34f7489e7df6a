/*
 * Adapts a flat list to a list view whose rows each show two items side by side. Subclasses fill a
 * row through convert; the second item is null on the last row when the count is odd.
 */
package android.enlude.enlu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class Collum2Adapter<T> extends BaseAdapter {
	private Context mContext;
	private List<T> array;
	private int layoutId;

	public Collum2Adapter(Context context, List<T> array, int layoutId) {
		mContext = context;
		this.array = array;
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		if (array == null)
			return 0;
		// Rows are the item count halved and rounded up, so 5 items give (5+1)/2 = 3 rows.
		return (array.size() + 1) / 2;
	}

	/**
	 * Takes a flat item index, not a row index, and returns null past the end of the list.
	 */
	@Override
	public T getItem(int position) {
		if (position < array.size())
			return array.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommonViewHolder holder = CommonViewHolder.getHolder(mContext, convertView, parent, layoutId, position);
		// Row p takes items 2p and 2p+1; with 5 items, row 2 gets item 4 and item2 stays null.
		T item1 = getItem(position * 2);
		T item2 = null;
		if (array.size() > position * 2 + 1) {
			item2 = getItem(position * 2 + 1);
		}
		convert(holder, item1, item2);
		return holder.getConvertView();
	}

	public void refresh(List<T> array) {
		this.array = array;
		notifyDataSetChanged();
	}

	public abstract void convert(CommonViewHolder viewHolder, T item1, T item2);
}
