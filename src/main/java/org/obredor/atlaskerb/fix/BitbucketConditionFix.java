package org.obredor.atlaskerb.fix;

import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import javax.inject.Inject;

/*
 * Not used directly; this component only makes the plugin import the PermissionService.
 */
@BitbucketComponent
public class BitbucketConditionFix {
  /**
   * The injected service is deliberately unused; taking it as a constructor argument is what
   * forces the import.
   */
  @Inject
  public BitbucketConditionFix(@BitbucketImport PermissionService permissionService) {

  }

}
