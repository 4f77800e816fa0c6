/*
 * Holds clickable hotspot polygons for a map tile, grouped by level-3 cell under keys "3/col/row".
 * One constructor parses them from the tile's UTF-8 text, and getHotspotData finds the polygon
 * under a point by searching that point's cell and its neighbours. save, read and getSerialLength
 * handle the binary form: a marker byte, then a 4-byte big-endian total length that includes these
 * 5 header bytes, then each hotspot's own serialized bytes.
 */
package cn.o.android.map;

import cn.o.android.map.Interface.IOSerializable;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.OPolygon;
import cn.o.android.map.geometry.Ring;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OMapData implements IOSerializable
{
	private HashMap<String, ArrayList<HotspotData>> _Base = new HashMap<String, ArrayList<HotspotData>>();
	private static final byte _UID = 0x7F;
	
	public OMapData(){}

	public OMapData(byte[] data, String path, int level, int col, int row)
	{
		try
		{
			String dataStr = new String(data, "UTF-8");
			// Splitting on each CR or LF leaves empty lines for CRLF text, and these lack the
			// marker and are skipped. A JSONException ends the loop but keeps the hotspots already
			// added from earlier lines.
			String[] lines = dataStr.split("[\\r\\n]");  
			for (String line : lines)
			{ 
				int start = line.indexOf("{\"hotspot\"");
				if (-1 != start) 
				{
					JSONObject hotspot = new JSONObject(line.substring(start));
					createHotspot(hotspot, path, level, col, row);
				}
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public HotspotData getHotspotData(OPoint ocnPt, float widthOffset, float heightOffset) 
	{
		// E.g. x 1000 with widthOffset 100 gives cell 10, and >>2 gives level-3 column 2; the
		// shift floors negatives too, so -5 becomes -2.
		int	oColL1 = (int)Math.floor(ocnPt.getX() / widthOffset); 
		int oRowL1 = (int)Math.floor(ocnPt.getY() / heightOffset);
		int oColL3 = oColL1 >> 2;
		int oRowL3 = oRowL1 >> 2;
		// The loop steps give offsets 0, -1, 1 for y and, inside, for x, so nine cells are tried
		// with the point's own cell first; the first polygon that contains the point is returned.
		for (int j = 0, y = 0; y < 1; ++j) 
		{
			y += (0 == j % 2) ? j : -j;
			for (int i = 0, x = 0; x < 1; ++i) 
			{
				x += (0 == i% 2) ? i : -i;
				HotspotData hotspot = getHotspotDataBase(ocnPt, oColL3 + x, oRowL3 + y);
				if (null != hotspot) return hotspot;
			}
		}
		return null;
	}
	  
	private HotspotData getHotspotDataBase(OPoint ocnPt, int oColL3, int oRowL3)
	{
		ArrayList<HotspotData> hotspots = _Base.get("3/" + oColL3 + "/" + oRowL3);
		if (null == hotspots) return null;
		for (HotspotData hotspot : hotspots)
		{
			if (hotspot.Data.InPolygon(ocnPt)) return hotspot;
		}
		return null;
	}

	private void createHotspot(JSONObject hotspot, String path, int level, int col, int row)
	{
		JSONObject root = hotspot.optJSONObject("hotspot");
		if (null == root) return;

		// A tile covers the 4×4 level-3 cells starting at col·4 and row·4, read from JSON keys
		// "3,c,r"; e.g. tile (2,1) covers columns 8..11 and rows 4..7.
		int lv3ColSt = col<<2;
		int lv3RowSt = row<<2;
		int maxLv3Col = lv3ColSt+4;
		int maxLv3Row = lv3RowSt+4;
		for (int lv3Col = lv3ColSt; lv3Col < maxLv3Col; lv3Col++)
		{
			for (int lv3Row = lv3RowSt; lv3Row < maxLv3Row; lv3Row++)
			{
				JSONArray lv3Hotspots = root.optJSONArray("3,"+ lv3Col + "," + lv3Row);
				if (null == lv3Hotspots) continue;
				ArrayList<HotspotData> hotspotList = new ArrayList<HotspotData>();
				for (int i = 0; i < lv3Hotspots.length(); i++)
				{ 
					JSONObject obj = lv3Hotspots.optJSONObject(i);
					if (null == obj) continue;
					String[] xs = obj.optString("xs").split(",");
					String[] ys = obj.optString("ys").split(",");
					Ring ring = new Ring();
					// The points are taken from the last pair back to index 1. A missing "xs"
					// splits into one empty item, so no point is parsed and the ring is left empty
					// and unclosed.
					for (int j = xs.length - 1; j > 0; j--)
					{
						OPoint pt = new OPoint(Float.parseFloat(xs[j]), Float.parseFloat(ys[j]));
						ring.addPoint(pt);
					}
					if (ring.getPointCount() > 0) ring.makeClose();
					OPolygon polygon = new OPolygon();// 实例化一个要素的多边形
					polygon.addRing(ring);// 将构建好的RING 添加到一个要素中去
					
					long id = obj.optLong("id");
					String name = obj.optString("name");
					int ocnX = obj.optInt("x");
					int ocnY = obj.optInt("y");
					HotspotData hpData = new HotspotData(id, name, polygon, ocnX, ocnY, path, 3, lv3Col, lv3Row );
					hotspotList.add(hpData);
				}
				// A later line that has the same cell key replaces the list stored before.
				_Base.put("3/" + lv3Col + "/" + lv3Row, hotspotList);
			}
		}
	}

	@Override
	public int save(byte[] buffer, int index)
	{
		// The buffer needs getSerialLength() free bytes from index; the returned value is the
		// index just past the last byte written.
		buffer[index++] = _UID;
		int len =getSerialLength();
		for (int i = 0; i < 4; i++)
		{
			buffer[index++] = (byte)((len >> (24-i*8))&0XFF);
		}
		
		Collection<ArrayList<HotspotData>> collection = _Base.values();
		for (ArrayList<HotspotData> hotspots : collection)
		{
			for (HotspotData hotspot : hotspots)
			{
				index = hotspot.save(buffer, index);
			}
		}
		return index;
	}
	
	@Override
	public int read(byte[] data, int index)
	{
		int start = index;
		_Base.clear();
		// _Base is cleared before the marker check, so a mismatch returns -1 and leaves the object
		// empty.
		if (_UID != data[index++]) return -1;
		int len = ((data[index++] & 0XFF) << 24) | ((data[index++] & 0XFF) << 16) | ((data[index++] & 0XFF) << 8) |(data[index++] & 0XFF);
		// len is counted from start and includes the 5 header bytes; hotspots are read until that
		// end and regrouped by their own key.
		while (index < start + len) 
		{
			HotspotData hotspot = new HotspotData();
			index = hotspot.read(data, index);
			String key = hotspot.getKey();
			if (!_Base.containsKey(key))
			{
				ArrayList<HotspotData> hotspots = new ArrayList<HotspotData>();
				hotspots.add(hotspot);
				_Base.put(key, hotspots);
			}
			else _Base.get(key).add(hotspot);
		}
		return index;
	}

	@Override
	public int getSerialLength()
	{
		int len = 0;
		Collection<ArrayList<HotspotData>> collection = _Base.values();
		for (ArrayList<HotspotData> hotspots : collection)
		{
			for (HotspotData hotspot : hotspots)
			{
				len+=hotspot.getSerialLength();
			}
		}
		// The 5 extra bytes are the marker byte and the 4-byte length.
		return len+5;
	}
}
