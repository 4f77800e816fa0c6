/*
 * Holds an ordered list of OPoints as one open path, caches its bounding envelope, turns the
 * points into an android Path of screen lines, and serializes them. Every method that adds or
 * removes points, plus setEmpty and read, clears the cached extent so getExtent rebuilds it on the
 * next call. Drawing projects each point through OPoint.getDrawGeo, which keeps its own per-point
 * pixel cache. OPolyline holds its parts as these paths.
 */
package cn.o.android.map.geometry;

import android.graphics.Matrix;
import android.graphics.Path;

import cn.o.android.map.MapView;

import java.util.ArrayList;

/**
 * @details 空间几何结构类。
 */
public class OPath implements IGeometry {
    private static final long serialVersionUID = 9L;
    /**
     * Marker byte that save writes first and read requires.
     */
    private static final byte _UID = 9;

    /**
     * Cached bounds; null means it must be recomputed.
     */
    private Envelope _Extent;
    private ArrayList<OPoint> _Points;
    public OPath() {
        _Points = new ArrayList<OPoint>();
    }

    /**
     * 添加点
     * @param points : 点数组
     */
    public void addPoints( OPoint[] points) {
        // Each point is appended at the current end, so the array order is kept.
        for (OPoint pt : points) {
            this.addPoint( this._Points.size(), pt);
        }
    }

    /**
     * 添加点
     * @param pt : 点
     */
    public void addPoint(OPoint pt) {
        this.addPoint( this._Points.size(), pt);
    }

    /**
     * 添加点
     * @param index : 要加入的点索引位
     * @param pt : 点
     */
    public void addPoint(int index, OPoint pt) {
        // The point is stored as given, not copied.
        this._Points.add(index, pt);
        this._Extent=null;
    }

    public OPoint[] getPoints() {
        // Returns a new array, but the points in it are the same objects the path holds.
        return this._Points.toArray(new OPoint[0]);
    }

    /**
     * 删除点
     * @param index ： 点索引位
     */
    public void removePoint(int index) {
        _Points.remove(index);
        this._Extent=null;
    }

    public final  Envelope getExtent()
    {
        if (_Extent == null)
        {
            // Needs at least one point: get(0) throws IndexOutOfBoundsException on an empty path.
            OPoint pt = _Points.get(0);
            float xmin = pt.getX();
            float ymin = pt.getY();
            float xmax = pt.getX();
            float ymax = pt.getY();

            for (int i = 1; i < _Points.size(); i++) {
                pt = _Points.get(i);

                // The else-if is enough because min and max start equal and only move apart, so no
                // value can be both below the minimum and above the maximum. Points (1,5), (3,2)
                // and (0,4) give x 0..3 and y 2..5.
                if (pt.getX() < xmin)
                    xmin = pt.getX();
                else if (pt.getX() > xmax)
                    xmax = pt.getX();

                if (pt.getY() < ymin)
                    ymin = pt.getY();
                else if (pt.getY() > ymax)
                    ymax = pt.getY();
            }

            Envelope ev = new Envelope(xmin, ymin, xmax, ymax);
            _Extent = ev;

            return ev;
        }
        else
            return _Extent;
    }

    public Path getDrawGeo(MapView core,OPoint ppc,int level, Matrix mapmatrix)
    {
    	Path path = new Path();

        // The first point starts the path with moveTo and each later point adds a straight
        // segment; the path is never closed.
        OPoint drawpt = _Points.get(0).getDrawGeo(core,ppc,level, mapmatrix);

       path.moveTo(drawpt.getX(), drawpt.getY());
    	for (int i=1;i<_Points.size();i++)
        {
            OPoint pt = _Points.get(i);

            drawpt = pt.getDrawGeo(core,ppc,level, mapmatrix);
            path.lineTo(drawpt.getX(), drawpt.getY());
        }

        return path;
    }

    
    //*********************IGeometry************************/

    @Override
    public void setEmpty() {
       this._Points.clear();
       this._Extent=null;
    }

    @Override
    public String toJson() {
        return null;
    }

    @Override
    public int save(byte[] datas, int offset) {
        // Layout is the marker, the point count as 4 big-endian bytes, then 8 bytes per point; the
        // array must hold getSerialLength bytes from offset.
        datas[offset++] = _UID;//标识符
        final int size = _Points.size();
        //长度
        for(int i = 0;i<4;i++)
        {
            datas[offset++] = (byte) ((size >> (24 - i * 8)) & 0xFF);
        }
        for (OPoint point : _Points) {
            offset = point.save(datas, offset);
        }

        return offset;
    }

    @Override
    public int read(byte[] datas, int offset) {
        // The list is cleared before the marker is checked, so a wrong marker returns -1 and
        // leaves the path empty.
        _Points.clear();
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

        for (int i = 0; i < iSize; i++)
        {
            final OPoint point = new OPoint();
            // Each OPoint.read consumes 8 bytes and returns the offset after them.
            offset = point.read(datas, offset);

            _Points.add(point);
        }

        return offset;
    }

    @Override
    public int getSerialLength() {
        // For example, 3 points take 3*8+5 = 29 bytes.
        return _Points.size() * 8 + 5;//5为 uid+size 4byte(int)
    }

    @Override
    public void destroy()
    {

        // Clears each point's pixel cache, then empties the list.
        final int len = this._Points.size();
        for (int i = 0; i < len; i++)
            _Points.get(i).destroy();
        _Points.clear();
    }

}
