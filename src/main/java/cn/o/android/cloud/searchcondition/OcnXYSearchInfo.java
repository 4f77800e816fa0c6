/*
 * Holds a latitude and a longitude as strings and turns them into the lng and lat form fields of a
 * coordinate conversion request.
 */
package cn.o.android.cloud.searchcondition;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 坐标转换查询条件: 经度与纬度
 */
public class OcnXYSearchInfo implements ISearchInfo {
	private String _Lat;
	private String _Lng;

	/**
	 * @param lat 纬度
	 * @param lng 经度
	 */
	public OcnXYSearchInfo(String lat, String lng) {
		_Lat = lat;
		_Lng = lng;
	}

	public String getLng() {
		return _Lng;
	}

	public String getLat() {
		return _Lat;
	}

	@Override
	public List<NameValuePair> getPostData() {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		// The fields go out lng first, then lat, whatever the constructor order.
		data.add(new BasicNameValuePair("lng", _Lng));
		data.add(new BasicNameValuePair("lat", _Lat));
		return data;
	}
}
