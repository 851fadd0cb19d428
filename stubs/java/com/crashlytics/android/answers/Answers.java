// Stands in for Fabric's Answers kit (analytics). Nothing is reported here: it is only the kit object
// ASMCApplication hands to Fabric.with.
package com.crashlytics.android.answers;

public class Answers {
}
