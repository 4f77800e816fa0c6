/*
 * Does nothing for every layer event: each boolean callback returns false and the void ones are
 * empty. A subclass overrides only the events it needs.
 */
package cn.o.android.map;

import android.view.MotionEvent;

import cn.o.android.map.Interface.ILayerEventListener;

public class LayerEventListener implements ILayerEventListener {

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

	@Override
	public boolean onSingleTapUp(Layer layer, MotionEvent e) {
		return false;
	}
}
