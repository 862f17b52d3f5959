/*
 * Drives MainActivity through Robolectric the way a user would: launch, camera preview, the shirt
 * list, dragging the shirt, taking, discarding and saving a photo, the lifecycle and the static
 * cache helpers. PhotoCamera shadows Camera, remembering the last opened camera and answering
 * takePicture at once with the JPEG built in launch, a 400 by 200 image that is black on its left
 * and white on its right. Pixel checks read what the canvas actually draws and compare colours
 * with a tolerance for JPEG loss. Click helpers idle the main looper afterwards, so posted work
 * has finished before the asserts run.
 */
package com.syviro.man.shirt.photo.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.syviro.man.shirt.photo.editor.constant.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Registering PhotoCamera here makes every test in the class get it in place of the stock Camera
 * shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PhotoCamera.class)
public class MainActivityTest {

	// Plays the camera: keeps the camera it opens and hands the JPEG callback a real JPEG.
	@Implements(Camera.class)
	public static class PhotoCamera extends ShadowCamera {
		/**
		 * Static, so it holds the camera from the latest open call; tests read preview and release
		 * state through shadowOf on it.
		 */
		static Camera opened;
		/**
		 * Set in launch before each test; takePicture passes these bytes on unchanged.
		 */
		static byte[] jpeg;
		/**
		 * The Camera this shadow belongs to, handed to the callback as the camera that took the
		 * picture.
		 */
		@RealObject
		Camera real;

		@Implementation
		protected static Camera open() {
			// Delegates to the stock shadow so preview tracking still works, and records the
			// result.
			return opened = ShadowCamera.open();
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter,
				Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
			// The shutter and raw callbacks are skipped and the JPEG callback runs synchronously,
			// so the photo is in place when the click returns.
			jpegCallback.onPictureTaken(jpeg, real);
		}
	}

	/**
	 * Opaque ARGB colours the tests expect on a shirt's body after picking list position 0 and 1.
	 */
	private static final int RED_SHIRT = 0xFFD32F2F, BLUE_SHIRT = 0xFF1976D2;

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ImageView canvas;
	/**
	 * A point on the shirt body; assertSavedIn also reads it from the saved file, which the tests
	 * expect to match the screen in size.
	 */
	private int centreX, centreY;

	@Before
	public void launch() {
		// A landscape photo, black on its left half and white on its right.
		Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.WHITE);
		// A default Paint fills opaque black, covering x from 0 to 200 of the 400 pixel width.
		new Canvas(photo).drawRect(0, 0, 200, 200, new Paint());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Quality 100 keeps both halves close to pure black and white, and JPEG carries no alpha,
		// so the photo is opaque.
		photo.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		PhotoCamera.jpeg = jpeg.toByteArray();

		// The activity has been taken through setup, so its views exist before their sizes are
		// read.
		controller = Start.launch();
		activity = controller.get();
		canvas = (ImageView) activity.findViewById(R.id.canvasImage);
		// On the body of a shirt laid in the middle of the canvas
		centreX = canvas.getWidth() / 2;
		centreY = canvas.getHeight() / 2 + 40;
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
		// Without this, work that the click posts to the main handler could still be pending when
		// the test checks.
		ShadowLooper.idleMainLooper();
	}

	private void pick(int position) {
		ListView list = (ListView) activity.findViewById(R.id.menListView);
		// The item id passed equals the position, matching the adapter, whose ids are positions.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private void drag(int fromX, int fromY, int toX, int toY) {
		// The single move carries the whole offset, so whatever gets dragged is decided by the
		// down point alone.
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0,
				MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10,
				MotionEvent.ACTION_MOVE, toX, toY, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20,
				MotionEvent.ACTION_UP, toX, toY, 0));
	}

	private static Bitmap drawn(View view) {
		// createBitmap rejects a zero size, so the view must already be laid out; the result holds
		// everything the view draws, overlays included.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	// Each channel, alpha included, near the expected one (JPEG is lossy).
	private static void assertColor(int expected, int actual) {
		// Shifts 0, 8, 16 and 24 pick blue, green, red and alpha; each must differ by under 40.
		// For example, expected red 0xD3 against 0xC0 differs by 19 and passes, and a transparent
		// pixel always fails the alpha byte against an opaque colour.
		for (int shift = 0; shift < 32; shift += 8) {
			assertTrue(Integer.toHexString(actual), Math.abs((expected >>> shift & 0xFF)
					- (actual >>> shift & 0xFF)) < 40);
		}
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private void assertScreenSized(Bitmap bitmap) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Compared with the display, not with the canvas view.
		assertEquals(metrics.widthPixels, bitmap.getWidth());
		assertEquals(metrics.heightPixels, bitmap.getHeight());
	}

	/**
	 * Order matters: the surface first so the camera previews, then the list opened and position 1
	 * (blue) picked, then the shot; returns the bitmap behind the canvas drawable.
	 */
	private Bitmap takePhotoWithShirt() {
		Start.surface(activity);
		tap(R.id.openMenList);
		pick(1);
		tap(R.id.takePictureBtn);
		return ((BitmapDrawable) canvas.getDrawable()).getBitmap();
	}

	@Test
	public void launchShowsTheTransparentCanvasAndTheTakePictureBar() {
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		LinearLayout adLayout = (LinearLayout) activity.findViewById(R.id.adlayout);
		assertTrue(adLayout.getChildAt(0) instanceof AdView);
		// Launch must already hold the wake lock.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Bitmap shown = ((BitmapDrawable) canvas.getDrawable()).getBitmap();
		assertScreenSized(shown);
		// The canvas starts as a screen-sized bitmap that is transparent at its corner.
		assertEquals(0, Color.alpha(shown.getPixel(5, 5)));
		assertEquals(View.VISIBLE, visibility(R.id.takePictureLayout));
		assertEquals(View.INVISIBLE, visibility(R.id.saveDiscardLayout));
		assertEquals(View.GONE, visibility(R.id.menListViewLayout));
	}

	@Test
	public void surfaceCallbacksOpenPreviewAndReleaseTheCamera() {
		Start.surface(activity);
		ShadowCamera camera = shadowOf(PhotoCamera.opened);
		assertEquals(90, camera.getDisplayOrientation());
		assertTrue(camera.isPreviewing());
		// Passes back the holder that the camera recorded as its preview display.
		activity.surfaceDestroyed(camera.getPreviewDisplay());
		assertFalse(camera.isPreviewing());
		assertTrue(camera.isReleased());
	}

	@Test
	public void openMenListTogglesTheShirtList() {
		tap(R.id.openMenList);
		assertEquals(View.VISIBLE, visibility(R.id.menListViewLayout));
		ListView list = (ListView) activity.findViewById(R.id.menListView);
		assertEquals(Constant.menAddress.length, list.getAdapter().getCount());
		assertNotNull(((ImageView) list.getChildAt(0)).getDrawable());
		// Each tap flips the list between VISIBLE and GONE.
		tap(R.id.openMenList);
		assertEquals(View.GONE, visibility(R.id.menListViewLayout));
		tap(R.id.openMenList);
		assertEquals(View.VISIBLE, visibility(R.id.menListViewLayout));
	}

	@Test
	public void pickingAnotherShirtReplacesTheFirst() {
		tap(R.id.openMenList);
		pick(0);
		assertColor(RED_SHIRT, drawn(canvas).getPixel(centreX, centreY));
		drag(centreX, centreY, centreX + 60, centreY);
		// The shirt was dragged 60 pixels right, so the replacement must appear there in blue and
		// leave the old centre transparent.
		pick(1);
		Bitmap shown = drawn(canvas);
		assertColor(BLUE_SHIRT, shown.getPixel(centreX + 60, centreY));
		assertEquals(0, Color.alpha(shown.getPixel(centreX, centreY)));
	}

	@Test
	public void aDragMovesTheShirtOnlyWhenItStartsOnIt() {
		tap(R.id.openMenList);
		pick(1);
		// Starting at (5, 5), off the shirt, the drag leaves the shirt where it was.
		drag(5, 5, 100, 100);
		assertColor(BLUE_SHIRT, drawn(canvas).getPixel(centreX, centreY));
		drag(centreX, centreY, centreX + 60, centreY + 20);
		Bitmap shown = drawn(canvas);
		assertColor(BLUE_SHIRT, shown.getPixel(centreX + 60, centreY + 20));
		assertEquals(0, Color.alpha(shown.getPixel(centreX, centreY)));
	}

	@Test
	public void takingAPhotoShowsItUprightWithTheShirt() {
		assertScreenSized(takePhotoWithShirt());
		// Turned 90 degrees clockwise, the left half of the landscape shot is on top.
		Bitmap shown = drawn(canvas);
		assertColor(Color.BLACK, shown.getPixel(5, 5));
		assertColor(Color.WHITE, shown.getPixel(5, canvas.getHeight() - 5));
		assertColor(BLUE_SHIRT, shown.getPixel(centreX, centreY));
		// Taking the picture stops the preview.
		assertFalse(shadowOf(PhotoCamera.opened).isPreviewing());
		assertEquals(View.INVISIBLE, visibility(R.id.takePictureLayout));
		assertEquals(View.VISIBLE, visibility(R.id.saveDiscardLayout));
	}

	@Test
	public void discardGoesBackToThePreview() {
		takePhotoWithShirt();
		tap(R.id.discardBtn);
		// Discard restarts the preview and clears the photo but keeps the shirt.
		assertTrue(shadowOf(PhotoCamera.opened).isPreviewing());
		Bitmap shown = drawn(canvas);
		assertEquals(0, Color.alpha(shown.getPixel(5, 5)));
		assertColor(BLUE_SHIRT, shown.getPixel(centreX, centreY));
		assertEquals(View.VISIBLE, visibility(R.id.takePictureLayout));
		assertEquals(View.INVISIBLE, visibility(R.id.saveDiscardLayout));
	}

	/**
	 * Expects exactly one JPEG in folder, holding the photo's black corner and the blue shirt,
	 * with the preview running again. Called twice in one test against two different folders, so
	 * each still holds one file.
	 */
	private void assertSavedIn(File folder) {
		takePhotoWithShirt();
		tap(R.id.saveBtn);
		// The activity reports the outcome only through this toast text.
		assertEquals("Successfully saved", ShadowToast.getTextOfLatestToast());
		File[] saved = folder.listFiles();
		assertEquals(1, saved.length);
		Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
		assertColor(Color.BLACK, jpeg.getPixel(5, 5));
		assertColor(BLUE_SHIRT, jpeg.getPixel(centreX, centreY));
		assertTrue(shadowOf(PhotoCamera.opened).isPreviewing());
		assertEquals(View.VISIBLE, visibility(R.id.takePictureLayout));
	}

	@Test
	public void saveWritesPhotoAndShirtToFilesOrMountedStorage() {
		// With storage not mounted the file goes under the app's files dir; once mounted it goes
		// under external storage.
		assertSavedIn(new File(activity.getFilesDir(), "ManShirtPhotos"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertSavedIn(new File(Environment.getExternalStorageDirectory(),
				"ManShirtPhotos"));
	}

	@Test
	public void saveShowsErrorWhenTheFileCannotBeOpened() throws Exception {
		// A plain file stands where the folder should be.
		assertTrue(new File(activity.getFilesDir(), "ManShirtPhotos")
				.createNewFile());
		takePhotoWithShirt();
		tap(R.id.saveBtn);
		// Opening the file fails because its folder path is a plain file, and the error toast
		// shows.
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void destroyClearsTheCanvasAndReleasesTheWakeLock() {
		Bitmap photo = takePhotoWithShirt();
		tap(R.id.discardBtn);
		// Leaving the app lets the screen go dark; coming back brightens it again.
		controller.pause().stop();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.restart().start().resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Destroy recycles the photo bitmap, empties the canvas, detaches the list adapter and
		// leaves the wake lock released.
		controller.pause().stop().destroy();
		assertTrue(photo.isRecycled());
		assertEquals(0, Color.alpha(drawn(canvas).getPixel(centreX, centreY)));
		assertNull(((ListView) activity.findViewById(R.id.menListView))
				.getAdapter());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void cacheHelpersDeleteTheCacheTreeAndFollowTheStorageState()
			throws Exception {
		File cache = activity.getCacheDir();
		File deep = new File(cache, "a/b");
		assertTrue(deep.mkdirs());
		assertTrue(new File(deep, "c.jpg").createNewFile());
		// Removes the whole cache dir, nested folders and files included.
		MainActivity.trimCache(activity);
		assertFalse(cache.exists());
		// The path no longer exists, since it went with the cache, and deleteDir returns false for
		// it.
		assertFalse(MainActivity.deleteDir(new File(deep, "missing")));
		// isSdPresent follows the external storage state, which starts unmounted here.
		assertFalse(MainActivity.isSdPresent());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(MainActivity.isSdPresent());
	}
}
