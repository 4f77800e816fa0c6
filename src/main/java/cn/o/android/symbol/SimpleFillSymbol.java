/*
 * Fills polygon geometries: each path projected by the polygon is filled with the inherited fill
 * Paint and, when an outline is set, stroked with the outline's Paint. Other geometry types draw
 * nothing.
 */
package cn.o.android.symbol;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;

import cn.o.android.map.MapView;
import cn.o.android.map.geometry.IGeometry;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.OPolygon;

/**
 * 简单填充
 *
 */
public class SimpleFillSymbol extends FillSymbol {
	private static final long serialVersionUID = 96L;
	
	public SimpleFillSymbol(){
	}
	
	public SimpleFillSymbol(int color) {
		setColor(color);
	}
	
	public SimpleFillSymbol(int color, LineSymbol outLine) {
		setColor(color);
		setOutline(outLine);
	}

	@Override
	public void draw(Canvas canvas, IGeometry geo, MapView map,
			OPoint mapCenter, int zoomLevel, Matrix touchMatrix) {
		if (!(geo instanceof OPolygon)) {
			return;
		}
		Path[] paths = ((OPolygon) geo).getDrawGeo(map, mapCenter, zoomLevel,touchMatrix);
		for (Path path : paths) {
			// The fill is drawn before the outline, so the stroke stays on top and is not covered
			// by the fill.
			canvas.drawPath(path, _Paint);
			if (_OutLineSymbol != null)
				canvas.drawPath(path, _OutLineSymbol._Paint);
		}
	}

	@Override
	public String toJson() {
		return null;
	}

	@Override
	public void destroy() {
	}

}
