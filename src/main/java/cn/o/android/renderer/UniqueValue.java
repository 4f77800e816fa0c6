/*
 * Pairs one symbol with a set of attribute values. The values are stored as HashMap keys, so
 * CheckInValue matches by equals and hashCode; the Boolean stored with each value is never read.
 */
package cn.o.android.renderer;

import cn.o.android.symbol.ISymbol;

import java.util.HashMap;

/**
 * <p>
 * 单一值渲染
 * </p>
 *
 */
public class UniqueValue {
	/**
	 * 当前字段符合值中的Symbol值
	 */
	private ISymbol _Symbol;

	/**
	 * 符合条件的字段值
	 */
	private HashMap<Object, Boolean> _Values;

	/**
	 * 设置渲染的Symbol对象
	 * 
	 * @param symbol Symbol对象
	 */
	public void setSymbol(ISymbol symbol) {
		_Symbol = symbol;
	}

	/**
	 * 获取渲染的Symbol对象
	 * 
	 * @return symbol Symbol对象
	 */
	public ISymbol getSymbol() {
		return _Symbol;
	}

	/**
	 * 设置符合条件的字段值
	 */
	public void setValue(Object[] value) {
		if (_Values == null) {
			_Values = new HashMap<Object, Boolean>();
		}
		for (int i = 0; i < value.length; i++) {
			// Values add to those from earlier calls, and duplicates collapse into one key.
			_Values.put(value[i], false);
		}
	}

	/**
	 * 判定该值是否属于符合条件的字段值
	 */
	boolean CheckInValue(Object value) {
		if (_Values == null) {
			return false;
		}
		if (_Values.containsKey(value)) {
			return true;
		}
		return false;
	}
}
