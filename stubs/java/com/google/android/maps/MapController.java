// Stand-in for Google Maps v1 (com.google.android.maps): moves the centre and zoom of a MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.invalidate();
	}

	public void setZoom(int zoomLevel) {
		mMapView.mZoom = zoomLevel;
		mMapView.invalidate();
	}
}
