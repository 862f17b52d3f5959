package com.syviro.man.shirt.photo.editor.constant;

import com.syviro.man.shirt.photo.editor.R;

/**
 * Both the adapter's row count and its row images come from menAddress.
 */
public class Constant {

	// The shirts' drawables, in the order the list shows them.
	public static final int[] menAddress = { R.drawable.men1, R.drawable.men2,
			R.drawable.men3, R.drawable.men4 };
}
