// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.scheduler;

public interface JobRunnerRequest {
}
