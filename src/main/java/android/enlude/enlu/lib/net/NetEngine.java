/*
 * Wraps one AsyncHttpClient, so screens call get, post, put or delete with a path and a
 * MyAsyncHandler. Each call goes through wrap, which may show a loading dialog and returns a
 * ResponseHandler. That handler runs on the main looper, dismisses the dialog, and turns the raw
 * body into onSuccess with a JSONObject or onFailure with a message. It also forwards upload
 * progress to a MyAsyncWithProgressHandler.
 */
package android.enlude.enlu.lib.net;

import android.app.Activity;
import android.content.Context;
import android.enlude.enlu.R;
import android.enlude.enlu.widget.CustomLoadingDialog;
import android.os.Looper;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.impl.client.BasicCookieStore;

/**
 * 网络请求引擎。Paths are relative to R.string.base_url; the session cookie set by /login and
 * /register is kept in the client's cookie store and sent with every later call.
 */
public class NetEngine {
    /**
     * Kept instead of a caller's context, so this long-lived engine holds no screen. It is used
     * for the error texts.
     */
    private Context appContext;
    private String baseUrl;
    private AsyncHttpClient client;

    public NetEngine(Context context) {
        appContext = context.getApplicationContext();
        baseUrl = context.getString(R.string.base_url);
        client = new AsyncHttpClient();
        // BasicCookieStore lives only in memory, so the session cookie lasts as long as the
        // process.
        client.setCookieStore(new BasicCookieStore());
    }

    public void get(Context context, String path, RequestParams params, boolean showLoading, MyAsyncHandler handler) {
        // baseUrl + path is plain concatenation, so each path carries its own leading slash, as in
        // "/user".
        client.get(context, baseUrl + path, params, wrap(context, showLoading, handler));
    }

    public void post(Context context, String path, RequestParams params, boolean showLoading, MyAsyncHandler handler) {
        client.post(context, baseUrl + path, params, wrap(context, showLoading, handler));
    }

    public void put(Context context, String path, RequestParams params, boolean showLoading, MyAsyncHandler handler) {
        client.put(context, baseUrl + path, params, wrap(context, showLoading, handler));
    }

    public void delete(Context context, String path, boolean showLoading, MyAsyncHandler handler) {
        client.delete(context, baseUrl + path, wrap(context, showLoading, handler));
    }

    /**
     * The params go in the query string, as with get.
     */
    public void delete(Context context, String path, RequestParams params, boolean showLoading, MyAsyncHandler handler) {
        client.delete(context, baseUrl + path, null, params, wrap(context, showLoading, handler));
    }

    /**
     * The loading dialog needs an Activity; with any other context the call runs without it.
     */
    private ResponseHandler wrap(Context context, boolean showLoading, MyAsyncHandler handler) {
        CustomLoadingDialog dialog = null;
        // A finishing activity is skipped, because it can no longer show a window.
        if (showLoading && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog = new CustomLoadingDialog(context);
            dialog.setMessage("加载中...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        return new ResponseHandler(handler, dialog);
    }

    /**
     * Turns the client's raw answer into MyAsyncHandler calls on the main looper.
     */
    private class ResponseHandler extends AsyncHttpResponseHandler {
        private MyAsyncHandler handler;
        private CustomLoadingDialog dialog;
        private boolean uploaded;

        ResponseHandler(MyAsyncHandler handler, CustomLoadingDialog dialog) {
            // Passing the main looper makes every callback below run on the main thread, as
            // MyAsyncHandler promises to screens.
            super(Looper.getMainLooper());
            this.handler = handler;
            this.dialog = dialog;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Dismissed first, on success and failure alike, so the dialog does not outlive the
            // request.
            dismissDialog();
            JSONObject response;
            try {
                String body = bodyText(responseBody);
                // An empty 2xx body becomes {}, for example after a 204. A body that is not an
                // object, such as [], goes to onFailure with the generic error.
                response = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            } catch (JSONException e) {
                handler.onFailure(statusCode, appContext.getString(R.string.server_err));
                return;
            }
            handler.onSuccess(statusCode, response);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            dismissDialog();
            String message = null;
            try {
                // A null or empty body makes JSONObject throw, which leads to the generic message.
                JSONObject body = new JSONObject(bodyText(responseBody));
                // isNull is true both for a missing key and for a JSON null, so neither one is
                // shown as text.
                if (!body.isNull("message")) {
                    message = body.getString("message");
                }
            } catch (JSONException e) {
                // 非JSON内容，用通用提示
            }
            if (TextUtils.isEmpty(message)) {
                message = appContext.getString(R.string.server_err);
            }
            handler.onFailure(statusCode, message);
        }

        /**
         * The client also reports reading the answer through here; only the upload counts, so
         * reports stop once all bytes are written.
         */
        @Override
        public void onProgress(long bytesWritten, long totalSize) {
            // For example, 512 of 2048 bytes gives 0.25. The report for 2048 of 2048 gives 1 and
            // sets uploaded, so the answer's read reports after it are ignored, and totalSize > 0
            // rules out dividing by zero.
            if (handler instanceof MyAsyncWithProgressHandler && totalSize > 0 && !uploaded) {
                if (bytesWritten >= totalSize) {
                    uploaded = true;
                }
                ((MyAsyncWithProgressHandler) handler).onProgress(bytesWritten / (float) totalSize);
            }
        }

        private void dismissDialog() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * A null body becomes "", and trim makes a body of only whitespace count as empty.
         */
        private String bodyText(byte[] responseBody) {
            if (responseBody == null) {
                return "";
            }
            try {
                return new String(responseBody, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        }
    }
}
