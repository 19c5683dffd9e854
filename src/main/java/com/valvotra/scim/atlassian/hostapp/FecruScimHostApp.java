/*
 * Blocks SCIM directory changes for Fisheye/Crucible: every operation that creates, removes,
 * renames or resets a directory throws UnsupportedOperationException. Lookups, finding the
 * internal directory and access to the DirectoryManager are inherited and still work, so existing
 * directories can be listed but not changed.
 */
package com.valvotra.scim.atlassian.hostapp;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.valvotra.scim.ScimProviderKind;

public class FecruScimHostApp extends DefaultScimHostApp {

  public FecruScimHostApp(
      DirectoryManager directoryManager, ApplicationManager applicationManager) {
    // The mapping flag has no effect here, since every method that would use it is overridden to
    // throw.
    super(directoryManager, applicationManager, true);
  }

  @Override
  public Directory addDirectory(String tenantId, String name, ScimProviderKind kind) {
    throw new UnsupportedOperationException("SCIM is not supported for FeCru");
  }

  @Override
  public void removeAllScimDirectories() {
    throw new UnsupportedOperationException("SCIM is not supported for FeCru");
  }

  @Override
  public void removeDirectoryById(long id) {
    throw new UnsupportedOperationException("SCIM is not supported for FeCru");
  }

  @Override
  public void removeDirectoryByTenantId(String tenantId) {
    // Throws even when no directory has this tenant id, unlike the inherited version.
    throw new UnsupportedOperationException("SCIM is not supported for FeCru");
  }

  @Override
  public void removeDirectory(Directory directory) {
    throw new UnsupportedOperationException("SCIM is not supported for FeCru");
  }

  @Override
  public Directory resetAllowedOperations(Directory directory) {
    throw new UnsupportedOperationException("SCIM is not supported for FeCru");
  }

  @Override
  public void setDirectoryName(Directory directory, String directoryName) {
    throw new UnsupportedOperationException("SCIM is not supported for FeCru");
  }
}
