/*
 * Backs a list with one image per drawable in Constant.menAddress; count, item and view all index
 * that array, so position n shows the nth drawable and its item is that resource id.
 */
package com.syviro.man.shirt.photo.editor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.syviro.man.shirt.photo.editor.constant.Constant;

public class MenAdaptor extends BaseAdapter {

	private Context context;

	public MenAdaptor(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return Constant.menAddress.length;
	}

	@Override
	public Object getItem(int position) {
		return Constant.menAddress[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views keep the 100 by 110 size and scaling set when first made; only their
		// image changes.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(100, 110));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		// Each row shows its shirt as a thumbnail.
		imageView.setImageResource(Constant.menAddress[position]);
		return imageView;
	}
}
