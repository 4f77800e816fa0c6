/*
 * Downloads tiles one at a time on its own Looper thread and reports each result through
 * IRequestCallback. Requests are messages with what 0 and a MapTile, and before each download the
 * owner is asked whether the tile is still wanted.
 */
package cn.o.android.map;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.o.android.io.NetworkManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 瓦片下载线程: 在自己的Looper上逐个下载瓦片, 并把结果交给IRequestCallback
 */
class MapTileUrlLoader<T> extends Thread {
	/** 所有者, 提供瓦片地址并判断瓦片是否还需要 */
	private final ITiledLayer _Owner;
	private final IRequestCallback<T> _Callback;
	private volatile boolean _IsDestroyed = false;

	/** 下载请求的Handler, 线程的Looper准备好之前为null; 消息what为0, obj为MapTile */
	volatile Handler LoadHandler;

	MapTileUrlLoader(ITiledLayer owner, String name, IRequestCallback<T> callback) {
		super(name);
		_Owner = owner;
		_Callback = callback;
	}

	@Override
	public void run() {
		Looper.prepare();
		LoadHandler = new Handler(Looper.myLooper()) {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					load((MapTile<T>) msg.obj);
				}
			}
		};
		// A destroy that arrives before the Handler exists is seen here, so the thread ends
		// without looping.
		if (_IsDestroyed) {
			return;
		}
		Looper.loop();
	}

	private void load(MapTile<T> tile) {
		// 轮到该瓦片时已不需要, 直接丢弃
		if (_Owner.tileIsInvalid(tile.getLevel(), tile.getCol(), tile.getRow())) {
			_Callback.onCompleted(tile.getKey());
			return;
		}
		try {
			// FileNotFoundException is an IOException, so its catch must stay first to give
			// failure code 0 instead of 1.
			byte[] data = NetworkManager.loadData(_Owner.getTileUrl(tile.getLevel(), tile.getCol(), tile.getRow()));
			_Callback.onSucceeded(tile, data);
		} catch (FileNotFoundException e) {
			// 服务器上没有该瓦片
			_Callback.onFailed(tile, 0);
		} catch (IOException e) {
			_Callback.onFailed(tile, 1);
		}
	}

	/**
	 * 结束线程的Looper, 线程随之结束, 之后start会新建下载线程
	 */
	void destroy() {
		_IsDestroyed = true;
		Handler handler = LoadHandler;
		if (handler != null) {
			handler.getLooper().quit();
		}
		try {
			// Waits at most half a second for the thread to end.
			join(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
