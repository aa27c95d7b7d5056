// Stand-in for the Adjust SDK's log level, named once by GoogleAnalyticsHelper; the served Adjust
// package has no LogLevel inside Logger. The levels stand in Google Analytics' order, so that
// WARN.ordinal() is its warning level.
package com.adjust.sdk;

public class Logger
{
    public enum LogLevel
    {
        VERBOSE, INFO, WARN
    }
}
