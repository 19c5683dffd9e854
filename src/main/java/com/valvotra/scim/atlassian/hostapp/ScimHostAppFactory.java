/*
 * Chooses the host-specific ScimHostApp once, at construction, by matching keywords in the host's
 * display name, and then hands out that single instance.
 */
package com.valvotra.scim.atlassian.hostapp;

import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import javax.inject.Inject;
import java.util.Locale;

@Scanned
public class ScimHostAppFactory {

  private final ScimHostApp hostApp;

  @Inject
  public ScimHostAppFactory(
      @ComponentImport ApplicationProperties applicationProperties,
      DirectoryManager directoryManager,
      ApplicationManager applicationManager) {

    // Lowercasing with the root locale keeps the match independent of the server's default locale.
    final String dn = applicationProperties.getDisplayName().toLowerCase(Locale.ROOT);

    // Keywords are tried in order and the first match wins; for example a display name of
    // "Confluence" becomes "confluence", fails the jira test and selects the Confluence variant.
    if (dn.contains("jira")) {
      this.hostApp = new ScimJiraHostApp(directoryManager, applicationManager);
    } else if (dn.contains("confluence")) {
      this.hostApp = new ConfluenceScimHostApp(directoryManager, applicationManager);
    } else if (dn.contains("bitbucket")) {
      this.hostApp = new BitbucketScimHostApp(directoryManager, applicationManager);
    } else if (dn.contains("fisheye")) {
      this.hostApp = new FecruScimHostApp(directoryManager, applicationManager);
    } else if (dn.contains("bamboo")) {
      this.hostApp = new BambooScimHostApp(directoryManager, applicationManager);
    } else {
      // Any other host makes construction of this component fail.
      throw new IllegalStateException(
          "SCIM does not work on " + applicationProperties.getDisplayName());
    }
  }

  public ScimHostApp getHostApp() {
    return hostApp;
  }
}
