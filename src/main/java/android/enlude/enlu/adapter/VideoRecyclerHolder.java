package android.enlude.enlu.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

/**
 * Caches the row's child views by id so findViewById runs once per id per row.
 */
public class VideoRecyclerHolder extends RecyclerView.ViewHolder {
    private SparseArray<View> mViews;

    public VideoRecyclerHolder(View itemView) {
        super(itemView);
        this.mViews = new SparseArray<View>();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        // Unchecked cast. A wrong T fails with ClassCastException at the caller.
        return (T) view;
    }
}
