// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.model.authentication;

/** A factor (such as the client address) that a single sign-on token is bound to. */
public class ValidationFactor {
}
