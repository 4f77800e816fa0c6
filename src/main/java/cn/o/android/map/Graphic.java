/*
 * Holds one map feature: a geometry, an optional symbol and an optional attribute map, all fixed
 * in the constructor. The layer that adds it assigns its id through setUid, and destroy releases
 * the symbol and geometry and empties the attributes.
 */
package cn.o.android.map;

import cn.o.android.map.geometry.IGeometry;
import cn.o.android.symbol.ISymbol;

import java.util.HashMap;
import java.util.Map;

/****************************************************************************************************
 * 地图要素
 * 
 * @类名 Graphic
 ****************************************************************************************************/
public class Graphic {
	
	/** Graphic唯一标识 */
	protected int _Id;

	public int getUid() {
		return _Id;
	}

	/**
	 * GraphicsLayer.addGraphic sets this to the list position the graphic takes when added.
	 */
	void setUid(int id) {
		this._Id = id;
	}

	/** 几何要素信息 */
	private IGeometry _Geometry;

	private ISymbol _Symbol;

	/** 查询的属性信息 */
	protected final Map<String, Object> _Attributes;

	public Graphic(IGeometry geometry) {
		this(geometry, null, null);
	}

	public Graphic(IGeometry geometry, ISymbol symbol) {
		this(geometry, symbol, null);
	}

	public Graphic(IGeometry geometry, Map<String, Object> attributes) {
		this(geometry, null, attributes);
	}

	public Graphic(IGeometry geometry, ISymbol symbol,
			Map<String, Object> attributes) {
		_Geometry = geometry;
		_Symbol = symbol;
		_Attributes = attributes;
	}

	/**
	 * Returns a new HashMap copy, so callers can change the result without touching this graphic's
	 * map; null when no attributes were given.
	 */
	public Map<String, Object> getAttributes() {
		return _Attributes != null?new HashMap<String,Object>(_Attributes) : null;
	}

	public Object getAttributeValue(String attName) {
		return _Attributes != null ? _Attributes.get(attName) : null;
	}

	public String[] getAttributeNames() {
		return _Attributes != null?_Attributes.keySet().toArray(new String[0]) : null;
	}

	public ISymbol getSymbol() {
		return _Symbol;
	}

	public IGeometry getGeometry() {
		return _Geometry;
	}

	/**
	 * 销毁图形
	 */
	public void destroy() {
		if (_Symbol != null) {
			_Symbol.destroy();
		}
		if (_Geometry != null) {
			_Geometry.destroy();
		}
		// The constructor keeps the caller's map itself, so clear() also empties it for any other
		// holder.
		if (_Attributes != null) {
			_Attributes.clear();
		}
	}
}
