// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.search;

/** Which kind of entity a query is about: users or groups. */
public final class EntityDescriptor {
    public enum Entity {
        USER, GROUP
    }

    private static final EntityDescriptor USER = new EntityDescriptor(Entity.USER);
    private static final EntityDescriptor GROUP = new EntityDescriptor(Entity.GROUP);

    private final Entity entityType;

    private EntityDescriptor(Entity entityType) {
        this.entityType = entityType;
    }

    public static EntityDescriptor user() {
        return USER;
    }

    public static EntityDescriptor group() {
        return GROUP;
    }

    public Entity getEntityType() {
        return entityType;
    }

    @Override
    public String toString() {
        return entityType.name();
    }
}
