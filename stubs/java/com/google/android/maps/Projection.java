// Stand-in for Google Maps v1 (com.google.android.maps): Web Mercator pixels around the MapView's centre.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * A null out throws here. Maps v1 allocates a new Point instead.
	 */
	public Point toPixels(GeoPoint in, Point out) {
		double size = 256 * Math.pow(2, mMapView.mZoom);
		GeoPoint c = mMapView.mCenter;
		out.x = (int) Math.round((worldX(in) - worldX(c)) * size) + mMapView.getWidth() / 2;
		out.y = (int) Math.round((worldY(in) - worldY(c)) * size) + mMapView.getHeight() / 2;
		return out;
	}

	// 0..1 across the world map
	private static double worldX(GeoPoint p) {
		return p.getLongitudeE6() / 1E6 / 360 + 0.5;
	}

	private static double worldY(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
	}
}
