/*
 * Base adapter for mixed search results. Each row uses the video layout when the item's type is
 * video and the playlist layout for any other type. It then hands the holder and the item to the
 * subclass's convert.
 */
package android.enlude.enlu.adapter;

import android.content.Context;
import android.enlude.enlu.db.SearchModel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class SearchAdapter extends BaseAdapter {
	protected Context mContext;
	protected List<SearchModel> mDatas;
	protected LayoutInflater mInflater;
	protected int layoutVideoId;
	protected int layoutPlaylistId;

	public SearchAdapter(Context context, List<SearchModel> datas, int layoutVideoId, int layoutPlaylistId) {
		this.mContext = context;
		this.mDatas = datas;
		this.layoutVideoId = layoutVideoId;
		this.layoutPlaylistId = layoutPlaylistId;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Leaves the list null, so the adapter has no rows until refresh is called.
	 */
	public SearchAdapter(Context context, int layoutVideoId, int layoutPlaylistId) {
		this.mContext = context;
		this.layoutVideoId = layoutVideoId;
		this.layoutPlaylistId = layoutPlaylistId;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public SearchModel getItem(int position) {
		return mDatas == null ? null : mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int layoutId = 0;
		boolean flag = false;
		// The type check also sets the holder flag, true for video rows, so CommonViewHolder
		// inflates a new row when a recycled one holds the other layout kind. A null type takes
		// the playlist layout.
		if ("video".equals(mDatas.get(position).type)) {
			layoutId = layoutVideoId;
			flag = true;
		} else {
			layoutId = layoutPlaylistId;
		}
		CommonViewHolder holder = CommonViewHolder.getHolder(mContext, convertView, parent, layoutId, position, flag);
		SearchModel item = getItem(position);
		convert(holder, item);
		return holder.getConvertView();

	}

	public void refresh(List<SearchModel> datas) {
		this.mDatas = datas;
		notifyDataSetChanged();
	}

	public abstract void convert(CommonViewHolder viewHolder, SearchModel item);
}
