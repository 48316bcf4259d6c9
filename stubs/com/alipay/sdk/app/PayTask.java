/*
 * Stand-in for the AliPay SDK's PayTask, which no registry here serves. It has no payment
 * screens, so every checkout ends unpaid: the buyer cancelled (6001). Only a test's own call of
 * answerNext gives the next checkout another status.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask
{
    private static final String CANCELLED = "6001";

    private static String nextStatus = CANCELLED;

    public PayTask(Activity activity) {
    }

    /** For tests only: the status that the next payV2 answers with. */
    public static synchronized void answerNext(String status) {
        nextStatus = status;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status;
        synchronized (PayTask.class) {
            status = nextStatus;
            nextStatus = CANCELLED;
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("memo", CANCELLED.equals(status) ? "cancelled: no AliPay here to pay with"
                                                    : "status set by a test");
        return result;
    }
}
