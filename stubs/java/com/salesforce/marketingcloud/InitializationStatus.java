package com.salesforce.marketingcloud;

/**
 * Stand-in for the Marketing Cloud push SDK's start result (the SDK is not served).
 */
public class InitializationStatus {

    public enum Status {
        SUCCESS, COMPLETED_WITH_DEGRADED_FUNCTIONALITY, FAILED
    }

    private final Status status;

    public InitializationStatus(Status status) {
        this.status = status;
    }

    public Status status() {
        return status;
    }
}
