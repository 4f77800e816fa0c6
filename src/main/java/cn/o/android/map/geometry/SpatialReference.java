package cn.o.android.map.geometry;

import cn.o.android.map.TiledLayer;

/**
 * <p>
 * 空间参考类
 * </p>
 *
 */
public class SpatialReference {

	/**
	 * OGC 标准下的 WKT 描述
	 */
	public static final int WKID_WGS84 = 4326;

	/**
	 * OGC 标准下的 WKT 描述
	 */
	public static final int WKID_WGS84_WEB_MERCATOR = 102113;

	/**
	 * 本地空间参考
	 */
	public static final int LOCAL_OCN = -999;

	/**
	 * 本地空间参考:DB09与墨卡托的组合
	 */
	public static final int LOCAL_DB_09__MERCATOR = -998;

	/**
	 * 本地空间参考:DB09空间参考
	 */
	public static final int LOCAL_DB_09 = -997;

	/**
	 * 获取本空间参考画面的级数
	 */
	public int getLevels() {
		// Throws if no TileInfo has been set. Levels are counted by the length of the resolutions
		// array.
		return _TileInfo.getResolutions().length;
	}

	/**
	 * 获取该地图的 TileInfo
	 * 
	 * @return
	 */
	public TiledLayer.TileInfo getTileInfo() {
		return _TileInfo;
	}

	/**
	 * 为该地图设置该 TileInfo
	 * 
	 * @param tileInfo
	 */
	public void setTileInfo(TiledLayer.TileInfo tileInfo) {
		_TileInfo = tileInfo;
	}

	/**
	 * 利用WKID构造一个空间参考
	 * 
	 * @param wkid
	 */
	protected SpatialReference(int wkid) {
		// Any int is accepted. The WKID constants above are not checked, and negative values mark
		// the local references.
		_WKID = wkid;
	}

	public int getID() {
		return _WKID;
	}

	/**
	 * 空间参考WKID
	 */
	private int _WKID;

	/**
	 * 空间参考的 TileInfo
	 */
	private TiledLayer.TileInfo _TileInfo;

	/**
	 * 新建一个空间参考对象
	 * 
	 * @param wkid 对应空间参考现有的wkid
	 * @return
	 */
	public static SpatialReference create(int wkid) {
		// Each call creates a new instance, so two references with the same WKID are separate
		// objects with separate TileInfo.
		return new SpatialReference(wkid);
	}
}
