/*
 * Checks how AuthResponse splits a "$"-separated body into its fields, and that passed depends on
 * the HTTP code alone.
 */
package com.mitavio.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthResponseTest {

    // "server$validity$reseller$isPro" is read field by field; only 200 passes.
    @Test
    public void fieldsAndPassRule() {
        AuthResponse full = new AuthResponse(200, "1.2.3.4:443$86400000$acme$true");
        assertTrue(full.passed);
        assertEquals("1.2.3.4:443", full.getServer());
        assertEquals(Long.valueOf(86400000L), full.validity());
        assertEquals("acme", full.getReseller());
        assertTrue(full.isProUser());

        // With only the server field present, the missing fields fall back to validity 0, reseller
        // null and isPro false.
        AuthResponse bare = new AuthResponse(200, "1.2.3.4:443");
        assertEquals("1.2.3.4:443", bare.getServer());
        assertEquals(Long.valueOf(0L), bare.validity());
        assertNull(bare.getReseller());
        assertFalse(bare.isProUser());

        // Even with a well-formed body, each of these codes leaves passed false, including the 2xx
        // codes 201 and 204.
        for (int code : new int[]{0, 201, 204, 403}) {
            assertFalse(String.valueOf(code), new AuthResponse(code, "x$1$r$true").passed);
        }
    }
}
