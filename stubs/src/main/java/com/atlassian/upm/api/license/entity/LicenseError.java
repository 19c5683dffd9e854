// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.upm.api.license.entity;

/** Why a licence is not valid. */
public enum LicenseError {
    EXPIRED,
    TYPE_MISMATCH,
    USER_MISMATCH,
    VERSION_MISMATCH
}
