package com.syviro.man.shirt.photo.editor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app in Robolectric and writes the screen to target/screen.png. Not a test: run it
 * with mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	// Launches MainActivity as the launcher does, from the manifest's launch intent.
	static ActivityController<MainActivity> launch() {
		// The launch intent comes from the manifest's launcher entry, so it is null if there is
		// none.
		Application app = RuntimeEnvironment.getApplication();
		// setup takes the activity through create, start and resume and makes it visible, so its
		// views are laid out.
		return Robolectric.buildActivity(MainActivity.class, app
				.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))
				.setup();
	}

	// Plays the window system: the preview's surface is created and sized.
	static void surface(MainActivity activity) {
		SurfaceView view = (SurfaceView) activity.findViewById(R.id.cameraview);
		SurfaceHolder holder = view.getHolder();
		// Every registered callback is called, the activity's included, as the window system would
		// do.
		for (SurfaceHolder.Callback callback : shadowOf(view)
				.getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			// The surface is sized to the laid out view, so the preview size matches the screen.
			callback.surfaceChanged(holder, PixelFormat.OPAQUE,
					view.getWidth(), view.getHeight());
		}
	}

	@Test
	public void start() throws Exception {
		MainActivity activity = launch().get();
		surface(activity);

		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(),
				screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// A relative path resolves against the working directory; if target is missing,
		// FileOutputStream throws.
		File file = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(file);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to " + file.getAbsolutePath());
	}
}
