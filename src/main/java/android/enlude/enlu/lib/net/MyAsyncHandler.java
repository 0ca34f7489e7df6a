package android.enlude.enlu.lib.net;

import org.json.JSONObject;

/**
 * 网络请求回调，在主线程执行。
 * It stands alone (NetEngine adapts it to the HTTP client), so the anonymous subclasses in the
 * screens see no inherited method or field but these two.
 */
public abstract class MyAsyncHandler {

    /**
     * A 2xx answer. response is the JSON object of the body, empty when the body is empty.
     */
    public abstract void onSuccess(int statusCode, JSONObject response);

    /**
     * Any other answer or a network failure. errMsg is the server's "message", shown to the user
     * as is, or the generic server error text; statusCode is 0 when no answer came.
     */
    public abstract void onFailure(int statusCode, String errMsg);
}
