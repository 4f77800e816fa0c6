/*
 * Carries the parameters of one draw request, either a single tile (layer, level, column, row) or
 * a whole view (centre, level, matrices, map state). It also stamps the request with a time and a
 * severity.
 */
package cn.o.android.map;

import android.graphics.Matrix;

import cn.o.android.map.geometry.OPoint;

import java.io.Serializable;

final class MapDrawData implements Serializable {
	private static final long serialVersionUID = 777L;
	/**
	 * Severity levels; NORMAL is the default, and only the severity constructor sets another
	 * value.
	 */
	public static final int NORMAL = 100000;
	public static final int LOW = 100001;
	public static final int HIGH = 100002;
	public int Column;
	public int Row;
	public int MapLevel;
	public Matrix FromMatrix;
	public Matrix ByMatrix;
	public OPoint MapCenter;
	public Layer Layer;
	public int Severity = NORMAL;
	public MapOpConstant MapState;
	public long TimeMillis;
	public MapDrawData() {
		super();
	}
	/**
	 * A tile request: the matrices, centre and map state stay null.
	 */
	public MapDrawData(Layer layer, int mapLevel, int col, int row, long timeMillis) {
		this.Layer=layer;
		this.MapLevel=mapLevel;
		this.Column=col;
		this.Row=row;
		this.TimeMillis=timeMillis;
	}
	public MapDrawData(OPoint mapCenter, int mapLevel, Matrix fm, Matrix bm,MapOpConstant mapState, long timeMillis) {
		this.MapCenter = mapCenter;
		this.MapLevel = mapLevel;
		// The matrices are copied, so later changes to the caller's matrices do not affect this
		// request.
		this.FromMatrix = new Matrix(fm);
		this.ByMatrix = new Matrix(bm);
		this.MapState=mapState;
		this.TimeMillis = timeMillis;
	}
	public MapDrawData(int severity, OPoint mapCenter, int mapLevel, Matrix fm,
			Matrix bm, MapOpConstant mapState, long timeMillis) {
		super();
		Severity = severity;
		MapCenter = mapCenter;
		MapLevel = mapLevel;
		FromMatrix = new Matrix(fm);
		ByMatrix = new Matrix(bm);
		MapState = mapState;
		TimeMillis = timeMillis;
	}	
}
