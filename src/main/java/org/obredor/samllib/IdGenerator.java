/*
 * Wraps a Shibboleth strategy; each next() call returns a fresh random identifier string.
 */
package org.obredor.samllib;

import net.shibboleth.utilities.java.support.security.RandomIdentifierGenerationStrategy;

public class IdGenerator {

    private RandomIdentifierGenerationStrategy random = new RandomIdentifierGenerationStrategy();

    public String next() {
        return random.generateIdentifier();
    }
}
