/*
 * Contract for map symbols: draw renders one geometry onto the canvas from the map center, zoom
 * level and touch matrix, and destroy frees held resources.
 */
package cn.o.android.symbol;

import android.graphics.Canvas;
import android.graphics.Matrix;

import cn.o.android.map.MapView;
import cn.o.android.map.geometry.IGeometry;
import cn.o.android.map.geometry.OPoint;

import java.io.Serializable;

/**
 * 符号接口
 *
 */
public interface ISymbol extends Serializable {
	
	public abstract String toJson();
	public abstract void draw(Canvas canvas, IGeometry geo, MapView map, OPoint mapCenter, int zoomLevel, Matrix touchMatrix);
	
	public void destroy();
}
