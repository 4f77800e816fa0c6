package cn.o.android.map.geometry;

import cn.o.android.map.Interface.IOSerializable;

import java.io.Serializable;

/**
 * @details 空间结构接口类。
 */
public interface IGeometry extends Serializable,IOSerializable {
    /***
     * 清空图形。
     */
    void setEmpty();

    /**
     * 获取一个值，该值指示 IGeometry 的边界框。   
     * @return
     */
    Envelope getExtent();

    /**
     * Every implementation shown here returns null.
     */
    String toJson();


    /**
     * 释放图形相关资源。
     */
    void destroy();

}
