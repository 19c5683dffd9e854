// Stand-in for the host's API (plug-in framework), written for this project from the plug-in's callers.
package com.atlassian.plugin.util;

import java.util.concurrent.Callable;

public final class ContextClassLoaderSwitchingUtil {
    private ContextClassLoaderSwitchingUtil() {
    }

    /** Runs the callable with the class loader as the thread's context class loader, then puts the old one back. */
    public static <T> T runInContext(ClassLoader classLoader, Callable<T> callable) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
            return callable.call();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
