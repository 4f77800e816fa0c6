/*
 * Manages hotspot tiles with four loader threads and stores each tile inside compact cache files.
 * Bytes from the network are parsed by the OMapData constructor, while cached bytes go through
 * read(). Saving serialises a tile into a reusable buffer before writing it.
 */
package cn.o.android.map;

import cn.o.android.utils.LogUtils;

import java.io.IOException;

class HotspotLayerManager extends MapTilesManager<OMapData> {
	private static final String _TAG = "HotspotLayerManager";

	/**
	 * Initial size only; saveDiskData swaps in a larger array when a tile needs more.
	 */
	private static final int BUFFER_LEN = 1024 * 40;//40K

	private static final int LOADER_COUNT = 4; // 请求数据的线程
	/**
	 * Passed unchanged to every compact read, save and delete call.
	 */
	private static final int COMPACT_FILE_HEAD = 1024 * 128 + 1;// 紧凑存储存时文件分分类标志

	private byte[] _Buffer = new byte[BUFFER_LEN];// 缓存数据数组

	public HotspotLayerManager(ITiledLayer owner, String cacheDirName) {
		super(owner, LOADER_COUNT, cacheDirName);
	}

	@Override
	protected OMapData ConvertTo(byte[] data, String path, int level, int col,
			int row, boolean fromNet) {
		final OMapData mapData;
		// Network data and cached data have different layouts, so each source has its own parse
		// path.
		if (fromNet) {
			mapData = new OMapData(data, path, level, col, row);
		} else {
			mapData = new OMapData();
			mapData.read(data, 0);
		}
		return mapData;
	}

	@Override
	protected OMapData getNullData() {
		// Null stands for "no data" in this manager.
		return null;
	}

	@Override
	protected byte[] readDiskData(String path, int level, int col, int row)
			throws IOException {
		// Returns null without touching the disk while the manager is stopped.
		if (_IsStop)
			return null;
		return _StorageCache.readCompactData(COMPACT_FILE_HEAD, path, level,
				col, row, LOADER_COUNT);
	}

	@Override
	protected void saveDiskData(byte[] srcData, MapTile<OMapData> tile,
			String filePath, String name) throws IOException {// 保存地图数据到磁盘
		OMapData data = tile.Data;
		if (data == null)
			return;
		final int len = data.getSerialLength();
		if (_Buffer.length < len)
			_Buffer = new byte[len];
		// save returns the end index, which is used as the byte count written.
		int index = data.save(_Buffer, 0);
		_StorageCache.saveCompactData(COMPACT_FILE_HEAD, tile.getPath(),
				tile.getLevel(), tile.getCol(), tile.getRow(), LOADER_COUNT,
				_Buffer, 0, index);
	}

	@Override
	protected void deleteDiskData(String path, int level, int col, int row) {
		// A failed delete is printed and swallowed, and the log line is written either way.
		try {
			_StorageCache.deleteCompactData(COMPACT_FILE_HEAD, path, level,
					col, row, LOADER_COUNT);
		} catch (IOException e) {
			e.printStackTrace();
		}
		LogUtils.d(_TAG, "deleteDiskData-" + path + "/" + level + "/" + col
				+ "/" + row);
	}
}
