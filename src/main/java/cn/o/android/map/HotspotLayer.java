/*
 * Fetches hotspot data as level-5 tiles and outlines the hotspot the user taps, on top of a base
 * map layer set with setTargetLayer. That call must come before initLayer, taps or drawing,
 * because each of them reads _TargetLayer. In initLayer a listener is hooked onto the base layer's
 * tile manager: each base request at levels 0 to 4 is mapped to level-5 coordinates and passed to
 * _Manager. A single tap searches the level-5 tiles around the touched point, stores the hit in
 * _Hotspot and notifies the listeners, and drawMap then paints _Hotspot with _HotspotSymbol.
 * Everything is skipped while the base level is above 4.
 */
package cn.o.android.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import cn.o.android.map.Interface.ILayerEventListener;
import cn.o.android.map.Interface.ISelectHotspotEventListener;
import cn.o.android.map.geometry.Envelope;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.SpatialReference;
import cn.o.android.symbol.FillSymbol;
import cn.o.android.symbol.SimpleFillSymbol;
import cn.o.android.symbol.SimpleLineSymbol;

import java.util.ArrayList;

/**
 * 热点图层
 */
public final class HotspotLayer extends GraphicsLayer implements ITiledLayer {

	/**
	 * Set only by a successful tap; a tap that finds nothing leaves the previous hotspot in place.
	 */
	private HotspotData _Hotspot = null;
	/**
	 * Format template with three positional arguments: col / 10 as a folder, then col and row.
	 */
	private String _Url;
	private FillSymbol _HotspotSymbol;
	private OcnMap2D5Layer _TargetLayer;
	/**
	 * Created on the first addHotspotListener; null means no listener was ever added.
	 */
	private ArrayList<ISelectHotspotEventListener> _HotspotSelectedListeners = null;
	/**
	 * Loads and caches level-5 hotspot tiles in a cache folder named after the map id.
	 */
	private HotspotLayerManager _Manager;

	private HotspotLayer(final int mapId, String urlTemplate) {
		super(SpatialReference.create(SpatialReference.LOCAL_OCN));
		_Manager = new HotspotLayerManager(this, "OCNJS/" + mapId);
		_Url = urlTemplate + "/3/5/%1$s/%2$s,%3$s.js";
		// Inserting at index 0 puts the tap handler ahead of listeners appended later through the
		// public addEventListener.
		addEventListener(0, new HotspotLayerListener());

		// Default style is a yellow outline of width 2 over a white fill with alpha 100.
		SimpleLineSymbol outline = new SimpleLineSymbol(Color.YELLOW);
		outline.setWidth(2);
		SimpleFillSymbol fill = new SimpleFillSymbol(Color.WHITE, outline);
		fill.setAlpha(100);
		this.setHotspotSymbol(fill);
	}

	public HotspotLayer() {
		this(14, "http://tiles.example/resource/js/14/mapex");
	}

	/**
	 * 设置热点的样式
	 *
	 * @param symbol
	 */
	public void setHotspotSymbol(FillSymbol symbol) {
		this._HotspotSymbol = symbol;
	}

	/**
	 * 获取热点的样式
	 *
	 * @return
	 */
	public FillSymbol getHotspotSymbol() {
		return this._HotspotSymbol;
	}

	/**
	 * 设置底图图层
	 *
	 * @param layer
	 */
	public void setTargetLayer(OcnMap2D5Layer layer) {
		this._TargetLayer = layer;
		// Copies the base layer's tile info so hotspot tiles use the same tiling; a null layer
		// throws here.
		getSpatialReference().setTileInfo(layer.getTileInfo());
	}

	/**
	 * 添加热点事件
	 *
	 * @param listener
	 */
	public void addHotspotListener(ISelectHotspotEventListener listener) {
		if (_HotspotSelectedListeners == null)
			_HotspotSelectedListeners = new ArrayList<ISelectHotspotEventListener>();
		_HotspotSelectedListeners.add(listener);
	}

	/**
	 * 移除热点事件
	 *
	 * @param listener
	 */
	public void removeHotspotListener(ISelectHotspotEventListener listener) {
		if (_HotspotSelectedListeners != null) {
			_HotspotSelectedListeners.remove(listener);
		}
	}

	/**
	 * 切换地图
	 *
	 * @param urlTemplate
	 */
	public void ChangeMap(final int mapId, String urlTemplate) {
		// Only the cache folder and the URL template change; the listeners and the target layer
		// are kept.
		_Manager.setCacheFolder("OCNJS/" + mapId);
		_Url = urlTemplate + "/3/5/%1$s/%2$s,%3$s.js";
	}

	@Override
	void initLayer() {
		TiledLayerManager manager = _TargetLayer.getManager();
		// The hotspot cache is a third of the base cache, with integer division: for example 90
		// gives 30, and 2 gives 0.
		_Manager.setCacheCount(manager.getCacheCount() / 3);
		manager.setRequestTileListener(new IRequestTileListener() {
			@Override
			public void requestTile(int oLv, int oCol, int oRow, long time) {
				// Requests that have waited more than 50 ms on the animation clock are dropped. So
				// are tiles already held in memory.
				if (oLv <= 4) {
					if (AnimationUtils.currentAnimationTimeMillis() - time > 50) {
						return;
					}
					// For example, base level 1, col 40, row 20 gives diff 4, which becomes
					// level-5 col 2, row 1.
					int[] idxs = ConvertToOLv(5, oLv, oCol, oRow);
					if (_Manager.inMemory(5, idxs[0], idxs[1])) {
						return;
					}
					_Manager.requestTile(5, idxs[0], idxs[1]);
				}
			}
		});
		// The request hook is registered before the superclass initialisation runs.
		super.initLayer();
	}

	@Override
	public boolean tileIsInvalid(int oLevel, int oCol, int oRow) {
		// Above base level 4 every hotspot tile is invalid. Otherwise the tile's block of base
		// tiles at the current level is checked, and the tile stays valid if any one of them is
		// valid. For example, oLevel 5 at base level 3 gives a 4×4 block starting at (col*4,
		// row*4).
		int oLv = _TargetLayer.getOLevel();
		if (oLv > 4)
			return true;

		int[] idxs = ConvertToOLv(oLv, oLevel, oCol, oRow);
		int col = idxs[0];
		int row = idxs[1];
		int diff = 1 << (oLevel - oLv);
		for (int i = 0; i < diff; i++) {
			for (int j = 0; j < diff; j++) {
				if (!this._TargetLayer.tileIsInvalid(oLv, col + i, row + j))
					return false;
			}
		}
		return true;
	}

	@Override
	public boolean isInScreen(int oLevel, int oCol, int oRow) {
		// Always false.
		return false;
	}

	/**
	 * Ten consecutive columns share one folder, for example columns 20 to 29 all map to folder 2.
	 */
	@Override
	public String getTileUrl(int oLv, int oCol, int oRow) {
		// e.g. <urlTemplate>/3/5/2/10,4.js
		return String.format(_Url, oCol / 10, oCol, oRow);
	}

	/**
	 * A positive diff right-shifts to the coarser tile that contains the point; the arithmetic
	 * shift floors negative indices. A negative diff left-shifts to the top-left finer tile.
	 */
	private int[] ConvertToOLv(final int targetOLv, final int olv,
			final int col, final int row) {
		int colLv, rowLv, diff = targetOLv - olv;
		if (diff > 0) {
			colLv = col >> diff;
			rowLv = row >> diff;
		} else {
			colLv = col << -diff;
			rowLv = row << -diff;
		}
		return new int[] { colLv, rowLv };
	}

	@Override
	public int[] toPixelsLvClRw(int oLv, int oCol, int oRow) {
		// Always null.
		return null;
	}

	class HotspotLayerListener implements ILayerEventListener {
		@Override
		public boolean onSingleTapUp(final Layer layer, MotionEvent e) {
			// Returning false here leaves the tap unhandled while the base level is above 4.
			if (_TargetLayer.getOLevel() > 4)
				return false;
			OPoint scrPt = new OPoint(e.getX(), e.getY());
			OPoint pixelsPt = _Map.toPixelsPoint(scrPt);
			OPoint ocnPt = _TargetLayer.toOcnPoint(pixelsPt);
			float tileWidth = _TargetLayer.getTileInfo().TileWidth;
			float tileHeight = _TargetLayer.getTileInfo().TileHeight;
			// Flooring the coordinate over the tile size gives a level-1 index, and >> 4 gives
			// level 5 (16 level-1 tiles per level-5 side). For example, x 5000 with width 256
			// gives col 19 and then level-5 col 1.
			int oColL1 = (int) Math.floor(ocnPt.getX() / tileWidth);
			int oRowL1 = (int) Math.floor(ocnPt.getY() / tileHeight);
			int oColL5 = oColL1 >> 4;
			int oRowL5 = oRowL1 >> 4;
			// 以当前切片为中心按 0, -1, 1 的顺序查找周围切片
			int y = 0;
			int j = 0;
			// y and x each take 0, -1 and 1 before the loop test y < 1 ends the loop, so nine
			// tiles are tried, starting at the centre. The first hotspot found wins.
			while (y < 1) {
				y += (j % 2 == 0) ? j : -j;
				int x = 0;
				int i = 0;
				while (x < 1) {
					x += (i % 2 == 0) ? i : -i;
					OMapData data = _Manager.requestTile(5, oColL5 + x, oRowL5
							+ y);
					if (data != null) {
						HotspotData hotspot = data.getHotspotData(ocnPt,
								tileWidth, tileHeight);
						if (hotspot != null) {
							// Stored before the listeners run, so a redraw they trigger already
							// shows it.
							_Hotspot = hotspot;
							if (_HotspotSelectedListeners != null) {
								for (ISelectHotspotEventListener listener : _HotspotSelectedListeners) {
									listener.onSelected(layer, hotspot, e);
								}
							}
							// True marks the tap as handled; a search with no hit returns false.
							return true;
						}
					}
					i++;
				}
				j++;
			}
			return false;
		}

		@Override
		public boolean onTouch(Layer layer, MotionEvent e) {
			return false;
		}

		@Override
		public boolean onLongPress(Layer layer, MotionEvent e) {
			return false;
		}

		@Override
		public void onFling(Layer layer, MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {

		}

		@Override
		public boolean onDown(Layer layer, MotionEvent e) {
			return false;
		}

		@Override
		public boolean onShowPress(Layer layer, MotionEvent e) {
			return false;
		}

		@Override
		public void onScroll(Layer layer, MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

		}
	}

	@Override
	void drawMap(final int what, final Canvas canvas,
			final MapOpConstant mapState, final OPoint mapCenter,
			final int mapLevel, final Matrix from, final Matrix by) {
		// Nothing is drawn while hidden or while the layer's spatial reference ID differs from the
		// map's.
		if (!isVisible())
			return;
		SpatialReference spatialRef = this.getSpatialReference();
		if (spatialRef != null
				&& spatialRef.getID() != _Map.getSpatialReference().getID())
			return;

		super.drawMap(what, canvas, mapState, mapCenter, mapLevel, from, by);
		// Works on a copy so from is not changed; only during ZOOM is the by-matrix appended.
		Matrix m = new Matrix(from);
		if (mapState == MapOpConstant.ZOOM) {
			m.postConcat(by);
		}
		redrawHotspot(canvas, mapCenter, mapLevel, m);
	}

	void redrawHotspot(final Canvas canvas, OPoint mapCenter, int level,
			Matrix matrix) {
		// Draws only when the stored hotspot's extent is on screen.
		if (_TargetLayer.getOLevel() > 4 || this._Hotspot == null)
			return;
		Envelope extent = this._Hotspot.Data.getExtent();
		if (extent.isInScreen(_Map, mapCenter, level, matrix)) {
			_HotspotSymbol.draw(canvas, _Hotspot.Data, _Map, mapCenter, level,
					matrix);
		}
	}

	@Override
	void drawMapByRegion(final Canvas canvas, OPoint mapCenter, Rect rect,
			Matrix fromMatrix, Object... args) {
		// Passing state NONE keeps the null by-matrix out of the concat in drawMap.
		super.drawMapByRegion(canvas, mapCenter, rect, fromMatrix,
				args);
		// args[0] must be an Integer map level; a missing or differently typed argument
		// throws.
		drawMap(-99999, canvas, MapOpConstant.NONE, mapCenter,
				(Integer) args[0], fromMatrix, null);
	}

	@Override
	void destroy() {
		// The superclass is torn down first, then the tile manager, then the symbol.
		super.destroy();
		this._Manager.destroy();
		this._HotspotSymbol.destroy();
	}

	@Override
	public void stopRequestTile() {
		this._Manager.stopAllRequestTile();
	}

	@Override
	public void startRequestTile() {
		this._Manager.startAllRequestTile();
	}

	@Override
	public boolean isInFullExtent(int level, int col, int row) {
		// Always true.
		return true;
	}

	@Override
	public void start() {
		// Layer.setVisible calls start and pause, so hiding the layer pauses hotspot tile loading.
		_Manager.start();
	}

	@Override
	public void pause() {
		_Manager.pause();
	}
}
