package org.obredor.atlaskerb.identityproviders;

import java.util.Arrays;

/**
 * One user detail taken from an identity provider's answer: its value and the names of the
 * attributes (or claims) it came from. A value built from several attributes, such as a given
 * name and a surname joined, lists all of them.
 */
public class UserProperty {

    private final String[] attributeNames;
    private String value;

    public UserProperty(String attributeName, String value) {
        // Wraps the single attribute name in a one-element array.
        this(new String[]{attributeName}, value);
    }

    public UserProperty(String[] attributeNames, String value) {
        // The array is kept as given, and getAttributeNames returns it as it is. Changes the
        // caller makes to it show here.
        this.attributeNames = attributeNames;
        this.value = value;
    }

    public String[] getAttributeNames() {
        return attributeNames;
    }

    public String getValue() {
        return value;
    }

    /**
     * Replaces the value while keeping the source attributes, for example with a transformed
     * username.
     */
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // The value is printed in full, so whatever it holds reaches any log that prints this
        // object.
        return "UserProperty{" +
                "attributeNames=" + Arrays.toString(attributeNames) +
                ", value='" + value + '\'' +
                '}';
    }
}
