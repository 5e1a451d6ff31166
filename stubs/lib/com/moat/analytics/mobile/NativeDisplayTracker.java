// Stand-in for the Moat ad-viewability SDK's display tracker (partner-distributed, not on Maven Central): the app
// only keeps a reference of this type, and no tracker is ever made here.
package com.moat.analytics.mobile;

public interface NativeDisplayTracker {
}
