// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

/**
 * Builds queries: queryFor(type, entity)[.with(restriction)][.startingAt(i)].returningAtMost(n)
 * gives an EntityQuery; adding .childrenOf(entity) or .parentsOf(entity).withName(name) gives a
 * MembershipQuery. Without startingAt the first result is 0.
 */
public final class QueryBuilder {
    private QueryBuilder() {
    }

    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        return new PartialEntityQuery<>(returnType, entity, NullRestrictionImpl.INSTANCE, 0);
    }

    public static class PartialEntityQuery<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entity;
        private final SearchRestriction restriction;
        private final int startIndex;

        PartialEntityQuery(Class<T> returnType, EntityDescriptor entity, SearchRestriction restriction, int startIndex) {
            this.returnType = returnType;
            this.entity = entity;
            this.restriction = restriction;
            this.startIndex = startIndex;
        }

        public PartialEntityQuery<T> with(SearchRestriction restriction) {
            return new PartialEntityQuery<>(returnType, entity, restriction, startIndex);
        }

        public PartialEntityQuery<T> startingAt(int index) {
            return new PartialEntityQuery<>(returnType, entity, restriction, index);
        }

        public EntityQuery<T> returningAtMost(int maxResults) {
            // The entity descriptor is dropped and a plain EntityQuery comes back whatever the
            // entity, unlike Crowd, whose builder returns a UserQuery or GroupQuery that keeps the
            // entity.
            return new EntityQuery<>(returnType, restriction, startIndex, maxResults);
        }

        /** Members (of the given kind) of the named group. */
        public PartialMembershipQuery<T> childrenOf(EntityDescriptor entityToMatch) {
            return new PartialMembershipQuery<>(this, entityToMatch, true, null, 0);
        }

        /** Groups the named user or group belongs to. */
        public PartialMembershipQuery<T> parentsOf(EntityDescriptor entityToMatch) {
            return new PartialMembershipQuery<>(this, entityToMatch, false, null, 0);
        }
    }

    public static class PartialMembershipQuery<T> {
        private final PartialEntityQuery<T> base;
        private final EntityDescriptor entityToMatch;
        private final boolean findChildren;
        private final String name;
        private final int startIndex;

        PartialMembershipQuery(PartialEntityQuery<T> base, EntityDescriptor entityToMatch, boolean findChildren,
                               String name, int startIndex) {
            this.base = base;
            this.entityToMatch = entityToMatch;
            this.findChildren = findChildren;
            this.name = name;
            this.startIndex = startIndex;
        }

        public PartialMembershipQuery<T> withName(String name) {
            return new PartialMembershipQuery<>(base, entityToMatch, findChildren, name, startIndex);
        }

        public PartialMembershipQuery<T> startingAt(int index) {
            return new PartialMembershipQuery<>(base, entityToMatch, findChildren, name, index);
        }

        public MembershipQuery<T> returningAtMost(int maxResults) {
            return new MembershipQuery<>(base.returnType, base.entity, entityToMatch, findChildren, name,
                    base.restriction, startIndex, maxResults);
        }
    }
}
