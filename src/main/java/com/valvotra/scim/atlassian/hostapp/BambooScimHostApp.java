/*
 * Adapts the shared SCIM directory handling for Bamboo by running directory creation, bulk
 * removal, removal by id and renaming each inside a SAL transaction, while keeping the
 * crowd-embedded mapping enabled.
 */
package com.valvotra.scim.atlassian.hostapp;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.valvotra.scim.ScimProviderKind;

public class BambooScimHostApp extends DefaultScimHostApp {

  /**
   * Looked up from the component locator when the instance is built, after the superclass
   * constructor has finished.
   */
  private final TransactionTemplate tx =
      ComponentLocator.getComponent(TransactionTemplate.class);

  public BambooScimHostApp(
      DirectoryManager directoryManager, ApplicationManager applicationManager) {
    super(directoryManager, applicationManager, true);
  }

  @Override
  public Directory addDirectory(String tenantId, String name, ScimProviderKind kind) {
    return tx.execute(() -> super.addDirectory(tenantId, name, kind));
  }

  @Override
  public void removeAllScimDirectories() {
    // All SCIM directories are removed within this one transaction rather than one transaction per
    // directory.
    tx.execute(
        () -> {
          super.removeAllScimDirectories();
          // The transaction callback must return a value, so the void operation yields null.
          return null;
        });
  }

  @Override
  public void removeDirectoryById(long directoryId) {
    tx.execute(
        () -> {
          super.removeDirectoryById(directoryId);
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
