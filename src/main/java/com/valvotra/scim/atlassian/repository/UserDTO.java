/*
 * Snapshots a Crowd user as name, display name, email and active flag, together with the SCIM id,
 * optional external and manager ids, and created and last-modified times read from SCIM
 * attributes. One factory takes a TimestampedUser with a separately loaded attribute map; the
 * other builds that map from a UserWithAttributes' own keys. In both cases the constructor throws
 * RuntimeException when the id or either timestamp attribute is missing.
 */
package com.valvotra.scim.atlassian.repository;

import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.crowd.model.user.UserWithAttributes;

import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.control.Option;

import java.util.Date;

public class UserDTO {
    private final String userName;
    private final String displayName;
    private final String email;
    /**
     * The only non-final field; no method shown here changes it after construction.
     */
    private boolean active;

    private final String id;

    private final Option<String> extId;
    private final Date createdDate;
    private final Date updatedDate;
    private final Option<String> managerId;

    private UserDTO(String userName, String displayName, String email, boolean active, Map<String, String> attributeMap) {
        this.userName = userName;
        this.displayName = displayName;
        this.email = email;
        this.active = active;
        // The SCIM id is required; a Crowd user without it cannot be represented and fails here.
        this.id = attributeMap.get("ksso.scim.id").getOrElseThrow(() -> new RuntimeException("User " + userName + " has no " + "ksso.scim.id"));
        this.extId = attributeMap.get("ksso.scim.extId");
        // The manager id is read from the same attribute that QueryTransformer filters on for the
        // enterprise manager value, so search and read agree.
        this.managerId = attributeMap.get("ksso.scim.ue.managerId");
        // Timestamps are epoch milliseconds as decimal text, e.g. "1000" becomes one second after
        // the epoch; non-numeric text throws NumberFormatException from Long.valueOf.
        this.createdDate = attributeMap.get("ksso.scim.created").map(Long::valueOf).map(Date::new)
                .getOrElseThrow(() -> new RuntimeException("User " + userName + " has no created timestamp"));
        this.updatedDate = attributeMap.get("ksso.scim.lastModified").map(Long::valueOf).map(Date::new)
                .getOrElseThrow(() -> new RuntimeException("User " + userName + " has no updated timestamp"));
    }

    public static UserDTO create(TimestampedUser user, Map<String, String> attributeMap) {
        return new UserDTO(user.getName(), user.getDisplayName(), user.getEmailAddress(), user.isActive(), attributeMap);
    }

    public static UserDTO create(UserWithAttributes userWithAttributes) {
        // Builds a key-to-value map from the user's own attribute keys, taking the value that
        // getValue returns for each key, so the constructor reads the same map shape as the other
        // factory.
        Map<String,String> attributeMap = List.ofAll(userWithAttributes.getKeys()).toMap(key -> key, key -> userWithAttributes.getValue(key));
        return new UserDTO(userWithAttributes.getName(), userWithAttributes.getDisplayName(), userWithAttributes.getEmailAddress(), userWithAttributes.isActive(), attributeMap);
    }

    public String getId() {
        return this.id;
    }

    public Option<String> getExtId() {
        return this.extId;
    }

    public Option<String> getManagerId() {
        return this.managerId;
    }

    public String getName() {
        return this.userName;
    }

    /**
     * Returns a new Date on each call so callers cannot change the stored timestamp.
     */
    public Date getCreatedDate() {
        return new Date(this.createdDate.getTime());
    }

    public Date getUpdatedDate() {
        return new Date(this.updatedDate.getTime());
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getEmailAddress() {
        return this.email;
    }

    public boolean isActive() {
        return this.active;
    }

    @Override
    public String toString() {
        return "UserDTO{" +
                "userName='" + userName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", email='" + email + '\'' +
                ", active=" + active +
                ", id='" + id + '\'' +
                ", extId=" + extId +
                ", createdDate=" + createdDate +
                ", updatedDate=" + updatedDate +
                '}';
    }
}
