/*
 * Builds a bottom action sheet entirely in code; the caller gets one from getInstance and calls
 * show. The constructor stacks a scrolling column of item rows, separated by 1 px dividers, above
 * a cancel row that sits 8 dp lower. The root's gap colour shows through those dividers and the
 * gap. It then strips the window's frame and pins the sheet to the bottom at full width. createRow
 * gives every row, cancel included, the same 50 dp white style.
 */
package android.enlude.enlu.widget;

import android.app.Dialog;
import android.content.Context;
import android.enlude.enlu.R;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Bottom sheet listing the items with a cancel row below them. A tap on an item closes the sheet
 * and reports the item's index; cancel, back and an outside touch only close it.
 */
public class ActionSheetDialog extends Dialog {

    public interface OnSheetItemClickListener {
        /**
         * which is the item's index in the list passed to getInstance.
         */
        void onClick(int which);
    }

    public static ActionSheetDialog getInstance(Context context, List<String> items, OnSheetItemClickListener listener) {
        // Each call builds a new dialog.
        return new ActionSheetDialog(context, items, listener);
    }

    private ActionSheetDialog(Context context, List<String> items, final OnSheetItemClickListener listener) {
        super(context);
        // Has to come before setContentView, because window features can't be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Converts dp to pixels, e.g. 50 dp at density 3 gives 150 px.
        float density = context.getResources().getDisplayMetrics().density;
        int gapColor = context.getResources().getColor(R.color.base_color);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(gapColor);

        // a long list scrolls and shrinks, so cancel stays on screen
        ScrollView scrollView = new ScrollView(context);
        LinearLayout itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(itemLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Weight 1 lets the scroll view shrink to what is left when the rows are taller than the
        // screen.
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // With null items only the cancel row is shown.
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                // Dividers go only between rows, so three items get two dividers.
                if (i > 0) {
                    // 1 px divider, the gap colour showing through
                    itemLayout.addView(new View(context), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                }
                // A final copy of the index for the click listener.
                final int which = i;
                TextView tv_item = createRow(context, items.get(i), density);
                tv_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The sheet is dismissed first, then the listener gets the index.
                        dismiss();
                        if (listener != null) {
                            listener.onClick(which);
                        }
                    }
                });
                itemLayout.addView(tv_item);
            }
        }

        TextView tv_cancel = createRow(context, context.getString(R.string.cancel), density);
        // Same row style as the items, with grey text.
        tv_cancel.setTextColor(context.getResources().getColor(R.color.gray_color));
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * density));
        // The 8 dp gap shows the root's gap colour between the items and cancel.
        cancelParams.topMargin = (int) (8 * density);
        root.addView(tv_cancel, cancelParams);

        setContentView(root);
        setCanceledOnTouchOutside(true);

        // full width at the bottom of the screen, without the theme's dialog frame
        Window window = getWindow();
        if (window != null) {
            // A transparent background and zero decor padding take away the theme's dialog frame
            // and insets.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.BOTTOM);
            // Set after setContentView, so the sheet spans the full screen width.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private static TextView createRow(Context context, String text, float density) {
        TextView tv = new TextView(context);
        // Every row is 50 dp high, single-line, 16 sp and on white.
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * density)));
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(context.getResources().getColor(R.color.black_color));
        tv.setSingleLine(true);
        tv.setText(text);
        return tv;
    }
}
