// Stands in for Fabric's Crashlytics kit (crash reporting). Nothing is reported here: it is only the kit object
// ASMCApplication hands to Fabric.with.
package com.crashlytics.android;

public class Crashlytics {
}
