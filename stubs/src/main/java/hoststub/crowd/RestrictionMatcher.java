// Stand-in for the host's user directory, written for this project from the plug-in's callers.
package hoststub.crowd;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;

import java.util.Collection;
import java.util.Locale;
import java.util.function.Function;

/**
 * Decides whether an entity meets a search restriction. The entity is given as a function from a
 * property name to the values it has for it (none, one, or several for a multi-valued attribute);
 * a property restriction holds when any value matches. Text is compared ignoring case.
 */
final class RestrictionMatcher {
    private RestrictionMatcher() {
    }

    static boolean matches(SearchRestriction restriction, Function<String, Collection<String>> values) {
        if (restriction == null || restriction instanceof NullRestrictionImpl) {
            return true;
        }
        if (restriction instanceof BooleanRestriction) {
            BooleanRestriction br = (BooleanRestriction) restriction;
            boolean and = br.getBooleanLogic() == BooleanRestriction.BooleanLogic.AND;
            for (SearchRestriction r : br.getRestrictions()) {
                if (matches(r, values) != and) {
                    return !and;
                }
            }
            return and;
        }
        if (restriction instanceof PropertyRestriction) {
            PropertyRestriction<?> pr = (PropertyRestriction<?>) restriction;
            String wanted = pr.getValue() == null ? null : String.valueOf(pr.getValue()).toLowerCase(Locale.ROOT);
            for (String value : values.apply(pr.getProperty().getPropertyName())) {
                if (value == null || wanted == null) {
                    continue;
                }
                String v = value.toLowerCase(Locale.ROOT);
                switch (pr.getMatchMode()) {
                    case EXACTLY_MATCHES:
                        if (v.equals(wanted)) return true;
                        break;
                    case STARTS_WITH:
                        if (v.startsWith(wanted)) return true;
                        break;
                    case CONTAINS:
                        if (v.contains(wanted)) return true;
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported match mode " + pr.getMatchMode());
                }
            }
            return false;
        }
        throw new IllegalArgumentException("Unsupported search restriction " + restriction.getClass().getName());
    }
}
