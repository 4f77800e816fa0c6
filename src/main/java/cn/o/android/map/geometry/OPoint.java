/*
 * Holds one coordinate pair, converts it to screen pixels for drawing, and reads and writes it as
 * 8 bytes. Projection to pixel space depends on the spatial reference and level. getDrawGeo
 * therefore caches that result per reference ID and level, then applies the current center, matrix
 * and view size on each call. Setting X or Y clears both that cache and the cached envelope, and
 * read and setEmpty go through these setters. The point's byte form carries no type marker; the
 * containers write their own marker and count.
 */
package cn.o.android.map.geometry;

import android.graphics.Matrix;

import cn.o.android.map.MapView;
import cn.o.android.map.TiledLayer;
import cn.o.android.utils.ProjConvert;

import java.util.HashMap;

/**
 * @details 空间几何结构类。
 */

final public class OPoint implements IGeometry {
    private static final long serialVersionUID = 2L;


    /**
     * NaN in both fields marks an empty point, which is the state after the no-argument
     * constructor.
     */
    private float _X = Float.NaN;
    private float _Y = Float.NaN;

    /**
     * Cached bounds, cleared by setX and setY.
     */
    private Envelope _Extent = null;

    // 按空间参考与级别缓存的像素坐标
    private HashMap<String, OPoint> _Cache;

    public OPoint() {
    }

    public OPoint(float x, float y) {

    	
        this._X = x;
        this._Y = y;
    }

    public void setX(float x) {
    	
        this._X = x;
        
        // The cache is created lazily in getDrawGeo, so it may still be null here.
        if (_Cache != null)
            _Cache.clear();
        _Extent = null;
    }

    public void setY(float y) {
        this._Y = y;
        
        if (_Cache != null)
            _Cache.clear();
        _Extent = null;
    }

    public float getX() {

        return this._X;
    }

    public float getY() {
        return this._Y;
    }


    @Override
    public final void setEmpty() {
        // setX and setY clear the cached pixels and extent too.
        setX(Float.NaN);
        setY(Float.NaN);
    }


    /**
     * 获取地理范围。
     */
    @Override
    public final Envelope getExtent() {

        Envelope ev = _Extent;

        if (ev == null) {
            // A point's extent is a zero-size envelope with min and max both at the point.
            ev = new Envelope(_X, _Y, _X, _Y);
            _Extent = ev;

            return ev;
        } else
            return ev;
    }

    @Override
    public String toJson() {
        return null;
    }

    public OPoint getDrawGeo(MapView core, OPoint ppc, int level, Matrix mapmatrix) {


    	
        final SpatialReference sr = core.getSpatialReference();
 
        // The key combines the reference's ID and the level, for example "-999/5".
        final String key = sr.getID() + "/" + level;

        if (_Cache != null && _Cache.containsKey(key)) {
            // Only the projection to map pixels is cached; the screen position is worked out again
            // from the current center, matrix and view size, so panning needs no cache clearing.
            return ProjConvert.pixlesPtToScreenPt(_Cache.get(key), ppc, mapmatrix, core.getWidth(), core.getHeight());
        }
        else
        {
            OPoint pixelPt = null;

            switch (sr.getID()) {
                case SpatialReference.LOCAL_OCN: {

                    // The second argument is the number of levels minus the requested level; with
                    // 18 levels and level 5 it is 13.
                    pixelPt = ProjConvert.ocnPtToPixelsPt(this, sr.getLevels() - level);


                    break;
                }
                case SpatialReference.LOCAL_DB_09__MERCATOR:{
                	
                	TiledLayer.TileInfo tileinfo = sr.getTileInfo();
                	
                	// The level indexes the tile info's resolution table, the tile origin is the
                	// reference point, and the resolution is narrowed to float.
                	pixelPt = ProjConvert.toPixlesPt(this, (float)tileinfo.getResolutions()[level], tileinfo.Origin, null);

                	// The Y sign is flipped after projection and before caching.
                	pixelPt.setY(-pixelPt.getY());
                	
                	break;
                }
                default:
                    // Any other reference leaves pixelPt null, so nothing is cached and the method
                    // returns null.
                    break;
            }
 	
                if (pixelPt != null)
                {
                    if (_Cache == null)
                        _Cache=new HashMap<String, OPoint>(10);

                    _Cache.put(key, pixelPt);

                    return ProjConvert.pixlesPtToScreenPt(pixelPt, ppc,mapmatrix, core.getWidth(),core.getHeight());// 屏幕坐标
                }
          

            return null;
        }
    }

    //*********************IGeometry************************/
    @Override
    public int save(byte[] datas, int offset) {
    	
    	// Writes X then Y as big-endian IEEE float bits, 8 bytes with no marker, which is the
    	// fixed length getSerialLength reports.
    	int bits = Float.floatToIntBits(_X);

        //x
        for (int i = 0; i < 4; i++) {
            datas[offset++] = (byte) ((bits >> (24 - i * 8)) & 0xFF);
        }

        bits = Float.floatToIntBits(_Y);
        //y
        for (int i = 0; i < 4; i++) {
            datas[offset++] = (byte) ((bits >> (24 - i * 8)) & 0xFF);
        }

        return offset;
    }

    @Override
    public int read(byte[] datas, int offset) {
    	
        //x
        int bits = (datas[offset++] & 0xFF);
        bits = bits << 8;
        bits |= (datas[offset++] & 0xFF);
        bits = bits << 8;
        bits |= (datas[offset++] & 0xFF);
        bits = bits << 8;
        bits |= (datas[offset++] & 0xFF);
        
        
        // Set through setX and setY, so _Cache and _Extent are cleared.
        setX(Float.intBitsToFloat(bits));
        
        //y
        bits = (datas[offset++] & 0xFF);
        bits = bits << 8;
        bits |= (datas[offset++] & 0xFF);
        bits = bits << 8;
        bits |= (datas[offset++] & 0xFF);
        bits = bits << 8;
        bits |= (datas[offset++] & 0xFF);
        
        setY(Float.intBitsToFloat(bits));
        
        return offset;
    }

    @Override
    public int getSerialLength() 
    {
    	return 8;
    }

    @Override
    public void destroy() {
        // Clears only the pixel cache; the coordinates and the cached extent stay.
        if (_Cache != null)
            _Cache.clear();
    }
}
