/*
 * Snapshots a Crowd group as its name plus the SCIM id, optional external id and created and
 * last-modified times read from the group's attribute map. The constructor throws RuntimeException
 * when the id or either timestamp attribute is missing, so every instance carries all three.
 */
package com.valvotra.scim.atlassian.repository;

import com.atlassian.crowd.model.group.Group;

import io.vavr.collection.Map;
import io.vavr.control.Option;

import java.util.Date;

public class GroupDTO {
    private final String groupName;
    private final String id;
    private final Option<String> extId;
    private final Date createdDate;
    private final Date updatedDate;

    /**
     * Only the name comes from the Crowd group; every other field is read from attributeMap, which
     * the caller must have loaded for that same group.
     */
    public static GroupDTO create(Group group, Map<String, String> attributeMap) {
        return new GroupDTO(group.getName(), attributeMap);
    }

    private GroupDTO(String groupName, Map<String, String> attributeMap) {
        this.groupName = groupName;
        this.id = attributeMap.get("ksso.scim.id").getOrElseThrow(() -> new RuntimeException("Group " + groupName + " has no " + "ksso.scim.id"));
        this.extId = attributeMap.get("ksso.scim.extId");
        // Timestamps are stored as epoch milliseconds in decimal text, e.g. "1000" becomes a Date
        // one second after the epoch; non-numeric text makes Long.valueOf throw
        // NumberFormatException instead of the missing-attribute error.
        this.createdDate = attributeMap.get("ksso.scim.created").map(Long::valueOf).map(Date::new)
                .getOrElseThrow(() -> new RuntimeException("Group has no created ts: " + this.getName()));
        this.updatedDate = attributeMap.get("ksso.scim.lastModified").map(Long::valueOf).map(Date::new)
                .getOrElseThrow(() -> new RuntimeException("Group has no updated ts: " + this.getName()));
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.groupName;
    }

    public Option<String> getExtId() {
        return this.extId;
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

    @Override
    public String toString() {
        return "GroupDTO{" +
                "groupName='" + groupName + '\'' +
                ", id='" + id + '\'' +
                ", extId=" + extId +
                ", createdDate=" + createdDate +
                ", updatedDate=" + updatedDate +
                '}';
    }
}
