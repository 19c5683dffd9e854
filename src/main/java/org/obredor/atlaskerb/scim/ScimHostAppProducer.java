/*
 * Builds the ScimHostApp bean that ScimConfManager receives. The constructor fetches the directory
 * and application managers from ComponentLocator and passes them, with the application properties,
 * to a ScimHostAppFactory. hostApp() then exposes that factory's host app as a Spring bean.
 */
package org.obredor.atlaskerb.scim;

import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;
import com.valvotra.scim.atlassian.hostapp.ScimHostApp;
import com.valvotra.scim.atlassian.hostapp.ScimHostAppFactory;

import javax.inject.Inject;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class ScimHostAppProducer {

    private final ScimHostAppFactory factory;

    @Inject
    public ScimHostAppProducer(@ComponentImport ApplicationProperties applicationProperties) {
        // Both managers come from the static locator, so they must be resolvable when this
        // component is constructed.
        DirectoryManager directoryManager = ComponentLocator.getComponent(DirectoryManager.class);
        ApplicationManager applicationManager = ComponentLocator.getComponent(ApplicationManager.class);
        this.factory = new ScimHostAppFactory(applicationProperties, directoryManager, applicationManager);
    }

    @Bean
    public ScimHostApp hostApp() {
        return factory.getHostApp();
    }

}
