package com.torvenor.android.whilewairport.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.torvenor.android.whilewairport.model.Comment;
import com.torvenor.android.whilewairport.model.MessageW;
import com.torvenor.android.whilewairport.model.Taxi;
import com.torvenor.android.whilewairport.model.Tweet;
import com.torvenor.android.whilewairport.model.User;
import com.torvenor.android.whilewairport.utils.WWLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Loads remote images off the UI thread and shows them in an ImageView.
 * If the image cannot be loaded the ImageView keeps what it shows.
 */
public class ImageManager {

	private static final String TAG = "ImageManager";

	// Size of the images in lists, in dp
	private static final float DEFAULT_SIZE_DP = 55.0f;

	/**
	 * Used by the overloads that take no resize flag.
	 */
	private final boolean mResize;

	/**
	 * @param resize true to scale the images to a square of the given size
	 */
	public ImageManager(boolean resize) {
		mResize = resize;
	}

	public void fetchDrawableOnThread(String url, ImageView imageView, Object item, DisplayMetrics dm) {
		fetchDrawableOnThread(url, imageView, item, dm, DEFAULT_SIZE_DP, mResize);
	}

	public void fetchDrawableOnThread(String url, ImageView imageView, Object item, DisplayMetrics dm, float sizeDp) {
		fetchDrawableOnThread(url, imageView, item, dm, sizeDp, mResize);
	}

	public void fetchDrawableOnThread(String url, ImageView imageView, Object item, DisplayMetrics dm, boolean resize) {
		fetchDrawableOnThread(url, imageView, item, dm, DEFAULT_SIZE_DP, resize);
	}

	private void fetchDrawableOnThread(final String url, final ImageView imageView, final Object item,
			DisplayMetrics dm, float sizeDp, final boolean resize) {
		// No thread for a null or empty url. The tag is still set, so an earlier pending load
		// cannot put its image into this view.
		if (url == null || url.equals("")) {
			imageView.setTag(url);
			return;
		}
		// dp to pixels, rounded: 55 dp at density 1.5 is 82.5 + 0.5 = 83 px.
		final int pixels = (int) (sizeDp * dm.density + 0.5f);
		// ImageView may only be touched on the main thread, so the result is posted there.
		final Handler handler = new Handler(Looper.getMainLooper());
		// a recycled row may ask for another image before this one arrives
		imageView.setTag(url);

		// One new thread per request. Nothing is pooled, and the only cache is the item itself.
		new Thread() {
			@Override
			public void run() {
				try {
					Bitmap image = fetch(url);
					// decodeStream gives null for data it cannot decode; the view then keeps what
					// it shows.
					if (image == null) {
						return;
					}
					if (resize) {
						// The result is always square, pixels x pixels, so the aspect ratio is not
						// kept.
						image = resize(image, pixels, pixels);
					}
					final Bitmap bitmap = image;
					// Stored on the worker thread before the tag check, so the item keeps the
					// image even when its row now shows another url.
					setImage(item, bitmap);
					handler.post(new Runnable() {
						public void run() {
							// Only if the view still wants this url; a recycled row may have been
							// given a newer one.
							if (url.equals(imageView.getTag())) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
				} catch (IOException e) {
					WWLog.i(TAG, url + ": " + e.toString());
				}
			}
		}.start();
	}

	/**
	 * Keeps the image in the item so its row shows it without loading it again.
	 */
	private static void setImage(Object item, Bitmap image) {
		// Items of any other type, and null, are left as they are.
		if (item instanceof User) {
			((User) item).setImage(image);
		} else if (item instanceof Comment) {
			((Comment) item).setImage(image);
		} else if (item instanceof Tweet) {
			((Tweet) item).setImage(image);
		} else if (item instanceof MessageW) {
			((MessageW) item).setImage(image);
		} else if (item instanceof Taxi) {
			((Taxi) item).setImage(image);
		}
	}

	/**
	 * Blocking. Call it off the main thread. Returns null when the data is not an image.
	 */
	public static Bitmap fetch(String url) throws MalformedURLException, IOException {
		InputStream is = new URL(url).openStream();
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
	}

	public static Bitmap resize(Bitmap image, int width, int height) {
		// Filtering is on (true), which gives smoother scaling.
		return Bitmap.createScaledBitmap(image, width, height, true);
	}
}
