// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_LOCALLY,
    RUN_ONCE_PER_CLUSTER
}
