/*
 * Adapts the shared SCIM directory handling for Confluence: creation, removal by id and renaming
 * run inside a SAL transaction, and directories are mapped to crowd-embedded. Bulk removal,
 * removal by tenant and resetting operations are inherited here without a transaction wrapper.
 */
package com.valvotra.scim.atlassian.hostapp;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.valvotra.scim.ScimProviderKind;

public class ConfluenceScimHostApp extends DefaultScimHostApp {

  /**
   * Resolved through the component locator once per instance, after the superclass constructor has
   * run.
   */
  private final TransactionTemplate tx =
      ComponentLocator.getComponent(TransactionTemplate.class);

  public ConfluenceScimHostApp(
      DirectoryManager directoryManager, ApplicationManager applicationManager) {
    super(directoryManager, applicationManager, true);
  }

  @Override
  public Directory addDirectory(String tenantId, String name, ScimProviderKind kind) {
    return tx.execute(() -> super.addDirectory(tenantId, name, kind));
  }

  @Override
  public void removeDirectoryById(long directoryId) {
    tx.execute(
        () -> {
          super.removeDirectoryById(directoryId);
          // Null satisfies the callback's return type for this void call.
          return null;
        });
  }

  @Override
  public void setDirectoryName(Directory directory, String directoryName) {
    tx.execute(
        () -> {
          super.setDirectoryName(directory, directoryName);
          return null;
        });
  }
}
