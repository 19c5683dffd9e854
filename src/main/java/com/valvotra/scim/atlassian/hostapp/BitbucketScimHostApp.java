/*
 * Bitbucket uses the shared directory handling unchanged, with directory mapping to crowd-embedded
 * switched on and no transaction wrapping.
 */
package com.valvotra.scim.atlassian.hostapp;

import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;

public class BitbucketScimHostApp extends DefaultScimHostApp {

  public BitbucketScimHostApp(
      DirectoryManager directoryManager, ApplicationManager applicationManager) {
    super(directoryManager, applicationManager, true);
  }
}
