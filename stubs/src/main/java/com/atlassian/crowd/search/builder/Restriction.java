// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;

/** Restriction.on(property).exactlyMatching(value) and the like. */
public final class Restriction {
    private Restriction() {
    }

    public static <V> RestrictionWithProperty<V> on(Property<V> property) {
        return new RestrictionWithProperty<>(property);
    }

    public static class RestrictionWithProperty<V> {
        private final Property<V> property;

        RestrictionWithProperty(Property<V> property) {
            this.property = property;
        }

        public PropertyRestriction<V> exactlyMatching(V value) {
            return new TermRestriction<>(property, MatchMode.EXACTLY_MATCHES, value);
        }

        public PropertyRestriction<V> startingWith(V value) {
            return new TermRestriction<>(property, MatchMode.STARTS_WITH, value);
        }
    }
}
