/*
 * Picks a symbol for a graphic in priority order. The graphic's own symbol wins first. Next comes
 * the first UniqueValue whose value set contains the graphic's value for the set field. Otherwise
 * the default symbol is used. With no field set, no attribute is looked up.
 */
package cn.o.android.renderer;

import cn.o.android.map.Graphic;
import cn.o.android.symbol.ISymbol;

import java.util.ArrayList;
import java.util.List;

public class UniqueValueRenderer implements IRenderer {

	private static final long serialVersionUID = 83L;

	/**
	 * 符合条件的字段
	 */
	private String _Field = null;

	/**
	 * 符合条件的字段值
	 */
	private List<UniqueValue> _Values;

	/**
	 * 图元符号
	 */
	private ISymbol _Symbol;

	public UniqueValueRenderer() {
	}
	
	@Override
	public ISymbol getSymbol(Graphic graphic) {
		if (graphic.getSymbol() != null) {
			return graphic.getSymbol();
		}
		if (_Field == null) {
			return _Symbol;
		} else {
			Object value = graphic.getAttributeValue(_Field);
			if (value != null && _Values != null) {
				int len = _Values.size();
				// The first match in add order wins. For example, rules A {1, 2} and then B {2}
				// give A's symbol for the value 2.
				for (int i = 0; i < len; i++) {
					UniqueValue uniqueValue = _Values.get(i);
					if (uniqueValue.CheckInValue(value)) {
						return uniqueValue.getSymbol();
					}
				}
				return _Symbol;
			} else {
				return _Symbol;
			}
		}
	}

	@Override
	public String toJson() {
		return null;
	}

	/**
	 * 获取该Render需要渲染的字段
	 * 
	 * @return 符合条件的字段
	 */
	public String getField() {
		return _Field;
	}

	/**
	 * 设置该Render需要渲染的字段
	 */
	public void setField(String field) {
		_Field = field;
	}

	/**
	 * 添加一个符合特定值的符号化规则
	 */
	public boolean addUniqueValue(UniqueValue uniqueValue) {
		if (_Values == null) {
			_Values = new ArrayList<UniqueValue>();
		}
		_Values.add(uniqueValue);
		return true;
	}

	/**
	 * 删除一个符合特定值的符号化规则
	 */
	public boolean removeUniqueValue(UniqueValue uniqueValue) {
		if (_Values != null) {
			// Returns true whenever the list exists, even if the rule was not in it. UniqueValue
			// keeps Object's equals, so removal is by identity.
			_Values.remove(uniqueValue);
			return true;
		}
		return false;
	}

	/**
	 * 获取默认的符号
	 */
	public ISymbol getDefaultSymbol() {
		return _Symbol;
	}

	/**
	 * 设置默认的符号
	 */
	public void setDefaultSymbol(ISymbol symbol) {
		_Symbol = symbol;
	}
}
