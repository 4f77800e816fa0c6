package cn.o.android.map.Interface;

/**
 * @details 序列化接口
 */
public interface IOSerializable {

    /**
     * 获取该对象序列化数据长度
     * @return 返回序列化的对象占用的存储空间长度
     */
    int getSerialLength();

    /**
     * 将该对象存入Byte数组中
     * @param datas : 需要存放数据的byte数组
     * @param offset : 存放数据的起始位置
     * @return 返回新的起始处
     */
    int save(byte[] datas, int offset);

    /**
     * 将该对象从datas读取
     * @param datas : 含有该对象二进制数据的byte数组
     * @param offset : 该对象的二进制数据的起始位于byte数组位置
     * @return 返回读完该对象后byte数组的新起始位置
     */
    int read(byte[] datas, int offset);

}
