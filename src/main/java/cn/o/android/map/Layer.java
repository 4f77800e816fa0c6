/*
 * Base class for map layers. It holds the owning map, the index, visibility, the spatial
 * reference, the full extent and an ordered list of event listeners. Subclasses supply drawing,
 * zooming and the init, pause, start and destroy lifecycle. setMap runs initLayer only when the
 * map is already initialised, and setVisible starts or pauses the layer and then refreshes the
 * map.
 */
package cn.o.android.map;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import cn.o.android.map.Interface.ILayerEventListener;
import cn.o.android.map.geometry.Envelope;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.SpatialReference;

import java.util.ArrayList;

/**
 * 地图图层
 */
public abstract class Layer {

	protected int _LayerIdx;
	protected MapView _Map;
	protected OPoint _ScaleCenter = null;
	protected float _ScaleFactor = 1f;
	private SpatialReference _DefSpatialReference;
	private boolean _IsVisible = true;
	protected ArrayList<ILayerEventListener> _EventListeners;
	private Envelope _FullExtent;
	
	/**
	 * 设置可见范围
	 * @param extent
	 */
	public void setFullExtent(Envelope extent){
		this._FullExtent=extent;
	}
	/**
	 * 获取可见范围
	 * @return
	 */
	public Envelope getFullExtent(){
		return this._FullExtent;
	}
	/**
	 * 层索引
	 * 
	 * @return
	 */
	public int getIndex() {
		return this._LayerIdx;
	}

	/**
	 * 添加监听器
	 */
	public void addEventListener(ILayerEventListener listener) {
		if (_EventListeners == null)
			_EventListeners = new ArrayList<ILayerEventListener>();
		// Appends at the end, after any listener inserted at a fixed index.
		addEventListener(_EventListeners.size(), listener);
	}

	/**
	 * 添加监听器
	 */
	protected void addEventListener(int index, ILayerEventListener listener) {
		if (this._EventListeners == null)
			this._EventListeners = new ArrayList<ILayerEventListener>();
		// Inserts at the given position; an index outside 0 to size throws
		// IndexOutOfBoundsException.
		this._EventListeners.add(index, listener);
	}

	@SuppressWarnings("unchecked")
	ArrayList<ILayerEventListener> getEventListeners() {
		if (this._EventListeners == null)
			return null;
		// Returns a shallow copy, so callers can iterate while listeners are added or removed. It
		// returns null if no listener was ever added.
		return (ArrayList<ILayerEventListener>) this._EventListeners.clone();
	}

	/**
	 * 移除监听器
	 * 
	 * @param listener
	 */
	public void removeEventListener(ILayerEventListener listener) {
		if (this._EventListeners == null)
			return;
		this._EventListeners.remove(listener);
	}

	public MapView getMap() {
		return this._Map;
	}

	void setMap(MapView map) {
		this._Map = map;
		// Passing null detaches the map without running initLayer.
		if (map != null && map._IsInitialized)
			initLayer();
	}

	/**
	 * 图层是否可见
	 * 
	 * @return
	 */
	public boolean isVisible() {
		return this._IsVisible;
	}

	/**
	 * 图层显示或隐藏
	 * 
	 * @param visible
	 */
	public void setVisible(boolean visible) {
		this._IsVisible = visible;
		// The flag is stored even without a map, but start, pause and refresh run only when a map
		// is attached.
		if (this._Map != null) {
			if (this._IsVisible)
				start();
			else
				pause();
			this._Map.refresh();
		}
	}

	void setIndex(int idx) {
		this._LayerIdx = idx;
	}

	public SpatialReference getSpatialReference() {
		return this._DefSpatialReference;
	}

	protected void setDefaultSpatialReference(SpatialReference ds) {
		this._DefSpatialReference = ds;
	}

	/**
	 * Volatile, so a write from one thread is visible to other threads; starts as true.
	 */
	protected volatile boolean _Dirty = true;

	abstract void drawMap(int what, Canvas canvas, MapOpConstant mapState,
			OPoint mapCenter, int mapLevel, Matrix fromMatrix, Matrix byMatrix);

	abstract void drawMapByRegion(Canvas canvas, OPoint mapCenter,
			Rect rect, Matrix fromMatrix, Object... args);

	/**
	 * 地图操作缩放时图层的处理
	 */
	abstract void zoomLayer(float scale, OPoint start, OPoint end);

	abstract void destroy();

	abstract void initLayer();

	abstract void pause();

	abstract void start();
	
	public void setDirty(boolean dirty){
		this._Dirty=dirty;
	}
}
