/*
 * Draws a filled circle or square of a given pixel size at a point geometry, shifted by the marker
 * offset, with an optional stroked outline on the same shape. It keeps its own fill Paint and
 * outline field instead of the fill and line bases, and reports its size as both width and height.
 */
package cn.o.android.symbol;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import cn.o.android.map.MapView;
import cn.o.android.map.geometry.IGeometry;
import cn.o.android.map.geometry.OPoint;

/**
 * 在地图上显示简单的图标
 *
 */
public class SimpleMarkerSymbol extends MarkerSymbol {
	private static final long serialVersionUID = 98L;
	public enum STYLE {
		/**
		 * 圆形
		 */
		CIRCLE,

		/**
		 * 方形
		 */
		SQUARE
	}

	private STYLE _Style = STYLE.CIRCLE;

	/**
	 * Separate fill Paint for the marker; its style is set to FILL in the constructor.
	 */
	protected Paint _Paint = new Paint();

	/**
	 * Typed as SimpleLineSymbol, so its stroke Paint, reachable within this package, draws the
	 * outline.
	 */
	protected SimpleLineSymbol _OutLineSymbol;

	private float _Size;

	public int getColor() {
		return _Paint.getColor();
	}
	public void setColor(int color) {
		_Paint.setColor(color);
	}
	
	/**
	 * 外线
	 * @return
	 */
	public SimpleLineSymbol getOutline() {
		return _OutLineSymbol;
	}
	
	public void setOutline(SimpleLineSymbol outline) {
		_OutLineSymbol = outline;
	}
	
	/**
	 * 标记大小
	 * 
	 * @return
	 */
	public float getSize() {
		return _Size;
	}
	public void setSize(float size) {
		_Size = size;
	}
	
	public STYLE getStyle() {
		return _Style;
	}
	
	public void setStyle(STYLE style) {
		_Style = style;
	}
	
	public SimpleMarkerSymbol(int color, int size, STYLE style) {
		_Paint.setStyle(Paint.Style.FILL);
		_Paint.setColor(color);
		_Size = size;
		_Style = style;
	}

	@Override
	public String toJson() {
		return null;
	}

	@Override
	public void draw(Canvas canvas, IGeometry geo, final MapView map,
			OPoint mapCenter, int zoomLevel, Matrix touchMatrix) {
		if (!(geo instanceof OPoint)) {
			return;
		}

		OPoint pt = ((OPoint) geo).getDrawGeo(map, mapCenter, zoomLevel,
				touchMatrix);

		switch (_Style) {
		case CIRCLE: {
			// _Size is the diameter, so size 10 gives radius 5 around the offset point.
			canvas.drawCircle(pt.getX() + this.getOffsetX(),
					pt.getY() + this.getOffsetY(),  _Size / 2, _Paint);
			
			if (_OutLineSymbol != null)
				canvas.drawCircle(pt.getX() + this.getOffsetX(),
						pt.getY() + this.getOffsetY(), _Size / 2,
						_OutLineSymbol._Paint);
		}
			break;
		case SQUARE: {
			float cx = pt.getX() + this.getOffsetX();
			float cy = pt.getY() + this.getOffsetY();
			float halfSize = _Size /2;
			// The square is centered on the offset point with side _Size: size 10 at (50, 50)
			// spans (45, 45) to (55, 55).
			RectF rect = new RectF(cx - halfSize, cy - halfSize, cx + halfSize, cy + halfSize);
			canvas.drawRect(rect, _Paint);
			
			if (_OutLineSymbol != null)
				canvas.drawRect(rect, _OutLineSymbol._Paint);
		}
			break;
		}
	}
	@Override
	public float getHeight() {
		return _Size;
	}
	@Override
	public float getWidth() {
		return _Size;
	}
	@Override
	public void destroy() {
	}
}
