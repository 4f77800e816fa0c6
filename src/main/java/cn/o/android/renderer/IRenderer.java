package cn.o.android.renderer;

import cn.o.android.map.Graphic;
import cn.o.android.symbol.ISymbol;

import java.io.Serializable;

/**
 * <p>
 * Renderer接口，包含拿到Renderer后需要操作的函数
 * </p>
 */
public interface IRenderer extends Serializable {

	/**
	 * 根据 Graphic 拿到响应的符号化对象
	 * 
	 * @param graphic
	 * @return 符号对象
	 */
	ISymbol getSymbol(Graphic graphic);

	/**
	 * 将对象转换为Json
	 * 
	 * @return json数据
	 */
	String toJson();
}
