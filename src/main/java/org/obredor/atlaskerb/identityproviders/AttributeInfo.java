package org.obredor.atlaskerb.identityproviders;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;

@Getter
@RequiredArgsConstructor
public class AttributeInfo {

    /**
     * Custom attribute name, or null when the attribute maps to a known username attribute.
     */
    private final String name;
    private final String value;
    private final IdpConfiguration.UsernameAttribute usernameAttribute;

    /**
     * Creates an AttributeInfo with custom attribute name that does not map to one of the known configurations
     */
    public AttributeInfo(String name, String value) {
        this.name = name;
        this.value = value;
        this.usernameAttribute = null;
    }

    /**
     * Returns the best identifier for this attribute
     */
    public String getId() {
        // A custom name wins over the enum constant, so an attribute with both reports its name.
        if (getName() != null) {
            return getName();
        }
        if (getUsernameAttribute() != null) {
            return getUsernameAttribute().name();
        }
        return null;
    }

    /**
     * Returns the best user-friendly name for this attribute
     */
    public String getDisplayName() {
        if (getName() != null) {
            return getName();
        }
        if (getUsernameAttribute() != null) {
            return getUsernameAttribute().getDisplayName();
        }
        return null;
    }
    
    /**
     * Unrecognised names, including null, fall back to CUSTOM_SAML_ATTRIBUTE_NAME rather than
     * failing; matching is case-insensitive via upper-casing.
     */
    public static IdpConfiguration.UsernameAttribute getUsernameAttributeOf(String attributeName) {
        try {
            return IdpConfiguration.UsernameAttribute.valueOf(StringUtils.upperCase(attributeName));
        } catch (IllegalArgumentException | NullPointerException e) {
            return IdpConfiguration.UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME;
        }
    }
}
