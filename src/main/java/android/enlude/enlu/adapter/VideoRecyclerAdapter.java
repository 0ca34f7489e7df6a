package android.enlude.enlu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

/**
 * RecyclerView counterpart of CommonAdapter: one layout for every row, filled in convert. Rows are
 * reused, so convert must set every view on each call.
 */
public abstract class VideoRecyclerAdapter<T> extends RecyclerView.Adapter<VideoRecyclerHolder> {
    protected Context mContext;
    protected List<T> mDatas;
    protected LayoutInflater mInflater;
    protected int mlayoutId;

    /**
     * datas may be null; the list stays empty until refresh supplies one.
     */
    public VideoRecyclerAdapter(Context context, List<T> datas, int layoutId) {
        this.mContext = context;
        this.mDatas = datas;
        this.mlayoutId = layoutId;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public VideoRecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoRecyclerHolder(mInflater.inflate(mlayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoRecyclerHolder holder, int position) {
        convert(holder, mDatas.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    /**
     * Keeps the given list reference. Later changes to it need another refresh or
     * notifyDataSetChanged.
     */
    public void refresh(List<T> datas) {
        this.mDatas = datas;
        notifyDataSetChanged();
    }

    public abstract void convert(VideoRecyclerHolder holder, T item, int position);
}
