/*
 * Loading dialog built in code: a vertical box with a spinner and a hidden message line on a
 * rounded, mostly opaque black background. setMessage changes the text and shows the line only
 * when the text is not empty.
 */
package android.enlude.enlu.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Spinner on a dark rounded box, with an optional message below it.
 */
public class CustomLoadingDialog extends Dialog {
    private TextView tv_message;

    public CustomLoadingDialog(Context context) {
        super(context);
        // Has to come before setContentView, which is called below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // dp to pixels: 20 dp at density 2 gives 40 px of padding on each side.
        int padding = (int) (20 * density);
        layout.setPadding(padding, padding, padding, padding);
        // A minimum of 100 dp keeps the box from shrinking to the spinner's width.
        layout.setMinimumWidth((int) (100 * density));
        GradientDrawable background = new GradientDrawable();
        // Alpha 204 of 255 is 80% opacity.
        background.setColor(Color.argb(204, 0, 0, 0));
        background.setCornerRadius(8 * density);
        layout.setBackgroundDrawable(background);

        // A default ProgressBar shows an indeterminate spinner.
        layout.addView(new ProgressBar(context));

        tv_message = new TextView(context);
        tv_message.setTextColor(Color.WHITE);
        tv_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv_message.setGravity(Gravity.CENTER);
        tv_message.setPadding(0, (int) (10 * density), 0, 0);
        // hidden until a message is set
        tv_message.setVisibility(View.GONE);
        layout.addView(tv_message);

        setContentView(layout);
        Window window = getWindow();
        if (window != null) {
            // Transparent, so only the rounded box is visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void setMessage(String message) {
        tv_message.setText(message);
        // A null or empty message hides the line again, e.g. setMessage("") after a message was
        // shown.
        tv_message.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }
}
