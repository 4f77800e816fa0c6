/*
 * Writes a text string at a point geometry with one Paint that carries size, color and horizontal
 * alignment. The point is projected by the geometry and used as the text origin; other geometry
 * types draw nothing.
 */
package cn.o.android.symbol;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import cn.o.android.map.MapView;
import cn.o.android.map.geometry.IGeometry;
import cn.o.android.map.geometry.OPoint;

/**
 * 文字标记
 *
 */
public class TextSymbol implements ISymbol {
	
	/**
	 * 水平对齐
	 */
	public enum HorizontalAlignment {
		/**
		 * 居中
		 */
		CENTER,
		/**
		 * 居左
		 */
		LEFT,

		/**
		 * 居右
		 */
		RIGHT
	}

	/**
	 * 垂直对齐
	 */
	public enum VerticalAlignment {
		/**
		 * 底部
		 */
		BOTTOM,
		/**
		 * 中间
		 */
		MIDDLE,
		/**
		 * 顶部
		 */
		TOP
	}
	
	/**
	 * Holds text size, color and alignment; the alignment decides whether x marks the start,
	 * center or end of the text.
	 */
	private Paint _Paint = new Paint();
	private String _Text;
	private VerticalAlignment _VAlign;
	private static final long serialVersionUID = 99L;
	
	public void setText(String text) {
		_Text = text;
	}
	
	public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
		_VAlign = verticalAlignment;
	}
	
	public TextSymbol( float size, String text, int color, HorizontalAlignment halign, VerticalAlignment valign) {
		
		_Paint.setTextSize(size);
		_Paint.setColor(color);
		// A null alignment makes the switch in setHorizontalAlignment throw NullPointerException.
		setHorizontalAlignment(halign);
		
		_Text = text;
		_VAlign = valign;
	}
	
	public TextSymbol( float size, String text, int color) {
		this(size, text, color, HorizontalAlignment.LEFT, VerticalAlignment.TOP);
	}
	
	public void setSize(float size) {
		_Paint.setTextSize(size);
	}
	
	public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {		
		// Each enum value maps to the Paint.Align of the same name.
		switch (horizontalAlignment) {
		case CENTER:
			_Paint.setTextAlign(Paint.Align.CENTER);
			break;
		case LEFT:
			_Paint.setTextAlign(Paint.Align.LEFT);
			break;
		case RIGHT:
			_Paint.setTextAlign(Paint.Align.RIGHT);
			break;
		}
	}
	
	public void setColor(int color) {
		_Paint.setColor(color);
	}
	
	@Override
	public String toJson() {
		return null;
	}

	@Override
	public void draw(Canvas canvas, IGeometry geo, MapView map, OPoint mapCenter,
			int zoomLevel, Matrix touchMatrix) {
		if (!(geo instanceof OPoint)) {
			return;
		}

		OPoint pt = ((OPoint) geo).getDrawGeo(map, mapCenter, zoomLevel, touchMatrix);
		
		// Canvas.drawText treats y as the baseline, so the text sits above the projected point; x
		// is anchored by the Paint alignment.
		canvas.drawText(_Text, pt.getX(), pt.getY(), _Paint);
	}

	@Override
	public void destroy() {
		
	}
}
