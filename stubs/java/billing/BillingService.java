// Stand-in for an app store billing service: every purchase answers unpaid on the main looper,
// unless a test has called setPaidForTest(true); then it answers paid with a fresh payno.
package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class BillingService {
    public interface PurchaseListener {
        void onResult(boolean paid, String payno);
    }

    private static volatile boolean paidForTest;

    // Called by tests only.
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public static void purchase(Activity activity, String orderId, float price, final PurchaseListener listener) {
        final boolean paid = paidForTest;
        final String payno = paid ? "PAY" + UUID.randomUUID().toString().replace("-", "") : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(paid, payno);
            }
        });
    }
}
