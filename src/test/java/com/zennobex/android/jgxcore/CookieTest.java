/*
 * Checks the engine's cookie store and secure values through JNIDomain and JNIApp, each call made
 * on the GL thread through GameHost. One test writes a cookie and a security value, starts the
 * game again and reads them back from the per-host files. The other covers expiry, removal by
 * null, the final boolean of setCookie, releasing a domain and deleting every domain.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telnolor.android.m5jp.GameHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cookie domains and stored values, as the engine asks for them. */
@RunWith(RobolectricTestRunner.class)
public class CookieTest {
    /**
     * Domains for the same host share stored cookies: one created later still sees cookies set
     * through an earlier one.
     */
    private static JNIDomain domain(JNIApp app, String host) {
        return GameHost.call(app, () -> (JNIDomain) app.createDomain(host));
    }

    @Test
    public void cookiesAndStoredValuesOutliveARestart() throws Exception {
        JNIApp first = GameHost.started();
        JNIDomain game = domain(first, "game.example.com");
        GameHost.call(first, () -> {
            // Space, semicolon and a non-ASCII letter test encoding; an expiry of 0 keeps the
            // cookie with no end time.
            game.setCookie("session", "a b;é", 0, false);
            return first.setSecurity("token", "t1");
        });
        // Each host's cookies go to a file named after the host in mCookieDir.
        assertTrue(new File(first.mFileLoader.mCookieDir, "game.example.com").isFile());

        JNIApp app = GameHost.started();
        assertEquals("a b;é", domain(app, "game.example.com").getCookie("session"));
        // Worked encoding: space becomes %20, ';' becomes %3b and é becomes its UTF-8 bytes
        // %c3%a9, in lowercase hex.
        assertEquals("session=a%20b%3b%c3%a9", domain(app, "game.example.com").getCookieURI(";"));
        assertNull(domain(app, "other.example.com").getCookie("session"));
        assertEquals("t1", GameHost.call(app, () -> app.getSecurity("token")));
        assertNull(GameHost.call(app, () -> app.getSecurity("none")));
    }

    @Test
    public void expiredLocalAndClearedCookiesAndDeletedDomains() throws Exception {
        JNIApp app = GameHost.started();
        JNIDomain local = domain(app, "127.0.0.1:8080");
        long now = System.currentTimeMillis();
        GameHost.call(app, () -> {
            local.setCookie("a", "1", 0, false);
            // Expiry is epoch milliseconds: one second past is dropped, one minute ahead is kept.
            local.setCookie("old", "x", now - 1000, false);
            local.setCookie("later", "2", now + 60000, false);
            // With the last argument true the value is still readable, but getCookieURI leaves it
            // out; null removes "gone", and the empty value is left out too.
            local.setCookie("mine", "3", 0, true);
            local.setCookie("gone", "4", 0, false);
            local.setCookie("gone", null, 0, false);
            local.setCookie("empty", "", 0, false);
            return null;
        });
        assertNull(local.getCookie("old"));
        JNIDomain again = domain(app, "127.0.0.1:8080");
        GameHost.call(app, () -> {
            app.releaseDomain(local);
            return null;
        });
        assertTrue(new File(app.mFileLoader.mCookieDir, "127.0.0.1_3a8080").isFile());
        assertNull(again.getCookie("gone"));
        assertEquals("3", again.getCookie("mine"));
        String uri = again.getCookieURI(";");
        // The URI order is not fixed, so both orders are accepted.
        assertTrue(uri, uri.equals("a=1;later=2") || uri.equals("later=2;a=1"));

        GameHost.call(app, () -> {
            app.deleteDomains();
            return null;
        });
        assertEquals(0, app.mFileLoader.mCookieDir.list().length);
        // After deleteDomains no cookie files remain, and a new domain yields an empty cookie
        // string.
        assertEquals("", domain(app, "127.0.0.1:8080").getCookieURI(";"));
    }
}
