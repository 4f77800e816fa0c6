/*
 * Turns touches on the map into panning, flinging and two-finger zooming, and hands each gesture
 * to the layers' event listeners. onTouch gives each event first to the app's listener, then to
 * the layers' onTouch, and only if neither consumes it does it run the pinch state machine and
 * feed the GestureDetector. A pinch sets a flag that keeps scroll and fling from moving the map
 * until the next first finger goes down. A zoom steps through MapView: ZOOM state, a live
 * touchZoomTo while moving, then zoomTo and NONE when a finger lifts.
 */
package cn.o.android.map;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import cn.o.android.map.Interface.ILayerEventListener;
import cn.o.android.map.geometry.OPoint;

import java.util.ArrayList;

/**
 * 地图触摸处理: 把触摸转成地图的平移、滑屏与两指缩放, 并把手势交给各图层的监听器
 */
public class MapOnTouchListener implements View.OnTouchListener {
	private final MapView _Map;
	private final GestureDetector _GestureDetector;
	/** 地图注册在自己身上的监听器 */
	final View.OnTouchListener _Listener = this;
	/** 应用自己的监听器, 每个事件先交给它 */
	View.OnTouchListener _InnerListener;

	/** 是否正在两指缩放 */
	private boolean _IsZooming = false;
	/** 本次手势是否做过两指缩放, 做过则不再平移或滑屏 */
	private boolean _HasZoomed = false;
	private float _StartDistance;
	private float _Factor = 1f;
	private OPoint _ZoomCenter;

	public MapOnTouchListener(Context context, MapView map) {
		_Map = map;
		_GestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(final MotionEvent e) {
				// Stopping the map's animation here makes a touch halt a running fling or zoom.
				_Map.stopAnimator();
				dispatch(new LayerCall() {
					@Override
					public boolean call(Layer layer, ILayerEventListener listener) {
						return listener.onDown(layer, e);
					}
				});
				// Returning true from onDown lets the detector go on to report scroll, fling and
				// taps.
				return true;
			}

			@Override
			public void onShowPress(final MotionEvent e) {
				dispatch(new LayerCall() {
					@Override
					public boolean call(Layer layer, ILayerEventListener listener) {
						return listener.onShowPress(layer, e);
					}
				});
			}

			@Override
			public boolean onSingleTapUp(final MotionEvent e) {
				return dispatch(new LayerCall() {
					@Override
					public boolean call(Layer layer, ILayerEventListener listener) {
						return listener.onSingleTapUp(layer, e);
					}
				});
			}

			@Override
			public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
				if (_IsZooming || _HasZoomed) {
					return false;
				}
				// Example: distances of 2.6 and -1.4 pixels move the map by 3 and -1.
				_Map.scrollMap(Math.round(distanceX), Math.round(distanceY));
				dispatch(new LayerCall() {
					@Override
					public boolean call(Layer layer, ILayerEventListener listener) {
						// The listener's result is dropped, so every layer listener sees the
						// scroll.
						listener.onScroll(layer, e1, e2, distanceX, distanceY);
						return false;
					}
				});
				return true;
			}

			@Override
			public void onLongPress(final MotionEvent e) {
				dispatch(new LayerCall() {
					@Override
					public boolean call(Layer layer, ILayerEventListener listener) {
						return listener.onLongPress(layer, e);
					}
				});
			}

			@Override
			public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
				if (_IsZooming || _HasZoomed) {
					return false;
				}
				// 手指向右滑动时地图中心向左移动
				_Map.flyMap(-velocityX, -velocityY);
				dispatch(new LayerCall() {
					@Override
					public boolean call(Layer layer, ILayerEventListener listener) {
						listener.onFling(layer, e1, e2, velocityX, velocityY);
						return false;
					}
				});
				return true;
			}
		});
	}

	private interface LayerCall {
		boolean call(Layer layer, ILayerEventListener listener);
	}

	/**
	 * 从最上层图层开始把事件交给各监听器, 某个监听器返回true时停止
	 */
	private boolean dispatch(LayerCall call) {
		Layer[] layers = _Map.getLayers();
		// The last layer in the array is the top one, so it is asked first.
		for (int i = layers.length - 1; i >= 0; i--) {
			ArrayList<ILayerEventListener> listeners = layers[i].getEventListeners();
			if (listeners == null) {
				continue;
			}
			for (ILayerEventListener listener : listeners) {
				if (call.call(layers[i], listener)) {
					return true;
				}
			}
		}
		return false;
	}

	private static float distance(MotionEvent e) {
		float dx = e.getX(0) - e.getX(1);
		float dy = e.getY(0) - e.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public boolean onTouch(View v, final MotionEvent event) {
		if (_InnerListener != null && _InnerListener.onTouch(v, event)) {
			return true;
		}
		if (dispatch(new LayerCall() {
			@Override
			public boolean call(Layer layer, ILayerEventListener listener) {
				return listener.onTouch(layer, event);
			}
		})) {
			return true;
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_HasZoomed = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				_StartDistance = distance(event);
				// A zero distance, with both fingers on one point, starts no zoom, which keeps the
				// later division from dividing by zero.
				if (_StartDistance > 0) {
					_IsZooming = true;
					_HasZoomed = true;
					_Factor = 1f;
					_ZoomCenter = new OPoint((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
					_Map.stopAnimator();
					_Map.setMapState(MapOpConstant.ZOOM);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (_IsZooming && event.getPointerCount() >= 2) {
				// The scale is relative to where the fingers started: 200 px apart at first and
				// 300 px now gives 1.5.
				_Factor = distance(event) / _StartDistance;
				_Map.touchZoomTo(_ZoomCenter, _Factor);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Any finger lifting ends the zoom, committing the last factor at the centre fixed
			// when the second finger went down.
			if (_IsZooming) {
				_IsZooming = false;
				_Map.zoomTo(_ZoomCenter, _Factor);
				_Map.setMapState(MapOpConstant.NONE);
			}
			break;
		}
		_GestureDetector.onTouchEvent(event);
		// Always true, so the view keeps getting the rest of the gesture.
		return true;
	}
}
