// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.model.user;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The fields and attributes of a user to create or update, filled in by the caller. */
public class UserTemplateWithAttributes implements UserWithAttributes {
    private final String name;
    private final long directoryId;
    private String firstName;
    private String lastName;
    private String displayName;
    private String emailAddress;
    private boolean active;
    private final Map<String, Set<String>> attributes = new HashMap<>();

    public UserTemplateWithAttributes(String name, long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Replaces the values of the key with this one value. */
    public void setAttribute(String key, String value) {
        Set<String> values = new HashSet<>();
        values.add(value);
        attributes.put(key, values);
    }

    public Map<String, Set<String>> getAttributes() {
        return attributes;
    }

    @Override
    public Set<String> getKeys() {
        return Collections.unmodifiableSet(attributes.keySet());
    }

    @Override
    public String getValue(String key) {
        Set<String> values = attributes.get(key);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }
}
