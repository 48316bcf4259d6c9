package com.dorsarel.lastline;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Does the game's part: creates the store over an Activity, then starts it, buys and refreshes.
 * Run by name against a website, as the README shows: mvn -B test -Dtest=StoreExample ...
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGGStoreAccessor.class)
public class StoreExample
{
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GGStoreAccessor store = new GGStoreAccessor(activity,
                System.getProperty("lastline.productId", "lastline_full"));
        store.start();
        assertTrue("no price came", ShadowGGStoreAccessor.await("price", 30));
        store.purchase();
        assertTrue("the purchase did not finish", ShadowGGStoreAccessor.await("finished", 30));
        store.refresh();
        // Lets the store ask about the stored order.
        ShadowGGStoreAccessor.await(() -> false, 2);
    }
}
