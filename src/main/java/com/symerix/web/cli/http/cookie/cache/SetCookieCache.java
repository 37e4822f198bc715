package com.symerix.web.cli.http.cookie.cache;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

/**
 * A set of cookies in which a new cookie replaces the one with the same name, domain, path,
 * secure and host-only flag.
 */
public class SetCookieCache implements CookieCache {

    private final Map<List<Object>, Cookie> cookies = new LinkedHashMap<>();

    @Override
    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            add(cookie);
        }
    }

    @Override
    public void add(Cookie cookie) {
        cookies.put(Arrays.<Object>asList(cookie.name(), cookie.domain(), cookie.path(), cookie.secure(),
                cookie.hostOnly()), cookie);
    }

    @Override
    public void clear() {
        cookies.clear();
    }

    /**
     * The iterator supports remove().
     */
    @Override
    public Iterator<Cookie> iterator() {
        return cookies.values().iterator();
    }
}
