/*
 * Serves map tiles from a server that numbers levels in reverse (o-level = level count minus layer
 * level) and shifts tile columns and rows by a per-o-level offset. The constructor builds the
 * resolutions and a local spatial reference. getTile moves a request into server numbering before
 * the base class fetches it, and toPixelsLvClRw undoes that move. Point conversions and the extent
 * check go through ProjConvert at the matching o-level.
 */
package cn.o.android.map;

import android.graphics.Bitmap;

import cn.o.android.map.geometry.Envelope;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.SpatialReference;
import cn.o.android.utils.ProjConvert;

public final class OcnMap2D5Layer extends TiledLayer {
	private String _TAG = "OcnMap2D5Layer";
	// Tile index offset per map level (index is map level - 1)
	private static final int[] _OLvOffset = { 0x1000, 0x800, 0x400, 0x200,
			0x100, 0x80, 0x40, 0x20, 0x10 };
	private String _Url;

	/**
	 * Inverts the range: with 6 levels, maxLv 5 gives minimum layer level 1.
	 */
	public void setMaxOLevel(int maxLv) {
		setMinLevel(getLevels() - maxLv);
	}

	public void setMinOLevel(int minLv) {
		setMaxLevel(getLevels() - minLv);
	}

	public OcnMap2D5Layer() {
		this(14, "http://q%1$s.map.example/resource/mappic/14", 3, 6,
				new OPoint(1012244.0f, 1121560.0f));
	}

	private OcnMap2D5Layer(int mapId, String urlTemplate, int oLevel,
			int lvCount, OPoint center) {
		super("OCNMAP/" + mapId);

		_Url = urlTemplate + "/3/lv%2$s/%3$s,%4$s.jpg?v=m";
		// Starting layer level; the defaults give 6 - 3 = 3.
		_Level = lvCount - oLevel;

		double[] resolutions = new double[lvCount];
		for (int i = 0; i < lvCount; i++) {
			// Each level halves the previous one: i = 0 gives 2 << 12 = 8192, and i = 5 gives 256.
			resolutions[i] = 2 << (12 - i);
		}

		this.setTileInfo(new TileInfo(resolutions));

		SpatialReference ocnSR = SpatialReference.create(SpatialReference.LOCAL_OCN);
		ocnSR.setTileInfo(getTileInfo());
		setDefaultSpatialReference(ocnSR);
		setInitCenter(center);
	}

	public OPoint toPixelsPoint(OPoint ocnPt) {
		return ProjConvert.ocnPtToPixelsPt(ocnPt, this.getOLevel());
	}

	public OPoint toOcnPoint(OPoint pixelsPt) {
		return ProjConvert.pixlesPtToOcnPt(pixelsPt, this.getOLevel());
	}

	public int getOLevel() {
		return getLevels() - getCurrentLevel();
	}

	@Override
	public void setInitCenter(OPoint center) {
		// Stored in pixel units at the current o-level, truncated to int.
		OPoint pt = toPixelsPoint(center);
		_CenterX = (int) pt.getX();
		_CenterY = (int) pt.getY();
	}

	@Override
	protected Bitmap getTile(int level, int col, int row) {
		int oLv = getLevels() - level;

		// oLv must be 1 to 9 to stay inside the array; oLv 3 adds 0x400 = 1024 to both col and
		// row.
		int offset = _OLvOffset[oLv - 1];

		return super.getTile(oLv, col + offset, row + offset);
	}

	@Override
	public String getTileUrl(int oLv, int oCol, int oRow) {
		// Spreads requests over four host numbers; col 1025 and row 1026 give 2051 % 4 = 3.
		return String.format(_Url, Math.abs(oCol + oRow) % 4, oLv, oCol, oRow);
	}

	@Override
	public boolean isInFullExtent(int level, int col, int row) {

		int oLv = getLevels() - level;

		TileInfo info = getTileInfo();

		// Tile corner in pixels, with TileWidth scaling both axes.
		OPoint point = new OPoint(col * info.TileWidth, row * info.TileWidth);

		OPoint ocnPt = ProjConvert.pixlesPtToOcnPt(point, oLv);

		Envelope extent = getFullExtent();
		// With no full extent, every tile counts as inside.
		if (extent == null) {
			return true;
		}

		OPoint pt = extent.getLowerLeft();
		if (ocnPt.getX() < pt.getX() || ocnPt.getY() < pt.getY()) {
			return false;
		}

		pt = extent.getUpperRight();
		if (ocnPt.getX() > pt.getX() || ocnPt.getY() > pt.getY()) {

			return false;
		}
		return true;
	}

	@Override
	public int[] toPixelsLvClRw(int oLv, int oCol, int oRow) {

		int level = getLevels() - oLv;

		// Subtracts the same offset that getTile adds, so the two methods convert between the
		// numberings.
		int offset = _OLvOffset[oLv - 1];

		return new int[] { level, oCol - offset, oRow - offset };
	}
}
