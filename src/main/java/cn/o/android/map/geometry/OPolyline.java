/*
 * Holds a line made of one or more OPath parts, derives a cached bounding envelope from them, and
 * turns each part into a drawable android Path. Point-adding methods either name a part or act on
 * the last one, and each clears the cached extent. Bounds and rendering both go through OPath, so
 * the pixel caches inside each OPoint are reused.
 */
package cn.o.android.map.geometry;

import android.graphics.Matrix;
import android.graphics.Path;

import cn.o.android.map.MapView;

import java.util.ArrayList;

/**
 * @details 线几何结构类。
 */

public class OPolyline implements IGeometry {
    private static final long serialVersionUID =5L;

    /**
     * Cached bounds; null means recompute.
     */
    private Envelope _Extent = null;

    /**
     * Parts in insertion order; getDrawGeo returns paths in this order.
     */
    private ArrayList<OPath> _Paths;

    public OPolyline() {
        _Paths = new ArrayList<OPath>();
    }

    /**
     * The path is stored as given; _Extent starts null, so the first getExtent call computes it.
     */
    public OPolyline(OPath path) {
        _Paths = new ArrayList<OPath>();

        _Paths.add(path);
    }

    /**
     * 生成一个线
     *
     * @param pts 点坐标
     */
    public OPolyline(OPoint[] pts) {
        _Paths = new ArrayList<OPath>();
        // Each array passed to addPoints becomes a new part, so calling it twice gives two
        // separate lines.
        this.addPoints(pts);
    }

    /**
     * 添加线的点坐标集合
     *
     * @param pts : 点坐标
     */
    public void addPoints(OPoint[] pts) {
        OPath path = new OPath();
        path.addPoints(pts);

        this.addPath(path);
    }

    /**
     * 添加线对象
     *
     * @param path : 线对象
     */
    public void addPath(OPath path) {
        this._Paths.add(path);
        this._Extent = null;
    }

    /**
     * 添加点
     *
     * @param partIndex 要加入的子线索引位
     * @param index     要加入的点索引位
     * @param pt        要加入的点
     */
    public void addPoint(int partIndex, int index, OPoint pt) {
        this._Paths.get(partIndex).addPoint(index, pt);
        this._Extent = null;
    }

    /**
     * 添加点
     *
     * @param index : 要加入的点索引位
     * @param pt    ： 要加入的点
     */
    public void addPoint(int index, OPoint pt) {
        // Acts on the last part; with no parts, get(-1) throws IndexOutOfBoundsException.
        this._Paths.get(this._Paths.size() - 1).addPoint(index, pt);
        this._Extent = null;
    }

    /**
     * 添加点
     *
     * @param pt ： 要加入的点
     */
    public void addPoint(OPoint pt) {
        this._Paths.get(this._Paths.size() - 1).addPoint(pt);
        this._Extent = null;
    }


    public OPath[] getPaths() {
        // Returns a new array holding the same OPath objects.
        return this._Paths.toArray(new OPath[0]);
    }

    /**
     * 获取地理范围。
     */

    @Override
    public final Envelope getExtent() {
        if (_Extent == null) {


            // Starts inverted at the float extremes and each part's envelope widens it; a line
            // with no parts returns min Float.MAX_VALUE and max -Float.MAX_VALUE. Parts spanning y
            // -1..3 and 2..6 give y -1..6.
            float xmin = Float.MAX_VALUE,ymin = Float.MAX_VALUE,xmax = -Float.MAX_VALUE,ymax=-Float.MAX_VALUE;

            for (OPath path : _Paths) {
                // Each part needs at least one point, because OPath.getExtent reads its first
                // point.
                Envelope ev = path.getExtent();

                if (ev.getXMin() < xmin) {
                    xmin = ev.getXMin();

                }
                if (ev.getXMax() > xmax) {
                    xmax = ev.getXMax();

                }
                if (ev.getYMin() < ymin) {
                    ymin = ev.getYMin();

                }
                if (ev.getYMax() > ymax) {
                    ymax = ev.getYMax();

                }
            }

            Envelope ev = new Envelope(xmin, ymin, xmax, ymax);

            _Extent = ev;
            return ev;
        } else
            return _Extent;
    }

    @Override
    public void setEmpty() {
        this._Paths.clear();
        _Extent = null;
    }

    @Override
    public String toJson() {
        return null;
    }

    public Path[] getDrawGeo(MapView core, OPoint ppc, int level, Matrix mapmatrix) {
        // One Path per part; parts are not joined, so each draws as its own open line.
        Path[] paths = new Path[_Paths.size()];

        for (int i = 0; i < this._Paths.size(); i++)
            paths[i] = this._Paths.get(i).getDrawGeo(core, ppc, level, mapmatrix);

        return paths;
    }



    //*********************IGeometry************************/

    @Override
    public int save(byte[] datas, int offset) {
        return 0;
    }

    @Override
    public int read(byte[] datas, int offset) {
        return 0;
    }

    @Override
    public int getSerialLength() {
        return 0;
    }

    @Override
    public void destroy() {
        // Destroys each part's points, then empties the list of parts.
        final int len = this._Paths.size();
        for (int i = 0; i < len; i++)
            this._Paths.get(i).destroy();
        _Paths.clear();
    }

}
