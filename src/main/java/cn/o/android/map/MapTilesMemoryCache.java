package cn.o.android.map;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class MapTilesMemoryCache<T> {
	/** 所有者 */
	private final ITiledLayer _Owner;
	/** 以HashMap形式缓存的图块 */
	private final ConcurrentHashMap<String, MapTile<T>> _TilesCache = new ConcurrentHashMap<String, MapTile<T>>();
	/** 在内存中缓存的最大瓦片数 */
	private int _MaxTileCount = 50;

	/** 回收瓦片时使用的锁 */
	private final Object _LockObj = new Object();

	private static final Object _RecycleServiceLock = new Object();

	private static ExecutorService _RecycleService;

	private final ArrayList<String> _RecycleList = new ArrayList<String>();

	static {
		if (_RecycleService == null) {
			synchronized (_RecycleServiceLock) {
				if (_RecycleService == null) {
					_RecycleService = Executors
							.newSingleThreadExecutor(new ThreadFactory() {
								@Override
								public Thread newThread(Runnable r) {
									Thread thread = new Thread(r,
											"RecycleService - Thread");
									thread.setPriority(Thread.NORM_PRIORITY - 1);
									return thread;
								}
							});
				}
			}
		}
	}

	/**
	 * 构造器
	 * 
	 * @param owner
	 *            拥用者
	 */
	public MapTilesMemoryCache (ITiledLayer owner) {
		this._Owner = owner;
	}

	/**
	 * 设置缓存瓦片的数目
	 * @param count
	 */
	void setCacheCount(int count) {
		this._MaxTileCount = count;
	}
	
	/**
	 * 获取缓存瓦片的数目
	 * @return
	 */
	int getCacheCount() {
		return this._MaxTileCount;
	}

	/**
	 * 存储瓦片数据到内存
	 * @param data 瓦片数据
	 * @param rootDir 根目录
	 * @param level 瓦片级别
	 * @param col 瓦片列
	 * @param row 瓦片行
	 * @return
	 */
	public boolean SaveData(T data, String rootDir, int level, int col, int row) {
		MapTile<T> tile = new MapTile<T>(rootDir, level, col, row);
		tile.Data = data;
		return SaveData(tile);
	}

	/**
	 * 存储瓦片数据到内存
	 * @param mapTile 瓦片
	 * @return
	 */
	public boolean SaveData(MapTile<T> mapTile) {
		// The old bitmap under the same key is recycled before it is replaced, so its pixel memory
		// is freed; the same bitmap saved again is kept.
		MapTile<T> oldTile = this._TilesCache.get(mapTile.getKey());
		if (oldTile != null) {
			T data = oldTile.Data;
			if (data instanceof Bitmap && data != mapTile.Data) {
				((Bitmap) data).recycle();
			}
		}
		_TilesCache.put(mapTile.getKey(), mapTile);
		Recycle();
		return true;
	}

	/**
	 * 判断瓦片是否缓存到内存中
	 * @param level 瓦片级别
	 * @param col 瓦片列
	 * @param row 瓦片行
	 * @return
	 */
	public boolean has(int level, int col, int row) {
		// This key lacks the folder prefix that MapTilesManager puts on its keys, so it finds only
		// tiles stored under that shorter key.
		return _TilesCache.containsKey(level + "/" + col + "/" + row);
	}

	/**
	 * 从内存中读取瓦片
	 * @param level 瓦片级别
	 * @param col 瓦片列
	 * @param row 瓦片行
	 * @return
	 */
	public T readData(int level, int col, int row) {
		MapTile<T> tile = _TilesCache.get(level + "/" + col + "/" + row);
		if (tile != null) {
			return tile.Data;
		}
		return null;
	}

	/**
	 * 从内存中读取瓦片
	 * @param key 瓦片键值
	 * @return
	 */
	public T readData(String key) {
		MapTile<T> tile = _TilesCache.get(key);
		if (tile != null) {
			return tile.Data;
		}
		return null;
	}

	/**
	 * 回收内存中不可见的瓦片
	 */
	private void Recycle() {
		// Trimming runs on one executor shared by every cache instance. So SaveData returns at
		// once, and the cache can stay over the limit until the task has run.
		_RecycleService.execute(new Runnable() {
			@Override
			public void run() {
				if (_MaxTileCount < _TilesCache.size()) {
					synchronized (_LockObj) {
						// The size is checked again under the lock because an earlier task may
						// already have trimmed the cache.
						if (_MaxTileCount < _TilesCache.size()) {
							Iterator<MapTile<T>> tiles = _TilesCache.values()
									.iterator();
							while (tiles.hasNext()) {
								MapTile<T> tile = tiles.next();
								// Only tiles the owner marks invalid are evicted. If every tile is
								// still valid, the cache stays above _MaxTileCount.
								if (tile != null
										&& _Owner.tileIsInvalid(tile.getLevel(),
												tile.getCol(), tile.getRow())) {
									_RecycleList.add(tile.getKey());
								}
							}

							// Eviction is collected first and removed afterwards, so the map is
							// not changed while it is being iterated.
							for (int i = 0; i < _RecycleList.size(); i++) {
								try {
									MapTile<T> tile = _TilesCache
											.remove(_RecycleList.get(i));
									if (tile != null) {
										T data = tile.Data;
										if (data instanceof Bitmap) {
											((Bitmap) data).recycle();
										}
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							_RecycleList.clear();
						}
					}
				}
			}
		});
	}

	/**
	 * 清空内存缓存中瓦片
	 */
	public void clear() {
		// Each bitmap is recycled before the map is cleared, so holders of these tiles must not
		// draw them afterwards.
		for (MapTile<T> tile : _TilesCache.values()) {
			// 对该数据进行清理
			if (tile != null) {
				T data = tile.Data;
				if (data instanceof Bitmap) {
					((Bitmap) data).recycle();
				}
			}
		}
		_TilesCache.clear();
		System.gc();
	}

}
