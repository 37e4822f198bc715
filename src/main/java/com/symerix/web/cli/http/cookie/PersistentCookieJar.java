/*
 * Keeps OkHttp cookies in a CookieCache and can save them to, or restore them from, a per-user
 * session file in the Java temp directory. OkHttp passes response cookies to saveFromResponse and
 * asks loadForRequest for the cookies that match an outgoing URL. loadForRequest and getCookies
 * also remove expired cookies from the cache as they walk it. load replaces the cache with the
 * file's contents, and persist writes the unexpired cookies, one encoded line each, to a file only
 * its owner can read and write. Every public method synchronizes on the jar, so the shared cache
 * is never walked and changed by two threads at once.
 */
package com.symerix.web.cli.http.cookie;

import com.symerix.web.cli.http.cookie.cache.CookieCache;
import com.symerix.web.cli.http.cookie.persistence.SerializableCookie;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A persistent cookie jar, It also does it's best to only maintain active cookies
 */
public class PersistentCookieJar implements CookieJar {
    private static final Logger LOG = LoggerFactory.getLogger(PersistentCookieJar.class);
    
    /**
     * The placeholder takes the username lowercased by getFile, so "Alice" and "alice" share one
     * session file.
     */
    public static final String FILE_SESSION = "pjmcli-%s.session";
    
    private final CookieCache cache;
    
    public PersistentCookieJar(CookieCache cache) {
        this.cache = cache;
    }
    
    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // Cookies are stored as given, even ones that have already expired; the next pass of
        // loadForRequest or getCookies removes those.
        cache.addAll(cookies);
    }
    
    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> validCookies = new ArrayList<Cookie>();
        for (Iterator<Cookie> it = cache.iterator(); it.hasNext();) {
            Cookie currentCookie = it.next();
            if (isCookieExpired(currentCookie)) {
                // Removal goes through the iterator rather than the cache, so the loop keeps a
                // valid position; this needs the cache's iterator to support remove.
                it.remove();
            } else if (currentCookie.matches(url)) {
                validCookies.add(currentCookie);
            }
        }
        return validCookies;
    }
    
    public synchronized List<Cookie> getCookies() {
        List<Cookie> validCookies = new ArrayList<Cookie>();
        for (Iterator<Cookie> it = cache.iterator(); it.hasNext();) {
            Cookie currentCookie = it.next();
            if (isCookieExpired(currentCookie)) {
                it.remove();
            } else {
                validCookies.add(currentCookie);
            }
        }
        
        return validCookies;
    }
    
    public synchronized void addCookie(Cookie cookie) {
        // Expired cookies, such as stale lines read back by load, are dropped here rather than
        // stored.
        if (!isCookieExpired(cookie)) {
            cache.add(cookie);
        }
    }
    
    public synchronized void clear() {
        cache.clear();
    }
    
    public synchronized void load(String username) {
        final File file = getFile(username);
        try {
            if (!file.exists()) { return; }
            // A session file that another user owns is not read.
            final Path path = file.toPath();
            if (!Files.getOwner(path).equals(path.getFileSystem().getUserPrincipalLookupService()
                    .lookupPrincipalByName(SystemUtils.USER_NAME))) { return; }
            // The cache is cleared only once the file is known to exist and to be the user's own, so
            // a missing or foreign file keeps the current cookies.
            clear();
            
            // Each line holds one cookie as encoded by persist; lines that decode to null are
            // skipped.
            final List<String> lines = FileUtils.readLines(file, StandardCharsets.UTF_8);
            for (final String serializedCookie : lines) {
                final Cookie cookie = new SerializableCookie().decode(serializedCookie);
                if (cookie != null) { addCookie(cookie); }
            }
        } catch (Exception e) {
            // Any failure, including the owner lookup, is logged at debug level and swallowed; if
            // it happens after clear, the cache keeps only the cookies read so far.
            LOG.debug("Could not read SESSION file so will start a new session: {}", file.getAbsolutePath());
        }
    }
    
    public synchronized void persist(String username) {
        final File file = getFile(username);
        try {
            final List<String> lines = new ArrayList<String>(getCookies().size());
            for (final Cookie cookie : getCookies()) {
                if (!isCookieExpired(cookie)) {
                    lines.add(new SerializableCookie().encode(cookie));
                }
            }
            // The old file is deleted and a new one created with owner-only access before any line
            // is written, so the cookies go into a file with the new permissions and not the old
            // file's.
            createOwnerOnlyFile(file);
            FileUtils.writeLines(file, lines);
        } catch (IOException e) {
            LOG.warn("Could not write SESSION cookies to file: {}", file.getAbsolutePath());
        }
    }
    
    private static void createOwnerOnlyFile(File file) throws IOException {
        final Path path = file.toPath();
        Files.deleteIfExists(path);
        if (path.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            Files.createFile(path, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        } else {
            Files.createFile(path);
            // Without POSIX attributes, read and write are first removed for everyone, then given
            // back to the owner only; the boolean results are not checked.
            file.setReadable(false, false);
            file.setReadable(true, true);
            file.setWritable(false, false);
            file.setWritable(true, true);
        }
    }
    
    private static File getFile(String username) {
        // For example, username "Bob" gives pjmcli-bob.session in the temp directory; a null
        // username lowercases to null, which String.format writes as "null".
        return new File(SystemUtils.JAVA_IO_TMPDIR, String.format(FILE_SESSION, StringUtils.lowerCase(username)));
    }
    
    private static boolean isCookieExpired(Cookie cookie) {
        // A cookie whose expiry equals the current millisecond still counts as live.
        return cookie.expiresAt() < System.currentTimeMillis();
    }
}
