/*
 * Runs LDAP subtree searches and turns each hit into an LdapTestResult describing the account: DN,
 * account name, key version number, account-control flags, UPN, SPN aliases and supported
 * encryption types. The public methods only build a filter and a base context and pass them to
 * findAccountsByFilter, which sanitizes the base, the filter and any extra attribute names through
 * LdapSecurity before searching. Search errors are thrown rather than swallowed, so an empty list
 * means the search ran and matched nothing.
 */
package org.obredor.atlaskerb;

import io.vavr.control.Try;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.obredor.atlaskerb.security.LdapSecurity;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LdapPrincipalSearcher {

  private final Logger log = LoggerFactory.getLogger(LdapPrincipalSearcher.class);

  public boolean checkMembership(DirContext context, String defaultNamingContext, String username, Set<String> groups) throws NamingException {
    // Each group becomes a memberOf clause using the matching rule shown. With two or more groups
    // the clauses are OR-ed, so groups A and B give (|(memberOf…A)(memberOf…B)), and the result is
    // AND-ed with the account name; an empty set leaves only the account-name condition.
    StringBuilder groupsFilter = new StringBuilder();
    for(String group : groups) {
      groupsFilter.append("(memberOf:1.2.840.113556.1.4.1941:=").append(group).append(")");
    }
    String gp = groups.size() > 1 ? "(|"+groupsFilter+")" : groupsFilter.toString();
    List<LdapTestResult> results = findAccountsByFilter(context, defaultNamingContext, "(&(samAccountName=" + username + ")" +
            gp+")");
    return !results.isEmpty();
  }

  public List<LdapTestResult> findReadOnlyDomainControllers(DirContext context, String defaultNamingContext) throws NamingException{
    // The search is limited to the Domain Controllers OU under the naming context; if that OU does
    // not exist, the lookup throws NameNotFoundException and an empty list is returned without
    // searching.
    String defaultDomainControllerContext = "OU=Domain Controllers,"+defaultNamingContext;
    try {
      context.lookup(defaultDomainControllerContext);
    } catch(NameNotFoundException e) {
      return Collections.emptyList();
    }
    // Only entries with msDS-RevealOnDemandGroup set are returned, and both reveal-group
    // attributes are requested as extra attributes.
    return findAccountsByFilter(context, defaultDomainControllerContext, "(msDS-RevealOnDemandGroup=*)",
            new String[]{"msDS-RevealOnDemandGroup","msDS-NeverRevealGroup"});
  }

  public List<LdapTestResult> findAccountsForSpn(DirContext context, String defaultNamingContext, String servicePrincipalName) throws NamingException{
    List<LdapTestResult> accountsByFilter = findAccountsByFilter(context, defaultNamingContext, "(servicePrincipalName=" + servicePrincipalName + ")");
    for (LdapTestResult result : accountsByFilter) {
      // The searched SPN is moved from the alias list into the primary SPN field, so the aliases
      // hold only the account's other SPNs.
      result.getServicePrincipalAliases().remove(servicePrincipalName);
      result.setServicePrincipalName(servicePrincipalName);
    }
    return accountsByFilter;
  }

  public List<LdapTestResult> findAccountsForAccountName(DirContext context, String defaultNamingContext, String accountName) throws NamingException {
    return findAccountsByFilter(context, defaultNamingContext, "(samAccountName=" + accountName + ")");
  }

  private List<LdapTestResult> findAccountsByFilter(DirContext context, String defaultNamingContext, String filter) {
    return findAccountsByFilter(context, defaultNamingContext, filter, new String[0]);
  }

  /**
   * Search errors are rethrown from the Try, so a failed search is not reported as an empty result list.
   */
  private List<LdapTestResult> findAccountsByFilter(DirContext context, String defaultNamingContext, String filter, String[] additionalAttributes) {
    final List<LdapTestResult> results = new ArrayList<>();
    final SearchControls searchControls = new SearchControls();
    searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    List<String> returningAttributes = new ArrayList<>();
    returningAttributes.addAll(Arrays.asList(
            "sAMAccountName", "msDS-KeyVersionNumber", "userAccountControl", "userPrincipalName", "servicePrincipalName",
            "msDS-SupportedEncryptionTypes"));

    // Extra attribute names are sanitized before they are requested; names that fail sanitizing
    // are logged at debug level through a sanitized log statement.
    List<String> sanitizedAditionalAttributes = LdapSecurity.sanitizeLdapInjection(Arrays.asList(additionalAttributes)).toJavaList();

    returningAttributes.addAll(sanitizedAditionalAttributes);
    LdapSecurity.failedLdapQueries(Arrays.asList(additionalAttributes))
        .forEach(queryAndResult -> SanitizedLogStatement.of(queryAndResult._1)
            .andThenLog(sanitizedQuery -> log.debug("Failed to submit LDAP query '" + sanitizedQuery + "'. Cause: ", queryAndResult._2.getCause())));

    searchControls.setReturningAttributes(returningAttributes.toArray(new String[0]));

    // If sanitizing the base or the filter fails, an empty string is used in its place.
    String sanitizedNamingContext = LdapSecurity.sanitizeLdapInjection(defaultNamingContext).getOrElse("");
    String sanitizedFilter = LdapSecurity.sanitizeLdapInjection(filter).getOrElse("");

    Try.of(() -> context.search(sanitizedNamingContext, sanitizedFilter, searchControls)).andThenTry(answer -> {
      while (answer.hasMoreElements()) {
        LdapTestResult result = new LdapTestResult();
        final SearchResult next = answer.next();
        String nameInNamespace = next.getNameInNamespace();
        result.setDn(nameInNamespace);
        Attributes attributes = next.getAttributes();
        // sAMAccountName is assumed present on every result. A missing value makes get() throw and
        // ends the loop, and the error is rethrown from the Try.
        result.setServicePrincipalUsername(attributes.get("sAMAccountName").get().toString());
        inspectUserAccountControl(result, attributes);

        inspectKeyVersionNumber(result, attributes);

        Attribute userPrincipalName = attributes.get("userPrincipalName");
        if (userPrincipalName != null) {
          result.setUserPrincipalName(userPrincipalName.get().toString());
        }

        Attribute supportedAttributeTypesAttr = attributes.get("msDS-SupportedEncryptionTypes");
        if (supportedAttributeTypesAttr != null) {
          // The attribute holds a decimal bit mask, and each known EncryptionType whose mask bit
          // is set is added; for example, 24 with types masked 8 and 16 adds both. A value of 0
          // marks the account as using the default encryption types.
          int supportedEncryptionTypes = Integer.parseInt((String) supportedAttributeTypesAttr.get());
          result.setSupportedEnctypeDefault(supportedEncryptionTypes == 0);
          for (EncryptionType ct : EncryptionType.getKnownEncryptionTypes()) {
            if ((supportedEncryptionTypes & ct.getMask()) != 0) {
              result.getSupportedEncryptionTypes().add(ct);
            }
          }
        } else {
          // A missing attribute is treated like a value of 0, meaning default encryption types.
          result.setSupportedEnctypeDefault(true);
        }

        final Attribute principalName = attributes.get("servicePrincipalName");
        if (principalName != null) {
          for (int i = 0; i < principalName.size(); i++) {
            String name = principalName.get(i).toString();
            result.addServicePrincipalAlias(name);
          }
        }

        // Each requested extra attribute is stored under its unsanitized name, even when the entry
        // lacks it and get() returns null.
        for (String additionalAttribute : additionalAttributes) {
          Attribute attribute = attributes.get(additionalAttribute);
          result.addAttribute(additionalAttribute, attribute);

        }


        results.add(result);
      }
    }).get();

    return results;
  }

  private void inspectKeyVersionNumber(LdapTestResult result, Attributes attributes) throws NamingException {
    Attribute attr = attributes.get("msDS-KeyVersionNumber");
    // A missing value goes on the result's unreadable-attribute list rather than being stored as a
    // version number.
    if (attr != null) {
      result.setLdapKeyVersionNumber(Integer.parseInt((String) attr.get()));
    } else {
      result.addUnreadableAttribute("msDS-KeyVersionNumber");
    }
  }

  private void inspectUserAccountControl(LdapTestResult result, Attributes attributes) throws NamingException {
    Attribute attr = attributes.get("userAccountControl");
    if (attr != null) {
      // Each flag is one bit of the parsed value: 0x2 disabled, 0x10000 password never expires,
      // 0x800000 password expired, 0x200000 DES only. For example, 66050 (0x10202) sets disabled
      // and never-expires.
      int userAccountControl = Integer.parseInt((String) attr.get());
      result.setAccountDisabled((userAccountControl & 0x0002) != 0);
      result.setAccountPasswordNeverExpires((userAccountControl & 0x10000) != 0);
      result.setAccountPasswordHasExpired((userAccountControl & 0x800000) != 0);
      result.setAccountDesOnly((userAccountControl & 0x200000) != 0);
    } else {
      result.addUnreadableAttribute("userAccountControl");
    }
  }
}
