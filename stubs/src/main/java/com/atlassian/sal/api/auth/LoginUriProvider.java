// Stand-in for the host's API (SAL), written for this project from the plug-in's callers.
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {
    URI getLoginUri(URI returnUri);
}
