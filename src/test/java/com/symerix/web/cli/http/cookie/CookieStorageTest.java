/*
 * Covers three classes. SetCookieCache must replace a cookie that has the same name, domain, path
 * and host-only flag while keeping its place in the order. SerializableCookie must turn a cookie
 * into text and back unchanged, and give null for bad text. PersistentCookieJar must leave out
 * cookies whose expiry has passed.
 */
package com.symerix.web.cli.http.cookie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.symerix.web.cli.http.cookie.cache.SetCookieCache;
import com.symerix.web.cli.http.cookie.persistence.SerializableCookie;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.jupiter.api.Test;

/**
 * The cookie cache, its line format and the jar that prunes it.
 */
class CookieStorageTest {

    /**
     * The host matches the domain given in cookie(), so the jar's cookies apply to requests for
     * this URL.
     */
    private static final HttpUrl URL = HttpUrl.get("https://pjm.example.com/rest/x");

    private static Cookie cookie(String name, String value, String path, long expiresAt) {
        return new Cookie.Builder().name(name).value(value).domain("pjm.example.com").path(path).expiresAt(expiresAt).build();
    }

    @Test
    void newCookieReplacesTheOneWithTheSameIdentity() {
        // One minute ahead, so none of these cookies expires during the test.
        long later = System.currentTimeMillis() + 60000;
        SetCookieCache cache = new SetCookieCache();
        // These two differ only in path, so both are kept.
        cache.addAll(Arrays.asList(cookie("a", "1", "/", later), cookie("a", "1", "/rest", later)));
        // This one matches the first cookie on name, domain and path, so it replaces it and stays
        // in first place.
        cache.add(cookie("a", "2", "/", later));
        // This one is host-only, unlike the others, so it is added at the end. The result is
        // therefore 2, 1, 3.
        cache.add(new Cookie.Builder().name("a").value("3").hostOnlyDomain("pjm.example.com").build());

        List<String> values = new ArrayList<>();
        cache.forEach(c -> values.add(c.value()));
        assertEquals(Arrays.asList("2", "1", "3"), values);
    }

    @Test
    void encodedCookieDecodesToAnEqualCookie() {
        SerializableCookie serializer = new SerializableCookie();
        // The value holds "=" and ";", and the secure and httpOnly flags are set, so the round
        // trip must keep characters and flags that a plain cookie line would split on.
        Cookie persistent = new Cookie.Builder().name("pjmauth").value("AQIC=x;y").domain("example.com").path("/a")
            .expiresAt(4102444800000L).secure().httpOnly().build();
        // Without Expires or Max-Age this is a session cookie, so the session case is checked as
        // well.
        Cookie session = Cookie.parse(URL, "pjmauth=AQIC1; Path=/");

        assertEquals(persistent, serializer.decode(serializer.encode(persistent)));
        assertEquals(session, serializer.decode(serializer.encode(session)));
        assertNull(serializer.decode("not a cookie"));
        // The encoded text contains the domain, and swapping in a domain with a space must make
        // decoding fail with null.
        assertNull(serializer.decode(serializer.encode(session).replace("pjm.example.com", "bad domain")));
    }

    @Test
    void jarDropsExpiredCookies() {
        long now = System.currentTimeMillis();
        PersistentCookieJar jar = new PersistentCookieJar(new SetCookieCache());
        // "old" expired a second ago and "new" lasts a minute.
        jar.saveFromResponse(URL, Arrays.asList(cookie("old", "1", "/", now - 1000), cookie("new", "2", "/", now + 60000)));

        assertEquals(Arrays.asList("new"), names(jar.loadForRequest(URL)));
        // An expired cookie added directly must also be missing from getCookies.
        jar.addCookie(cookie("older", "3", "/", now - 1000));
        assertEquals(Arrays.asList("new"), names(jar.getCookies()));
    }

    private static List<String> names(List<Cookie> cookies) {
        List<String> names = new ArrayList<>();
        cookies.forEach(c -> names.add(c.name()));
        return names;
    }
}
