// Stand-in for the host's user directory, written for this project from the plug-in's callers.
package hoststub.crowd;

import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.crowd.model.user.UserWithAttributes;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** A stored user as the directory hands it out: a copy taken when it was read. */
public final class StoredUser implements UserWithAttributes, TimestampedUser {
    private final String name;
    private final long directoryId;
    private final String firstName;
    private final String lastName;
    private final String displayName;
    private final String emailAddress;
    private final boolean active;
    private final Date createdDate;
    private final Map<String, Set<String>> attributes;

    StoredUser(String name, long directoryId, String firstName, String lastName, String displayName,
               String emailAddress, boolean active, Date createdDate,
               Map<String, Set<String>> attributes) {
        this.name = name;
        this.directoryId = directoryId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.active = active;
        this.createdDate = createdDate;
        Map<String, Set<String>> copy = new HashMap<>();
        attributes.forEach((k, v) -> copy.put(k, Collections.unmodifiableSet(new HashSet<>(v))));
        this.attributes = Collections.unmodifiableMap(copy);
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

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public Date getCreatedDate() {
        return createdDate;
    }

    @Override
    public Set<String> getKeys() {
        return attributes.keySet();
    }

    @Override
    public String getValue(String key) {
        Set<String> values = attributes.get(key);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    /**
     * Crowd's user classes are equal by directory id and case-blind name; this one keeps identity
     * equality, so two reads of one user are unequal.
     */
    @Override
    public String toString() {
        return name;
    }
}
