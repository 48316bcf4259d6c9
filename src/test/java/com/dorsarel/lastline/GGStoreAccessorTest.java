package com.dorsarel.lastline;

import static com.dorsarel.lastline.ShadowGGStoreAccessor.await;
import static com.dorsarel.lastline.ShadowGGStoreAccessor.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.alipay.sdk.app.PayTask;

import example.pay.PayWebsite;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGGStoreAccessor.class)
public class GGStoreAccessorTest
{
    private static final String PRODUCT = "lastline_full";

    private PayWebsite website;
    private Activity activity;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        website = new PayWebsite(0, Map.of(PRODUCT, "6.00"));
        System.setProperty("lastline.payUrl", website.url());
        calls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        preferences = activity.getSharedPreferences("lastline-store", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        System.clearProperty("lastline.payUrl");
        website.stop();
    }

    private Set<String> storedOrders() {
        return preferences.getStringSet("orders", Set.of());
    }

    @Test
    public void startHandsOverTheWebsitesPrice() throws Exception {
        new GGStoreAccessor(activity, PRODUCT).start();
        assertTrue(await("price", 20));
        assertEquals(List.of("price \u00A56.00"), calls);
    }

    @Test
    public void aProductTheWebsiteRefusesHasNoPriceAndCannotBeBought() throws Exception {
        GGStoreAccessor store = new GGStoreAccessor(activity, "unknown");
        store.start();
        store.purchase();
        assertTrue(await("finished", 20));
        assertEquals(List.of("finished 3 java.lang.RuntimeException: the website refused the order: "
                             + "unknown product"), calls);
        assertEquals(Set.of(), storedOrders());
    }

    @Test
    public void aCancelledPurchaseReportsOnceAndKeepsItsOrder() throws Exception {
        GGStoreAccessor store = new GGStoreAccessor(activity, PRODUCT);
        store.purchase();
        store.purchase();
        assertTrue(await("finished", 20));
        await(() -> false, 1);
        assertEquals(List.of("finished 2"), calls);
        assertEquals(1, storedOrders().size());
    }

    @Test
    public void checkoutFailuresReportTheirResult() throws Exception {
        new GGStoreAccessor(RuntimeEnvironment.getApplication(), PRODUCT).purchase();
        assertTrue(await("finished 5", 20));
        GGStoreAccessor store = new GGStoreAccessor(activity, PRODUCT);
        PayTask.answerNext("6002");
        store.purchase();
        assertTrue(await("finished 3", 20));
        PayTask.answerNext("4000");
        store.purchase();
        assertTrue(await(() -> calls.size() == 3, 20));
        assertEquals(List.of("finished 5 no activity to show the checkout over",
                             "finished 3 AliPay could not reach the network",
                             "finished 5 AliPay answered 4000: status set by a test"), calls);
    }

    @Test
    public void aPaymentTheWebsiteDoesNotConfirmIsPending() throws Exception {
        PayTask.answerNext("9000");
        new GGStoreAccessor(activity, PRODUCT).purchase();
        // The website is asked 30 times, 2 s apart.
        assertTrue(await("finished", 90));
        assertEquals(List.of("finished 1"), calls);
        assertEquals(1, storedOrders().size());
    }

    @Test
    public void aPaidOrderWithAnUntrustedTokenStaysStoredAndIsNotHandedOver() throws Exception {
        GGStoreAccessor store = new GGStoreAccessor(activity, PRODUCT);
        store.purchase();
        assertTrue(await("finished", 20));
        Set<String> stored = storedOrders();
        String number = stored.iterator().next().split("\\|")[0];
        website.markPaid(number);
        store.refresh();
        String refusal = "order " + number + ": token refused: bad signature";
        assertTrue(await(() -> ShadowLog.getLogsForTag("GGStoreAccessor").stream()
                                        .anyMatch(log -> log.msg.equals(refusal)), 20));
        await(() -> false, 1);
        assertEquals(List.of("finished 2"), calls);
        assertEquals(stored, storedOrders());
    }

    @Test
    public void ordersTheWebsiteNoLongerHoldsAndOldPendingOrdersAreForgotten() throws Exception {
        GGStoreAccessor store = new GGStoreAccessor(activity, PRODUCT);
        store.purchase();
        assertTrue(await("finished", 20));
        String[] order = storedOrders().iterator().next().split("\\|");
        long created = Long.parseLong(order[1]);
        preferences.edit().putStringSet("orders", Set.of(order[0] + "|" + (created - 49L * 60 * 60 * 1000),
                                                         "LL-gone|" + created)).commit();
        store.start();
        assertTrue(await(() -> storedOrders().isEmpty(), 20));
    }

    @Test
    public void consumeForgetsThatOrderOnly() throws Exception {
        preferences.edit().putStringSet("orders", Set.of("LL1|0", "LL12|0")).commit();
        new GGStoreAccessor(activity, PRODUCT).consume("LL1");
        assertTrue(await(() -> storedOrders().size() != 2, 20));
        assertEquals(Set.of("LL12|0"), storedOrders());
    }
}
