/*
 * Base for area symbols: keeps a fill-style Paint that subclasses draw with, plus an optional
 * outline LineSymbol drawn over the area.
 */
package cn.o.android.symbol;

import android.graphics.Paint;

/**
 * 填充样式父类
 *
 */
public abstract class FillSymbol implements ISymbol {
	
	private static final long serialVersionUID = 94L;
	protected Paint _Paint;
	
	protected LineSymbol _OutLineSymbol;
	public FillSymbol(){
		_Paint = new Paint();
		_Paint.setStyle(Paint.Style.FILL);
	}
	
	private int _Alpha = 255;
	public int getAlpha() {
		return _Paint.getAlpha();
	}
	
	public int getColor() {
		return _Paint.getColor();
	}
	
	public void setAlpha(int alpha) {
		_Alpha = alpha;
		_Paint.setAlpha(alpha);
	}
	
	/**
	 * A color carries its own alpha, so the stored alpha is put back afterwards; e.g.
	 * setAlpha(128) then setColor(0xFFFF0000) still draws with alpha 128.
	 */
	public void setColor(int color) {
		_Paint.setColor(color);
		_Paint.setAlpha(_Alpha);
	}
	
	public void setOutline(LineSymbol outline) {
		_OutLineSymbol = outline;
	}
}
