/*
 * Static helpers for the screens: number, time, duration, size and money formatting; version
 * lookup; foreground check; input validation; bitmap saving; compound drawables and toasts. The
 * formatters use Locale.US where the output has to keep a dot as the decimal separator. Methods
 * that take no Context use MyApplication.mContext.
 */
package android.enlude.enlu.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.enlude.enlu.MyApplication;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 通用工具
 */
public class Utils {

    /**
     * 计数显示：12345 -> 1.2万，123456789 -> 1.2亿
     */
    public static String formatIntValue(int value) {
        // Math.abs lets negative counts follow the same thresholds, e.g. -12345 gives -1.2万.
        if (Math.abs(value) < 10000) {
            return String.valueOf(value);
        }
        if (Math.abs(value) < 100000000) {
            // One decimal is rounded, not cut, so 99999 becomes 9.9999, then "10.0", then 10万.
            return trimZero(String.format(Locale.US, "%.1f", value / 10000f)) + "万";
        }
        return trimZero(String.format(Locale.US, "%.1f", value / 100000000f)) + "亿";
    }

    private static String trimZero(String s) {
        // 10000 formats as "1.0", which becomes 1万.
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /**
     * 上传时间(秒)显示为多久以前：刚刚、5分钟前、3小时前、2天前、1个月前、1年前
     */
    public static String formateUploadDateForNickname(long seconds) {
        // Both sides are in seconds; a time in the future gives a negative difference and shows
        // 刚刚.
        long diff = new Date().getTime() / 1000 - seconds;
        if (diff < 60) {
            return "刚刚";
        }
        if (diff < 3600) {
            return diff / 60 + "分钟前";
        }
        if (diff < 86400) {
            return diff / 3600 + "小时前";
        }
        // Months count as 30 days and years as 365, so 45 days gives 1个月前.
        if (diff < 86400L * 30) {
            return diff / 86400 + "天前";
        }
        if (diff < 86400L * 365) {
            return diff / (86400L * 30) + "个月前";
        }
        return diff / (86400L * 365) + "年前";
    }

    /**
     * 时间(秒)显示：今天 HH:mm、昨天 HH:mm、今年 MM-dd HH:mm，更早 yyyy-MM-dd
     */
    public static String formateDateForNickname(long seconds) {
        long millis = seconds * 1000L;
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        if (now.get(Calendar.YEAR) == time.get(Calendar.YEAR)) {
            // Days are compared by day of year within the same year, not by 24-hour spans, so
            // 23:50 yesterday counts as 昨天 at 00:10 today.
            int days = now.get(Calendar.DAY_OF_YEAR) - time.get(Calendar.DAY_OF_YEAR);
            if (days == 0) {
                return "今天 " + formatDate(millis, "HH:mm");
            }
            if (days == 1) {
                return "昨天 " + formatDate(millis, "HH:mm");
            }
            return formatDate(millis, "MM-dd HH:mm");
        }
        return formatDate(millis, "yyyy-MM-dd");
    }

    /**
     * millis: 毫秒
     */
    public static String formatDate(long millis, String pattern) {
        // A new SimpleDateFormat is made on each call and uses the device locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * 时长(毫秒)：90000 -> 1:30，3723000 -> 1:02:03
     */
    public static String formatDuration(long millis) {
        // Partial seconds are dropped, e.g. 5999 ms is 5 s and gives 0:05.
        long total = millis / 1000;
        long hours = total / 3600;
        // Minutes are taken within the hour, so they stay below 60 when hours are shown.
        long minutes = total % 3600 / 60;
        long seconds = total % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * 文件大小(字节)：1536 -> 1.5KB
     */
    public static String formatFileSizeValue(float size) {
        if (size < 1024) {
            // E.g. 500 gives 500B; 5368709120 gives 5.00GB.
            return String.format(Locale.US, "%.0fB", size);
        }
        if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", size / 1024);
        }
        if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1fMB", size / (1024 * 1024));
        }
        return String.format(Locale.US, "%.2fGB", size / (1024 * 1024 * 1024));
    }

    /**
     * 金额：两位小数，不带符号和分隔，可再被解析(提现"全部"填入输入框)
     */
    public static String formatMoney(float money) {
        // Locale.US keeps the dot separator, e.g. 12.5f gives 12.50.
        return String.format(Locale.US, "%.2f", money);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // 0 when the package lookup fails.
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 应用是否在前台
     */
    public static boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) MyApplication.mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // The list can be null, which counts as not in the foreground.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = MyApplication.mContext.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process named exactly like the package is matched, and it has to be at
            // foreground importance.
            if (process.processName.equals(packageName)
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * 手机号：1开头，第二位3-9，共11位
     */
    public static boolean isMobileNO(String mobile) {
        // matches needs the whole string to fit: a number whose second digit is 0, 1 or 2, or that
        // has 10 or 12 digits, fails.
        return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
    }

    /**
     * 数字，可带小数
     */
    public static boolean isNumber(String str) {
        // "-3.5" and "42" pass; "3.", ".5" and "+1" fail.
        return str != null && str.matches("^-?\\d+(\\.\\d+)?$");
    }

    /**
     * 保存图片到外部缓存目录，返回路径；失败返回null
     */
    public static String saveMyBitmap(Bitmap bitmap, String fileName) {
        File dir = MyApplication.mContext.getExternalCacheDir();
        if (dir == null) {
            // Falls back to the internal cache dir when external storage is unavailable.
            dir = MyApplication.mContext.getCacheDir();
        }
        File file = new File(dir, fileName);
        FileOutputStream out = null;
        try {
            // An existing file of the same name is overwritten.
            out = new FileOutputStream(file);
            // Saved as JPEG at quality 90, whatever the file name's extension.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            // The path is chosen before finally runs, so the stream is closed on success and on
            // failure.
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 设置左侧图标，size单位dp
     */
    public static void setDrawableLeft(TextView textView, int resId, int size) {
        Drawable drawable = ContextCompat.getDrawable(textView.getContext(), resId);
        if (drawable == null) {
            return;
        }
        // dp to pixels, e.g. 20 dp at density 3 gives 60 px.
        int px = (int) (size * textView.getResources().getDisplayMetrics().density);
        // setCompoundDrawables draws with the drawable's own bounds, so they have to be set here.
        drawable.setBounds(0, 0, px, px);
        textView.setCompoundDrawables(drawable, null, null, null);
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
