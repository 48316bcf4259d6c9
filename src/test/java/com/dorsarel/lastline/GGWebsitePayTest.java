package com.dorsarel.lastline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.Test;

public class GGWebsitePayTest
{
    private static String check(String token) {
        return GGWebsitePay.checkToken(token, "LL1", "device", "lastline_full", 0L);
    }

    @Test
    public void aTokenThatIsNotSignedByTheWebsiteIsRefusedWithItsReason() {
        assertEquals("malformed", check("payload"));
        assertEquals("malformed", check(".signature"));
        assertEquals("malformed", check("payload."));
        String zeros = Base64.getUrlEncoder().encodeToString(new byte[256]);
        assertEquals("bad signature", check("e30." + zeros));
        assertTrue(check("e30.not*base64").startsWith("java.lang.IllegalArgumentException"));
    }
}
