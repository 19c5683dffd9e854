/*
 * Manages SCIM directories in an embedded Crowd setup, where a SCIM directory is an internal
 * directory carrying a ksso.scim.tenantId attribute, and lookups, removals and bulk deletes all
 * find directories through that attribute. Creation builds the directory, registers it with the
 * DirectoryManager and, when usesDirectoryMapping is set, maps it to the crowd-embedded
 * application with every operation allowed; removal undoes these steps in the opposite order.
 * Checked Crowd exceptions are rethrown as RuntimeException. Subclasses choose the mapping flag
 * and may wrap calls in transactions.
 */
package com.valvotra.scim.atlassian.hostapp;

import com.atlassian.crowd.directory.InternalDirectory;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.DirectoryCurrentlySynchronisingException;
import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.application.ApplicationManagerException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.sal.api.component.ComponentLocator;
import com.google.common.collect.ImmutableMap;
import com.valvotra.scim.ScimProviderKind;

import io.vavr.Tuple;
import io.vavr.collection.HashSet;
import io.vavr.collection.Map;
import io.vavr.collection.Stream;
import io.vavr.control.Option;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class DefaultScimHostApp implements ScimHostApp {

  /**
   * Every OperationType value, granted both on the directory and on its application mapping.
   */
  public static final Set<OperationType> ALL_OPS =
      HashSet.of(OperationType.values()).toJavaSet();
  private final DirectoryManager directoryManager;
  private final ApplicationManager applicationManager;
  /**
   * The crowd-embedded application, resolved once in the constructor and used for every mapping
   * call.
   */
  private final Application application;
  /**
   * When false, directories are created, reset and removed without touching any application
   * mapping.
   */
  private final boolean usesDirectoryMapping;

  DefaultScimHostApp(
      DirectoryManager directoryManager, ApplicationManager applicationManager,
      boolean usesDirectoryMapping) {
    this.usesDirectoryMapping = usesDirectoryMapping;

    try {
      this.directoryManager = directoryManager;
      // The stored manager is obtained from the component locator, while the crowd-embedded lookup
      // below uses the manager passed in.
      this.applicationManager = ComponentLocator.getComponent(ApplicationManager.class);
      this.application = applicationManager.findByName("crowd-embedded");
    } catch (ApplicationNotFoundException e) {
      // A missing crowd-embedded application makes construction fail.
      throw new RuntimeException("crowd-embedded not found", e);
    }
  }

  @Override
  public DirectoryManager getDirectoryManager() {
    return directoryManager;
  }

  @Override
  public Map<String, Directory> findScimDirectories() {
    // Keys are tenant ids; internal directories without the attribute are dropped, so ordinary
    // internal directories are not included.
    return Stream.ofAll(directoryManager.findAllDirectories())
        .filter(d -> d.getType() == DirectoryType.INTERNAL)
        .map(d -> Tuple.of(d.getAttributes().get("ksso.scim.tenantId"), d))
        .filter(tuple -> tuple._1 != null)
        .toMap(tuple -> tuple._1, tuple -> tuple._2);
  }

  @Override
  public Option<Directory> findDirectoryByTenantId(String tenantId) {
    // Rebuilds the full map on each call; an unknown tenant gives an empty Option.
    return findScimDirectories().get(tenantId);
  }

  @Override
  public Directory addDirectory(String tenantId, String name, ScimProviderKind kind) {
    ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder();

    builder.setType(DirectoryType.INTERNAL);
    builder.setName(name);
    builder.setImplementationClass(InternalDirectory.class.getName());

    // The tenant id and kind stored here are what later lookups and removals key on.
    final ImmutableMap<String, String> attrs =
        ImmutableMap.<String, String>builder()
            .put("useNestedGroups", "true")
            .put("ksso.scim.tenantId", tenantId)
            .put("user_encryption_method", "atlassian-security")
            .put("ksso.scim.gen", "1")
            .put("ksso.scim.kind", kind.name())
            .build();
    builder.setAttributes(attrs);
    builder.setAllowedOperations(ALL_OPS);

    final Directory directory = builder.toDirectory();

    try {
      final Directory addedDirectory = directoryManager.addDirectory(directory);
      // The directory must exist before it can be mapped, so it is added first.
      if (usesDirectoryMapping) {
        applicationManager.addDirectoryMapping(
            application, addedDirectory, true, ALL_OPS.toArray(new OperationType[0]));
      }
      return addedDirectory;
    } catch (DirectoryInstantiationException | ApplicationNotFoundException
        | DirectoryNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void removeAllScimDirectories() {
    findScimDirectories()
        .forEach((tenantId, directory) -> removeDirectory(directory));
  }

  @Override
  public void removeDirectoryById(long id) {
    try {
      Directory directory = directoryManager.findDirectoryById(id);

      // Refuses to delete any directory that lacks the tenant attribute, such as the main internal
      // directory.
      if (!directory.getAttributes().containsKey("ksso.scim.tenantId")) {
        throw new RuntimeException(
            "Directory " + directory.getName() + " can't be deleted: Not a SCIM directory");
      }

      removeDirectory(directory);

    } catch (DirectoryNotFoundException e) {
      throw new RuntimeException("Directory with id " + id + " not found", e);
    }
  }

  @Override
  public void removeDirectoryByTenantId(String tenantId) {
    // Does nothing when no directory has this tenant id.
    findDirectoryByTenantId(tenantId)
        .peek(this::removeDirectory);
  }

  @Override
  public void removeDirectory(Directory directory) {
    try {
      // Unmapping comes first, while the directory still exists.
      if (usesDirectoryMapping) {
        applicationManager.removeDirectoryFromApplication(directory, application);
      }
      directoryManager.removeDirectory(directory);
    } catch (DirectoryCurrentlySynchronisingException | DirectoryNotFoundException
        | ApplicationManagerException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Directory resetAllowedOperations(Directory directory) {
    // Only internal directories may be reset; any other type gets IllegalArgumentException.
    verifyInternal(directory);

    // Copies the given directory and replaces only its allowed operations, for both the directory
    // and its mapping.
    ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);

    builder.setAllowedOperations(ALL_OPS);

    final Directory updatedDirectory = builder.toDirectory();

    try {
      directoryManager.updateDirectory(updatedDirectory);
      if (usesDirectoryMapping) {
        applicationManager.updateDirectoryMapping(
            application, updatedDirectory, true, ALL_OPS);
      }
    } catch (DirectoryNotFoundException | ApplicationNotFoundException e) {
      throw new RuntimeException("Failed to set allowed operations", e);
    }

    // Returns the rebuilt copy, not a value reread from the manager.
    return updatedDirectory;
  }

  @Override
  public void setDirectoryName(Directory directory, String directoryName) {
    // Only the name changes; the application mapping is left as is.
    final ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);

    builder.setName(directoryName);

    final Directory updatedDirectory = builder.toDirectory();

    try {
      directoryManager.updateDirectory(updatedDirectory);
    } catch (DirectoryNotFoundException e) {
      throw new RuntimeException("Failed to update directory name", e);
    }
  }

  @Override
  public Directory findInternalDirectory() {
    final List<Directory> dirs = directoryManager.findAllDirectories();

    // Returns the first internal directory whose name contains "Internal Directory" ignoring case,
    // for example "JIRA Internal Directory"; it throws if none matches.
    return Stream.ofAll(dirs)
        .filter(dir -> dir.getType() == DirectoryType.INTERNAL)
        .filter(dir -> StringUtils.containsIgnoreCase(dir.getName(), "Internal Directory"))
        .get();
  }

  private void verifyInternal(Directory directory) {
    if (directory.getType() != DirectoryType.INTERNAL) {
      throw new IllegalArgumentException("Directory is not internal: " + directory);
    }
  }
}
