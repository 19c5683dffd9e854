// Stand-in for the host's API (SAL), written for this project from the plug-in's callers.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface Message {
    String getKey();

    Serializable[] getArguments();
}
