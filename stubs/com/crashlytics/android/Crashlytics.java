// Plain stand-in for the Crashlytics crash-report kit, which no reachable registry serves.
package com.crashlytics.android;

public class Crashlytics {
}
