/*
 * Base for line symbols: holds a stroke-style Paint for color, width and anti-aliasing, which
 * subclasses and the outlines of fill and marker symbols draw with.
 */
package cn.o.android.symbol;

import android.graphics.Paint;

/**
 * 线符号父类
 *
 */
public abstract class LineSymbol implements ISymbol {
	protected Paint _Paint;
	public LineSymbol() {
		_Paint = new Paint();
		_Paint.setStyle(Paint.Style.STROKE);
	}

	private int _Alpha = 255;
	private static final long serialVersionUID = 95L;
	
	public int getColor() {
		return _Paint.getColor();
	}
	
	public float getWidth() {
		return _Paint.getStrokeWidth();
	}
	
	public boolean isAntiAlias() {
		return _Paint.isAntiAlias();
	}

	public void setAlpha(int a) {
		_Alpha = a;
		_Paint.setAlpha(a);
	}
	
	public void setAntiAlias(boolean antiAlias) {
		_Paint.setAntiAlias(antiAlias);
	}	
	
	public void setColor(int argb) {
		_Paint.setColor(argb);
		// setColor takes a full ARGB value that would replace alpha; re-applying the stored alpha,
		// which starts at 255, keeps an earlier setAlpha in force.
		_Paint.setAlpha(_Alpha);
	}

	public void setWidth(float width) {
		_Paint.setStrokeWidth(width);
	}
}
