package android.enlude.enlu.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Shows a view built by the caller in a dialog widthRatio of the screen wide (0.75f = three
 * quarters).
 */
public class DialogFragment2 extends DialogFragment {
    // Held by reference, so it is lost when the system recreates the fragment.
    private View contentView;
    private float widthRatio;

    public static DialogFragment2 getInstance(View content, float widthRatio) {
        DialogFragment2 fragment = new DialogFragment2();
        fragment.contentView = content;
        fragment.widthRatio = widthRatio;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        if (contentView == null) {
            // restored after the process or activity was recreated: nothing left to show
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            return null;
        }
        // a view can have one parent only, e.g. when shown again
        if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            window.setLayout((int) (dm.widthPixels * widthRatio), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
