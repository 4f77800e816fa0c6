/*
 * Checks how a map with an OcnMap2D5Layer base handles hidden and removed layers, pausing and
 * resuming, onDestroy, a new tile cache folder, and the tiled-layer debug mode. Tiles are served
 * as solid TILE JPEGs at the URLs BaseMapTest.Tile works out. Each check samples a pixel inside
 * the tile from a newly drawn frame. setUp adds the base layer without showing the map, so a test
 * can serve tiles before the first frame is drawn.
 */
package cn.o.android.map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import cn.o.android.map.geometry.OPoint;
import cn.o.android.stubs.VendorServer;
import cn.o.android.symbol.SimpleMarkerSymbol;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LifecycleTest {
	/**
	 * near() allows for JPEG rounding, so the served tile still matches this colour.
	 */
	private static final int TILE = Color.rgb(90, 90, 210);
	private File _Server;
	private Activity _Activity;
	private MapView _Map;
	private OcnMap2D5Layer _Base;

	@Before
	public void setUp() throws Exception {
		_Server = VendorServer.files();
		_Activity = MapHarness.activity();
		_Map = MapHarness.open(_Activity);
		_Base = new OcnMap2D5Layer();
		_Map.addLayer(_Base);
	}

	/** Serves the tile that lies this many tiles right of the centre tile, and returns it. */
	private BaseMapTest.Tile serveRightOfCentre(int tiles) throws Exception {
		// The pixel centre divided by 256 and floored gives the centre tile. For example, x 1000.5
		// gives column 3, and tiles = 4 gives column 7.
		OPoint centre = _Map.getPixelsCenter();
		BaseMapTest.Tile tile = new BaseMapTest.Tile(_Base, (int) Math.floor(centre.getX() / 256) + tiles,
				(int) Math.floor(centre.getY() / 256));
		MapHarness.serve(_Server, tile.url, TILE, Bitmap.CompressFormat.JPEG);
		return tile;
	}

	private boolean shows(BaseMapTest.Tile tile, int colour) {
		return MapHarness.near(MapHarness.pixel(_Map, tile.inside(_Map, _Base)), colour);
	}

	@Test
	public void removedAndHiddenLayersLeaveTheNextFrame() {
		MapHarness.show(_Activity, _Map);
		GraphicsLayer graphics = new GraphicsLayer();
		OPoint point = _Map.screenToProjPoint(new OPoint(50, 50));
		graphics.addGraphic(new Graphic(point, new SimpleMarkerSymbol(Color.RED, 20, SimpleMarkerSymbol.STYLE.SQUARE)));
		_Map.addLayer(graphics);
		OPoint at = _Map.projPointToScreen(point);
		// The layer is added after the first frame, so the test waits for a frame that draws the
		// marker.
		MapHarness.await(_Map, "the marker", () -> MapHarness.near(MapHarness.pixel(_Map, at), Color.RED));

		// Settling is enough to clear the hidden marker. The removal below is followed by a
		// refresh as well.
		graphics.setVisible(false);
		MapHarness.settle(_Map);
		assertFalse(MapHarness.near(MapHarness.pixel(_Map, at), Color.RED));
		graphics.setVisible(true);
		MapHarness.settle(_Map);
		assertTrue(MapHarness.near(MapHarness.pixel(_Map, at), Color.RED));

		_Map.removeLayer(graphics);
		_Map.refresh();
		MapHarness.settle(_Map);
		assertFalse(MapHarness.near(MapHarness.pixel(_Map, at), Color.RED));
	}

	@Test
	public void whilePausedNoNewTilesLoadAndAfterResumeTheyDo() throws Exception {
		BaseMapTest.Tile tile = serveRightOfCentre(4);
		MapHarness.show(_Activity, _Map);
		_Map.onPause();
		// 1024 pixels is four 256-pixel tiles, which brings the served tile to the centre. It
		// still must not appear while the map is paused.
		_Map.scrollMap(1024, 0);
		Thread.sleep(300);
		MapHarness.settle(_Map);
		assertFalse(shows(tile, TILE));

		_Map.onResume();
		// A one-pixel scroll after onResume prompts a new frame that requests the tile.
		_Map.scrollMap(1, 0);
		MapHarness.await(_Map, "the tile after onResume", () -> shows(tile, TILE));
	}

	@Test
	public void onDestroyEndsTheDrawingThreadAndTheLoaders() throws Exception {
		MapHarness.show(_Activity, _Map);
		// The drawing thread and the loader array are read before onDestroy, so the test still
		// holds them afterwards.
		Thread drawing = MapHarness.surface(_Map).DrawMapHandler.getLooper().getThread();
		MapTileUrlLoader<?>[] loaders = (MapTileUrlLoader<?>[]) MapHarness.field(_Base.getManager(), "_TileLoader");
		assertTrue(drawing.isAlive());
		_Map.onDestroy();
		// Each join waits at most 2 seconds, so a thread that keeps running fails the assert
		// instead of hanging the test.
		drawing.join(2000);
		assertFalse(drawing.isAlive());
		for (MapTileUrlLoader<?> loader : loaders) {
			loader.join(2000);
			assertFalse(loader.isAlive());
		}
	}

	@Test
	public void laterTilesGoToANewCacheFolder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BaseMapTest.Tile tile = serveRightOfCentre(0);
		MapHarness.show(_Activity, _Map);
		MapHarness.await(_Map, "the tile", () -> shows(tile, TILE));
		// A new folder plus setDirty and refresh makes the tiles load again; they are saved under
		// OCN/CACHE/OCNMAP/other/ followed by the O-level.
		_Base.setCacheFolder("OCNMAP/other");
		_Base.setDirty(true);
		_Map.refresh();
		File folder = new File(Environment.getExternalStorageDirectory(), "OCN/CACHE/OCNMAP/other/" + _Base.getOLevel());
		MapHarness.await(_Map, "tiles in the new folder", () -> folder.list() != null && folder.list().length > 0);
		MapHarness.await(_Map, "the tile again", () -> shows(tile, TILE));
	}

	/** Red drawn over the tile, blended where the outline's edge falls between pixels. */
	private static boolean reddish(int pixel) {
		// The TILE colour has red 90, so a plain tile pixel never passes this check.
		return Color.red(pixel) > 150 && Color.green(pixel) < 80;
	}

	@Test
	public void debugModelOutlinesEachTileAndNamesIt() throws Exception {
		BaseMapTest.Tile tile = serveRightOfCentre(0);
		// IsDebugModel is static, so the finally block resets it and later tests draw without
		// debug marks.
		TiledLayer.IsDebugModel = true;
		try {
			MapHarness.show(_Activity, _Map);
			MapHarness.await(_Map, "the tile", () -> shows(tile, TILE));
			_Base.setDirty(true);
			_Map.refresh();
			MapHarness.settle(_Map);
			// The tile's top-left corner in tile pixels is col * 256 and row * 256; it is turned
			// into OCN, then into screen coordinates.
			OPoint corner = _Map.projPointToScreen(_Base.toOcnPoint(new OPoint(tile.col * 256, tile.row * 256)));
			OPoint middle = tile.inside(_Map, _Base);
			Bitmap frame = MapHarness.frame(_Map);
			// The left edge is sampled halfway down the tile, which keeps the check away from the
			// corners.
			assertTrue("the tile's left edge is outlined", reddish(frame.getPixel((int) corner.getX(), (int) middle.getY())));
			int red = 0;
			// The scan starts 4 pixels in from the corner, past the outline, and covers a 116 by
			// 56 block where the name is written.
			for (int x = (int) corner.getX() + 4; x < corner.getX() + 120; x++) {
				for (int y = (int) corner.getY() + 4; y < corner.getY() + 60; y++) {
					red += reddish(frame.getPixel(x, y)) ? 1 : 0;
				}
			}
			assertTrue("the tile's name is written in it", red > 20);
		} finally {
			TiledLayer.IsDebugModel = false;
		}
	}
}
