/*
 * Jira uses the shared directory handling but with mapping off, so SCIM directories are never
 * linked to or unlinked from crowd-embedded.
 */
package com.valvotra.scim.atlassian.hostapp;

import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;

public class ScimJiraHostApp extends DefaultScimHostApp {

  public ScimJiraHostApp(
      DirectoryManager directoryManager, ApplicationManager applicationManager) {
    super(directoryManager, applicationManager, false);
  }
}
