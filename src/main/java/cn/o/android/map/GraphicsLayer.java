/*
 * Keeps an ordered list of Graphic objects for one map layer, draws them, and passes touches on
 * them to GraphicEventListener objects. Every change to the list, each draw pass and each hit test
 * runs under one private lock, so drawing and touch handling never see the list change mid-loop.
 * drawMap builds the display matrix and hands it to redrawMap, which takes each graphic's symbol
 * from the renderer when one is set, else from the graphic, and lets that symbol draw. The
 * constructor registers an inner listener whose onDown and onSingleTapUp hit-test polygons and
 * marker points and forward hits to the listeners' onDown or onUp.
 */
package cn.o.android.map;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;

import cn.o.android.map.Interface.ILayerEventListener;
import cn.o.android.map.geometry.Envelope;
import cn.o.android.map.geometry.IGeometry;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.OPolygon;
import cn.o.android.map.geometry.SpatialReference;
import cn.o.android.renderer.IRenderer;
import cn.o.android.symbol.ISymbol;
import cn.o.android.symbol.MarkerSymbol;

import java.util.ArrayList;

/****************************************************************************************************
 * 图形图层
 * 
 * @类名 GraphicsLayer
 ****************************************************************************************************/
public class GraphicsLayer extends Layer {

	/** 用于标绘数据的锁对象 */
	private Object _LockObj = new Object();
	
	/** 标绘渲染器 */
	protected IRenderer _Renderer;
	
	/** 绘制用的对象数组 */
	protected ArrayList<Graphic> _Graphics = new ArrayList<Graphic>();
	
	/**
	 * Created on the first addGraphicEventListener call and null until then; both touch handlers
	 * check for null or empty before doing any hit test.
	 */
	private ArrayList<GraphicEventListener> _GraphicEventListeners;
	
	private static final String _TAG = "GraphicsLayer";
	
	public GraphicsLayer() {
		this(null);
	}
	
	public GraphicsLayer(SpatialReference sr) {
		setDefaultSpatialReference(sr);
		// Without this listener the layer's touch events never reach the GraphicEventListener
		// objects.
		addEventListener(new GraphicsLayerListener());
	}
	
	/**
	 * 添加标绘
	 * 
	 * @param graphic 要添加的标绘对象
	 * 
	 * @return 标绘数组位置
	 */
	public int addGraphic(Graphic graphic){
		synchronized (_LockObj) {
			this._Graphics.add(graphic);
			// The id is the list position, e.g. adding to a list of 3 graphics returns 3. Removing
			// an earlier graphic shifts later positions, and the uid kept in each graphic is not
			// changed.
			int id = this._Graphics.size() - 1;
			graphic.setUid(id);
			return id;
		}
	}
	
	/**
	 * 根据位置取标绘对象
	 * 
	 * @param id 标绘数组位置
	 * 
	 * @return 标绘对象
	 */
	public Graphic getGraphic(int id){
		// Negative or too-large ids give null instead of an exception; this read does not take the
		// lock.
		if (_Graphics != null && id >= 0 && id < _Graphics.size()) {
			return this._Graphics.get(id);
		}
		return null;
	}
	
	/**
	 * 移除标绘对象
	 * 
	 * @param id 标绘数组位置
	 */
	public void removeGraphic(int id){
		Graphic graphic = null;
		synchronized (_LockObj) {
			// ArrayList.remove(int) throws IndexOutOfBoundsException for an id outside the list;
			// destroy runs after the lock is released.
			graphic = this._Graphics.remove(id);
		}
		graphic.destroy();
	}
	
	/**
	 * 移除标绘对象
	 * 
	 * @param id 标绘数组位置
	 * @param if true 释放Graphic占用资源;  false 不释放Graphic占用资源
	 */
	public void removeGraphic(int id, boolean recycle){
		synchronized (_LockObj) {
			// Unlike the one-argument variant, this one destroys the graphic while still holding
			// the lock.
			Graphic graphic = this._Graphics.remove(id);
			if(recycle){
				graphic.destroy();
			}
		}
	}
	
	/**
	 * 移除标绘对象
	 * 
	 * @param graphic 标绘对象
	 */
	public void removeGraphic(Graphic graphic){
		synchronized (_LockObj) {
			// Removes the first equal element and does nothing when the graphic is absent; the
			// graphic is destroyed in both cases.
			this._Graphics.remove(graphic);
		}
		graphic.destroy();
	}
	
	/**
	 * 移除标绘对象
	 * 
	 * @param graphic 标绘对象
	 * @param if true 释放Graphic占用资源;  false 不释放Graphic占用资源
	 */
	public void removeGraphic(Graphic graphic, boolean recycle){
		synchronized (_LockObj) {
			this._Graphics.remove(graphic);
		}
		if(recycle){
			graphic.destroy();
		}
	}
	
	/**
	 * 移除所有标绘
	 */
	public void removeAll(){
		synchronized (_LockObj) {
		
			Graphic g;
			// Each graphic is taken from the front and destroyed under the lock, until the list is
			// empty.
			while(this._Graphics.size() > 0){
				g = this._Graphics.remove(0);
				g.destroy();
			}
		}
	}
	
	/**
	 * 添加标绘事件消息Listener
	 * 
	 * @param listener 
	 */
	public void addGraphicEventListener(GraphicEventListener listener) {
		if (_GraphicEventListeners == null) {
			_GraphicEventListeners = new ArrayList<GraphicEventListener>();
		}
		_GraphicEventListeners.add(listener);
	}

	/**
	 * 删除标绘事件消息Listener
	 * 
	 * @param listener 
	 */
	public void removeGraphicEventListener(GraphicEventListener listener) {
		if (_GraphicEventListeners != null) {
			_GraphicEventListeners.remove(listener);
		}
	}

	/**
	 * 设置渲染器
	 * 
	 * @param renderer
	 */
	public void setRenderer(IRenderer renderer) {
		this._Renderer = renderer;
	}
	
	@Override
	void initLayer() {
	}

	/**
	 * 绘制图层
	 * 
	 * @param mapState 地图操作
	 * @param canvas 绘图Canvas
	 * @param cornerMcP 地图当前左上角投影坐标
	 * @param level 地图级别ID
	 * @param from 当前地图的显示矩阵
	 * @param by 经过Zoom、Pan处理而得的矩阵
	 */
	@Override
	void drawMap(int what, Canvas canvas, MapOpConstant mapState,
			OPoint cornerMcP, int level, Matrix from, Matrix by) {
		if(!this.isVisible() )return;
		
		// 检查空间参照ID和地图空间参照ID是否一致
		SpatialReference sp = this.getSpatialReference();
		// A layer with no spatial reference draws regardless; one whose ID differs from the map's
		// draws nothing.
		if(sp != null){
			if(sp.getID() != this._Map.getSpatialReference().getID()){
				return;
			}
		}
		
		// Copying keeps postConcat from changing the caller's matrix. During ZOOM the gesture
		// matrix is appended so graphics follow the pinch; other states draw with the current
		// matrix alone.
		Matrix m = new Matrix(from);
		if (mapState == MapOpConstant.ZOOM) {
			m.postConcat(by);
		}
		
		redrawMap(canvas, cornerMcP, level, m);
	}
	
	@Override
	void drawMapByRegion(Canvas mapCanvas, OPoint mapCornerMcP,
			Rect mapDirtyRegion, Matrix matrix, Object... args) {
		// args[0] must be the Integer map level. With NONE, the null matrix passed as by is never
		// used, and drawMap does not read the first argument.
		int level = (Integer)args[0];
		this.drawMap(-99999, mapCanvas, MapOpConstant.NONE, mapCornerMcP, level, matrix, null);
	}
	
	@Override
	void zoomLayer(float scaleFactor, OPoint oCenter, OPoint mCenter) {
		// Only records the scale and screen center in the Layer fields; mCenter is not used here.
		this._ScaleFactor = scaleFactor;
		this._ScaleCenter = oCenter;
	}
	
	/**
	 * 刷新显示
	 * @param canvas 地图Canvas
	 * @param cornerCoord 地图左上角投影坐标
	 * @param level 地图级别
	 * @param matrix 当前地图显示矩阵
	 */
	void redrawMap(Canvas canvas, OPoint cornerCoord, int level, Matrix matrix){

		synchronized (_LockObj) {
			// Graphics are drawn in list order, so one added later is painted over earlier ones.
			for(Graphic g : this._Graphics){
				// 判断标绘几何信息是否在地图范围内，不在则不绘制
				Envelope ext = g.getGeometry().getExtent();
				if(!ext.isInScreen(this._Map, cornerCoord, level, matrix)){
					continue;
				}
				
				ISymbol symbol;
				// A set renderer overrides every graphic's own symbol; a null symbol from either
				// source leaves the graphic undrawn.
				if(_Renderer != null){
					symbol = _Renderer.getSymbol(g);
				}else{
					symbol = g.getSymbol();
				}
				if(symbol == null){
					continue;
				}
				
				symbol.draw(canvas, g.getGeometry(), this._Map, cornerCoord, level, matrix);
			}
		}
	}

	@Override
	void pause() {
		
	}

	@Override
	void start() {
		
	}

	@Override
	void destroy() {
		// Synchronized on the lock like the other operations that modify the list, so drawing
		// never iterates it while it is destroyed.
		synchronized (_LockObj) {
			// Each graphic releases its resources before the list is emptied.
			int size = this._Graphics.size();
			for (int i = 0; i < size; i++) {
				this._Graphics.get(i).destroy();
			}
			this._Graphics.clear();
		}
	}
	
	class GraphicsLayerListener implements ILayerEventListener{

		@Override
		public boolean onTouch(Layer layer, MotionEvent event) {
			return false;
		}

		@Override
		public boolean onDown(Layer layer, MotionEvent event) {
			// With no listeners no hit test runs, and false leaves the event unconsumed.
			if(_GraphicEventListeners != null
					&& _GraphicEventListeners.size() > 0){
				OPoint scrPt = new OPoint(event.getX(), event.getY());
				// Polygons are tested against this projected point, marker points against the raw
				// screen pixels.
				OPoint projPt = _Map.screenToProjPoint(scrPt);
				synchronized (_LockObj) {
					for(Graphic g : _Graphics){
						IGeometry geo = g.getGeometry();
						if(!geo.getExtent().isInScreen(_Map)){
							continue;
						}
						// The renderer, when set, chooses the symbol as it does for drawing.
						ISymbol found = _Renderer != null ? _Renderer.getSymbol(g) : g.getSymbol();
						
						// The search ends at the first hit in list order, the earliest-added
						// match. Every listener gets the event, and the result is true if any
						// listener returns true.
						if(geo instanceof OPolygon){
							if(((OPolygon)geo).InPolygon(projPt)){
								boolean result = false;
								for(GraphicEventListener listener:_GraphicEventListeners){
									result |= listener.onDown(layer, g, event);
								}
								return result;
							}
						}else if(geo instanceof OPoint && found instanceof MarkerSymbol){
							MarkerSymbol symbol = (MarkerSymbol)found;
							OPoint screenPt = _Map.projPointToScreen((OPoint)geo);
							// The cast truncates before the integer halving, so a width of 21
							// gives 10. For a 20x10 marker at screen (100,50) with zero offsets,
							// the hit box is x 90 to 110 and y 45 to 55, edges included.
							int wMid = (int)symbol.getWidth() / 2;
							int hMid = (int)symbol.getHeight() / 2;
							if(event.getX() >= screenPt.getX() - wMid + symbol.getOffsetX()
									&& event.getX() <= screenPt.getX() + wMid + symbol.getOffsetX()
									&& event.getY() >= screenPt.getY() - hMid + symbol.getOffsetY()
									&& event.getY() <= screenPt.getY() + hMid + symbol.getOffsetY()){
								boolean result = false;
								for(GraphicEventListener listener:_GraphicEventListeners){
									result |= listener.onDown(layer, g, event);
								}
								return result;
							}
						}
					}
				}
			}
			return false;
		}

		@Override
		public void onFling(Layer layer, MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			
		}

		@Override
		public boolean onLongPress(Layer layer, MotionEvent event) {
			return false;
		}

		@Override
		public void onScroll(Layer layer, MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
		}

		@Override
		public boolean onShowPress(Layer layer, MotionEvent event) {
			return false;
		}

		@Override
		public boolean onSingleTapUp(Layer layer, MotionEvent event) {
			// Check
			if(_GraphicEventListeners != null
					&& _GraphicEventListeners.size() > 0){
				// Screen coordinate to projection coordinate
				OPoint scrPt = new OPoint(event.getX(), event.getY());
				OPoint projPt = _Map.screenToProjPoint(scrPt);
				
				synchronized (_LockObj) {
					for(Graphic g : _Graphics){
						IGeometry geo = g.getGeometry();
						// Check graphic extent
						if(!geo.getExtent().isInScreen(_Map)){
							continue;
						}
						
						// Same hit test as onDown, except that hits go to the listeners' onUp.
						if(geo instanceof OPolygon){
							// Check point in polygon
							if(((OPolygon)geo).InPolygon(projPt)){
								boolean result = false;
								for(GraphicEventListener listener:_GraphicEventListeners){
									result |= listener.onUp(layer, g, event);
								}
								return result;
							}
						}else if(geo instanceof OPoint){
							ISymbol found;
							if(_Renderer != null){
								found = _Renderer.getSymbol(g);
							}else{
								found = g.getSymbol();
							}
							// A point with no symbol or with a symbol that is no marker (a text
							// label) can't be hit; the search goes on.
							if(!(found instanceof MarkerSymbol)){
								continue;
							}
							MarkerSymbol symbol = (MarkerSymbol)found;
							// Screen position of the point, the center of the marker's hit box
							// before offsets.
							OPoint screenPt = _Map.projPointToScreen((OPoint)geo);
							int wMid = (int)symbol.getWidth() / 2;
							int hMid = (int)symbol.getHeight() / 2;
							// Check click in point symbol
							if(event.getX() >= screenPt.getX() - wMid + symbol.getOffsetX()
									&& event.getX() <= screenPt.getX() + wMid + symbol.getOffsetX()
									&& event.getY() >= screenPt.getY() - hMid + symbol.getOffsetY()
									&& event.getY() <= screenPt.getY() + hMid + symbol.getOffsetY()){
								boolean result = false;
								for(GraphicEventListener listener:_GraphicEventListeners){
									result |= listener.onUp(layer, g, event);
								}
								return result;
							}
						}
					}
				}
			}
			return false;
		}
		
	}
}
