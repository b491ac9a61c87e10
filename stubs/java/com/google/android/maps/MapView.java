// Stand-in for Google Maps v1 (com.google.android.maps): keeps centre, zoom and overlays; draws only the overlays.
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	// No map tiles are rendered, so there is no satellite layer and no zoom controls to show.
	public void setSatellite(boolean on) {
	}

	public void displayZoomControls(boolean takeFocus) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, false, getDrawingTime());
		}
	}
}
