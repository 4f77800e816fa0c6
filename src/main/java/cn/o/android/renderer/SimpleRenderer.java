/*
 * Returns the graphic's own symbol when it has one; otherwise it returns the single symbol given
 * to the constructor, which may be null.
 */
package cn.o.android.renderer;

import cn.o.android.map.Graphic;
import cn.o.android.symbol.ISymbol;

public class SimpleRenderer implements IRenderer {
	private static final long serialVersionUID = 82L;

	/**
	 * 图元符号
	 */
	private ISymbol _Symbol;

	/**
	 * 利用符号对象，构造一个简单渲染
	 * 
	 * @param symbol 图元符号
	 */
	public SimpleRenderer(ISymbol symbol) {
		_Symbol = symbol;
	}

	@Override
	public ISymbol getSymbol(Graphic graphic) {
		if (graphic.getSymbol() == null) {
			return _Symbol;
		}
		return graphic.getSymbol();
	}

	@Override
	public String toJson() {
		return null;
	}

}
