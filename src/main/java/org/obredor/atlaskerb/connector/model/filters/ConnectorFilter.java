/*
 * Base class for connector filters. It holds a selection mode plus sets of included and excluded
 * group names in package-visible fields, and the constructor rejects null for any of the three.
 */
package org.obredor.atlaskerb.connector.model.filters;

import java.util.Objects;
import java.util.Set;

public abstract class ConnectorFilter {

  public enum SelectionMode {
    ALL,
    INCLUDE_SUBSET,
    EXCLUDE_SUBSET;

    /**
     * "INCLUDE_SUBSET_KEEP_MEMBERSHIPS" is accepted as another name for INCLUDE_SUBSET. Every
     * other string goes to valueOf, so an unknown name throws IllegalArgumentException and null
     * throws NullPointerException.
     */
    public static SelectionMode ofString(String mode){
      if ("INCLUDE_SUBSET_KEEP_MEMBERSHIPS".equals(mode)) return INCLUDE_SUBSET;
      return valueOf(mode);
    }
  }

  SelectionMode mode;
  Set<String> includedGroups;
  Set<String> excludedGroups;

  public ConnectorFilter(SelectionMode mode, Set<String> includedGroups, Set<String> excludedGroups) {
    this.mode = Objects.requireNonNull(mode);
    this.includedGroups = Objects.requireNonNull(includedGroups);
    this.excludedGroups = Objects.requireNonNull(excludedGroups);
  }

  public SelectionMode getMode() {
    return mode;
  }

  public Set<String> getIncludedGroups() {
    return includedGroups;
  }

  public Set<String> getExcludedGroups() {
    return excludedGroups;
  }
}
