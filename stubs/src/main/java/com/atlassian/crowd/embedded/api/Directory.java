// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.embedded.api;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/** A user directory as the host keeps it: what it is, what it may do and its settings. */
public interface Directory {
    Long getId();

    String getName();

    DirectoryType getType();

    boolean isActive();

    String getDescription();

    String getImplementationClass();

    String getEncryptionType();

    Map<String, String> getAttributes();

    Set<OperationType> getAllowedOperations();

    Date getCreatedDate();

    Date getUpdatedDate();

    /** True when the directory has no attributes. */
    boolean isEmpty();
}
