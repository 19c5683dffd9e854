// Stand-in for the host's API, written for this project from the plug-in's callers.
package net.java.ao;

public class ActiveObjectsException extends RuntimeException {
    public ActiveObjectsException(String message) {
        super(message);
    }

    public ActiveObjectsException(Throwable cause) {
        super(cause);
    }

    public ActiveObjectsException(String message, Throwable cause) {
        super(message, cause);
    }
}
