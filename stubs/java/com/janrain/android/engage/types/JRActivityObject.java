// Stand-in for Janrain Engage (com.janrain.android.engage): a published activity (nothing is published).
package com.janrain.android.engage.types;

public class JRActivityObject {
}
