/*
 * Adapts a flat list to rows of three items each. Subclasses fill a row through convert, and slots
 * past the end of the list are passed as null.
 */
package android.enlude.enlu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class Collum3Adapter<T> extends BaseAdapter {
	private Context mContext;
	private List<T> array;
	private int layoutId;

	public Collum3Adapter(Context context, List<T> array, int layoutId) {
		mContext = context;
		this.array = array;
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		if (array == null)
			return 0;
		// Rows are the item count divided by three and rounded up, so 7 items give (7+2)/3 = 3
		// rows.
		return (array.size() + 2) / 3;
	}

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
		// Row p takes items 3p, 3p+1 and 3p+2; with 7 items, row 2 gets item 6 and two nulls.
		T item1 = getItem(position * 3);
		T item2 = null;
		T item3 = null;
		if (array.size() > position * 3 + 1) {
			item2 = getItem(position * 3 + 1);
		}
		if (array.size() > position * 3 + 2) {
			item3 = getItem(position * 3 + 2);
		}
		convert(holder, item1, item2, item3);
		return holder.getConvertView();
	}

	public void refresh(List<T> array) {
		this.array = array;
		notifyDataSetChanged();
	}

	public abstract void convert(CommonViewHolder viewHolder, T item1, T item2, T item3);
}
