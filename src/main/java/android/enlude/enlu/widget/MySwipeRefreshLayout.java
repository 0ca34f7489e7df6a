package android.enlude.enlu.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Pull to refresh plus load more: onLoadMore fires when the ListView/ExpandableListView or
 * RecyclerView inside is scrolled to its last row, unless a load or a refresh is running. The
 * load flag is set here before onLoadMore; callers clear it with setLoading(false) or
 * stopLoadingAndRefreshing().
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {
    private OnLoadMoreListener onLoadMoreListener;
    private boolean isLoading;

    // the list whose scrolling is watched, an AbsListView or a RecyclerView
    private View mListView;

    /**
     * Item count when load more last fired. Reaching the bottom again with the same count (e.g. a
     * layout after an empty page) fires only at the end of a user scroll, so it cannot loop.
     */
    private int lastLoadCount = -1;

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public MySwipeRefreshLayout(Context context) {
        super(context);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setLoading(boolean loading) {
        this.isLoading = loading;
    }

    public void stopLoadingAndRefreshing() {
        isLoading = false;
        setRefreshing(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindListView();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // for a list added in code after inflation
        bindListView();
    }

    private void bindListView() {
        if (mListView != null) {
            return;
        }
        View list = findList(this);
        if (list instanceof RecyclerView) {
            mListView = list;
            // added, not set: HomeFragment/PopularFragment keep their own setOnScrollListener
            ((RecyclerView) list).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        checkLoadMore(recyclerView, recyclerViewCount(recyclerView), true);
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    checkLoadMore(recyclerView, recyclerViewCount(recyclerView), false);
                }
            });
        } else if (list instanceof AbsListView) {
            mListView = list;
            // the callers' ListViews set no scroll listener of their own
            ((AbsListView) list).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        checkLoadMore(view, view.getCount(), true);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    checkLoadMore(view, totalItemCount, false);
                }
            });
        }
    }

    private static View findList(View view) {
        if (view instanceof AbsListView || view instanceof RecyclerView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View list = findList(group.getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static int recyclerViewCount(RecyclerView recyclerView) {
        return recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getItemCount();
    }

    private static boolean canScroll(View list, int direction) {
        if (list instanceof AbsListView) {
            return ((AbsListView) list).canScrollList(direction);
        }
        return list.canScrollVertically(direction);
    }

    /**
     * endOfScroll: a user scroll has just stopped. Otherwise the list moved or was laid out; then
     * load more needs new items since the last time and a list scrolled away from its top, so a
     * short list that fits the screen loads only when the user drags it.
     */
    private void checkLoadMore(View list, int count, boolean endOfScroll) {
        if (onLoadMoreListener == null || isLoading || isRefreshing() || count == 0) {
            return;
        }
        // the last row is on screen
        if (canScroll(list, 1)) {
            return;
        }
        if (!endOfScroll && (count == lastLoadCount || !canScroll(list, -1))) {
            return;
        }
        lastLoadCount = count;
        isLoading = true;
        onLoadMoreListener.onLoadMore();
    }
}
