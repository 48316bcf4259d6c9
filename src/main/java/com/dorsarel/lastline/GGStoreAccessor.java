package com.dorsarel.lastline;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Java end of the store: fetches the price, runs the AliPay checkout and asks the
 * website (GGWebsitePay) about stored orders. Results reach the game through static native
 * functions, which are looked up by name - they must keep their names and signatures.
 *
 * Created orders are kept in the preferences, so an order that has been paid is handed to
 * the game even if the checkout itself was interrupted.
 */
public final class GGStoreAccessor
{
    private static final String TAG = "GGStoreAccessor";

    // The results handed to nativeFinished.
    private static final int RESULT_DELIVERED = 0;
    /**
     * nativeFinished receives these numbers unchanged, so the values must stay as they are.
     */
    private static final int RESULT_PENDING = 1;
    private static final int RESULT_CANCELLED = 2;
    private static final int RESULT_UNAVAILABLE = 3;
    private static final int RESULT_FAILED = 5;

    private static final String PREFERENCES = "lastline-store";
    private static final String KEY_DEVICE = "deviceId";
    /**
     * Each entry in this set is "orderNumber|creation time in milliseconds". rememberOrder writes
     * it and checkOrders splits it at the first '|'.
     */
    private static final String KEY_ORDERS = "orders";

    // How often and how far apart an order is asked about after AliPay reported a payment.
    private static final int POLL_ATTEMPTS = 30;
    /**
     * At most 29 sleeps of 2 s, which is about 58 s plus the request time. All of it runs on the
     * worker thread.
     */
    private static final int POLL_INTERVAL_MILLISECONDS = 2000;
    // Orders older than two days are given up.
    private static final long ORDER_LIFETIME_MILLISECONDS = 48L * 60 * 60 * 1000;

    private final Activity activity;
    private final SharedPreferences preferences;
    /**
     * busy is read and written only in runnables posted here, so it needs no lock.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs start, checkout, consume and refresh in turn, so a long poll delays the
     * others. website is created and used only on this thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final String productId;

    private GGWebsitePay website;
    private boolean busy;

    public GGStoreAccessor(Context context, String productId) {
        activity = context instanceof Activity ? (Activity) context : null;
        this.productId = productId;
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Fetches the price in the background and then asks the website once about every stored
     * order, handing over those that have been paid.
     */
    public void start() {
        worker.execute(() -> {
            try {
                String price = website().fetchPrice();
                if (price != null) {
                    handler.post(() -> nativePrice(price));
                }
            } catch (Exception exception) {
                Log.w(TAG, "The price cannot be fetched: " + exception);
            }
            checkOrders(null, 1);
        });
    }

    /** Starts a checkout unless one is already running. */
    public void purchase() {
        // busy is tested and set on the main thread. A purchase while one is running is dropped
        // without any nativeFinished.
        handler.post(() -> {
            if (busy) {
                return;
            }
            busy = true;
            worker.execute(this::checkout);
        });
    }

    /** Forgets a stored order. */
    public void consume(String orderNumber) {
        worker.execute(() -> forgetOrder(orderNumber));
    }

    /** Asks the website once about every stored order. */
    public void refresh() {
        worker.execute(() -> checkOrders(null, 1));
    }

    private void checkout() {
        if (activity == null) {
            finish(RESULT_FAILED, "no activity to show the checkout over");
            return;
        }
        GGWebsitePay.Order order;
        try {
            order = website().createOrder();
        } catch (Exception exception) {
            finish(RESULT_UNAVAILABLE, exception.toString());
            return;
        }
        // The order is stored before the checkout opens, so a payment is still found by a later
        // start or refresh if the app dies inside AliPay.
        rememberOrder(order.number);
        Log.i(TAG, "order " + order.number + " created; opening AliPay");

        // Blocks until the AliPay screens are closed.
        Map<String, String> result = new PayTask(activity).payV2(order.alipayOrder, true);
        // Without a result the status is "". That ends as RESULT_FAILED unless the website reports
        // the order paid.
        String status = result != null ? String.valueOf(result.get("resultStatus")) : "";
        Log.i(TAG, "AliPay answered " + status + " for " + order.number);

        // 9000 (paid), 8000 (processing) and 6004 (result unknown) may all end as paid, so
        // the website is asked repeatedly; only its answer decides.
        boolean investigating = "9000".equals(status)
                                || "8000".equals(status)
                                || "6004".equals(status);
        // The website is asked at least once even after a cancel or failure, because only its
        // answer decides delivery.
        if (checkOrders(order.number, investigating ? POLL_ATTEMPTS : 1)) {
            finish(RESULT_DELIVERED, "");
        } else if (investigating) {
            finish(RESULT_PENDING, "");
        } else if ("6001".equals(status)) {
            finish(RESULT_CANCELLED, "");
        } else if ("6002".equals(status)) {
            finish(RESULT_UNAVAILABLE, "AliPay could not reach the network");
        } else {
            finish(RESULT_FAILED, "AliPay answered " + status + ": " + (result != null ? result.get("memo") : ""));
        }
    }

    /**
     * Asks the website about the stored orders and hands over those that have been paid.
     * Which orders: only orderNumber, or all of them if it is null.
     *
     * @return true if orderNumber was found to have been paid
     */
    private boolean checkOrders(String orderNumber, int attempts) {
        boolean delivered = false;
        // orders() returns a copy, so forgetOrder inside the loop does not disturb the iteration.
        for (String entry : orders()) {
            int delimiter = entry.indexOf('|');
            String number = entry.substring(0, delimiter);
            long created = Long.parseLong(entry.substring(delimiter + 1));

            if (orderNumber != null && !orderNumber.equals(number)) {
                continue;
            }
            for (int attempt = 0; attempt < attempts; ++attempt) {
                if (attempt > 0) {
                    sleep(POLL_INTERVAL_MILLISECONDS);
                }
                GGWebsitePay.Answer answer;
                try {
                    answer = website().ask(number);
                } catch (Exception exception) {
                    // The order stays stored and is asked about again later.
                    Log.w(TAG, "The website cannot be reached about " + number + ": " + exception);
                    // This only stops the attempts for this order. The loop then goes on with the
                    // next stored order.
                    break;
                }
                if (answer.state == GGWebsitePay.State.PAID) {
                    Log.i(TAG, "order " + number + " is paid; handing it over");
                    // A paid order is not forgotten here. It is handed over again on every check
                    // until the game calls consume.
                    handler.post(() -> nativePurchased(number));
                    // This is only true when a specific order was asked about. With orderNumber
                    // null it stays false.
                    delivered |= number.equals(orderNumber);
                    break;
                }
                // The age is tested after PAID, so an order older than 48 h is still handed over
                // if it was paid.
                if (answer.state == GGWebsitePay.State.GONE
                    || System.currentTimeMillis() - created > ORDER_LIFETIME_MILLISECONDS) {
                    Log.i(TAG, "order " + number + " is given up: " + answer.detail);
                    forgetOrder(number);
                    break;
                }
                // A refused token counts as pending, so the next attempt asks again.
                if (answer.detail.startsWith("token")) {
                    Log.w(TAG, "order " + number + ": " + answer.detail);
                }
            }
        }
        return delivered;
    }

    private GGWebsitePay website() {
        if (website == null) {
            // The system property lastline.payUrl points the store at another website.
            website = new GGWebsitePay(System.getProperty("lastline.payUrl", GGWebsitePay.PAY_URL),
                                       productId, deviceId());
        }
        return website;
    }

    /**
     * A random id for this install, created once and kept in the preferences.
     */
    private synchronized String deviceId() {
        String id = preferences.getString(KEY_DEVICE, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE, id).commit();
        }
        return id;
    }

    private synchronized Set<String> orders() {
        // The set returned by getStringSet must not be modified, so callers get a copy.
        return new HashSet<>(preferences.getStringSet(KEY_ORDERS, new HashSet<>()));
    }

    private synchronized void rememberOrder(String orderNumber) {
        Set<String> orders = orders();
        orders.add(orderNumber + "|" + System.currentTimeMillis());
        preferences.edit().putStringSet(KEY_ORDERS, orders).commit();
    }

    private synchronized void forgetOrder(String orderNumber) {
        Set<String> orders = orders();
        // Matching on "number|" keeps an order whose number merely starts with this one.
        orders.removeIf(entry -> entry.startsWith(orderNumber + "|"));
        preferences.edit().putStringSet(KEY_ORDERS, orders).commit();
    }

    /**
     * The busy test lets each purchase report to nativeFinished at most once.
     */
    private void finish(int result, String message) {
        handler.post(() -> {
            if (!busy) {
                return;
            }
            busy = false;
            nativeFinished(result, message != null ? message : "");
        });
    }

    private static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    // Implemented by the native end of the game.
    private static native void nativePrice(String price);

    private static native void nativePurchased(String orderNumber);

    private static native void nativeFinished(int result, String message);
}
