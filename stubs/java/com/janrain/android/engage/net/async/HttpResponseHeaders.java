// Stand-in for Janrain Engage (com.janrain.android.engage): token URL response headers (no token URL is called).
package com.janrain.android.engage.net.async;

public class HttpResponseHeaders {
}
