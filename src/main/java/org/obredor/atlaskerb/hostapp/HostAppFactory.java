/*
 * Builds the one HostApp implementation for the running product when the component is created,
 * chooses it by SAL's platform id, and exposes it through getInstance. Every implementation
 * receives the same injected SAL, Crowd and plugin services. After the choice, the chosen app's
 * home-directory lookup is registered with KerbConfManager.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import javax.inject.Inject;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.SafeRedirect;
import org.springframework.stereotype.Component;

@Component
public class HostAppFactory {

	/**
	 * Fixed at construction; every caller of getInstance shares this one object.
	 */
	private final HostApp hostApp;

	@Inject
	public HostAppFactory(@ComponentImport TransactionTemplate transactionTemplate,
			@ComponentImport ApplicationProperties applicationProperties,
			@ComponentImport AuthenticationListener authenticationListener,
			@ComponentImport EventPublisher eventPublisher,
			@ComponentImport AuthenticationController authenticationController,
			@ComponentImport CrowdDirectoryService crowdDirectoryService, @ComponentImport CrowdService crowdService,
			SafeRedirect safeRedirect, KerbConfManager kerbConfManager) {

		// Ids are compared exactly and case-sensitively; e.g. "fisheye" selects FecruHostApp.
		final String platformId = applicationProperties.getPlatformId();

		if (platformId.equals("jira")) {
			hostApp = new JiraHostApp(transactionTemplate, applicationProperties, authenticationListener, eventPublisher,
					authenticationController, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager);
		} else if (platformId.equals("conf")) {
			hostApp = new ConfluenceHostApp(transactionTemplate, applicationProperties, authenticationListener, eventPublisher,
					authenticationController, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager);
		} else if (platformId.equals("bitbucket")) {
			hostApp = new BitbucketHostApp(transactionTemplate, applicationProperties, authenticationListener, eventPublisher,
					authenticationController, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager);
		} else if (platformId.equals("fisheye")) {
			hostApp = new FecruHostApp(transactionTemplate, applicationProperties, authenticationListener, eventPublisher,
					authenticationController, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager);
        } else if (platformId.equals("bamboo")) {
			hostApp = new BambooHostApp(transactionTemplate, applicationProperties, authenticationListener, eventPublisher,
					authenticationController, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager);
		} else {
			// Any other platform makes the constructor throw, so no factory exists on an
			// unsupported product.
			throw new IllegalStateException("This plugin does not work on " + applicationProperties.getDisplayName());
		}
		
		// A bound method reference, so getHomeDirectory runs each time the resolver is invoked
		// rather than once here.
		kerbConfManager.setHomeDirectoryResolver(hostApp::getHomeDirectory);
	}

	public HostApp getInstance() {
		return hostApp;
	}

}
