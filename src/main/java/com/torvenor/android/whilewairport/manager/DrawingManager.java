package com.torvenor.android.whilewairport.manager;

import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class DrawingManager {

	private static DrawingManager INSTANCE = null;

	private DrawingManager() {
	}

	/**
	 * Synchronized so two threads cannot each create an instance.
	 */
	public synchronized static DrawingManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new DrawingManager();
		}
		return INSTANCE;
	}

	/**
	 * Downloads the image at the url.
	 */
	public Drawable ImageOperations(String strUrl) throws MalformedURLException, IOException {
		URL url = new URL(strUrl);
		// The stream is closed in every case, including when decoding throws.
		InputStream is = (InputStream) url.getContent();
		try {
			return Drawable.createFromStream(is, "src");
		} finally {
			is.close();
		}
	}
}
