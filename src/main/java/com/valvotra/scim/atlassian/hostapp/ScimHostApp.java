/*
 * Defines the directory operations the SCIM code needs from whichever Atlassian host it runs in,
 * hiding host differences such as transactions and application mapping.
 */
package com.valvotra.scim.atlassian.hostapp;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.valvotra.scim.ScimProviderKind;

import io.vavr.collection.Map;
import io.vavr.control.Option;

public interface ScimHostApp {

  /**
   * Maps each tenant id to its SCIM directory.
   */
  Map<String, Directory> findScimDirectories();

  Option<Directory> findDirectoryByTenantId(String tenantId);

  Directory addDirectory(String tenantId, String name, ScimProviderKind kind);

  void removeAllScimDirectories();

  void removeDirectoryById(long id);

  void removeDirectoryByTenantId(String tenantId);

  void removeDirectory(Directory directory);

  /**
   * Returns the directory with every operation allowed again.
   */
  Directory resetAllowedOperations(Directory directory);

  void setDirectoryName(Directory directory, String directoryName);

  Directory findInternalDirectory();

  DirectoryManager getDirectoryManager();
}
