package cn.o.android.map;

import android.view.MotionEvent;

/************************************************************************************
 * 标绘被触发事件
 * 
 * @类名 GraphicEventListener
 ************************************************************************************/
public class GraphicEventListener {

	/**
	 * 手指离开屏幕时触发事件
	 * 
	 * @param 本图层
	 * @param 被触发标绘
	 * @param 触发事件的MotionEvent
	 * @return 是否已处理事件
	 */
	public boolean onUp(Layer layer, Graphic graphic, MotionEvent evt) {

		// Default does nothing and reports the event as not handled; subclasses override only the
		// callbacks they need.
		return false;
	}

	/**
	 * 手指断续的按下屏幕时触发事件
	 * 
	 * @param 本图层
	 * @param 被触发标绘
	 * @param 触发事件的MotionEvent
	 * @return 是否已处理事件
	 */
	public boolean onDown(Layer layer, Graphic graphic, MotionEvent evt) {

		// Not handled by default, so the hit test result stays false unless a subclass returns
		// true.
		return false;
	}
}
