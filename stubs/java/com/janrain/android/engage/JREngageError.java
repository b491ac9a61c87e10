// Stand-in for Janrain Engage (com.janrain.android.engage): an error passed to JREngageDelegate.
package com.janrain.android.engage;

public class JREngageError {
}
