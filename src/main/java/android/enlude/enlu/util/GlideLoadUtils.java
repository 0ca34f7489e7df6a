/*
 * Loads an image URL into an ImageView through Glide, using one drawable as both placeholder and
 * error image. It skips the load when the context is null or is an Activity that is finishing or
 * destroyed.
 */
package android.enlude.enlu.util;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide加载工具，页面已关闭时不再加载
 */
public class GlideLoadUtils {
    private static GlideLoadUtils instance;

    public static GlideLoadUtils getInstance() {
        // Created lazily on the first call.
        if (instance == null) {
            instance = new GlideLoadUtils();
        }
        return instance;
    }

    /**
     * The placeholder also shows when the load fails.
     */
    public void glideLoad(Context context, String url, ImageView imageView, int defaultImage) {
        if (context == null) {
            return;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Glide.with throws for a destroyed Activity, so such loads are dropped.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }
        RequestOptions options = new RequestOptions();
        options.placeholder(defaultImage);
        options.error(defaultImage);
        Glide.with(context).load(url).apply(options).into(imageView);
    }
}
