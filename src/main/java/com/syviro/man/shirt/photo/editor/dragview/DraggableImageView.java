package com.syviro.man.shirt.photo.editor.dragview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * An ImageView that draws its overlays over its image and lets the finger drag them.
 */
public class DraggableImageView extends ImageView {

	private ArrayList<DraggableBitmap> overlays = new ArrayList<DraggableBitmap>();
	private DraggableBitmap dragged;
	private float lastX, lastY;

	public DraggableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// A new overlay stands in the middle of the canvas; its id is its place in the list.
	public int addOverlayBitmap(DraggableBitmap overlay) {
		// Centred on the view's size now: a 400 wide view and a 100 wide bitmap give left 150.
		// Before layout the width is 0, so left is negative.
		overlay.left = (getWidth() - overlay.bitmap.getWidth()) / 2f;
		overlay.top = (getHeight() - overlay.bitmap.getHeight()) / 2f;
		overlays.add(overlay);
		invalidate();
		// Nothing but removeAll takes overlays out, so an id stays a valid index until then.
		return overlays.size() - 1;
	}

	// The new overlay takes the old one's id and stands where it stood.
	public void replaceOverlayBitmap(DraggableBitmap overlay, int id) {
		// id must be an existing index, or set throws.
		DraggableBitmap old = overlays.set(id, overlay);
		overlay.left = old.left;
		overlay.top = old.top;
		invalidate();
	}

	public void removeAll() {
		overlays.clear();
		dragged = null;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The image is drawn first, so the overlays always lie over it.
		super.onDraw(canvas);
		for (DraggableBitmap overlay : overlays) {
			canvas.drawBitmap(overlay.bitmap, overlay.left, overlay.top, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The topmost overlay under the finger is the one dragged.
			dragged = null;
			// Searched from the end, because later overlays are drawn over earlier ones.
			for (int i = overlays.size() - 1; i >= 0 && dragged == null; i--) {
				if (overlays.get(i).contains(x, y)) {
					dragged = overlays.get(i);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragged != null) {
				dragged.left += x - lastX;
				dragged.top += y - lastY;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragged = null;
			break;
		}
		// Set on every event, down included, so the first move is measured from the touch point.
		lastX = x;
		lastY = y;
		// Takes every touch, even one that lands on no overlay.
		return true;
	}
}
