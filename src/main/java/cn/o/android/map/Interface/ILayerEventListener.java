package cn.o.android.map.Interface;

import android.view.MotionEvent;

import cn.o.android.map.Layer;

/**
 * @details 与地图交互时触发的事件
 */
public interface ILayerEventListener {
    /**
     * 当点击图层触摸屏时
     * @param layer : 触发事件的图层
     * @param event :
     * @return false-继续处理该事件 true-终止事件处理
     */
    public boolean onDown(Layer layer,MotionEvent event);

    /**
     *  当触摸屏幕时
     * @param layer : 触发事件的图层
     * @param event :
     */
    public boolean onShowPress(Layer layer,MotionEvent event);
    /**
     *  当触摸屏幕并发生单击事件时
     * @param layer : 触发事件的图层
     * @param event :
     * @return false-继续处理该事件 true-终止事件处理
     */
    public boolean onSingleTapUp(Layer layer,MotionEvent event);
    /**
     *  当发生触摸操作并且移动它时
     * @param layer : 触发事件的图层
     * @param e1 :
     * @param e2 :
     * @param distanceX : x轴变化量
     * @param distanceY : y轴变化量
     */
    public void onScroll(Layer layer,MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
    /**
     * 当触摸操作并且时间较长时
     * @param layer : 触发事件的图层
     * @param event :
     * @return false-继续处理该事件 true-终止事件处理
     */
    public boolean onLongPress(Layer layer,MotionEvent event);
    /**
     * 移动事件
     * @param layer : 触发事件的图层
     * @param e1 :
     * @param e2
     * @param velocityX : x轴速度
     * @param velocityY : y轴速度
     */
    public void onFling(Layer layer,MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    /**
     * 触摸事件
     *
     * @param layer : 触发事件的图层
     * @param event
     * @return false-继续处理该事件 true-终止事件处理
     */
    boolean onTouch(Layer layer,MotionEvent event);
}
