/*
 * Holds an axis-aligned rectangle as four float bounds, tests whether it overlaps the map view,
 * and writes itself to a byte array and reads itself back. NaN in every bound marks an empty
 * envelope, both as the field default and after setEmpty. The geometry classes hand out instances
 * from getExtent. The screen test projects two corners through OPoint.getDrawGeo, using the view's
 * spatial reference, center, level and matrix.
 */
package cn.o.android.map.geometry;

import android.graphics.Matrix;

import cn.o.android.map.MapView;

/**
 * @details 空间几何结构类。
 * 此类型提供了一个由坐标输入或使用点边界创建的矩形的呈现。
 *
 */

public final class Envelope implements IGeometry {
    private static final long serialVersionUID = 4L;
    /**
     * Type marker that save writes as the first byte and read checks.
     */
    private static final byte _UID = 4;

    private float _Xmin = Float.NaN;
    private float _Xmax = Float.NaN;
    private float _Ymin = Float.NaN;
    private float _Ymax = Float.NaN;

    /**
     * Arguments come in the order xmin, ymin, xmax, ymax, and nothing checks that each min is
     * below its max.
     */
    public Envelope(float xmin,float ymin,float xmax,float ymax)
    {
        _Xmin = xmin;
        _Xmax = xmax;

        _Ymin = ymin;
        _Ymax = ymax;
    }

    public final float getXMin() {
        return _Xmin;
    }

    public final float getYMin() {
        return _Ymin;
    }

    public final float getXMax() {
        return _Xmax;
    }

    public final float getYMax() {
        return _Ymax;
    }

    public final void setXMin(final float val)
    {
        _Xmin = val;
    }

    public final void setYMin(final float val)
    {
        _Ymin = val;
    }

    public final void setXMax(final float val)
    {
        _Xmax = val;
    }

    public final void setYMax(final float val)
    {
        _Ymax = val;
    }

    /**
     * Each corner getter builds a new OPoint, so changing that point does not change the envelope.
     */
    public OPoint getLowerLeft()
    {
        return   new OPoint(_Xmin,_Ymin);
    }

    public OPoint getLowerRight()
    {
        return  new OPoint(_Xmax,_Ymin);
    }

    public OPoint getUpperLeft()
    {
        return   new OPoint(_Xmin,_Ymax);
    }

    public OPoint getUpperRight()
    {
        return  new OPoint(_Xmax,_Ymax);
    }


    @Override
    public final void setEmpty() {
        _Xmin = Float.NaN;
        _Xmax = Float.NaN;
        _Ymin = Float.NaN;
        _Ymax = Float.NaN;
    }


    /**
     获取一个值，该值指示 Extent 相对于 MapView 的位置
     * @param core：
     * @param ppc：
     * @param level:
     * @param mapmatrix:
     @return
     */
    public boolean isInScreen(MapView core,OPoint ppc,int level, Matrix mapmatrix)
    {

        SpatialReference sr = core.getSpatialReference();

        // Only the LOCAL_OCN reference is tested; every other reference counts as on screen.
        switch (sr.getID())
        {
            case SpatialReference.LOCAL_OCN:
            {

                OPoint corner = getLowerLeft();
                corner = corner.getDrawGeo(core, ppc, level, mapmatrix);

                // Rejects the rectangle when the drawn lower-left corner lies past the right or
                // bottom edge of the view, for example x 1100 in a view 1080 wide.
                if (corner.getX() > core.getWidth() || corner.getY() > core.getHeight())
                    return false;

                corner = getUpperRight();
                corner = corner.getDrawGeo(core, ppc, level, mapmatrix);

                // Rejects it when the drawn upper-right corner is at or before the left or top
                // edge; true is returned only when both tests pass.
                if (corner.getX() <= 0.0 || corner.getY() <= 0.0)
                    return false;

                break;
            }
            default:

                break;
        }


        return true;
    }



    public boolean isInScreen(MapView core)
    {
       // Uses the view's own pixel center, level and map matrix.
       return this.isInScreen(core, core.getPixelsCenter(), core.getLevel(), core.getMapTransformation());
    }

    @Override
    public final Envelope getExtent() {
        // Returns this instance, not a copy.
        return this;
    }

    @Override
    public String toJson()
    {
        return null;
    }


    @Override
    public int save(byte[] datas, int offset) {
        // Layout is 1 marker byte, then xmin, ymin, xmax and ymax as big-endian float bits, 17
        // bytes in all, which matches getSerialLength.
        datas[offset++] = _UID;//标识符

        toByte(_Xmin,datas, offset);
        toByte(_Ymin,datas, offset += 4);

        toByte(_Xmax,datas, offset += 4);
        toByte(_Ymax,datas, offset += 4);

        // Each toByte call advances offset by 4 first, so offset points at ymax here and the
        // result is the index just after it.
        return offset + 4;
    }

    @Override
    public int read(byte[] datas, int offset) {
        int uid = datas[offset++];
        // On a wrong marker, -1 is returned and the bounds are left unchanged.
        if (_UID != uid)
            return -1;

        //x,y
        _Xmin = toFloat(datas, offset);
        _Ymin = toFloat(datas, offset += 4);

        _Xmax = toFloat(datas, offset += 4);
        _Ymax = toFloat(datas, offset += 4);

        return offset + 4;
    }

    private float toFloat(byte[] datas, int offset)
    {
        // Rebuilds the int from four big-endian bytes, masking each with 0xFF so sign extension
        // does not spill into higher bits; bytes 3F 80 00 00 give 0x3F800000, which is 1.0f.
        int i = (datas[offset++] & 0xFF);
        i = i << 8;
        i |= (datas[offset++] & 0xFF);
        i = i << 8;
        i |= (datas[offset++] & 0xFF);
        i = i << 8;
        i |= (datas[offset++] & 0xFF);

        return Float.intBitsToFloat(i);
    }

    private void toByte(float f,byte[] datas, int offset)
    {
        int i = Float.floatToIntBits(f);

        for (int j = 0; j < 4; j++) {
            // Writes the most significant byte first: j=0 shifts by 24 and j=3 shifts by 0.
            datas[offset++] = (byte) ((i >> (24 - j * 8)) & 0xFF);
        }
    }

    @Override
    public int getSerialLength() {
        return 17;
    }


    @Override
    public void destroy()
    {


    }

}
