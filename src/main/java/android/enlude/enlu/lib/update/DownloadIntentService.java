/*
 * Downloads an apk from a given URL on the service's worker thread and opens the system installer
 * on it. startService puts the URL into an intent, and IntentService hands each intent to
 * onHandleIntent in turn. onHandleIntent checks the URL and cache dir, lets download fill
 * update.apk through a temporary file, then passes a FileProvider content URI to an ACTION_VIEW
 * intent. Every failure path ends in a toast posted to the main thread through showMsg.
 */
package android.enlude.enlu.lib.update;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new version's apk into the external cache dir and hands it to the installer.
 */
public class DownloadIntentService extends IntentService {
    /**
     * Intent extra key shared by startService and onHandleIntent.
     */
    private static final String EXTRA_FILE_URL = "fileUrl";
    // the provider in the manifest; its paths cover the external cache dir
    private static final String AUTHORITY = "com.feige.pickphoto.fileprovider";

    public DownloadIntentService() {
        // The name is given to the service's worker thread.
        super("DownloadIntentService");
    }

    public static void startService(Context context, String fileUrl) {
        Intent intent = new Intent(context, DownloadIntentService.class);
        intent.putExtra(EXTRA_FILE_URL, fileUrl);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a missing extra both become a null URL, which the check below rejects.
        String fileUrl = intent == null ? null : intent.getStringExtra(EXTRA_FILE_URL);
        // getExternalCacheDir returns null when external storage is unavailable.
        File dir = getExternalCacheDir();
        if (TextUtils.isEmpty(fileUrl) || dir == null) {
            showMsg("下载失败");
            return;
        }
        // The fixed name means each download replaces the previous apk.
        File file = new File(dir, "update.apk");
        try {
            download(fileUrl, file);
        } catch (IOException e) {
            e.printStackTrace();
            showMsg("下载失败");
            return;
        }

        // A content URI rather than a file path; FileProvider throws if the file is outside the
        // provider's configured paths.
        Uri uri = FileProvider.getUriForFile(this, AUTHORITY, file);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the URI, and NEW_TASK is needed to start an
        // activity from a Service.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(install);
    }

    /**
     * Writes to a temporary file first, so the installer never sees a partial apk.
     */
    private void download(String fileUrl, File file) throws IOException {
        // For example, update.apk is written as update.apk.tmp first.
        File tmp = new File(file.getPath() + ".tmp");
        HttpURLConnection conn = (HttpURLConnection) new URL(fileUrl).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // getResponseCode sends the request; a non-2xx code such as 404 becomes an
            // IOException, which onHandleIntent reports.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                // Closed in finally, so both streams close even when a read or write fails.
                out.close();
                in.close();
            }
            // The old apk is removed before the rename, and a failed rename is reported like any
            // other IO error.
            file.delete();
            if (!tmp.renameTo(file)) {
                throw new IOException("rename failed");
            }
        } catch (IOException e) {
            // The partial temporary file is removed before the exception goes back to
            // onHandleIntent.
            tmp.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
    }

    // toasts need the main thread
    private void showMsg(final String msg) {
        // The worker thread has no looper, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MyApplication.showMsg(msg);
            }
        });
    }
}
