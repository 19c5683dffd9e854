// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.exception;

public class DirectoryInstantiationException extends OperationFailedException {
    public DirectoryInstantiationException(String message) {
        super(message);
    }
}
