/*
 * Runs a camera screen that puts a chosen shirt image over a captured photo and saves the combined
 * picture as a JPEG. The surface callbacks open the camera, start the preview and release it
 * again. The capture button calls takePicture, and jpegCallback then scales, rotates and shows the
 * photo in canvasImage and puts the last picked shirt back on it. Picking a list row decodes that
 * shirt and adds or replaces the single overlay, with replaceMap shared by both paths. Save writes
 * canvasImage's drawing cache to a timestamped file and resets to the live preview; discard does
 * the same reset without writing.
 */
package com.syviro.man.shirt.photo.editor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.syviro.man.shirt.photo.editor.adapter.MenAdaptor;
import com.syviro.man.shirt.photo.editor.constant.Constant;
import com.syviro.man.shirt.photo.editor.dragview.DraggableBitmap;
import com.syviro.man.shirt.photo.editor.dragview.DraggableImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class MainActivity extends Activity implements SurfaceHolder.Callback,
		OnClickListener {

	/**
	 * saveDiscardLayout and takePictureLayout are swapped opposite each other, so only one of the
	 * two button bars is visible at a time.
	 */
	private RelativeLayout saveDiscardLayout, takePictureLayout,
			menListViewLayout;
	private ImageView takePictureBtn, openMenList;
	private Button discardBtn, saveBtn;
	/**
	 * menBitmap keeps the last picked shirt so jpegCallback can put it on each new photo;
	 * captureBitmap keeps the last processed photo until onDestroy recycles it.
	 */
	private Bitmap captureBitmap, menBitmap;

	private Camera camera;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private int screenWidth, screenHeight;

	private Camera.ShutterCallback shutterCallback;
	private Camera.PictureCallback rawCallback;
	private Camera.PictureCallback jpegCallback;

	private MenAdaptor menAdaptor;
	private ListView menListView;
	private DraggableImageView canvasImage;
	/**
	 * Set only while a preview started in surfaceChanged is running, so that stopPreview is called
	 * only on a live preview.
	 */
	boolean previewing = false;
	/**
	 * Toggled by the openMenList button to show or hide the list panel.
	 */
	private Boolean menListHidden = true;
	private WakeLock mWakeLock;

	private String newFolder = "/ManShirtPhotos/";
	private String extStorageDirectory = Environment.getExternalStorageDirectory()
			.toString();

	/**
	 * Key 1 holds the value addOverlayBitmap returned, so later picks and later captures replace
	 * that one overlay instead of stacking another.
	 */
	private HashMap<Integer, Integer> replaceMap = new HashMap<Integer, Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				"My Tag");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);

		AdView adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		adLayout.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();

		adView.loadAd(adRequest);
		mWakeLock.acquire();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;

		saveDiscardLayout = (RelativeLayout) findViewById(R.id.saveDiscardLayout);
		takePictureLayout = (RelativeLayout) findViewById(R.id.takePictureLayout);
		menListViewLayout = (RelativeLayout) findViewById(R.id.menListViewLayout);

		takePictureBtn = (ImageView) findViewById(R.id.takePictureBtn);
		openMenList = (ImageView) findViewById(R.id.openMenList);

		discardBtn = (Button) findViewById(R.id.discardBtn);
		saveBtn = (Button) findViewById(R.id.saveBtn);

		canvasImage = (DraggableImageView) findViewById(R.id.canvasImage);

		// The trans drawable, stretched to the screen's pixel size, is the canvas image until a
		// photo is taken and again after every save or discard.
		Bitmap transBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.trans);
		transBitmap = Bitmap.createScaledBitmap(transBitmap, screenWidth,
				screenHeight, true);
		canvasImage.setImageBitmap(transBitmap);

		discardBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		openMenList.setOnClickListener(this);
		takePictureBtn.setOnClickListener(this);

		menListView = (ListView) findViewById(R.id.menListView);

		surfaceView = (SurfaceView) findViewById(R.id.cameraview);

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Push buffers were required for a camera preview surface on older Android releases; newer
		// releases ignore this setting.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// The shutter and raw callbacks do nothing, so all of the capture work happens in
		// jpegCallback.
		shutterCallback = new Camera.ShutterCallback() {

			@Override
			public void onShutter() {

			}
		};

		rawCallback = new Camera.PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera camera) {

			}
		};

		jpegCallback = new Camera.PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera camera) {

				Matrix mtx = new Matrix();
				mtx.postRotate(90);

				BitmapFactory.Options opts = new BitmapFactory.Options();
				// 表示系統會在你申報的記憶體丟失時自動回收該記憶體
				opts.inPurgeable = true;
				captureBitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length, opts);

				try {

					// Width and height are given swapped before the 90 degree turn, e.g. on a
					// 720x1280 screen the photo is scaled to 1280x720 and the rotation makes it
					// 720x1280, matching the screen.
					captureBitmap = Bitmap.createScaledBitmap(captureBitmap,
							screenHeight, screenWidth, true);
					captureBitmap = Bitmap.createBitmap(captureBitmap, 0, 0,
							captureBitmap.getWidth(),
							captureBitmap.getHeight(), mtx, true);
					canvasImage.setImageBitmap(captureBitmap);

					if (menBitmap != null) {

						DraggableBitmap stamp1 = new DraggableBitmap(menBitmap);

						// Same add-or-replace step as the list click, so a shirt picked before
						// this capture lands on the new photo.
						if (!replaceMap.containsKey(1)) {
							replaceMap.put(1,
									canvasImage.addOverlayBitmap(stamp1));
						} else {
							canvasImage.replaceOverlayBitmap(stamp1,
									replaceMap.get(1));
						}
					}

				} catch (Throwable t) {
					Toast.makeText(getApplicationContext(), t.toString(),
							Toast.LENGTH_LONG).show();
					t.printStackTrace();
				} finally {

					// Because this is in finally, the preview stops and the save/discard bar
					// appears even when decoding or scaling threw.
					camera.stopPreview();
					takePictureLayout.setVisibility(View.INVISIBLE);
					saveDiscardLayout.setVisibility(View.VISIBLE);
				}
			}
		};

		menListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The row position indexes Constant.menAddress directly, so that array's order
				// decides which image each row yields.
				menBitmap = BitmapFactory.decodeResource(getResources(),
						Constant.menAddress[position]);
				DraggableBitmap stamp1 = new DraggableBitmap(menBitmap);
				if (!replaceMap.containsKey(1)) {
					replaceMap.put(1, canvasImage.addOverlayBitmap(stamp1));
				} else {
					canvasImage.replaceOverlayBitmap(stamp1, replaceMap.get(1));
				}
			}
		});

	}

	public static boolean isSdPresent() {
		return Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		Log.e("tag", "surface_changed_called");

		// Stop any running preview before pointing the camera at the surface again.
		if (previewing) {
			camera.stopPreview();
			previewing = false;

			Log.e("tag", "cameraView false");
		}

		// After surfaceDestroyed has released the camera it is null, and the preview is not
		// restarted here.
		if (camera != null) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
				this.previewing = true;

				Log.e("tag", "cameraView true");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.e("tag", "surface_created_called");

		// Opens the first back-facing camera; it stays held until surfaceDestroyed releases it.
		camera = Camera.open();
		// Turns the preview to match the portrait screen. This does not rotate captured JPEG data,
		// which is why jpegCallback rotates by hand.
		camera.setDisplayOrientation(90);

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.e("tag", "surface_destroyted_called");

		try {
			// Any exception here, including one from a camera that is already null, is ignored so
			// the surface teardown goes on.
			camera.stopPreview();
			camera.release();
			camera = null;
			// Cleared so that the next surfaceChanged does not call stopPreview on a camera that
			// has been released.
			previewing = false;

		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.takePictureBtn:

			// This returns at once; the photo arrives later in jpegCallback, which swaps the
			// button bars.
			camera.takePicture(shutterCallback, rawCallback,
					jpegCallback);

			break;
		case R.id.openMenList:

			System.gc();
			// Each show builds a new adapter, and each hide only changes visibility.
			if (menListHidden) {

				menAdaptor = new MenAdaptor(this);
				menListView.setAdapter(menAdaptor);
				menListViewLayout.setVisibility(View.VISIBLE);
				menListHidden = false;
			} else {
				menListViewLayout.setVisibility(View.GONE);
				menListHidden = true;
			}

			break;

		case R.id.discardBtn:

			System.gc();

			// Restarts the preview that jpegCallback stopped, on the same camera.
			camera.startPreview();

			takePictureLayout.setVisibility(View.VISIBLE);
			saveDiscardLayout.setVisibility(View.INVISIBLE);

			Bitmap transBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.trans);
			transBitmap = Bitmap.createScaledBitmap(transBitmap, screenWidth,
					screenHeight, true);
			canvasImage.setImageBitmap(transBitmap);

			break;

		case R.id.saveBtn:

			String saveLocation;

			// The mounted state selects the folder under external storage; otherwise the folder
			// goes under the app's private files directory.
			if (isSdPresent()) {
				File folder = new File(extStorageDirectory + newFolder);

				if (!folder.exists()) {
					folder.mkdirs();
				}
				saveLocation = extStorageDirectory + newFolder;
			} else {

				try {
					File myNewFolder = new File(getFilesDir() + newFolder);
					if (!myNewFolder.exists()) {
						myNewFolder.mkdir();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				saveLocation = getFilesDir() + newFolder;
			}

			Calendar currentDate = Calendar.getInstance();
			// Builds the file name from the year, abbreviated month name, day, unpadded hour,
			// minutes and seconds, e.g. 9:05:07 adds "90507" after the day digits.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMMddHmmss");
			String dateNow = formatter.format(currentDate.getTime());

			// Two saves within the same second produce the same name, and the second one
			// overwrites the first.
			File file = new File(saveLocation + dateNow + ".9.JPEG");

			try {

				Log.e("tag", "picture save");
				FileOutputStream fos = new FileOutputStream(file);

				// The drawing cache holds canvasImage as drawn on screen, so the photo and every
				// overlay end up in one bitmap.
				canvasImage.setDrawingCacheEnabled(true);

				// The cache is copied first because turning the cache off may free the bitmap it
				// returned.
				Bitmap bitmap = Bitmap.createBitmap(canvasImage
						.getDrawingCache());

				canvasImage.setDrawingCacheEnabled(false);

				boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
						fos);

				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// compress returns false when encoding or writing the file fails.
				if (!saved) {
					Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
					break;
				}

				Toast.makeText(this, "Successfully saved", Toast.LENGTH_LONG)
						.show();

				System.gc();

				// After a successful write the screen goes back to the same state as after a
				// discard.
				camera.startPreview();

				takePictureLayout.setVisibility(View.VISIBLE);
				saveDiscardLayout.setVisibility(View.INVISIBLE);

				Bitmap transBitmap2 = BitmapFactory.decodeResource(
						getResources(), R.drawable.trans);
				transBitmap2 = Bitmap.createScaledBitmap(transBitmap2,
						screenWidth, screenHeight, true);
				canvasImage.setImageBitmap(transBitmap2);

			} catch (FileNotFoundException e) {
				// Only a file that cannot be opened is caught here, such as when the folder could
				// not be created.
				Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();

			}

			break;

		}
	}

	/**
	 * Deletes the app's cache directory and everything in it, ignoring any exception thrown on the
	 * way.
	 */
	public static void trimCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes depth first, children before their directory, and returns false at the first child
	 * that cannot be deleted without trying the rest; a plain file skips the loop and is deleted
	 * directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	// The screen is kept bright only while the activity is visible.
	@Override
	protected void onRestart() {
		super.onRestart();
		mWakeLock.acquire();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mWakeLock.release();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A fresh map so that no key still points at an overlay that removeAll has just taken off.
		this.replaceMap = new HashMap<Integer, Integer>();
		canvasImage.removeAll();

		if (captureBitmap != null) {
			captureBitmap.recycle();
			captureBitmap = null;
		}

		menListView.setAdapter(null);

		if (menAdaptor != null) {
			menAdaptor = null;
		}
		
		// onStop has already released the lock unless the activity is destroyed without stopping.
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}

		System.gc();
	}

}
