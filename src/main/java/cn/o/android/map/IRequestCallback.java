/*
 * Receives a tile request's outcome: the raw bytes on success, a code on failure, or completion by
 * key.
 */
package cn.o.android.map;

interface IRequestCallback<T> {
	public void onCompleted(String key);

	public void onFailed(MapTile<T> mapTile, int code);

	public void onSucceeded(MapTile<T> mapTile, byte[] srcData);
}
