/*
 * Notified of each tile request; HotspotLayer checks time against the animation clock.
 */
package cn.o.android.map;

interface IRequestTileListener {
	public void requestTile(int oLv, int oCol, int oRow, long time);
}
