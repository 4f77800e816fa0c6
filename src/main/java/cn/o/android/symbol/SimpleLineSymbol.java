/*
 * Strokes polyline geometries: each path projected by the polyline is drawn with the inherited
 * stroke Paint, whose color is set at construction; other geometry types draw nothing.
 */
package cn.o.android.symbol;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;

import cn.o.android.map.MapView;
import cn.o.android.map.geometry.IGeometry;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.OPolyline;

/**
 * 简单线
 *
 */
public class SimpleLineSymbol extends LineSymbol {
	private static final long serialVersionUID = 97L;
	
	/**
	 * Only the color is set here; width and anti-aliasing keep their Paint values until set
	 * through LineSymbol.
	 */
	public SimpleLineSymbol(int color) {
		setColor(color);
	}
	
	@Override
	public void draw(Canvas canvas, IGeometry geo, MapView map,
			OPoint mapCenter, int zoomLevel, Matrix touchMatrix) {
		if (!(geo instanceof OPolyline)) {
			return;
		}
		Path[] paths = ((OPolyline) geo).getDrawGeo(map, mapCenter, zoomLevel, touchMatrix);
		for (Path path : paths) {
			canvas.drawPath(path, _Paint);
		}
	}

	@Override
	public void destroy() {
	}

	@Override
	public String toJson() {
		return null;
	}
}
