/*
 * Wraps a single, changeable choice of which user types to select, ranging from all users down to
 * members or guests only.
 */
package org.obredor.atlaskerb.connector.model.filters;

import java.util.Objects;

public class UserTypeSelectionFilter {

  public enum SelectionMode {
    ALL,
    MEMBERS_ONLY,
    MEMBERS_AND_GUESTS_ONLY,
    GUESTS_ONLY
  }

  private SelectionMode mode;

  public UserTypeSelectionFilter(SelectionMode mode) {
    this.mode = Objects.requireNonNull(mode);
  }

  public SelectionMode getMode() {
    return mode;
  }

  public void setMode(SelectionMode mode) {
    this.mode = mode;
  }

}
