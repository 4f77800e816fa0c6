/*
 * Base for point markers: stores a pixel offset and a rotation angle in degrees, all zero by
 * default, that subclass draw methods apply to the projected point, and leaves width and height to
 * subclasses.
 */
package cn.o.android.symbol;

/**
 * 图标符号父类
 *
 */
public abstract class MarkerSymbol implements ISymbol {
	private static final long serialVersionUID = 92L;
	private float _OffsetX = 0;
	private float _OffsetY = 0;
	private float _Angle = 0;

	public void setOffsetX(float pixels) {
		_OffsetX = pixels;
	}
	
	public void setOffsetY(float pixels) {
		_OffsetY = pixels;
	}
	
	public void setAngle(float degree) {
		_Angle = degree;
	}
	
	public float getOffsetX() {
		return _OffsetX;
	}
	
	public float getOffsetY() {
		return _OffsetY;
	}
	
	public float getAngle() {
		return _Angle;
	}
	
	/**
	 * 获取图标高度
	 * @return
	 */
	public abstract float getHeight();
	
	/**
	 * 获取图标宽度
	 * @return
	 */
	public abstract float getWidth();
}
