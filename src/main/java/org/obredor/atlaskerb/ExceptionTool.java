package org.obredor.atlaskerb;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Template tool for showing an exception on the test and failure pages.
 */
public class ExceptionTool {

    /** The exception's stack trace as text, or an empty string for null. */
    public String stackTrace(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter out = new StringWriter();
        // printStackTrace also writes the cause chain. The writer is in memory, so nothing needs
        // closing.
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
