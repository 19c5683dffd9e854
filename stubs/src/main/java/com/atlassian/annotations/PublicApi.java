// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a type as part of the public API. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface PublicApi {
}
