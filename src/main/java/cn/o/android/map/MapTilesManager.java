/*
 * Serves map tiles by level, column and row from a memory cache, then from the subclass's disk
 * storage, then from background loader threads that fetch them over the network. requestTile
 * decodes disk bytes under a per-key lock. On a miss it queues one load on a loader and returns
 * null until the tile arrives. Loaders report back through onSucceeded, onFailed and onCompleted,
 * which update the shared pending, retry and dead-request maps and trigger a redraw. start must
 * run before requestTile with a listener set, and before stopAllRequestTile or destroy, because it
 * creates the loaders and the listener executor.
 */
package cn.o.android.map;

import android.os.Handler;
import android.os.Message;
import android.view.animation.AnimationUtils;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Subclasses supply decoding and disk storage through the abstract methods, so this class decides
 * only when and where a tile is looked for.
 */
abstract class MapTilesManager<T> implements IRequestCallback<T> {
	/** 所有者 */
	protected ITiledLayer _Owner;

	/** 内存缓存管理器 */
	protected MapTilesMemoryCache<T> _MemoryCache;
	/**
	 * 以文件形式缓存的管理器
	 */
	protected MapTilesStorageCache _StorageCache;
	/**
	 * 地图瓦片请求器
	 */
	private MapTileUrlLoader<T>[] _TileLoader;
	/**
	 * 暂停搜索线程
	 */
	protected volatile boolean _IsStop = false;
	/** 已经发出请求,但没有收到请求结果的请求URL */
	private final ConcurrentHashMap<String, Boolean> _Pending = new ConcurrentHashMap<String, Boolean>();
	/** 已失败的请求重试次数 */
	private final ConcurrentHashMap<String, Integer> _RetryTimes = new ConcurrentHashMap<String, Integer>();
	/** 已经判定为死的请求 */
	private final ConcurrentHashMap<String, Boolean> _DeadRequest = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Holds one lock object per tile key, so concurrent requests for the same tile read the disk
	 * once; an entry is removed only when a waiting thread finds the tile already in memory.
	 */
	private ConcurrentHashMap<String, Object> _ReadDiskLocks = new ConcurrentHashMap<String, Object>();

	private IRequestTileListener _RequestTileListener;

	private ExecutorService _ListenerService;

	private String _CacheDirName;

	public MapTilesManager(ITiledLayer owner, int loaderCount,
			String cacheDirName) {
		_Owner = owner;
		_CacheDirName = cacheDirName;
		_MemoryCache = new MapTilesMemoryCache<T>(owner);
		_StorageCache = new MapTilesStorageCache();
		// The slots stay null until start fills them; the other methods index them directly.
		_TileLoader = new MapTileUrlLoader[loaderCount];
	}

	/**
	 * Replaces only loader threads that are missing or dead, and recreates the listener executor
	 * after it has been shut down, so start can follow pause. Requests left pending with the old
	 * loaders are forgotten, so they are made again.
	 */
	void start() {
		_Pending.clear();
		int len = _TileLoader.length;
		for (int i = 0; i < len; i++) {
			if (_TileLoader[i] == null || !_TileLoader[i].isAlive()) {
				_TileLoader[i] = new MapTileUrlLoader<T>(_Owner, "LoaderThread"
						+ i, this);
				_TileLoader[i].start();
			}
		}

		if (_ListenerService == null || _ListenerService.isShutdown()) {
			_ListenerService = Executors
					.newSingleThreadExecutor(new ThreadFactory() {
						@Override
						public Thread newThread(Runnable r) {
							Thread thread = new Thread(r, "Listener - Thread");
							// The listener thread runs one step below normal priority.
							thread.setPriority(Thread.NORM_PRIORITY - 1);
							return thread;
						}
					});
		}
	}

	void pause() {
		// Pausing shuts down the executor and loaders and empties both caches; a later start
		// replaces the dead loaders and the executor.
		this.destroy();
	}

	/**
	 * Stops requests first so that loaders do not refill the caches while they are cleared, then
	 * starts them again for the new folder.
	 */
	void setCacheFolder(String cacheDirName) {
		this.stopAllRequestTile();
		_CacheDirName = cacheDirName;
		_StorageCache.clear();
		_MemoryCache.clear();
		_Pending.clear();
		_DeadRequest.clear();
		_RetryTimes.clear();
		this.startAllRequestTile();
	}

	void setRequestTileListener(IRequestTileListener listener) {
		_RequestTileListener = listener;
	}

	void setCacheCount(int count) {
		this._MemoryCache.setCacheCount(count);
	}

	int getCacheCount() {
		return this._MemoryCache.getCacheCount();
	}

	public Boolean inMemory(int level, int col, int row) {
		// The memory cache keys tiles under the cache folder too, as requestTile does.
		return this._MemoryCache.readData(_CacheDirName + "/" + level + "/" + col + "/" + row) != null;
	}

	void stopAllRequestTile() {
		// While this flag is set, a tile missing from disk is not queued, so requestTile returns
		// null for it.
		this._IsStop = true;
		for (int i = 0; i < this._TileLoader.length; i++) {
			Handler handler = this._TileLoader[i].LoadHandler;
			if (handler != null) {
				// Every load is sent with what 0, so this drops all queued loads that have not
				// started.
				handler.removeMessages(0);
			}
		}
		// Cleared so the dropped tiles can be queued again after startAllRequestTile.
		_Pending.clear();
	}

	void startAllRequestTile() {
		this._IsStop = false;
	}

	/**
	 * 请求图块瓦瓦片
	 * 
	 * @param level
	 *            瓦片级别
	 * @param col
	 * @param row
	 * @return
	 */
	public T requestTile(final int level, final int col, final int row) {
		if (_RequestTileListener != null) {
			// The time is taken on the calling thread, so the listener gets the moment of the
			// request, not the moment its task runs.
			final long time = AnimationUtils.currentAnimationTimeMillis();
			if (!_ListenerService.isShutdown()) {
				try {
					_ListenerService.execute(new Runnable() {
						@Override
						public void run() {
							// The listener is skipped if the tile has become invalid by the time
							// the task runs.
							if (_Owner.tileIsInvalid(level, col, row)) {
								return;
							}
							_RequestTileListener.requestTile(level, col, row,
									time);
						}
					});
				} catch (Exception ex) {
					// execute can still reject the task if the executor shuts down after the
					// check; the request goes on regardless.
					ex.printStackTrace();
				}
			}
		}

		// Prefixing the cache folder keeps tiles of different folders apart in the memory cache
		// and the request maps.
		String key = _CacheDirName + "/" + level + "/" + col + "/" + row;
		// A dead tile returns null without a disk or network attempt until setCacheFolder clears
		// the map.
		if (this._DeadRequest.containsKey(key)) {
			return null;
		}
		T mapTile = this._MemoryCache.readData(key);
		if (mapTile == null) {
			Object locker;
			try {
				if ((locker = _ReadDiskLocks.get(key)) == null) {
					locker = new Object();
					// putIfAbsent makes every thread end up with the same lock: a thread that
					// loses the race adopts the winner's object.
					Object oldLock = _ReadDiskLocks.putIfAbsent(key, locker);
					if (oldLock != null) {
						locker = oldLock;
					}
				}
				synchronized (locker) {
					// Checked again under the lock because another thread may have loaded the tile
					// while this one waited.
					mapTile = this._MemoryCache.readData(key);
					if (mapTile != null) {
						_ReadDiskLocks.remove(key);
						return mapTile;
					}
					byte[] data = readDiskData(_CacheDirName, level, col, row);
					if (data == null) {
						if (_IsStop) {
							return null;
						}

						MapTile<T> tile = new MapTile<T>(_CacheDirName, level,
								col, row);
						// Only one load per tile is queued until a callback removes its pending
						// entry.
						if (_Pending.containsKey(tile.getKey())) {
							return null;
						}
						_Pending.put(tile.getKey(), false);
						// Spreads tiles over loaders by col + row; for example, col 3, row 4 with
						// two loaders gives 7 % 2 = 1, and col -5, row 2 gives 3 % 2 = 1.
						int loaderIndex = Math.abs(col + row) % _TileLoader.length;
						Handler loadHandler = _TileLoader[loaderIndex].LoadHandler;

						// 等待加载线程创建好Handler
						while (loadHandler == null) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							loadHandler = _TileLoader[loaderIndex].LoadHandler;
						}
						Message msg = loadHandler.obtainMessage(0, tile);
						loadHandler.sendMessage(msg);
						// The tile later arrives through onSucceeded, which caches it and
						// refreshes the map.
						return null;
					}

					try {
						// firstTime is false for bytes read from disk and true for bytes fresh
						// from a loader.
						T realData = ConvertTo(data, _CacheDirName, level, col,
								row, false);
						if (realData == null) {
							// Bytes that decode to null are deleted, so the next request for the
							// tile goes to the network.
							deleteDiskData(_CacheDirName, level, col, row);
							return null;
						}
						_MemoryCache.SaveData(realData, _CacheDirName, level,
								col, row);
						return realData;
					} catch (Exception ex) {
						// 解析失败，删除磁盘上的数据
						deleteDiskData(_CacheDirName, level, col, row);
						ex.printStackTrace();
						return null;
					}
				}
			} catch (IOException e) {
				// 读取磁盘失败，删除磁盘上的数据，下一次请求从网络获取
				deleteDiskData(_CacheDirName, level, col, row);
				e.printStackTrace();
			}
		}
		// Reached on a memory hit, or with null after a disk read error.
		return mapTile;
	}

	public void destroy() {
		if (!_ListenerService.isShutdown()) {
			_ListenerService.shutdown();
		}

		for (int i = 0; i < this._TileLoader.length; i++) {
			this._TileLoader[i].destroy();
		}
		this._StorageCache.clear();
		this._MemoryCache.clear();
	}

	@Override
	public void onCompleted(String sign) {
		_Pending.remove(sign);
	}

	@Override
	public void onFailed(MapTile<T> tile, int resultCode) {
		// A result code of 0 marks the tile dead at once, with no retry.
		if (resultCode == 0) {
			_DeadRequest.put(tile.getKey(), false);
		} else {
			int times = 1;
			if (_RetryTimes.containsKey(tile.getKey())) {
				times = _RetryTimes.get(tile.getKey()) + 1;
				_RetryTimes.remove(tile.getKey());
			}
			// The count reaches 5 on the fifth failure, so a tile is reloaded after each of its
			// first four failures; a tile that became invalid is neither retried nor marked dead,
			// and its count starts over on a later request.
			if (times < 5 && !_Owner.tileIsInvalid(tile.getLevel(), tile.getCol(), tile.getRow())) {
				_RetryTimes.put(tile.getKey(), times);
				Handler loadHandler = _TileLoader[Math.abs(tile.getCol()
						+ tile.getRow()) % _TileLoader.length].LoadHandler;
				Message msg = loadHandler.obtainMessage(0, tile);
				loadHandler.sendMessage(msg);
			}
			if (times >= 5) {
				_DeadRequest.put(tile.getKey(), false);
			}
		}

		// The pending entry goes in every case, even when the tile was queued again above.
		_Pending.remove(tile.getKey());
	}

	@Override
	public void onSucceeded(MapTile<T> tile, byte[] result) {
		// An invalid tile is not decoded or cached, but its bytes are still saved to disk below.
		if (!_Owner.tileIsInvalid(tile.getLevel(), tile.getCol(), tile.getRow())) {
			tile.Data = ConvertTo(result, tile.getPath(), tile.getLevel(), tile.getCol(),
					tile.getRow(), true);
			if (tile.Data == null) {
				// Bytes that fail to decode are neither cached nor saved.
				_Pending.remove(tile.getKey());
				return;
			}
			this._MemoryCache.SaveData(tile);
		}
		// Assumes the owner is a Layer; the redraw is skipped while the map is zooming.
		MapOpConstant state = ((Layer)_Owner)._Map.getMapState();
		if (_Owner.isInScreen(tile.getLevel(), tile.getCol(), tile.getRow()) && state != MapOpConstant.ZOOM) {
			int[] args = _Owner.toPixelsLvClRw(tile.getLevel(),tile.getCol(),tile.getRow());
			((Layer)_Owner)._Map.refresh((Layer)_Owner, args[0], args[1], args[2]);
			((Layer)_Owner)._Dirty = true;
		}
		try {
			// Raw bytes are stored under path/level/col with the row as file name; a write error
			// is only logged.
			saveDiskData(result, tile, tile.getPath() + "/" + tile.getLevel()
					+ "/" + tile.getCol(), String.valueOf(tile.getRow()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		_Pending.remove(tile.getKey());
	}

	/**
	 * Returning null marks the data as unusable: disk copies are then deleted and network results
	 * dropped.
	 */
	protected abstract T ConvertTo(byte[] data, String tilePath, int level,
			int col, int row, boolean firstTime);

	protected abstract void saveDiskData(byte[] data,
			MapTile<T> tile, String tileDir,
			String tileName) throws IOException;

	protected abstract byte[] readDiskData(String cacheDirName, int level,
			int col, int row) throws IOException;

	protected abstract void deleteDiskData(String cacheDirName, int level,
			int col, int row);

	protected abstract T getNullData();

}
