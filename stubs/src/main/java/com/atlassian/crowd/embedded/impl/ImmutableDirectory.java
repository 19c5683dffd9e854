// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.embedded.impl;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** A directory value; changes are made on a copy through its Builder. */
public final class ImmutableDirectory implements Directory {
    private final Long id;
    private final String name;
    private final DirectoryType type;
    private final boolean active;
    private final String description;
    private final String implementationClass;
    private final String encryptionType;
    private final Map<String, String> attributes;
    private final Set<OperationType> allowedOperations;
    private final Date createdDate;
    private final Date updatedDate;

    private ImmutableDirectory(Builder b) {
        this.id = b.id;
        this.name = b.name;
        this.type = b.type;
        this.active = b.active;
        this.description = b.description;
        this.implementationClass = b.implementationClass;
        this.encryptionType = b.encryptionType;
        this.attributes = Collections.unmodifiableMap(new HashMap<>(b.attributes));
        this.allowedOperations = Collections.unmodifiableSet(b.allowedOperations.isEmpty()
                ? EnumSet.noneOf(OperationType.class) : EnumSet.copyOf(b.allowedOperations));
        this.createdDate = b.createdDate;
        this.updatedDate = b.updatedDate;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(Directory directory) {
        Builder b = new Builder();
        b.setId(directory.getId());
        b.setName(directory.getName());
        b.setType(directory.getType());
        b.setActive(directory.isActive());
        b.setDescription(directory.getDescription());
        b.setImplementationClass(directory.getImplementationClass());
        b.setEncryptionType(directory.getEncryptionType());
        b.setAttributes(directory.getAttributes());
        b.setAllowedOperations(directory.getAllowedOperations());
        b.setCreatedDate(directory.getCreatedDate());
        b.setUpdatedDate(directory.getUpdatedDate());
        return b;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DirectoryType getType() {
        return type;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getImplementationClass() {
        return implementationClass;
    }

    @Override
    public String getEncryptionType() {
        return encryptionType;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public Set<OperationType> getAllowedOperations() {
        return allowedOperations;
    }

    @Override
    public Date getCreatedDate() {
        return createdDate;
    }

    @Override
    public Date getUpdatedDate() {
        return updatedDate;
    }

    @Override
    public boolean isEmpty() {
        return attributes.isEmpty();
    }

    @Override
    public String toString() {
        return "Directory[" + id + ", " + name + ", " + type + "]";
    }

    public static final class Builder {
        private Long id;
        private String name;
        private DirectoryType type;
        private boolean active = true;
        private String description;
        private String implementationClass;
        private String encryptionType;
        private Map<String, String> attributes = new HashMap<>();
        private Set<OperationType> allowedOperations = EnumSet.noneOf(OperationType.class);
        private Date createdDate;
        private Date updatedDate;

        private Builder() {
        }

        public Builder setId(Long id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setType(DirectoryType type) {
            this.type = type;
            return this;
        }

        public Builder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setImplementationClass(String implementationClass) {
            this.implementationClass = implementationClass;
            return this;
        }

        public Builder setEncryptionType(String encryptionType) {
            this.encryptionType = encryptionType;
            return this;
        }

        public Builder setAttributes(Map<String, String> attributes) {
            this.attributes = new HashMap<>(attributes == null ? Collections.emptyMap() : attributes);
            return this;
        }

        public Builder setAllowedOperations(Set<OperationType> allowedOperations) {
            this.allowedOperations = allowedOperations == null ? EnumSet.noneOf(OperationType.class) : allowedOperations;
            return this;
        }

        public Builder setCreatedDate(Date createdDate) {
            this.createdDate = createdDate;
            return this;
        }

        public Builder setUpdatedDate(Date updatedDate) {
            this.updatedDate = updatedDate;
            return this;
        }

        public ImmutableDirectory toDirectory() {
            return new ImmutableDirectory(this);
        }
    }
}
