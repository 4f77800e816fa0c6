/*
 * Draws a bitmap marker at a point geometry. The bitmap is given directly, downloaded from a URL
 * on a background thread the constructor starts, or read from a packaged asset on the first draw.
 * LoadBitmap locks the download so the thread and the size getters do not fetch at the same time.
 * draw centers the image on the projected point plus the offset and rotates it about its center.
 * destroy recycles the bitmap, and URL and asset symbols then load it again on next use.
 */
package cn.o.android.symbol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import cn.o.android.io.NetworkManager;
import cn.o.android.map.MapView;
import cn.o.android.map.geometry.IGeometry;
import cn.o.android.map.geometry.OPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 在地图上显示图片
 *
 */
public class PictureMarkerSymbol extends MarkerSymbol {
	/**
	 * volatile so the unlocked first check in LoadBitmap sees a bitmap stored by the download
	 * thread.
	 */
	private volatile Bitmap _Bitmap = null;
	private String _Url;
	
	private Object _LockObj = new Object();
	/**
	 * -1 means no asset; any other value is the index used to build the asset file name in draw.
	 */
	private int _DefaultSymbolID = -1;
	private static final long serialVersionUID = 93L;
	
	public Bitmap getBitmap() {
		LoadBitmap();
		return _Bitmap;
	}
	
	public String toJson() {
		return null;
	}
	/**
	 * 通过sample中提供的图标构造
	 * 
	 * @param style
	 *            见STYLE
	 */
	public PictureMarkerSymbol(int style) {
		_DefaultSymbolID = style;
		setOffsetX(21);
		// These default pixel offsets apply only to asset markers; the other constructors keep
		// zero offsets.
		setOffsetY(-56);
	}

	/**
	 * 通过Bitmap对象构造
	 * 
	 * @param bitmap
	 */
	public PictureMarkerSymbol(Bitmap bitmap) {
		_Bitmap = bitmap;
	}

	/**
	 * 通过图片Url构造
	 * 
	 * @param pictureUrl
	 */
	public PictureMarkerSymbol(String pictureUrl) {
		_Url = pictureUrl;

		new Thread(new Runnable() {
			@Override
			public void run() {
				LoadBitmap();
			}
		}).start();
	}

	private void LoadBitmap() {
		if (_Bitmap != null || _Url == null)
			return;

		// The second test inside the lock stops a caller that waited here from downloading again
		// once another thread has set the bitmap.
		synchronized (_LockObj) {
			if (_Bitmap != null || _Url == null)
				return;

			try {					
				byte[] data = NetworkManager.loadData(_Url);
				
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPurgeable = true;
				_Bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public float getHeight() {
		LoadBitmap();
		if (_Bitmap == null)
			return 0;
		return _Bitmap.getHeight();
	}

	public float getWidth() {
		LoadBitmap();
		if (_Bitmap == null)
			return 0;
		return _Bitmap.getWidth();
	}

	public void draw(Canvas canvas, IGeometry geo, final MapView map,
			OPoint mapCenter, int zoomLevel, Matrix touchMatrix) {
		
		if(!( geo instanceof OPoint)){
			return;
		}
		OPoint pt = ((OPoint) geo).getDrawGeo(map, mapCenter, zoomLevel, touchMatrix);
		
		if (_Bitmap == null && _DefaultSymbolID != -1) {
			try {
				// The asset name is built from the style index, e.g. STYLE.MARK_C (2) opens
				// "mark_2.png".
				InputStream markStream = map
						.getContext()
						.getAssets()
						.open("mark_" + _DefaultSymbolID + ".png");
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				
				int len = 0;
				while((len = markStream.read(buffer)) != -1){
					bos.write(buffer, 0, len);
				}
				bos.close();
				markStream.close();
				
				byte[] data = bos.toByteArray();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPurgeable = true;
				_Bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Matrix mat = new Matrix();
		float w = getWidth() /2;
		float h = getHeight() /2;
		// Example: a 40x60 bitmap at projected point (100, 200) with offsets 21 and -56 gives x =
		// 101, y = 114, and rotation turns around (121, 144).
		float x = pt.getX() - w + getOffsetX();
		float y = pt.getY() - h + getOffsetY();
		mat.postTranslate(x, y);

		// 绕图标中心旋转
		mat.postRotate(getAngle(), x + w, y + h);
		// A URL image still downloading is skipped for this frame rather than drawn.
		// 没有图片（资源打不开或解码失败）时不绘制
		if (_Bitmap == null)
			return;

		canvas.drawBitmap(_Bitmap, mat, null);
	}

	public static class STYLE {
		public final static int MARK_A = 0;
		public final static int MARK_B = 1;
		public final static int MARK_C = 2;
		public final static int MARK_D = 3;
		public final static int MARK_E = 4;
		public final static int MARK_F = 5;
		public final static int MARK_G = 6;
		public final static int MARK_H = 7;
		public final static int MARK_I = 8;
		public final static int MARK_J = 9;
	}

	@Override
	public void destroy() {
		if (_Bitmap != null) {
			_Bitmap.recycle();
			_Bitmap = null;
		}
	}

}
