package com.torvenor.android.whilewairport.manager;

import android.content.Context;

/**
 * Avatars of the tweets' authors; the images are loaded by {@link ImageManager}.
 */
public class ImageAvatarManager {

	/**
	 * The context is not kept, and this class holds no state.
	 */
	public ImageAvatarManager(Context context) {
	}
}
