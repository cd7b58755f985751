package com.adobe.marketing.mobile;

/**
 * Stand-in for the Adobe mobile SDK's log levels (the Adobe SDK is not served).
 */
public enum LoggingMode {
    ERROR, WARNING, DEBUG, VERBOSE
}
