/*
 * Shows a screen-sized preview of the wallpaper chosen in a thumbnail Gallery and sets it as the
 * system wallpaper on request. A selection stores its resource id in ResId, and setViewBitmap
 * decodes that drawable and crops it to the screen through getSrcRect; the set button decodes it
 * again at WallpaperManager's desired size. While a drag is in progress, isTouchUp makes
 * selections only record ResId, and the release handler re-fires selection to draw the result.
 * ShowBitmapID, wallpaperID and the normalResID/downResID pair are shared between these listeners
 * to avoid redundant decodes and to pick the button's images.
 */
package com.ci123.happybaby.wallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.lansalix.happybaby.R;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

public class WallPaperActivity extends Activity {
	private ImageView imageBG;
	private Gallery gallery;
	private ImageView chooseView;
	private ImageButton button;
	private int screenWidth;
	private int screenHeight;
	private int desireWidth;
	private int desireHeight;
	WallpaperManager wallpaperManager;
	/**
	 * Id last drawn in the preview, compared with ResId on release to skip a repeat decode.
	 */
	private int ShowBitmapID = -1;
	/**
	 * Id most recently set as wallpaper; selecting it again shows the button in its done state.
	 */
	private int wallpaperID = -1;
	private int ResId;
	private int downResID = 0;
	private int normalResID = 0;
	private ImageButton backButton;
	private boolean isTouchUp;
	/**
	 * Bitmap currently in the preview, recycled when replaced; it must be non-null before the
	 * first setViewBitmap call, hence the decode ahead of it.
	 */
	private Bitmap preBitmap;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.wallpaper);

		backButton = (ImageButton)findViewById(R.id.topbar);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				do_close();
			}
		});

		isTouchUp = true;
		wallpaperManager = WallpaperManager.getInstance(WallPaperActivity.this);
		desireWidth = wallpaperManager.getDesiredMinimumWidth();
		desireHeight = wallpaperManager.getDesiredMinimumHeight();

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();

		ImageView fadeL = (ImageView)findViewById(R.id.fade1);
		// Fills each side of the centred tile, e.g. 480 px screen: (480-120)/2 = 180 per side,
		// 180+120+180 = 480.
		fadeL.getLayoutParams().width = (screenWidth-screenWidth/4)/2;
		fadeL.getLayoutParams().height = screenWidth/4;
		fadeL.setVisibility(View.INVISIBLE);
		ImageView fadeR = (ImageView)findViewById(R.id.fade2);
		fadeR.getLayoutParams().width = (screenWidth-screenWidth/4)/2;
		fadeR.getLayoutParams().height = screenWidth/4;
		fadeR.setVisibility(View.INVISIBLE);

		preBitmap = getBitmap(GalleryAdpter.resIds[0]);
		imageBG = (ImageView)findViewById(R.id.image);
		setViewBitmap(GalleryAdpter.resIds[0]);

		button = (ImageButton)findViewById(R.id.imageButton1);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Two-state button: the first click sets the wallpaper and switches to the done
				// images, a click in that state closes the screen.
				if(normalResID != R.drawable.shezhiwancheng)
				{
					setWallpaperBitmap(createWallpaperBitmap(ResId));
					wallpaperID = ResId;
					normalResID = R.drawable.shezhiwancheng;
					downResID = R.drawable.shezhiwanchengdown;
					button.setImageDrawable(getResources().getDrawable(normalResID));
				}
				else do_close();

			}
		});
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getAction() == MotionEvent.ACTION_DOWN)button.setImageDrawable(getResources().getDrawable(downResID));
				if(event.getAction() == MotionEvent.ACTION_CANCEL||event.getAction() == MotionEvent.ACTION_UP)
				{
					button.setImageDrawable(getResources().getDrawable(normalResID));
				}
				// Returning false leaves the event to the button, so the click listener still
				// fires.
				return false;
			}
		});
		chooseView = (ImageView)findViewById(R.id.chooseBound);

		// Two pixels wider than a tile, giving a one-pixel frame around the centred item.
		chooseView.getLayoutParams().width = screenWidth/4+2;
		chooseView.getLayoutParams().height = screenWidth/4+2;


		gallery = (Gallery)findViewById(R.id.gallery);
		gallery.setUnselectedAlpha(100);
		// Selection callbacks arrive only once a fling settles, not for each item passed.
		gallery.setCallbackDuringFling(false);
		gallery.setAdapter(new GalleryAdpter(this));
		gallery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getAction() == MotionEvent.ACTION_CANCEL||event.getAction() == MotionEvent.ACTION_UP)
				{
					isTouchUp = true;
					// This draws the item selected during the drag, skipping the decode when it is
					// already shown; the selection handler also gives the button that item's state.
					if(ShowBitmapID != ResId)gallery.getOnItemSelectedListener().onItemSelected(gallery,
							gallery.getSelectedView(), gallery.getSelectedItemPosition(), gallery.getSelectedItemId());
				}
				if(event.getAction() == MotionEvent.ACTION_DOWN||event.getAction() == MotionEvent.ACTION_MOVE)
				{
					isTouchUp = false;
				}
				// Not consuming the event keeps the Gallery's own scrolling and selection working.
				return false;
			}
		});
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("", "item click");
			}
		});

		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("", "item select");
				ResId = GalleryAdpter.resIds[position%GalleryAdpter.resIds.length];
				// During a drag only ResId changes; the preview and button are updated when the
				// finger lifts.
				if(isTouchUp)
				{
					normalResID = R.drawable.shezhibizhi;
					downResID = R.drawable.shezhibizhidown;
					if(wallpaperID == ResId)
					{
						normalResID = R.drawable.shezhiwancheng;
						downResID = R.drawable.shezhiwanchengdown;
					}
					setViewBitmap(ResId);
					button.setImageDrawable(getResources().getDrawable(normalResID));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void setWallpaperBitmap(Bitmap bitmap)
	{
		try {
			wallpaperManager.setBitmap(bitmap);
			// Recycled right after setBitmap, since this bitmap is built only for the wallpaper
			// and never shown.
			bitmap.recycle();
			Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();


		} catch (IOException e) {
		    e.printStackTrace();
		    Toast.makeText(this, "设置失败", Toast.LENGTH_SHORT).show();
		}
	}
	public void setViewBitmap(int resID)
	{
		// Records the selection as shown so the release handler can skip redrawing the same image.
		ShowBitmapID = ResId;
		Bitmap pic = getBitmap(resID);
		imageBG.setImageBitmap(pic);
		// The new bitmap is installed before the old one is recycled, so the view never draws a
		// recycled bitmap.
		preBitmap.recycle();
		preBitmap = pic;
	}

	public Bitmap getBitmap(int id)
	{
		return createBitmap(id);
	}
	// Centered region of the source that has the destination's aspect ratio
	private Rect getSrcRect(int srcWidth,int srcHeight,int dstWidth,int dstHeight)
	{
		int finalWidth = srcWidth;
		int finalHeight = srcHeight;
		float srcRatio = srcWidth/(float)srcHeight;
		float dstRatio = dstWidth/(float)dstHeight;
		if(srcRatio>dstRatio)
		{
			finalWidth = (int) (finalHeight*dstRatio);
		}else finalHeight = (int) (finalWidth/dstRatio);
		return new Rect((srcWidth-finalWidth)/2,(srcHeight-finalHeight)/2,(srcWidth+finalWidth)/2,(srcHeight+finalHeight)/2);
	}
	private Bitmap createBitmap(int id)
	{
		// Decoded at full size so the crop is scaled from the original pixels, unlike the 1/8
		// gallery thumbnails.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);
		int picWidth = bitmap.getWidth();
		int picHeight = bitmap.getHeight();
		Log.d("", "pic W "+picWidth);
		Log.d("", "pic H "+picHeight);
		Bitmap pic = Bitmap.createBitmap(screenWidth,screenHeight,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(pic);
		Rect src = getSrcRect(picWidth, picHeight, screenWidth, screenHeight);
		Rect dst = new Rect(0,0,screenWidth,screenHeight);
		// Stretches the cropped region over the whole screen-sized bitmap; the crop already
		// matches the screen's aspect ratio, so nothing is distorted.
		canvas.drawBitmap(bitmap, src,dst , null);
		return pic;
	}
	/**
	 * Same crop-and-scale as createBitmap, but sized to WallpaperManager's desired minimum rather
	 * than the screen.
	 */
	private Bitmap createWallpaperBitmap(int id)
	{
    	Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);
		int picWidth = bitmap.getWidth();
		int picHeight = bitmap.getHeight();
		Log.d("", "pic W "+picWidth);
		Log.d("", "pic H "+picHeight);
		Bitmap pic = Bitmap.createBitmap(desireWidth,desireHeight,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(pic);
		Rect src = getSrcRect(picWidth, picHeight, desireWidth, desireHeight);
		Rect dst = new Rect(0,0,desireWidth,desireHeight);
		canvas.drawBitmap(bitmap,src,dst,null);
		return pic;
	}
	private void do_close()
	{
        Toast.makeText(this, "正在返回", Toast.LENGTH_LONG).show();
        finish();
	}
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Back is consumed here and closes through do_close; every other key goes to the default
    	// handling.
    	boolean ret = true;
    	switch(keyCode)
    	{
    	case KeyEvent.KEYCODE_BACK:
    		do_close();break;
        default:
          	ret = super.onKeyDown(keyCode,event);
        }
        return ret;
    }
}
