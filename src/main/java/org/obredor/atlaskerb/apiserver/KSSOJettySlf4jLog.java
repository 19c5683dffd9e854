package org.obredor.atlaskerb.apiserver;

import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.log.Slf4jLog;

/**
 * Jetty logger for the API server that hands Jetty's logging to SLF4J. Jetty creates it by class
 * name (the "org.eclipse.jetty.util.log.class" property), so it needs a public no-argument
 * constructor, and it makes its named loggers as instances of this same class.
 */
public class KSSOJettySlf4jLog extends Slf4jLog {

    /**
     * Jetty calls this when it creates the logger by class name, so it must stay public and take
     * no arguments.
     */
    public KSSOJettySlf4jLog() throws Exception {
        super();
    }

    public KSSOJettySlf4jLog(String name) {
        super(name);
    }

    @Override
    protected Logger newLogger(String fullname) {
        // Returning this class keeps every named logger Jetty derives on the same type.
        return new KSSOJettySlf4jLog(fullname);
    }
}
