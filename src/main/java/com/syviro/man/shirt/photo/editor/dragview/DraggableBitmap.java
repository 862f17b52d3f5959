package com.syviro.man.shirt.photo.editor.dragview;

import android.graphics.Bitmap;

/**
 * One overlay on the canvas: its bitmap and where its top left corner stands.
 */
public class DraggableBitmap {

	final Bitmap bitmap;
	float left, top;

	public DraggableBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Right and bottom edges are left out: at left 0, a bitmap 10 wide covers x below 10.
	 */
	boolean contains(float x, float y) {
		return x >= left && x < left + bitmap.getWidth() && y >= top
				&& y < top + bitmap.getHeight();
	}
}
