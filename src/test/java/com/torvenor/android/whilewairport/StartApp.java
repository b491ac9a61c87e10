package com.torvenor.android.whilewairport;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.torvenor.android.whilewairport.premium.ActivityLogin;

/**
 * Starts the program (README): the server from stubs/ on a loopback port, then the launcher in Robolectric;
 * prints the texts on screen and writes them as target/screen.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	/**
	 * A test, so that it runs with the server that AppTestBase starts.
	 */
	@Test
	public void start() throws Exception {
		System.out.println("Server on " + System.getProperty("whilewairport.server"));
		ActivityLogin login = launch(ActivityLogin.class, new Intent(RuntimeEnvironment.getApplication(), ActivityLogin.class));
		View screen = login.getWindow().getDecorView();
		System.out.println(texts(screen));
		// A fixed 480 x 800 screen. The decor view is measured and laid out to exactly that size,
		// so drawing fills the bitmap.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		screen.draw(new Canvas(bitmap));
		// The target directory must already exist, since FileOutputStream creates no directories.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to target/screen.png");
	}
}
