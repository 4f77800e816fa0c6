package cn.o.android.map;

import cn.o.android.map.Interface.IOSerializable;
import cn.o.android.map.geometry.OPolygon;

/**********************************************************************************************************
 * 热点信息
 * 
 * @类名 HotspotData
 *********************************************************************************************************/
public class HotspotData extends MapTile<OPolygon> implements IOSerializable{

	/** 热点ID */
	private long _Id;
	/** 热点地名 */
	private String _Name;
	/** 数据OC最小经度 */
	private int _OcnX;
	/** 数据OC最小纬度 */
	private int _OcnY;
	
	/** Serial UID */
	private static final byte _UID = 126;
	
	public HotspotData(){
	}
	
	public HotspotData(long id, String name, OPolygon polygon, 
			int ocnX, int ocnY, String parent, int level, int col, int row){
		super(parent, level, col, row);
		
		_Id = id;
		_Name = name;
		Data = polygon;
		_OcnX = ocnX;
		_OcnY = ocnY;
	}
	
	/**
	 * 获取热点ID
	 * 
	 * @return Id
	 */
	public long getId() {
		return _Id;
	}
	
	/**
	 * 获取地名名字
	 * 
	 * @return Name
	 */
	public String getName() {
		return _Name;
	}

	/**
	 * 获取数据最小经度
	 * 
	 * @return OcnX
	 */
	public int getOcnX() {
		return _OcnX;
	}
	
	/**
	 * 获取数据Ocn最小纬度
	 * 
	 * @return OcnY
	 */
	public int getOcnY() {
		return _OcnY;
	}
	
	@Override
	public int save(byte[] data, int index) {
		// Layout: one tag byte, the 8-byte id, a 4-byte name length, the name bytes, the polygon
		// record, then OcnX, OcnY, level, column and row at 4 bytes each, all big-endian. For
		// example, id 258 is written as 00 00 00 00 00 00 01 02.
		data[index++] = _UID;
		
		for(int ii=0; ii<8; ++ii){
			data[index++] = (byte)((this._Id>>(56-ii*8)) & 0xFF);
		}
		
		// getBytes encodes with the platform default charset, and read decodes with the default
		// charset as well, so both ends must share it.
		byte[] buff = _Name.getBytes();
		int len = buff.length;
		for(int ii=0; ii<4; ++ii){
			data[index++] = (byte)((len>>(24-ii*8)) & 0xFF);
		}
		for(int ii=0; ii<len; ++ii){
			data[index++] = buff[ii];
		}
		
		// The polygon writes its own record and returns the index just past it.
		index = Data.save(data, index);
		
		for(int ii=0; ii<4; ++ii){
			data[index++] = (byte)((this._OcnX>>(24-ii*8)) & 0xFF);
		}
		
		for(int ii=0; ii<4; ++ii){
			data[index++] = (byte)((this._OcnY>>(24-ii*8)) & 0xFF);
		}
		
		for(int ii=0; ii<4; ++ii){
			data[index++] = (byte)((this._Level>>(24-ii*8)) & 0xFF);
		}
		
		for(int ii=0; ii<4; ++ii){
			data[index++] = (byte)((this._Col>>(24-ii*8)) & 0xFF);
		}
		
		for(int ii=0; ii<4; ++ii){
			data[index++] = (byte)((this._Row>>(24-ii*8)) & 0xFF);
		}
		
		return index;
	}

	@Override
	public int read(byte[] buff, int index) {
		// On a tag mismatch read returns -1 and leaves every field untouched, so callers must
		// check before going on.
		int uid = buff[index++] & 0xFF;
		if(_UID != uid){
			return -1;
		}
		
		this._Id = (long)(buff[index++] & 0xFF) << 56 |
					(long)(buff[index++] & 0xFF) << 48 |
					(long)(buff[index++] & 0xFF) << 40 |
					(long)(buff[index++] & 0xFF) << 32 |
					(long)(buff[index++] & 0xFF) << 24 |
					(long)(buff[index++] & 0xFF) << 16 |
					(long)(buff[index++] & 0xFF) << 8  |
					(long)(buff[index++] & 0xFF);
		
		// Big-endian length, e.g. bytes 00 00 00 05 give a 5-byte name.
		int len = (buff[index++] & 0xFF)  << 24 |
				  (buff[index++] & 0xFF) << 16 |
				  (buff[index++] & 0xFF) << 8  |
				  (buff[index++] & 0xFF);
		this._Name = new String(buff, index, len);
		index += len;
		
		// Each read builds a fresh polygon, replacing any earlier one.
		this.Data = new OPolygon();
		index = this.Data.read(buff, index);
		
		this._OcnX = (buff[index++] & 0xFF)  << 24 |
				  (buff[index++] & 0xFF) << 16 |
				  (buff[index++] & 0xFF) << 8  |
				  (buff[index++] & 0xFF);
		
		this._OcnY = (buff[index++] & 0xFF)  << 24 |
				  (buff[index++] & 0xFF) << 16 |
				  (buff[index++] & 0xFF) << 8  |
				  (buff[index++] & 0xFF);
		
		this._Level = (buff[index++] & 0xFF)  << 24 |
				  (buff[index++] & 0xFF) << 16 |
				  (buff[index++] & 0xFF) << 8  |
				  (buff[index++] & 0xFF);
		
		this._Col = (buff[index++] & 0xFF)  << 24 |
				  (buff[index++] & 0xFF) << 16 |
				  (buff[index++] & 0xFF) << 8  |
				  (buff[index++] & 0xFF);
		
		this._Row = (buff[index++] & 0xFF)  << 24 |
				  (buff[index++] & 0xFF) << 16 |
				  (buff[index++] & 0xFF) << 8  |
				  (buff[index++] & 0xFF);
		
		// Rebuilt from the parsed values, e.g. level 12, column 3401 and row 1650 give
		// "12/3401/1650".
		this._Key = this._Level + "/" + this._Col + "/" + this._Row;
		
		return index;
	}
	
	/**
	 * 获取序列化长度
	 * 
	 * @return 序列化长度，单位：字节
	 */
	@Override
	public int getSerialLength(){
		int len = _Name.getBytes().length;
		// One tag byte, 8 for the id, 4 for the length, the name bytes, the polygon, and five
		// 4-byte ints. For example, a 6-byte name and a 40-byte polygon give 1+8+4+6+40+20 = 79,
		// the number of bytes save writes.
		return 1 + 8 + 4 + len + this.Data.getSerialLength() + 4 + 4 + 4 + 4 + 4;
	}
}
