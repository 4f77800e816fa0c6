/*
 * Draws the map's layers off the UI thread into one shared frame bitmap, which onDraw copies to
 * the screen. Requests arrive as messages on a HandlerThread: what -99 repaints one arrived tile's
 * rectangle, and every other value repaints the whole frame and then moves the map's popups. The
 * bitmap is written by the draw thread and read by onDraw, both inside _LockObj, and it is rebuilt
 * when the map's size changes.
 */
package cn.o.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;

import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.popup.IPopupable;
import cn.o.android.utils.ProjConvert;

/**
 * 地图绘制面: 在自己的绘制线程上把各图层画到一帧位图中, onDraw显示最近画好的一帧
 */
class MapSurface extends View {
	/** 整帧绘制的消息: 刷新、平移、滑屏、缩放 */
	private static final int[] FRAME_WHATS = { -99999, -999, -9, -9997, -9998, -9999 };

	private final MapView _Map;
	private final HandlerThread _DrawThread;
	/** 绘制请求, 消息的Bundle中"Data"为MapDrawData */
	Handler DrawMapHandler;
	/** 画好的一帧, 读写都在_LockObj内 */
	private Bitmap _Frame;
	private final Object _LockObj = new Object();

	public MapSurface(Context context, MapView map) {
		super(context);
		_Map = map;
		_DrawThread = new HandlerThread("DrawMap - Thread");
		_DrawThread.start();
		DrawMapHandler = new Handler(_DrawThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				MapDrawData data = (MapDrawData) msg.getData().getSerializable("Data");
				if (data == null) {
					return;
				}
				try {
					if (msg.what == -99) {
						drawTile(data);
					} else {
						drawFrame(msg.what, data);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Layers are set up and drawn only once the view has a real size, because getFrameCanvas
		// gives no canvas while width or height is zero.
		if (w > 0 && h > 0) {
			_Map.InitLayers();
			_Map.refresh();
		}
	}

	private boolean hasNewerFrame() {
		for (int what : FRAME_WHATS) {
			if (DrawMapHandler.hasMessages(what)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 在与地图同样大小的帧位图上绘制的Canvas, 尺寸变化时重建位图; 地图尚无尺寸时为null
	 */
	private Canvas getFrameCanvas() {
		// Must be called under _LockObj, since it may replace the bitmap that onDraw reads.
		int width = _Map.getWidth();
		int height = _Map.getHeight();
		if (width <= 0 || height <= 0) {
			return null;
		}
		if (_Frame == null || _Frame.getWidth() != width || _Frame.getHeight() != height) {
			_Frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		return new Canvas(_Frame);
	}

	/**
	 * 整帧绘制: 各可见图层按顺序绘制, 然后移动地图上的弹出窗口
	 */
	private void drawFrame(int what, MapDrawData data) {
		// 普通请求在有更新的整帧请求排队时让位, 高优先级请求总是绘制
		if (data.Severity == MapDrawData.NORMAL && hasNewerFrame()) {
			return;
		}
		Layer[] layers = _Map.getLayers();
		synchronized (_LockObj) {
			Canvas canvas = getFrameCanvas();
			if (canvas == null) {
				return;
			}
			// Clearing to transparent drops the previous frame, so layers that draw nothing leave
			// no old pixels.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			for (Layer layer : layers) {
				if (layer.isVisible()) {
					layer.drawMap(what, canvas, data.MapState, data.MapCenter, data.MapLevel, data.FromMatrix, data.ByMatrix);
				}
			}
		}
		postInvalidate();

		// Popups follow the frame's own transformation: FromMatrix, followed by ByMatrix only
		// while zooming.
		Matrix matrix = new Matrix(data.FromMatrix);
		if (data.MapState == MapOpConstant.ZOOM) {
			matrix.postConcat(data.ByMatrix);
		}
		for (int i = _Map.getChildCount() - 1; i >= 0; i--) {
			View child = _Map.getChildAt(i);
			if (child instanceof IPopupable) {
				((IPopupable) child).move(data.MapCenter, matrix);
			}
		}
	}

	/**
	 * 一个瓦片到达: 只重画该瓦片所在的矩形, 由该图层及其上的图层绘制
	 */
	private void drawTile(MapDrawData data) {
		// A tile from another layer type, or from a level the map has since left, is dropped.
		if (!(data.Layer instanceof TiledLayer) || data.MapLevel != _Map.getLevel()) {
			return;
		}
		TiledLayer.TileInfo tileInfo = ((TiledLayer) data.Layer).getTileInfo();
		OPoint center = _Map.getPixelsCenter();
		Matrix matrix = _Map.getMapTransformation();
		// Example: column 5 of 256-pixel tiles starts at pixel x 1280, which is converted to a
		// screen corner relative to the map's pixel centre.
		OPoint corner = ProjConvert.pixlesPtToScreenPt(new OPoint(data.Column * tileInfo.TileWidth, data.Row * tileInfo.TileHeight),
				center, null, _Map.getWidth(), _Map.getHeight());
		int left = (int) corner.getX();
		int top = (int) corner.getY();
		Rect rect = new Rect(left, top, left + (int) tileInfo.TileWidth, top + (int) tileInfo.TileHeight);
		RectF clip = new RectF(rect);
		matrix.mapRect(clip);

		Layer[] layers = _Map.getLayers();
		synchronized (_LockObj) {
			Canvas canvas = getFrameCanvas();
			if (canvas == null) {
				return;
			}
			// The clip keeps the partial repaint inside the tile, so the rest of the frame stays
			// as it was.
			canvas.clipRect(clip);
			boolean above = false;
			for (Layer layer : layers) {
				// Once the tile's layer is reached, it and every layer after it are redrawn, so
				// the layers above the tile still cover it.
				above |= layer == data.Layer;
				if (above && layer.isVisible()) {
					layer.drawMapByRegion(canvas, center, rect, matrix, data.MapLevel, data.Column, data.Row);
				}
			}
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (_LockObj) {
			if (_Frame != null) {
				canvas.drawBitmap(_Frame, 0, 0, null);
			}
		}
	}

	/**
	 * 结束绘制线程
	 */
	void destroy() {
		_DrawThread.quit();
	}
}
