package android.enlude.enlu.lib.net;

/**
 * 带上传进度的回调
 */
public abstract class MyAsyncWithProgressHandler extends MyAsyncHandler {

    /**
     * Upload progress from 0 to 1 (bytes written / total), on the main thread.
     */
    public abstract void onProgress(float progress);
}
