package cn.o.android.map;

/**
 * 地图操作状态: 无操作、平移、缩放
 */
public enum MapOpConstant {
	/**
	 * In ZOOM, MapSurface adds the pinch matrix when moving popups.
	 */
	NONE, PAN, ZOOM
}
