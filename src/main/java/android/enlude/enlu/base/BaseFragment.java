package android.enlude.enlu.base;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * 碎片基类
 */
public class BaseFragment extends Fragment {
    /**
     * The hosting activity, set in onAttach, so it is ready before onCreateView.
     */
    protected Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }
}
