package cn.o.android.map.popup;

import android.graphics.Matrix;
import android.view.View;

import cn.o.android.map.geometry.OPoint;

/**
 * <p>
 * 可弹出窗接口
 * </p>
 */
public interface IPopupable {

	/**
	 * 将窗口内容显示在相应的位置
	 */
	void show(OPoint pt, int offsetX, int offsetY);

	/**
	 * 移动窗口位置
	 */
	void move(OPoint pixelsCenter, Matrix matrix);

	/**
	 * 隐藏窗口
	 */
	void hide();

	/**
	 * 移除窗口
	 */
	void remove();

	/***
	 * 获得加载的view对象
	 */
	View getView();
}
