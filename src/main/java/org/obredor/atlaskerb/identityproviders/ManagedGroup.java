package org.obredor.atlaskerb.identityproviders;

import java.io.Serializable;
import java.util.Objects;

/**
 * A host group whose membership an identity provider controls, identified by its name alone:
 * two instances with the same name are the same group, and groups sort by name.
 */
public final class ManagedGroup implements Comparable<ManagedGroup>, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public ManagedGroup(String name) {
        // Null names are rejected here, so compareTo, equals and hashCode use the name without
        // null checks.
        this.name = Objects.requireNonNull(name, "Group name is required");
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(ManagedGroup other) {
        // The comparison is case-sensitive and follows UTF-16 code units, so "B" sorts before "a".
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return name.equals(((ManagedGroup) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
