/*
 * A RelativeLayout that holds layout content and places itself on a MapView at a map coordinate.
 * Each create factory fills the content and stores the map. show saves the anchor point and
 * offsets, projects the point to the screen, and either adds the popup to the map or updates its
 * layout params. move reprojects the saved anchor with a given pixel center and matrix, so show
 * must run first. hide and remove set visibility or detach the popup from the map.
 */
package cn.o.android.map.popup;

import android.content.Context;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import cn.o.android.map.MapView;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.utils.ProjConvert;

import org.xmlpull.v1.XmlPullParser;

/**
 * <p>
 * 通过布局创建Popup窗口
 * </p>
 */
public class Popup extends RelativeLayout implements IPopupable {

	/**
	 * 地图对象
	 */
	private MapView _Map;

	/**
	 * Popup基准点坐标
	 */
	private OPoint _OriginPt;

	/**
	 * 私有化构造函数，只能通过以下create方法构造
	 */
	private Popup(Context context) {
		super(context);
	}

	/**
	 * 根据窗口布局创建窗口对象
	 * 
	 * @param context 上下文对象
	 * @param map 地图对象
	 * @param resourceID 布局ID
	 * @return IPopupable 窗口对象
	 */
	public static IPopupable create(Context context, MapView map, int resourceID) {
		Popup popup = new Popup(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		// With attachToRoot true, the inflated views become children of the popup itself, so
		// getView returns the first of them.
		inflater.inflate(resourceID, popup, true);
		popup._Map = map;
		return popup;
	}

	/**
	 * 根据窗口布局创建窗口对象
	 * 
	 * @param context 上下文对象
	 * @param map 地图对象
	 * @param parser 布局XML解析器
	 * @return IPopupable 窗口对象
	 */
	public static IPopupable create(Context context, MapView map, XmlPullParser parser) {
		Popup popup = new Popup(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(parser, popup, true);
		popup._Map = map;
		return popup;
	}

	/**
	 * 根据窗口布局视图创建窗口对象
	 * 
	 * @param context 上下文对象
	 * @param map 地图对象
	 * @param view 布局视图
	 * @return IPopupable 窗口对象
	 */
	public static IPopupable create(Context context, MapView map, View view) {
		Popup popup = new Popup(context);
		popup.addView(view);
		popup._Map = map;
		return popup;
	}

	// 保存offset属性，为每次窗口位置移动进重新计算窗口位置提供依据
	private int _OffsetX = 0;
	private int _OffsetY = 0;

	@Override
	public void show(OPoint pt, int offsetX, int offsetY) {
		_OffsetX = offsetX;
		_OffsetY = offsetY;
		_OriginPt = pt;
		OPoint scrPt = _Map.projPointToScreen(pt);
		// Android throws IllegalStateException when adding a view that already has a parent, so a
		// popup already on the map only gets new layout params.
		if (this.getParent() != null) {
			this.setLayoutParams(new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, scrPt, MapView.LayoutParams.NONE, offsetX, offsetY));
		} else {
			_Map.addView(this, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, scrPt, MapView.LayoutParams.NONE, offsetX, offsetY));
		}
		// Needed because hide sets GONE and move ignores GONE popups.
		setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		setVisibility(View.GONE);
	}

	@Override
	public void remove() {
		// The anchor and offsets are kept, so a later show finds no parent and adds the popup
		// again.
		_Map.removeView(this);
	}

	@Override
	public View getView() {
		// Only the first child is returned, even if inflating a layout added several.
		if (getChildCount() > 0) {
			return getChildAt(0);
		}
		return null;
	}

	@Override
	public void move(final OPoint pixelsCenter, final Matrix matrix) {
		// Hidden popups skip repositioning; the next show computes a fresh position anyway.
		if (getVisibility() == View.GONE) {
			return;
		}
		// Throws if show has never been called, because _OriginPt is still null.
		OPoint pixelPt = _Map.projPointToPixelsPoint(_OriginPt);
		final OPoint scrPt = ProjConvert.pixlesPtToScreenPt(pixelPt, pixelsCenter, matrix, _Map.getWidth(), _Map.getHeight());
		// The screen point is computed now, but the new layout params are applied later on the
		// map's UI thread, reading the offsets at that time.
		_Map.post(new Runnable() {
			@Override
			public void run() {
				Popup.this.setLayoutParams(new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, scrPt, MapView.LayoutParams.NONE, _OffsetX, _OffsetY));
			}
		});
	}

}
