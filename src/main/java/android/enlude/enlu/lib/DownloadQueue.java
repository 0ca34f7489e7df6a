/*
 * Downloads videos one at a time on a single worker thread and reports back on the main thread.
 * addTask queues a Task. download streams the file to a .tmp sibling, renames it when complete,
 * and posts progress, finish or failure through handler. Each post saves the VideoObject row only
 * while that row still exists. A missing row sets the task's cancelled flag, which the worker
 * checks after each read. The texts map and the weak observers list are touched only on the main
 * thread, so a TextView registered later can still show a video's last text.
 */
package android.enlude.enlu.lib;

import android.content.Context;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.db.dbobject.VideoObject;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads videos one after another in the background. The row of each task gets its progress
 * (0 to 1), then its local path and the finish time in `downloaded` (milliseconds, > 0 means done),
 * each saved on the main thread. TextViews tagged with a videoId show that video's progress.
 */
public class DownloadQueue {
    /**
     * Created lazily under the class lock, so the whole app shares one queue and one worker
     * thread.
     */
    private static DownloadQueue instance;

    /**
     * One thread runs the downloads strictly one after another, in the order addTask queued them.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Carries worker results to the main thread, where rows are saved and views changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // held weakly: the list rows that show progress are never removed by their screen
    private final List<WeakReference<TextView>> observers = new ArrayList<>();
    // last text per videoId, for observers added while a download runs
    private final Map<String, String> texts = new HashMap<>();

    private DownloadQueue() {
    }

    public static synchronized DownloadQueue getInstance() {
        if (instance == null) {
            instance = new DownloadQueue();
        }
        return instance;
    }

    /**
     * The row must be saved already. Called on the main thread.
     */
    public void addTask(VideoObject videoObject) {
        // A row without a url is skipped with no message.
        if (videoObject == null || TextUtils.isEmpty(videoObject.url)) {
            return;
        }
        final Task task = new Task(videoObject);
        // Shown at once, because the worker may still be busy with earlier tasks.
        showText(task.videoId, "等待下载");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        });
    }

    /**
     * The view's tag is the videoId whose progress it shows. Called on the main thread.
     */
    public void addObserver(TextView textView) {
        // One pass both prunes cleared references and looks for this view, so rebinding the same
        // row does not add it twice.
        boolean found = false;
        Iterator<WeakReference<TextView>> it = observers.iterator();
        while (it.hasNext()) {
            TextView tv = it.next().get();
            if (tv == null) {
                it.remove();
            } else if (tv == textView) {
                found = true;
            }
        }
        if (!found) {
            observers.add(new WeakReference<>(textView));
        }
        // Replays the last text for the tagged video. For example, a row that scrolls back into
        // view mid-download shows "42%" at once.
        Object tag = textView.getTag();
        if (tag != null && texts.containsKey(tag)) {
            textView.setText(texts.get(tag));
        }
    }

    private void showText(String videoId, String text) {
        // Stored even when no view matches, and never removed, so later observers see the latest
        // state.
        texts.put(videoId, text);
        for (WeakReference<TextView> ref : observers) {
            TextView tv = ref.get();
            // a recycled row may show another video by now
            if (tv != null && videoId != null && videoId.equals(tv.getTag())) {
                tv.setText(text);
            }
        }
    }

    /**
     * Copies the row's fields on the main thread. The worker reads only these final copies, while
     * the row object itself is changed and saved on the main thread.
     */
    private static class Task {
        final VideoObject videoObject;
        final String videoId;
        final String url;
        final String fileName;
        /**
         * The total byte count used when the server sends no Content-Length.
         */
        final float size;
        // set on the main thread when the row has been deleted
        volatile boolean cancelled;

        Task(VideoObject videoObject) {
            this.videoObject = videoObject;
            this.videoId = videoObject.videoId;
            this.url = videoObject.url;
            this.size = videoObject.size;
            // per user, as every user has rows of their own
            this.fileName = videoObject.userId + "_" + videoObject.videoId + suffix(videoObject.url);
        }
    }

    /**
     * Keeps the url's extension when the last path segment has a dot followed by at most four
     * characters. For example, "a/b.mkv?x=1" gives ".mkv", while "a.b/c" and "a/b.json5x" fall
     * back to ".mp4".
     */
    private static String suffix(String url) {
        String path = url;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/') && path.length() - dot <= 5) {
            return path.substring(dot);
        }
        return ".mp4";
    }

    /**
     * Uses the app's own files directory, which needs no storage permission and is removed with
     * the app.
     */
    private static File downloadDir() {
        Context context = MyApplication.mContext;
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            // no external storage
            dir = new File(context.getFilesDir(), "download");
        }
        // The result is not checked. If the directory cannot be made, the FileOutputStream below
        // throws and the task is reported as failed.
        dir.mkdirs();
        return dir;
    }

    // on the queue's thread
    private void download(final Task task) {
        // Writing under a .tmp name keeps a partial download away from the final path that
        // postFinished records.
        File file = new File(downloadDir(), task.fileName);
        File tmp = new File(file.getPath() + ".tmp");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(task.url).openConnection();
            // Timeouts in milliseconds: 15 s to connect and 30 s of silence while reading. Either
            // one throws an IOException, which ends as a failure.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            // A non-2xx answer is handled like a network error, so the catch below reports the
            // failure.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            long total = conn.getContentLength();
            // getContentLength is -1 when unknown. The row's size then serves as the total, and
            // when that is also 0, no progress is reported.
            if (total <= 0) {
                total = (long) task.size;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    // Checked after each read. The bytes of that read are dropped and the loop
                    // ends.
                    if (task.cancelled) {
                        break;
                    }
                    out.write(buffer, 0, len);
                    done += len;
                    if (total > 0) {
                        // one update per percent
                        int percent = (int) Math.min(100, done * 100 / total);
                        if (percent != lastPercent && percent < 100) {
                            lastPercent = percent;
                            postProgress(task, percent / 100f);
                        }
                    }
                }
            } finally {
                // Runs on every exit from the loop, so the file is closed before it is renamed or
                // deleted.
                out.close();
                in.close();
            }
            // A cancelled task leaves no file and posts nothing, since its row was already found
            // missing.
            if (task.cancelled) {
                tmp.delete();
                return;
            }
            // Any older file with the same name is removed first, because renameTo may not replace
            // an existing file.
            file.delete();
            if (!tmp.renameTo(file)) {
                throw new IOException("rename failed");
            }
            postFinished(task, file);
        } catch (IOException e) {
            e.printStackTrace();
            // Removes any partial file. After a rename failure this also removes the complete
            // .tmp.
            tmp.delete();
            postFailed(task);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Saves only while the row still exists, so a row the user deleted is not written back.
     */
    private boolean saveIfExists(Task task) {
        // Looks the row up by user and video id. A missing row marks the task cancelled, which
        // stops the worker's loop and makes later posts return early.
        VideoObject row = VideoObject.getItem(task.videoObject.userId, task.videoObject.videoId);
        if (row == null) {
            task.cancelled = true;
            return false;
        }
        // Saves the task's own VideoObject instance, not the row just read, so the values the
        // caller set are the ones written.
        task.videoObject.save();
        return true;
    }

    private void postProgress(final Task task, final float progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skips posts that were queued before the row was found missing.
                if (task.cancelled) {
                    return;
                }
                task.videoObject.progress = progress;
                // For example, progress 0.42 is saved and shown as "42%".
                if (saveIfExists(task)) {
                    showText(task.videoId, (int) (progress * 100) + "%");
                }
            }
        });
    }

    private void postFinished(final Task task, final File file) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // progress 1 together with a non-zero downloaded time marks the row done.
                task.videoObject.progress = 1;
                task.videoObject.path = file.getAbsolutePath();
                task.videoObject.downloaded = System.currentTimeMillis();
                // If the row was deleted during the download, the finished file is deleted too, so
                // no file is left without a row.
                if (!saveIfExists(task)) {
                    file.delete();
                    return;
                }
                showText(task.videoId, "100%");
                // finished rows show no progress, as in the download list
                for (WeakReference<TextView> ref : observers) {
                    TextView tv = ref.get();
                    if (tv != null && task.videoId.equals(tv.getTag())) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private void postFailed(final Task task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A cancelled task shows nothing, since its row is gone.
                if (!task.cancelled) {
                    showText(task.videoId, "下载失败");
                }
            }
        });
    }
}
