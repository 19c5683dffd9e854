// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.util.concurrent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The annotated method never returns null. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface NotNull {
}
