/*
 * Stand-in for the game's native end: receives GGStoreAccessor's three native calls, prints each
 * one and keeps it for the tests.
 */
package com.dorsarel.lastline;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GGStoreAccessor.class)
public class ShadowGGStoreAccessor
{
    /** Each call as printed, on the main thread, e.g. "price ¥6.00" or "finished 2". */
    static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void nativePrice(String price) {
        receive("price " + price);
    }

    @Implementation
    protected static void nativePurchased(String orderNumber) {
        receive("purchased " + orderNumber);
    }

    @Implementation
    protected static void nativeFinished(int result, String message) {
        receive(("finished " + result + " " + message).trim());
    }

    private static void receive(String call) {
        System.out.println(call);
        calls.add(call);
    }

    /** Runs the main looper until a call starting with prefix has come, for at most seconds. */
    static boolean await(String prefix, int seconds) throws InterruptedException {
        return await(() -> calls.stream().anyMatch(call -> call.startsWith(prefix)), seconds);
    }

    /** Runs the main looper until condition holds, for at most seconds. */
    static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int wait = 0; wait < seconds * 10; ++wait) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
