/*
 * Holds an ordered list of points forming one ring of a polygon, plus a bounding envelope that
 * getExtent builds on demand and caches. addPoint, removePoint and setEmpty reset that cache.
 * InRing first rejects points outside the envelope. It then counts how often a horizontal ray from
 * the point toward very negative x crosses each consecutive edge. save and read use a 1-byte tag,
 * a 4-byte big-endian point count and then the points. getDrawGeo projects each point through the
 * map and joins them into an Android Path.
 */
package cn.o.android.map.geometry;

import android.graphics.Matrix;
import android.graphics.Path;

import cn.o.android.map.MapView;

import java.util.ArrayList;

/**
 * <p>
 * 多边形中的一环，可以通过多环构造一个带空洞的多边形
 * </p>
 */
public class Ring implements IGeometry {
	private static final long serialVersionUID = 10L;
	/**
	 * Tag byte that save writes first and read checks first; on a mismatch read returns -1.
	 */
	private static final byte _UID = 10;
	/**
	 * 该要素的点集合
	 */
	private ArrayList<OPoint> _Points = new ArrayList<OPoint>();

	/**
	 * 范围
	 */
	private Envelope _Extent;

	/**
	 * 批量添加点
	 * 
	 * @param points 需要添加的点坐标
	 */
	public void addPoints(OPoint[] points) {
		for (OPoint pt : points) {
			// Goes through the indexed overload at the current end, so points keep array order and
			// the cached extent is reset.
			addPoint(_Points.size(), pt);
		}
	}

	/**
	 * 向图元末尾添加一个点
	 * 
	 * @param pt 需要添加的点坐标
	 */
	public void addPoint(OPoint pt) {
		addPoint(_Points.size(), pt);
	}

	/**
	 * 向图元index位置添加一个点
	 * 
	 * @param index 待添加点的位置
	 * @param pt 需要添加的点坐标
	 */
	public void addPoint(int index, OPoint pt) {
		// ArrayList shifts later points right and throws IndexOutOfBoundsException unless 0 <=
		// index <= size.
		_Points.add(index, pt);
		_Extent = null;
	}

	/**
	 * 获取所有点的数组形式
	 * 
	 * @return 所有点的数组形式
	 */
	public OPoint[] getPoints() {
		return _Points.toArray(new OPoint[0]);
	}

	/**
	 * 获取图元的点数量
	 * 
	 * @return 图元的点数量
	 */
	public int getPointCount() {
		return _Points.size();
	}

	/**
	 * 根据索引号移除一个点
	 * 
	 * @param index 点的索引号
	 */
	public void removePoint(int index) {
		_Points.remove(index);
		_Extent = null;
	}

	/**
	 * 判定该多环是否闭合
	 * 
	 * @return true 该多环闭合,false 该多环不闭合
	 */
	public Boolean isClosed() {
		// Uses exact float equality and throws on an empty ring; a ring with one point always
		// counts as closed.
		OPoint startPt = _Points.get(0);
		OPoint endPt = _Points.get(_Points.size() - 1);
		if (startPt.getX() == endPt.getX() && startPt.getY() == endPt.getY()) {
			return true;
		}
		return false;
	}

	/**
	 * 让该多环闭合
	 */
	public void makeClose() {
		if (!isClosed()) {
			OPoint startPt = _Points.get(0);
			// Appends a new point copying the first point's coordinates rather than the same
			// object. _Extent need not be reset, because a repeated point cannot widen the
			// envelope.
			_Points.add(new OPoint(startPt.getX(), startPt.getY()));
		}
	}

	/**
	 * 清空所有点
	 */
	@Override
	public final void setEmpty() {
		_Points.clear();
		_Extent = null;
	}

	/**
	 * 获取该多环的范围
	 */
	@Override
	public final Envelope getExtent() {
		if (_Extent == null) {
			// An empty ring throws here, and the result is cached until the points change.
			OPoint startPt = _Points.get(0);
			float xmin = startPt.getX();
			float ymin = startPt.getY();
			float xmax = startPt.getX();
			float ymax = startPt.getY();
			OPoint pt;
			// Min and max start equal, so a value below the minimum can never also exceed the
			// maximum. That is why else-if is enough. Example: (0,0),(3,-1),(-2,4) gives xmin -2,
			// ymin -1, xmax 3, ymax 4.
			for (int i = 1; i < _Points.size(); i++) {
				pt = _Points.get(i);
				if (pt.getX() < xmin) {
					xmin = pt.getX();
				} else if (pt.getX() > xmax) {
					xmax = pt.getX();
				}
				if (pt.getY() < ymin) {
					ymin = pt.getY();
				} else if (pt.getY() > ymax) {
					ymax = pt.getY();
				}
			}
			Envelope extent = new Envelope(xmin, ymin, xmax, ymax);
			_Extent = extent;
			return extent;
		} else {
			return _Extent;
		}
	}

	/**
	 * 判定一个点是否在范围中
	 * 
	 * @param point
	 * @return true,点位于范围中;false,点位于范围外
	 */
	public boolean InExtent(OPoint point) {
		Envelope extent = getExtent();
		// The bounds are inclusive, so a point exactly on the envelope edge counts as inside.
		if (point.getX() < extent.getXMin() || point.getX() > extent.getXMax() || point.getY() < extent.getYMin() || point.getY() > extent.getYMax()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 判定一个点是否在一个多环中
	 * 
	 * @param point 点
	 * @return true,点位于范围中;false,点位于范围外
	 */
	public boolean InRing(OPoint point) {
		// This cheap envelope test runs first; through getExtent it throws on an empty ring.
		if (false == InExtent(point)) {
			return false;
		}
		float eps = (float) 1e-9;
		int ptCount = _Points.size();
		int count = 0;
		OPoint linePt1 = point;
		// Makes the ray a long segment from the point to x = -1e10 at the same y, so isIntersect
		// can test it like any edge.
		OPoint linePt2 = new OPoint(-1e10f, point.getY());

		// Only consecutive pairs are tested, so the edge from the last point back to the first
		// counts only if the ring repeats its first point (see makeClose).
		for (int i = 0; i < ptCount - 1; i++) {
			OPoint sidePt1 = _Points.get(i);
			OPoint sidePt2 = _Points.get(i + 1);

			if (isOnline(point, sidePt1, sidePt2)) {
				return true;// 如果点在边界就认为在polygon内
			}
			// 如果边是水平的
			if (Math.abs(sidePt1.getY() - sidePt2.getY()) < eps) {
				continue;
			} else if (isOnline(sidePt1, linePt1, linePt2)) {
				if (sidePt1.getY() > sidePt2.getY()) {
					count++;
				}
			} else if (isOnline(sidePt2, linePt1, linePt2)) {
				if (sidePt2.getY() > sidePt1.getY()) {
					count++;
				}
			} else if (isIntersect(linePt1, linePt2, sidePt1, sidePt2)) {
				count++;
			}
		}
		// Example: for the square (0,0),(4,0),(4,4),(0,4),(0,0) and point (2,2), only the edge
		// (0,4)-(0,0) crosses the ray. The count is 1, so the point is inside.
		if (count % 2 == 1) { // 单边交点为偶数，点在多边形之外 ---射线与多边形的交点为0
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when the three points are collinear within eps and pt lies within the segment's
	 * bounding box, that is, each coordinate difference product is <= 0.
	 */
	private static boolean isOnline(OPoint pt, OPoint linePt1, OPoint linePt2) {
		double eps = 1e-9;

		if (Math.abs(Multiply(linePt1, linePt2, pt)) < eps && ((pt.getX() - linePt1.getX()) * (pt.getX() - linePt2.getX()) <= 0 && (pt.getY() - linePt1.getY()) * (pt.getY() - linePt2.getY()) <= 0)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Cross product of (p1 - p0) and (p2 - p0); its sign tells which side p0 is on and zero means
	 * collinear. Example: p0 (0,0), p1 (1,0), p2 (0,1) gives 1.
	 */
	private static double Multiply(OPoint p1, OPoint p2, OPoint p0) {
		return ((p1.getX() - p0.getX()) * (p2.getY() - p0.getY()) - (p2.getX() - p0.getX()) * (p1.getY() - p0.getY()));
	}

	/**
	 * 判断两线段是否相交
	 * 
	 * @param line1Pt1
	 * @param line1Pt2
	 * @param line2Pt1
	 * @param line2Pt2
	 * @return
	 */
	private static boolean isIntersect(OPoint line1Pt1, OPoint line1Pt2, OPoint line2Pt1, OPoint line2Pt2) {
		// First tests whether the two bounding boxes overlap, then checks with cross products that
		// each segment straddles the other. The >= 0 comparisons let segments that merely touch
		// count as intersecting.
		if ((Math.max(line1Pt1.getX(), line1Pt2.getX()) >= Math.min(line2Pt1.getX(), line2Pt2.getX())) && (Math.max(line2Pt1.getX(), line2Pt2.getX()) >= Math.min(line1Pt1.getX(), line1Pt2.getX())) && (Math.max(line1Pt1.getY(), line1Pt2.getY()) >= Math.min(line2Pt1.getY(), line2Pt2.getY())) && (Math.max(line2Pt1.getY(), line2Pt2.getY()) >= Math.min(line1Pt1.getY(), line1Pt2.getY())) && (Multiply(line2Pt1, line1Pt2, line1Pt1) * Multiply(line1Pt2, line2Pt2, line1Pt1) >= 0) && (Multiply(line1Pt1, line2Pt2, line2Pt1) * Multiply(line2Pt2, line1Pt2, line2Pt1) >= 0)) {
			return true;
		}
		return false;
	}

	@Override
	public String toJson() {
		return null;
	}

	public Path getDrawGeo(MapView map, OPoint mapCenter, int level, Matrix matrix) {
		Path path = new Path();
		// Throws on an empty ring. The path is never closed with close(), so a closing side is
		// drawn only when the last point repeats the first.
		OPoint startPt = _Points.get(0).getDrawGeo(map, mapCenter, level, matrix);
		path.moveTo(startPt.getX(), startPt.getY());
		for (int i = 1; i < _Points.size(); i++) {
			OPoint pt = _Points.get(i).getDrawGeo(map, mapCenter, level, matrix);
			path.lineTo(pt.getX(), pt.getY());
		}
		return path;
	}

	@Override
	public int save(byte[] buffer, int index) {
		// Writes the point count big-endian, most significant byte first. Example: 300 points give
		// bytes 0, 0, 1, 44. The method returns the index just past the last byte written.
		buffer[index++] = _UID;
		int length = _Points.size();
		for (int i = 0; i < 4; i++) {
			buffer[index++] = (byte) ((length >> (24 - i * 8)) & 0xFF);
		}
		for (OPoint pt : _Points) {
			index = pt.save(buffer, index);
		}
		return index;
	}

	@Override
	public int read(byte[] data, int index) {
		_Points.clear();
		// The list is already cleared, so a wrong tag leaves the ring empty as well as returning
		// -1.
		if (_UID != data[index++]) {
			return -1;
		}
		// Rebuilds the big-endian count written by save; & 0xFF stops sign extension of negative
		// bytes.
		int length = ((data[index++] & 0xFF) << 24) | ((data[index++] & 0xFF) << 16) | ((data[index++] & 0xFF) << 8) | (data[index++] & 0xFF);
		for (int i = 0; i < length; i++) {
			OPoint pt = new OPoint();
			index = pt.read(data, index);
			_Points.add(pt);
		}
		return index;
	}

	@Override
	public int getSerialLength() {
		// Example: 5 points give 5*8+5 = 45.
		return _Points.size() * 8 + 5;// 8个字节表示一个点 [uid:1]+[len:4]+[n]
	}

	@Override
	public void destroy() {
		// Lets each point release itself before the list is emptied.
		int len = _Points.size();
		for (int i = 0; i < len; i++) {
			_Points.get(i).destroy();
		}
		_Points.clear();
	}
}
