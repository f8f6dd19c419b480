/*
 * Supplies the wallpaper picker's thumbnail strip: a Gallery adapter over a fixed array of
 * drawable resources, which the activity also reads directly for the full-size preview. Each
 * position maps to one resource id, and getView asks getPic for a bitmap that is decoded at
 * reduced size and then kept in a soft-reference cache keyed by resource id.
 */
package com.ci123.happybaby.wallpaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lansalix.happybaby.R;

import java.lang.ref.SoftReference;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class GalleryAdpter extends BaseAdapter{
	/**
	 * Shared with the activity, which indexes it with the selected position, so order here is the
	 * order shown and selected.
	 */
	public static final int[] resIds ={R.drawable.wp001,R.drawable.wp002,R.drawable.wp003,
		R.drawable.wp004,R.drawable.wp005,R.drawable.wp006,
		R.drawable.wp007,R.drawable.wp008,R.drawable.wp009,
		R.drawable.wp010};
	private Context context;
	private int screenWidth;
	/**
	 * Soft references let the runtime reclaim thumbnails under memory pressure; getPic treats a
	 * cleared reference like a miss.
	 */
	public HashMap<Integer, SoftReference<Bitmap>> cache = new HashMap<Integer, SoftReference<Bitmap>>(10);

	public GalleryAdpter(Context context)
	{
		this.context = context;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
	}
	public int getCount()
	{
		return resIds.length;
	}

	public Object getItem(int position) {
		return position;
	}
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled view when one is given, so only the bitmap and layout are reset per
		// position.
		ImageView image = null;
		if(convertView == null)
		{
			image = new ImageView(context);
		}
		else image = (ImageView)convertView;
		image.setImageBitmap(getPic(context, resIds[position]));
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		// Square tiles a quarter of the screen wide, e.g. 480 px screen gives 120x120.
		image.setLayoutParams(new Gallery.LayoutParams(screenWidth/4, screenWidth/4));
		return image;
    }
	// Thumbnails are decoded at 1/8 of the original size
	public Bitmap createBitmap(Context context,int id)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 8;
		return BitmapFactory.decodeResource(context.getResources(), id, options);
	}
	/**
	 * A hit returns the cached bitmap; a missing entry or cleared reference decodes again and
	 * overwrites the entry.
	 */
	public Bitmap getPic(Context context,int id)
	{
		Bitmap pic = null;
		if(cache.containsKey(id))
		{
			pic = cache.get(id).get();
			if(pic!=null)return pic;
		}
		Log.d("", "create bitmap");
		pic = createBitmap(context,id);
        cache.put(id, new SoftReference<Bitmap>(pic));
		return pic;
	}

}
