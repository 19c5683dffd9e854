package org.obredor.samllib.spi;

/**
 * A logged-in user as the identity provider asserts it: the name goes into the name attribute,
 * the email address into the NameID and the email attribute.
 */
public interface Identity {

    String getName();

    /**
     * The same value is used for both the NameID and the email attribute.
     */
    String getEmailAddress();
}
