/*
 * Draws a grid of fixed-size tiles onto the map canvas around a pixel center, getting each tile
 * from a TiledLayerManager and queuing nearby off-screen tiles for preloading on one low-priority
 * background thread. In the NONE and PAN states, redrawMap reuses the last composed frame
 * (_BgMap): it shifts that frame by how far the center moved, then paints tiles over it. In the
 * ZOOM state, drawZoomMap scales a snapshot of that frame by the gesture matrix and draws tiles
 * under the combined matrix. zoomLayer then picks the resolution level closest to the new scale
 * and recomputes the pixel center. initLayer must run once the map has its size, because the tile
 * counts used for drawing and for cache bounds come from it. start must run before drawing,
 * because preloading uses the executor that start creates.
 */
package cn.o.android.map;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.AnimationUtils;

import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.SpatialReference;
import cn.o.android.utils.ProjConvert;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Base class of tiled map layers. Tiles are obtained through the layer's TiledLayerManager
 * and then drawn onto the map canvas.
 */
public abstract class TiledLayer extends Layer implements ITiledLayer {
	/**
	 * Static, so it is shared by every layer. When true, drawMapTile and drawMapByRegion outline
	 * each tile in red and label it with its col,row.
	 */
	public static boolean IsDebugModel = false;
	
	/** Tile parameter class. */
	public static class TileInfo {
		/** Tile width. Unit: pixels. */
		public float TileWidth = 256;

		/** Tile height. Unit: pixels. */
		public float TileHeight = 256;

		/** The tile DPI. */
		public int DPI = 96;

		/** The tile origin point. */
		public OPoint Origin;

		/**
		 * Indexed by level. computeLevel and checkValidFactor expect the values to fall as the
		 * level rises, so a higher level means finer detail.
		 */
		double[] _Resolutions;
		/**
		 * The tile matrix resolutions. The array length indicate the number of tile levels, 
		 * while each element in the array indicate the resolution of the corresponding tile level.
		 */
		public double[] getResolutions() {
			return _Resolutions;
		}

		/** Creates a tile info without resolutions. */
		public TileInfo() { }

		/**
		 * @param resolutions The tile matrix resolutions.
		 */
		public TileInfo(double[] resolutions) {
			_Resolutions = resolutions;
		}
	}

	/**
	 * The cache area spans this many screen widths and heights; see computeMapInCacheCount.
	 */
	private static final double _Multiple = 2;

	/**
	 * Created in the constructor and never reassigned. It fetches, caches and configures every
	 * tile this layer draws.
	 */
	TiledLayerManager _Manager;
	private TileInfo _TileInfo;
	private ExecutorService _RequestTileService;
	/**
	 * _BgMap holds the last composed full-map frame. _ZoomMap holds the frame that is scaled
	 * during a zoom gesture. Both are map-sized and are recycled when replaced, so a stale bitmap
	 * is never drawn after recycling.
	 */
	private Bitmap _BgMap = null, _ZoomMap = null;
	private Config _Config = Config.ARGB_4444;
	/** Half the number of tile columns/rows kept in the cache. */
	private int _ToMaxTileX, _ToMaxTileY;
	/** Half the number of tile columns/rows shown on the map view. */
	private int _ToMaxScreenTileX, _ToMaxScreenTileY;
	
	/** Current level. */
	protected int _Level;

	/**
	 * Pixel center at the current level that _BgMap was composed for. redrawMap compares it with
	 * the requested center to decide whether it can reuse the frame or must shift it.
	 */
	protected int _CenterX, _CenterY;

	/** Maximum level. */
	private int _MaxLevel = Integer.MAX_VALUE;
	/** Minimum level. */
	private int _MinLevel = 0;

	/** Set maximum level. */
	public void setMaxLevel(int maxLv) {
		// Clamps to the last valid index. For example, with 19 resolutions, setMaxLevel(25) stores
		// 18. Resolutions must already be set.
		_MaxLevel = _TileInfo._Resolutions.length <= maxLv ? _TileInfo._Resolutions.length - 1 : maxLv;
		if (_Map != null) {
			_Map.setMaxLevel(_MaxLevel);
		}
	}

	/** Set the drawing quality of base map. */
	public void setMapDrawQuality(Config config) {
		if (config == null) {
			config = Config.ARGB_4444;
		}
		_Config = config;
		_Manager.setMapDrawQuality(_Config);
	} 

	/** Set the value whether to save the compact cache. */
	public final void setSaveCompactCache(boolean value) {
		_Manager.setSaveCompactCache(value);
	}

	/** Get the value of the maximum level. */
	public int getMaxLevel() {
		return _MaxLevel;
	}

	/** Set minimum level. */
	public void setMinLevel(int minLv) {
		// Negative values become 0. There is no check against the maximum level.
		_MinLevel = minLv < 0 ? 0 : minLv;
		if (_Map != null) {
			_Map.setMinLevel(_MinLevel);
		}
	}

	/** Get the value of the minimum level. */
	public int getMinLevel() {
		return _MinLevel;
	}

	/**
	 * Creates a new instance of the TiledLayer class.
	 *
	 */
	public TiledLayer() {
		this(new TileInfo(), "");
	}

	/**
	 * Creates a new instance of the TiledLayer class.
	 *
	 * @param directory Directory of cache.
	 */
	public TiledLayer(String directory) {
		this(new TileInfo(), directory);
	}

	/**
	 * Creates a new instance of the TiledLayer class.
	 *
	 * @param tileInfo Tile parameter class.
	 * @param directory Directory of cache.
	 */
	public TiledLayer(TileInfo tileInfo, String directory) {
		_TileInfo = tileInfo;
		_Manager = new TiledLayerManager(this, directory);
	}

	/** Start the tile manager and the tile request thread. */
	@Override
	public void start() {
		_Manager.start();

		// A shut-down executor rejects new tasks, so a fresh one is created after pause or
		// destroy. A single thread runs the preload tasks one at a time, in the order they were
		// submitted.
		if (_RequestTileService == null || _RequestTileService.isShutdown()) {
			_RequestTileService = Executors.newSingleThreadExecutor(new ThreadFactory() {
				
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "RequestTile - Thread");
					// Priority 3 is below the default of 5, so preloading yields to the drawing
					// thread.
					thread.setPriority(3);

					return thread;
				}
			});
		}
	}

	/** Pause the use of resources and request tile. */
	@Override
	public void pause() {
		// shutdown still runs tasks already queued but refuses new ones, and preLoadMapTile checks
		// for this before submitting.
		if (!_RequestTileService.isShutdown()) {
			_RequestTileService.shutdown();
		}
		_Manager.pause();
	}

	/**
	 * Both cached frames came from the old folder's tiles, so they are dropped and the next draw
	 * recomposes from tiles.
	 */
	public void setCacheFolder(String directory) {
		_Manager.setCacheFolder(directory);
		if (_BgMap != null) {
			_BgMap.recycle();
			_BgMap = null;
		}
		if (_ZoomMap != null) {
			_ZoomMap.recycle();
			_ZoomMap = null;
		}
		_Map.clearDrawCache();
	}

	TiledLayerManager getManager() {
		return _Manager;
	}

	public int getCurrentLevel() {
		return _Level;
	}

	public float getZoomFactor() {
		return _ScaleFactor;
	}

	public int getLevels() {
		return _TileInfo.getResolutions().length;
	}

	public TileInfo getTileInfo() {
		return _TileInfo;
	}

	public void setTileInfo(TileInfo tileInfo) {
		_TileInfo = tileInfo;
		// The maximum level is lowered only if it is unset or beyond the new array; an explicit
		// lower maximum is kept.
		if (_MaxLevel == Integer.MAX_VALUE || _MaxLevel > (_TileInfo._Resolutions.length - 1)) {
			_MaxLevel = _TileInfo._Resolutions.length - 1;
		}
		if (getSpatialReference() != null) {
			getSpatialReference().setTileInfo(tileInfo);
		}
	}

	protected Bitmap getTile(int level, int col, int row) {
		return _Manager.requestTile(level, col, row);
	}

	@Override
	public int[] toPixelsLvClRw(int level, int col, int row) {
		// Identity mapping. tileIsInvalid and isInScreen read col and row from indices 1 and 2 of
		// this result.
		return new int[] { level, col, row };
	}

	@Override
	void drawMap(int what, Canvas canvas, MapOpConstant mapState, OPoint mapCenter, int mapLevel, Matrix mapMatrix, Matrix byMatrix) {
		if (!isVisible()) { return; }

		// Holds the map state lock so the state and matrices cannot change while a frame is
		// composed.
		synchronized (_Map._MapStateLocker) {
		switch (mapState) {
		case NONE:
		case PAN:
			// Only a what of -9 draws straight onto the canvas. Otherwise the frame is composed
			// off-screen and kept as _BgMap.
			redrawMap(canvas, mapLevel, (int)mapCenter.getX(), (int)mapCenter.getY(), _ToMaxTileX, _ToMaxTileY, mapMatrix, -9 == what);
			if (IsDebugModel) {
				float factor = 1;
				float[] values = new float[9];
				mapMatrix.getValues(values);
				factor = values[Matrix.MSCALE_X];
			}
			break;
		case ZOOM:
			// Every what except -9999 draws straight onto the canvas.
			drawZoomMap(canvas, mapLevel, (int)mapCenter.getX(), (int)mapCenter.getY(), mapMatrix, byMatrix, -9999 != what);
			if (IsDebugModel) {
				float factor = 1;
				float[] values = new float[9];
				byMatrix.getValues(values);
				factor = values[Matrix.MSCALE_X];
				values = new float[9];
				mapMatrix.getValues(values);
				factor *= values[Matrix.MSCALE_X];
			}
			break;
		default:
			break;
		}
		}
	}

	@Override
	void drawMapByRegion(Canvas canvas, OPoint mapCenter, Rect rect, Matrix mapMatrix, Object... args) {
		if (!isVisible()) { return; }
		// args must hold boxed level, col and row integers. A tile that is not available yet draws
		// nothing.
		Bitmap mapTile = this.getTile((int)args[0], (int)args[1], (int)args[2]);
		if (mapTile == null) { return; }

		Matrix m = new Matrix();
		m.postTranslate(rect.left, rect.top);
		// A leftover scale from computeLevel is applied around the zoom center, so the tiles of
		// the chosen level match the requested scale.
		if (1f != _ScaleFactor) { m.postScale(_ScaleFactor, _ScaleFactor, _ScaleCenter.getX(), _ScaleCenter.getY()); } 
		canvas.drawBitmap(mapTile, m, null);

		if (TiledLayer.IsDebugModel) {
			if (_DebugPaint == null) {
				_DebugPaint = new Paint();
				_DebugPaint.setColor(Color.RED);
				_DebugPaint.setTextSize(30);
				_DebugPaint.setStyle(Style.STROKE);
			}
			int left = rect.left;
			int top = rect.top;
			RectF rectF = new RectF(left, top, left + this._TileInfo.TileWidth, top + this._TileInfo.TileHeight);
			mapMatrix.mapRect(rectF);
			canvas.drawRect(rectF, _DebugPaint);
			String title = args[1] + "," + args[2];
			float size = _DebugPaint.measureText(title) / 2;
			canvas.drawText(title, rectF.left + size, rectF.top + size, _DebugPaint);
		}
	}

	private void drawZoomMap(Canvas canvas, int level, int xPixel, int yPixel, Matrix mapMatrix, Matrix byMatrix, boolean isDirectDraw) {	
		float[] byValues = new float[9];
		byMatrix.getValues(byValues);
		float factor = byValues[Matrix.MSCALE_X];
		float[] mapValues = new float[9];
		mapMatrix.getValues(mapValues);
		// Limits the gesture factor so the resulting resolution stays between the min-level and
		// max-level resolutions.
		factor = this.checkValidFactor(factor, level, mapValues[Matrix.MSCALE_X]);
		// No zoom to draw: the map is drawn as it is.
		if (factor == 1) {
			redrawMap(canvas, level, xPixel, yPixel, _ToMaxTileX, _ToMaxTileY, mapMatrix, false);
			return;
		}
		// Only the tile count uses this clamped factor. For example, with a screen half-count of 3
		// and a factor of 0.25, mapFactor is 0.5, giving ceil(3/0.5)=6 tiles on each side instead
		// of 12.
		float mapFactor = factor;
		if (factor < 0.5f)
			mapFactor = 0.5f;
		else if (factor > 2f)
			mapFactor = 2f;
		int maxTileY = (int)Math.ceil(_ToMaxScreenTileY / mapFactor);
		int maxTileX = (int)Math.ceil(_ToMaxScreenTileX / mapFactor);

		int mapWidth = _Map.getWidth();
		int mapHeight = _Map.getHeight();

		// Made once per gesture from the last frame, or from a gray fill if there is none.
		// redrawMap clears it, so the next gesture starts from a fresh snapshot.
		if (_ZoomMap == null) {
			_ZoomMap = Bitmap.createBitmap(mapWidth, mapHeight, _Config);
			Canvas tmpCanvas = new Canvas(_ZoomMap);
			if (_BgMap != null) {
				tmpCanvas.drawBitmap(_BgMap, 0, 0, null);
			} else {
				tmpCanvas.drawRGB(160, 160, 160);
			}
		}

		Bitmap tmpMap = null;
		Canvas tmpCanvas;
		// Off-screen composition: the result is later kept as _BgMap. Direct draws leave _BgMap
		// unchanged.
		if (!isDirectDraw) {
			tmpMap = Bitmap.createBitmap(mapWidth, mapHeight, _Config);
			tmpCanvas = new Canvas(tmpMap);
		} else {
			tmpCanvas = canvas;
		}

		// Zooming out exposes area outside the old frame, so the screen is first filled with
		// placeholder tiles.
		if (factor < 1) {
			this.drawBackground(tmpCanvas, level, xPixel, yPixel, mapWidth, mapHeight);
		}
		// The snapshot is scaled by the gesture matrix. Tiles are then drawn through the map
		// matrix followed by the gesture matrix, so both line up.
		tmpCanvas.drawBitmap(_ZoomMap, byMatrix, null);
		Matrix m = new Matrix(mapMatrix);
		m.postConcat(byMatrix);
		this.onDrawMap(tmpCanvas, level, xPixel, yPixel, maxTileX, maxTileY, m, false);
		if (!isDirectDraw) {
			canvas.drawBitmap(tmpMap, 0, 0, null);
			if (_BgMap != null) {
				_BgMap.recycle();
			}
			_BgMap = tmpMap;
		}
	}

	@Override
	void zoomLayer(float factor, final OPoint scaleCenter, OPoint mapCenter) {
		// Read before computeLevel overwrites _ScaleFactor.
		float scaleFactor = _ScaleFactor;
		int level = this.computeLevel(factor);
		int width = _Map.getWidth();
		int height = _Map.getHeight();
		Matrix mInvert = null;
		// Removes the old leftover scale around the old _ScaleCenter, so the screen point maps to
		// unscaled pixels at the old level.
		if (1 != scaleFactor) {
			Matrix matrix = new Matrix();
			matrix.postScale(scaleFactor, scaleFactor, _ScaleCenter.getX(), _ScaleCenter.getY());
			mInvert = new Matrix();
			matrix.invert(mInvert);
		}
		OPoint pixelPoint = ProjConvert.screenPtToPixelsPt(scaleCenter, mapCenter, mInvert, width, height);

		// The shift treats each level as a factor of two. For example, x=1000 going from level 3
		// to 5 becomes 1000<<2=4000, and going from 5 to 3 becomes 250.
		if (level > _Level) {
			pixelPoint.setX((int)pixelPoint.getX() << (level - _Level));
			pixelPoint.setY((int)pixelPoint.getY() << (level - _Level));
		} else {
			pixelPoint.setX((int)pixelPoint.getX() >> (_Level - level));
			pixelPoint.setY((int)pixelPoint.getY() >> (_Level - level));
		}

		// Keeps the pixel under the zoom point in place on screen. For example, pixel 4000,
		// scale-center x 100 and width 800 give a center of 4000-100+400=4300.
		_CenterX = (int)pixelPoint.getX() - (int)Math.floor(scaleCenter.getX()) + width / 2; 
		_CenterY = (int)pixelPoint.getY() - (int)Math.floor(scaleCenter.getY()) + height / 2;

		_Level = level;
		_ScaleCenter = scaleCenter;
		mapCenter.setX(_CenterX);
		mapCenter.setY(_CenterY);

		// The old frame belongs to the old level. _Dirty stops redrawMap from taking its reuse
		// path.
		if (_BgMap != null) { _BgMap.recycle(); }
		_BgMap = null;
		_Dirty = true;
	}

	int computeLevel(float factor) {
		// Target resolution: the current level's resolution divided by the leftover scale and by
		// the gesture factor.
		double res = _TileInfo._Resolutions[_Level] / _ScaleFactor / factor;
		double[] resolutions = _TileInfo.getResolutions();
		for (int i = _MinLevel + 1; i <= _MaxLevel; i++) {
			// With falling resolutions this can be true only on the first pass, which means the
			// target is at least as coarse as the min level.
			if (res >= resolutions[i - 1]) {
				_ScaleFactor = 1;
				return _MinLevel;
			} else if (res < resolutions[i - 1] && res >= resolutions[i]) {
				// Picks whichever neighbour is closer. For example, neighbours 4 and 2 with res
				// 3.2 give 0.8 against 1.2, so the coarser level wins and _ScaleFactor becomes
				// 4/3.2=1.25.
				int level = resolutions[i - 1] - res > res - resolutions[i] ? i : i - 1;
				_ScaleFactor = (float)(_TileInfo._Resolutions[level] / res);
				return level;
			}

		}
		// Finer than every level in range, or min equals max so the loop never runs: the max level
		// is used with no leftover scale.
		_ScaleFactor = 1;
		return _MaxLevel;
	}

	float checkValidFactor(float byFactor, int level, float fromFactor) {
		// oldRes is the resolution currently shown, given the map matrix's scale. For example,
		// level resolution 2 with fromFactor 1 and byFactor 0.1 gives newRes 20. If the min-level
		// resolution is 16, the result is 2/16=0.125, which lands exactly on that limit.
		double oldRes = _TileInfo._Resolutions[level] / fromFactor;
		double newRes = oldRes / byFactor;
		double[] resolutions = _TileInfo.getResolutions();
		if (newRes > resolutions[_MinLevel]) {
			return (float)(oldRes / resolutions[_MinLevel]);
		} else if (newRes < resolutions[_MaxLevel]) {
			return (float)(oldRes / resolutions[_MaxLevel]);
		} else {
			return byFactor;
		}
	}

	private void drawBackground(Canvas canvas, int level, int xPixel, int yPixel, int mapWidth, int mapHeight) {
		float tileW = _TileInfo.TileWidth;
		float tileH = _TileInfo.TileHeight;

		int col = (int)Math.floor(xPixel / tileW);
		int row = (int)Math.floor(yPixel / tileH);

		int y = 0;
		// Offsets run 0, -1, 1, -2, 2, … working outward from the center, and include both ends. A
		// limit of 2 covers -2..2, and a limit of 0 draws nothing.
		for (int j = 0; y < _ToMaxScreenTileY; j++) {
			if (j % 2 == 0) {
				y += j;
			} else {
				y += -j;
			}
			int x = 0;
			for (int i = 0; x < _ToMaxScreenTileX; i++) {
				if (i % 2 == 0) {
					x += i;
				} else {
					x += -i;
				}
				int left = (int)((col + x) * tileW) - xPixel + mapWidth / 2;
				int top = (int)((row + y) * tileH) - yPixel + mapHeight / 2;
				canvas.drawBitmap(_Manager.getNullData(), left, top, null);
			}
		}
	}

	private void redrawMap(Canvas canvas, int level, int xPixel, int yPixel, int maxTileX, int maxTileY, Matrix matrix, boolean isDirectDraw) {
		// Nothing has moved and no zoom has happened since the last composition, so the kept frame
		// is drawn as it is.
		if (_BgMap != null && !_Dirty && _CenterX == xPixel && _CenterY == yPixel) {
			canvas.drawBitmap(_BgMap, 0, 0, null);
			return;
		}

		int mapWidth = _Map.getWidth();
		int mapHeight = _Map.getHeight();
		Canvas tmpCanvas = canvas;
		Bitmap tmpMap = null;

		if (!isDirectDraw) { 
			tmpMap = Bitmap.createBitmap(mapWidth, mapHeight, _Config);
			tmpCanvas = new Canvas(tmpMap);
		}

		// Shifts the old frame by the center's movement, scaled by the matrix (mapVectors ignores
		// translation). This keeps tiles drawn earlier in place while missing tiles load. For
		// example, moving the center 10 px right draws the frame 10 px left.
		if (_BgMap != null) {
			Matrix moveM = new Matrix();
			float[] vecs = new float[] { _CenterX - xPixel, _CenterY - yPixel };
			matrix.mapVectors(vecs);
			moveM.postTranslate(vecs[0], vecs[1]);
			tmpCanvas.drawBitmap(_BgMap, moveM, null);
		}

		_CenterX = xPixel;
		_CenterY = yPixel;

		this.onDrawMap(tmpCanvas, level, xPixel, yPixel, maxTileX, maxTileY, matrix, isDirectDraw);

		if (!isDirectDraw) { canvas.drawBitmap(tmpMap, 0, 0, null); }

		// On direct draws tmpMap is null, so _BgMap ends as null and the next call cannot take the
		// reuse path.
		if (_BgMap != null) {
			_BgMap.recycle();
			_BgMap = null;
		}
		_BgMap = tmpMap;
		// Any zoom snapshot now lags behind this frame.
		if (_ZoomMap != null) {
			_ZoomMap.recycle();
			_ZoomMap = null;
		}
		_Dirty = false;
	}

	private void onDrawMap(Canvas canvas, int level, int xPixel, int yPixel, int maxTileX, int maxTileY, Matrix matrix, boolean directDraw) {
		float tileW = _TileInfo.TileWidth;
		float tileH = _TileInfo.TileHeight;
		int mapWidth = _Map.getWidth();
		int mapHeight = _Map.getHeight();

		// Center tile indices. A tile's screen left is col*tileW - xPixel + width/2. For example,
		// xPixel 1000, tileW 256 and width 800 give cCol 3, and col 4 sits at 1024-1000+400=424.
		int cCol = (int)Math.floor(xPixel / tileW);
		int cRow = (int)Math.floor(yPixel / tileH);

		// The visible screen is mapped back through the inverse matrix, so the overlap test works
		// on tile positions before the matrix is applied.
		RectF region = new RectF(0, 0, mapWidth, mapHeight);
		Matrix invertM = new Matrix();
		matrix.invert(invertM);
		invertM.mapRect(region);

		int y = 0;
		for (int j = 0; y < maxTileY; j++) {
			if (j % 2 == 0) {
				y += j;
			} else {
				y += -j;
			}
			int x = 0;
			for (int i = 0; x < maxTileX; i++) {
				if (i % 2 == 0) {
					x += i;
				} else {
					x += -i;
				}
				int col = cCol + x;
				int row = cRow + y;
				int left = (int)(col * tileW) - xPixel + mapWidth / 2;
				int top = (int)(row * tileH) - yPixel + mapHeight / 2;

				// Tiles that overlap the visible area are drawn. The others are only queued for
				// preloading. Both go center-outward, so nearer tiles are requested first.
				if (!((left + tileW < region.left) || (top + tileH  < region.top) || (left > region.right) || (top > region.bottom))) {
					this.drawMapTile(canvas, level, col, row, left, top, matrix, directDraw);
				} else {
					this.preLoadMapTile(level, col, row);
				}
			}
		}
	}

	private void preLoadMapTile(final int level, final int col, final int row) {
		// The time is taken at submission. The task is skipped if it waited more than 100 ms on
		// the single thread, or if the tile has left the cache area by then.
		final long time = AnimationUtils.currentAnimationTimeMillis();
		if (_RequestTileService.isShutdown()) { return; }
		try {
			_RequestTileService.execute(new Runnable() {
				@Override
				public void run() {
					if (AnimationUtils.currentAnimationTimeMillis() - time > 100) {
						return;
					}
					if (TiledLayer.this.tileIsOutOfCacheScope(level, col, row)) { 
						return;
					}

					TiledLayer.this.getTile(level, col, row);
				}
			});
		} catch (Exception ex) {
			// execute can still reject a task if shutdown happens after the check above; the
			// exception is caught and printed.
			ex.printStackTrace();
		}
	}

	/**
	 * Static and created lazily, so it is shared by all layers.
	 */
	private static Paint _DebugPaint;
	private void drawMapTile(Canvas canvas, int level, int col, int row, int left, int top, Matrix matrix, boolean directDraw) {
		Matrix m = new Matrix();
		m.postTranslate(left, top);
		m.postConcat(matrix);

		Bitmap mapTile = this.getTile(level, col, row);
		if (mapTile == null) { 
			// Off-screen composition leaves a missing tile empty, so the shifted old frame shows
			// through. Direct draws put a placeholder there instead, but only inside the full
			// extent.
			if (!directDraw) return;
			if (!this.isInFullExtent(level, col, row)) { return; }
			mapTile = _Manager.getNullData();
		}

		canvas.drawBitmap(mapTile, m, null);

		if (IsDebugModel) {
			if (_DebugPaint == null) {
				_DebugPaint = new Paint();
				_DebugPaint.setColor(Color.RED);
				_DebugPaint.setTextSize(30);
				_DebugPaint.setStyle(Style.STROKE);
				_DebugPaint.setStrokeWidth(2);
			}
			RectF rect = new RectF(left, top, left + this._TileInfo.TileWidth, top + this._TileInfo.TileHeight);
			matrix.mapRect(rect);
			canvas.drawRect(rect, _DebugPaint);
			String title = col + "," + row;
			float size = _DebugPaint.measureText(title) / 2;
			canvas.drawText(title, rect.left + size, rect.top + size, _DebugPaint);
		}
	}

	@Override
	public void initLayer() {
		int width = _Map.getWidth();
		int height = _Map.getHeight();
		this.computeMapInCacheCount(width, height);
		this.computeMapInScreenCount(width, height);
		// The full cache grid is 2·halfX by 2·halfY. For example, a 1080×1920 map with 256-px
		// tiles gives halves of 5 and 8, so 160 tiles.
		_Manager.setCacheCount(_ToMaxTileX * _ToMaxTileY * 4);
	}

	private void computeMapInCacheCount(int width, int height) {
		// For example, a width of 1080 gives ceil(2160/256)=9 columns, and ceil(9/2.0)=5.
		int cX = (int)Math.ceil(width * _Multiple / _TileInfo.TileWidth);
		int cY = (int)Math.ceil(height * _Multiple / _TileInfo.TileHeight);
		_ToMaxTileX = (int)Math.ceil(cX / 2.0);
		_ToMaxTileY = (int)Math.ceil(cY / 2.0);
	}

	private void computeMapInScreenCount(int width, int height) {
		// For example, 1080 gives ceil(4.22)=5 and then 3, while 1920 gives 8 and then 4.
		int cX = (int)Math.ceil((double)width / _TileInfo.TileWidth);
		int cY = (int)Math.ceil((double)height / _TileInfo.TileHeight);
		_ToMaxScreenTileX = (int)Math.ceil(cX / 2.0);
		_ToMaxScreenTileY = (int)Math.ceil(cY / 2.0);
	}

	@Override
	public boolean tileIsInvalid(int level, int col, int row) {
		int[] args = this.toPixelsLvClRw(level, col, row);  
		return this.tileIsOutOfCacheScope(level, args[1], args[2]); 
	}

	/**
	 * Judge whether the given tile is out of cache scope.
	 * @param level The level;
	 * @param col The col.
	 * @param row The row.
	 */
	private boolean tileIsOutOfCacheScope(int level, int col, int row) {
		// With no map every tile counts as out of scope, so queued preloads are dropped.
		if (_Map == null) { return true; }

		final OPoint mapCenter = _Map.getPixelsCenter();

		int ccol = (int)Math.floor(mapCenter.getX() / _TileInfo.TileWidth);
		int crow = (int)Math.floor(mapCenter.getY() / _TileInfo.TileHeight);
		// Half-open range ignoring level. With a half-count of 5 it covers ccol-5 to ccol+4, which
		// is 10 columns, matching the cache grid.
		if (col >= ccol - _ToMaxTileX && col < ccol + _ToMaxTileX && row >= crow - _ToMaxTileY && row < crow + _ToMaxTileY) { 
			return false;
		}
		return true;
	}

	/**
	 * @param level The level;
	 * @param col The col.
	 * @param row The row.
	 */
	@Override
	public boolean isInScreen(int level, int col, int row) {
		int[] args = this.toPixelsLvClRw(level, col, row);
		col = args[1];
		row = args[2];
		OPoint mapCenter = _Map.getPixelsCenter();
		int ccol = (int)Math.floor(mapCenter.getX() / _TileInfo.TileWidth);
		int crow = (int)Math.floor(mapCenter.getY() / _TileInfo.TileHeight);
		// Screen area in tile units around the center tile.
		RectF rect = new RectF(ccol - _ToMaxScreenTileX, crow - _ToMaxScreenTileY, ccol + _ToMaxScreenTileX, crow + _ToMaxScreenTileY);

		if (1f != _ScaleFactor && _ScaleCenter != null) {
			// Expresses the zoom center in tile units, so that undoing the leftover scale grows or
			// shrinks the area the same way the drawing does.
			float scol = ccol + (_ScaleCenter.getX() - _Map.getWidth() / 2f) / this._TileInfo.TileWidth;
			float srow = crow + (_ScaleCenter.getY() - _Map.getHeight() / 2f) / this._TileInfo.TileHeight;
			Matrix matrix = new Matrix();
			matrix.postScale(_ScaleFactor, _ScaleFactor, scol, srow);
			Matrix invertM = new Matrix();
			matrix.invert(invertM);
			invertM.mapRect(rect);
		}

		// The left and top edges are compared as they are, and the right and bottom edges after
		// rounding up.
		if ((col < rect.left) || (col > Math.ceil(rect.right)) 
				|| (row < rect.top) || (row > Math.ceil(rect.bottom))) {
			return false;
		}
		return true;
	}

	/**
	 * @param level The level;
	 * @param col The col.
	 * @param row The row.
	 */
	@Override
	public boolean isInFullExtent(int level, int col, int row) {
		// The base layer treats every tile as inside. drawMapTile relies on this to decide whether
		// to draw a placeholder.
		return true;
	}

	@Override
	public void destroy() {
		// Queued preloads still finish, but nothing new is accepted before the manager is
		// destroyed.
		if (!_RequestTileService.isShutdown()) {
			_RequestTileService.shutdown();
		}
		_Manager.destroy();
	}

	/**
	 * Stop the request for map tile.
	 */
	@Override
	public void stopRequestTile() {
		_Manager.stopAllRequestTile();
	}

	/**
	 * Start the request for map tile.
	 */
	@Override
	public void startRequestTile() {
		_Manager.startAllRequestTile();
	}

	public void setInitCenter(OPoint center) {
		// Skipped for LOCAL_OCN references. Otherwise map coordinates become pixels at the current
		// level, using that level's resolution and the tile origin.
		if (this.getSpatialReference().getID() != SpatialReference.LOCAL_OCN) {
			OPoint pixelsPt = ProjConvert.toPixlesPt(center, (float)_TileInfo._Resolutions[_Level], _TileInfo.Origin, null);
			_CenterX = (int)pixelsPt.getX();
			_CenterY = (int)pixelsPt.getY();
		}
	}

	/**
	 * Returns a new point on each call, so changing it does not move the layer.
	 */
	OPoint getPixelsCenter() { return new OPoint(_CenterX, _CenterY); }

	public void setLevel(int level) {  
		// No clamping against the min or max level, and neither frame is invalidated.
		_Level = level;
	}
}
