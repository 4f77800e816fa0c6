/*
 * Holds a polygon as a list of Ring objects, each built from points or added whole. From those
 * rings it derives bounds, a point-in-polygon test, drawable paths and a byte form. The bounding
 * envelope is cached, and setEmpty, read and the adding methods clear it. The point-adding
 * overloads without a ring index go to the last ring, so a ring must exist first, for example from
 * a constructor or addPoints. Serialization writes a marker and ring count, then hands each ring's
 * bytes to Ring.save and Ring.read.
 */
package cn.o.android.map.geometry;

import android.graphics.Matrix;
import android.graphics.Path;

import cn.o.android.map.MapView;

import java.util.ArrayList;

/**
 * @details 面几何结构类。
 */
final public class OPolygon implements IGeometry {
    private static final long serialVersionUID = 3L;
    /**
     * Marker byte that save writes first and read requires.
     */
    private static final byte _UID = 3;

    /**
     * Cached bounds; null means recompute. Changes made on a Ring returned by getRings are not
     * detected.
     */
    private Envelope _Extent = null;
    private ArrayList<Ring> _Rings = new ArrayList<Ring>();

    public Ring[] getRings() {
        // Returns a new array holding the same Ring objects.
        return this._Rings.toArray(new Ring[0]);
    }

    public OPolygon() {
    }

    public OPolygon(Ring ring) {
        _Rings.add(ring);
    }

    /**
     * 创建一个新面。
     *
     * @param pts 点集合。
     */
    public OPolygon(OPoint[] pts) {
        // Builds one ring from the given points.
        this.addPoints(pts);
    }

    public void setEmpty() {
        this._Rings.clear();
        _Extent = null;
    }

    /**
     * 添加面的点坐标集合。
     * 会用这些点生成一个新环。
     *
     * @param pts : 点坐标
     */
    public void addPoints(OPoint[] pts) {
        Ring ring = new Ring();
        ring.addPoints(pts);
        this.addRing(ring);
    }

    /**
     * 添加环形 。
     *
     * @param ring : 环形
     */

    public void addRing(Ring ring) {
        this._Rings.add(ring);
        _Extent = null;
    }

    /**
     * 添加点。
     *
     * @param ringIndex ： 要加入的环索引位。
     * @param index     ： 要加入的点索引位。
     * @param pt        ： 要加入的点。
     */
    public void addPoint(int ringIndex, int index, OPoint pt) {
        // A ringIndex out of range throws IndexOutOfBoundsException from ArrayList.get.
        this._Rings.get(ringIndex).addPoint(index, pt);
        _Extent = null;
    }

    /**
     * 添加点。
     *
     * @param index ： 要加入的点索引位。
     * @param pt    ： 要加入的点。
     */
    public void addPoint(int index, OPoint pt) {
        // Targets the last ring; with no rings, size()-1 is -1 and get throws
        // IndexOutOfBoundsException.
        this._Rings.get(this._Rings.size() - 1).addPoint(index, pt);

        _Extent = null;
    }

    /**
     * 添加点。
     *
     * @param pt ： 要加入的点。
     */
    public void addPoint(OPoint pt) {
        this._Rings.get(this._Rings.size() - 1).addPoint(pt);

        _Extent = null;
    }

    @Override
    public final Envelope getExtent() {

        if (_Extent == null) {


            // Seeds the bounds with the largest float and its negative so the first ring replaces
            // them; with no rings the result stays inverted, with min Float.MAX_VALUE and max
            // -Float.MAX_VALUE.
            float xmin = Float.MAX_VALUE,ymin= Float.MAX_VALUE,xmax = -Float.MAX_VALUE,ymax=-Float.MAX_VALUE;

            for (Ring ring : this._Rings) {
                Envelope ev = ring.getExtent();

                // Each bound is compared on its own because different rings widen different sides;
                // rings spanning x 0..4 and 2..9 give x 0..9.
                if (ev.getXMin() < xmin)
                    xmin = ev.getXMin();
                if (ev.getXMax() > xmax)
                    xmax = ev.getXMax();

                if (ev.getYMin() < ymin)
                    ymin = ev.getYMin();
                if (ev.getYMax() > ymax)
                    ymax = ev.getYMax();
            }

            Envelope ev = new Envelope(xmin, ymin, xmax, ymax);

            _Extent = ev;
            return ev;
        } else
            return _Extent;
    }

    public Boolean InPolygon(OPoint pt)
    {
        // Inside when an odd number of rings hold the point: within the outline and in no hole
        // (or on an island in a hole). A polygon with no rings gives false.
        int count = 0;
        for (Ring ring : this._Rings)
            if (ring.InRing(pt)) count++;
        return count % 2 == 1;
    }

    @Override
    public String toJson() {
        return null;
    }

    public Path[] getDrawGeo(MapView core, OPoint ppc, int level, Matrix mapmatrix) {
        // Builds one Path per ring, in ring order, and projects each ring separately.
        Path[] paths = new Path[this._Rings.size()];

        for (int i = 0; i < this._Rings.size(); i++)
            paths[i] = this._Rings.get(i).getDrawGeo(core,ppc, level, mapmatrix);

        return paths;
    }

    //*********************IGeometry************************/

    @Override
    public int save(byte[] datas, int offset) {
        // Layout is the marker, the ring count as 4 big-endian bytes, then each ring's bytes as
        // written by Ring.save.
        datas[offset++] = _UID;//标识符

        //长度
        final int size = _Rings.size();

        for (int i = 0; i < 4; i++) {
            datas[offset++] = (byte) ((size >> (24 - i * 8)) & 0xFF);
        }

        for (Ring ring : _Rings) {

            offset = ring.save(datas, offset);
        }

        return offset;
    }

    @Override
    public int read(byte[] datas, int offset) {
        // Rings are cleared before the marker check, so a wrong marker returns -1 with the polygon
        // empty.
        _Rings.clear();
        _Extent = null;

        int uid = datas[offset++];
        if (_UID != uid)
            return -1;

        //长度
        int iSize = (datas[offset++] & 0xFF);
        iSize = iSize << 8;
        iSize |= (datas[offset++] & 0xFF);
        iSize = iSize << 8;
        iSize |= (datas[offset++] & 0xFF);
        iSize = iSize << 8;
        iSize |= (datas[offset++] & 0xFF);

        for (int i = 0; i < iSize; i++) {
            final Ring ring = new Ring();
            // Each ring reads from where the previous one stopped and returns the next offset.
            offset = ring.read(datas, offset);

            _Rings.add(ring);
        }

        return offset;
    }

    @Override
    public int getSerialLength() {
        int datalen = 0;

        for (Ring ring : _Rings) {
            datalen += ring.getSerialLength();
        }

        // The 5 extra bytes are the marker and the 4-byte count; if two rings each report 29
        // bytes, the total is 63.
        return datalen + 5;
    }

    @Override
    public void destroy() {
        // Destroys every ring and then empties the list.
        final int len = this._Rings.size();
        for (int i = 0; i < len; i++)
            this._Rings.get(i).destroy();
        _Rings.clear();
    }

}
