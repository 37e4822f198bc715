/*
 * A store of OkHttp cookies that the jar fills and walks; the jar uses the iterator's remove to
 * drop expired cookies.
 */
package com.symerix.web.cli.http.cookie.cache;

import java.util.Collection;

import okhttp3.Cookie;

public interface CookieCache extends Iterable<Cookie> {
    void addAll(Collection<Cookie> cookies);
    
    void add(Cookie cookie);
    
    void clear();
}
