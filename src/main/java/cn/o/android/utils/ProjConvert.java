/*
 * Converts points between OCN map coordinates, per-level map pixels, a plane defined by an origin
 * and resolution, and screen pixels. The OCN and pixel pair uses a fixed offset and power-of-two
 * shifts. The screen pair centres the map point on the screen and applies an optional Matrix. GPS
 * and Baidu points are sent to a remote search service, and the OCN result reaches the caller
 * through an IResult callback.
 */
package cn.o.android.utils;

import android.graphics.Matrix;

import cn.o.android.cloud.IOcnSearchListener;
import cn.o.android.cloud.OcnSearchManager;
import cn.o.android.cloud.ServerResponse;
import cn.o.android.cloud.searchcondition.OcnXYSearchInfo;
import cn.o.android.map.geometry.OPoint;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjConvert {
	/**
	 * OCNMAP投影体系与平面直角坐标系偏移量
	 */
	private static final int OCN_OFFSET = 1 << 20;

	/**
	 * Subtracts the 2^20 offset, then shifts right by level-1, so level 1 keeps full detail; e.g.
	 * x=1,049,600 at level 3 gives (1,049,600-1,048,576)>>2 = 256. Fractions are dropped by the
	 * int cast, and negative values round toward minus infinity.
	 */
	public static OPoint ocnPtToPixelsPt(OPoint ocnPt, int olevel) {
		int pX = (int) ocnPt.getX() - OCN_OFFSET;
		int pY = (int) ocnPt.getY() - OCN_OFFSET;
		pX >>= (olevel - 1);
		pY >>= (olevel - 1);

		return new OPoint(pX, pY);
	}

	/**
	 * Reverses ocnPtToPixelsPt by shifting left by level-1 and re-adding the offset; e.g. 256 at
	 * level 3 gives 1,049,600. Bits dropped by the forward shift are not restored.
	 */
	public static OPoint pixlesPtToOcnPt(OPoint pixelsPt, int olevel) {
		int diff = olevel - 1;
		int pX = (int)pixelsPt.getX();
		int pY = (int)pixelsPt.getY();
		
		pX = pX << diff;
		pY = pY << diff;
		
		return new OPoint(pX + OCN_OFFSET, pY + OCN_OFFSET);
	}
	
	/**
	 * Computes origin plus pixel times resolution, writes the result into reuse when it is given
	 * (otherwise into a new point), and returns that object.
	 */
	public static OPoint fromPixlesPt(OPoint pixelsPt, float resolution, OPoint origin, OPoint reuse) {
		reuse = reuse == null ? new OPoint() : reuse;
		float x = origin.getX() + pixelsPt.getX() * resolution;
		float y = origin.getY() + pixelsPt.getY() * resolution;
		reuse.setX(x);
		reuse.setY(y);
		
		return reuse;
	}
	
	public static OPoint toPixlesPt(OPoint projPt, float resolution, OPoint origin, OPoint reuse) {
		reuse = reuse == null ? new OPoint() : reuse;
		// A resolution of zero gives infinite or NaN floats rather than an exception.
		float x = (projPt.getX() - origin.getX()) / resolution;
		float y = (projPt.getY() - origin.getY()) / resolution;
		reuse.setX(x);
		reuse.setY(y);
		
		return reuse;
	}
	
	/**
	 * 屏幕像素坐标系统 转 地图像素坐标系统
	 * @param scrPt 屏幕中某点的像素坐标
	 * @param mapCenter 当前屏幕中心点在OCN图像瓦片上的像素坐标
	 * @param matrix 屏幕坐标乘以的矩阵

	 * @return 地图像素坐标
	 */
	public static OPoint screenPtToPixelsPt(OPoint scrPt, OPoint mapCenter, Matrix matrix, int scrW, int scrH) {
		float[] pts = { scrPt.getX(), scrPt.getY() };
		if (matrix != null) 
			matrix.mapPoints(pts);
		// The matrix is applied first, then the floored screen offset from the screen centre is
		// added to the map centre; e.g. centre (500,500) and tap (0,0) on a 100x100 screen give
		// (450,450).
		int x = (int)mapCenter.getX() + (int)Math.floor(pts[0]) - scrW / 2;
		int y = (int)mapCenter.getY() + (int)Math.floor(pts[1]) - scrH / 2;
		
		return new OPoint(x, y);
	}
	
	/**
	 * 地图像素坐标系统 转 屏幕像素坐标系统
	 * @param pixelPt 图像瓦片中的像素坐标
	 * @param mapCenter 当前屏幕中心点在OCN图像瓦片上的像素坐标
	 * @param matrix 屏幕坐标乘以的矩阵
	 * @return 屏幕中图像瓦片的像素坐标
	 */
	public static OPoint pixlesPtToScreenPt(OPoint pixelPt, OPoint mapCenter, Matrix matrix, int scrW, int scrH) {
		int x = (int)pixelPt.getX() - (int)mapCenter.getX() + scrW / 2;
		int y = (int)pixelPt.getY() - (int)mapCenter.getY() + scrH / 2;
		
		float[] pts = { x, y };
		
		// Here the matrix is applied after centring, which is the reverse of the order used in
		// screenPtToPixelsPt.
		if (matrix != null) 
			matrix.mapPoints(pts);
		
		return new OPoint(pts[0], pts[1]);
	}
	
	/**
	 * Receives the converted OCN point from gpsToOcn or baiduToOcn.
	 */
	public interface IResult {
		public void get(OPoint pt);
	}
	
	public static void gpsToOcn(OPoint gpsPt, final IResult ret) {
		// The search info is built with the Y value first and the X value second.
		OcnSearchManager.getInstance().searchOcnXY(
				new OcnXYSearchInfo(String.valueOf(gpsPt.getY()), String.valueOf(gpsPt.getX())),
				new IOcnSearchListener() {					
					@Override
					public void handleResponse(ServerResponse response) {
						try {
							// The response must be JSON with integer x and y. On a parse failure
							// the stack trace is printed and the callback is never invoked.
							JSONObject mapData = new JSONObject(response.getResponseStr());
							if (ret != null)
								ret.get(new OPoint(mapData.getInt("x"), mapData.getInt("y")));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	
	public static void baiduToOcn(OPoint bdPt, final IResult ret) {
		OcnSearchManager.getInstance().searchOcnXYFromBaiduXY(
				new OcnXYSearchInfo(String.valueOf(bdPt.getY()), String.valueOf(bdPt.getX())),
				new IOcnSearchListener() {					
					@Override
					public void handleResponse(ServerResponse response) {
						try {
							// Parsing matches gpsToOcn; only the search call differs.
							JSONObject mapData = new JSONObject(response.getResponseStr());
							if (ret != null)
								ret.get(new OPoint(mapData.getInt("x"), mapData.getInt("y")));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	
}
