// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.scheduler;

public final class JobRunnerResponse {
    private final boolean success;
    private final String message;

    private JobRunnerResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(true, null);
    }

    public static JobRunnerResponse success(String message) {
        return new JobRunnerResponse(true, message);
    }

    public static JobRunnerResponse failed(String message) {
        return new JobRunnerResponse(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return (success ? "SUCCESS" : "FAILED") + (message == null ? "" : ": " + message);
    }
}
