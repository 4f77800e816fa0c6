package cn.o.android.map;

/**
 * 地图瓦片: 所在缓存路径、级别、行列号及其数据
 */
public class MapTile<T> {
	/** 瓦片键值, 格式为 "路径/级别/列/行" */
	protected String _Key;
	protected String _Path;
	protected int _Level;
	protected int _Col;
	protected int _Row;
	/** 瓦片数据 */
	public T Data;

	/**
	 * Leaves key and path null and all indexes 0.
	 */
	public MapTile() {
	}

	/**
	 * A null path puts "null" at the start of the key.
	 */
	public MapTile(String path, int level, int col, int row) {
		_Path = path;
		_Level = level;
		_Col = col;
		_Row = row;
		// The same key MapTilesManager builds, so pending, dead and cached tiles are found again.
		_Key = path + "/" + level + "/" + col + "/" + row;
	}

	public String getKey() {
		return _Key;
	}

	public String getPath() {
		return _Path;
	}

	public int getLevel() {
		return _Level;
	}

	public int getCol() {
		return _Col;
	}

	public int getRow() {
		return _Row;
	}
}
