package com.symerix.web.cli;

import org.apache.commons.lang3.StringUtils;

/**
 * Names the running program, from the title and version that the build writes into the jar's
 * manifest.
 */
public final class Launcher {

    /**
     * Gets the program's name and version, sent as the User-Agent header and printed at start.
     *
     * @return for example "pjm-cli/1.0.0"
     */
    public static String getUserAgent() {
        Package pkg = Launcher.class.getPackage();
        return StringUtils.defaultString(pkg.getImplementationTitle(), "pjm-cli") + "/"
                + StringUtils.defaultString(pkg.getImplementationVersion(), "development");
    }

    private Launcher() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
