/*
 * Writes hotspot tiles as files in the served folder, opens a map whose HotspotLayer targets an
 * OcnMap2D5Layer, and checks what taps select. It covers selection and its yellow outline in the
 * next frame, and that no tile is loaded at a low level. It also checks that a tile saved to
 * external storage is read back after the server copy is gone, and that ChangeMap switches to
 * another map's tiles. Whether a tile is loaded is read from the private manager's memory cache
 * through reflection.
 */
package cn.o.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.os.Environment;

import cn.o.android.map.geometry.OPoint;
import cn.o.android.stubs.VendorServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HotspotTest {
	/**
	 * CENTRE is also the base map's initial centre, so the level-5 tile under it is the one each
	 * test serves.
	 */
	private static final OPoint CENTRE = new OPoint(1012244, 1121560);
	/** The level-5 hotspot tile under the default centre: OCN / 256 at O-level 1, shifted by 4. */
	private static final int COL5 = (int) CENTRE.getX() / 256 >> 4, ROW5 = (int) CENTRE.getY() / 256 >> 4;
	/**
	 * COL5 / 10 is 24, so the path ends in /5/24/247,273.js. URL15 differs only in the map number.
	 */
	private static final String URL14 = "/resource/js/14/mapex/3/5/" + COL5 / 10 + "/" + COL5 + "," + ROW5 + ".js";
	private static final String URL15 = "/resource/js/15/mapex/3/5/" + COL5 / 10 + "/" + COL5 + "," + ROW5 + ".js";

	private File _Server;
	/**
	 * The listener appends "id name" for each hotspot it is given, and the list is never cleared
	 * within a test.
	 */
	private final List<String> _Selected = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		_Server = VendorServer.files();
	}

	/** A square hotspot of OCN half-size 60 around the point. */
	private static String hotspot(long id, String name, OPoint c) {
		// xs and ys list the square's four corners plus the first one again to close it, followed
		// by the centre. For RIGHT, x runs from 1012340 to 1012460.
		int x = (int) c.getX(), y = (int) c.getY(), h = 60;
		return String.format("{\"id\":%d,\"name\":\"%s\",\"xs\":\"%d,%d,%d,%d,%d\",\"ys\":\"%d,%d,%d,%d,%d\",\"x\":%d,\"y\":%d}", id, name,
				x - h, x + h, x + h, x - h, x - h, y - h, y - h, y + h, y + h, y - h, x, y);
	}

	/** A hotspot file as the server gives it: each hotspot under its level-3 cell. */
	private void serve(String path, String... namesAndPoints) throws Exception {
		java.util.Map<String, List<String>> cells = new java.util.LinkedHashMap<>();
		// The arguments come in threes: a name, then x and y as text. Ids are 100 + i / 3, so the
		// first hotspot is 100 and the second is 101.
		for (int i = 0; i < namesAndPoints.length; i += 3) {
			OPoint c = new OPoint(Float.parseFloat(namesAndPoints[i + 1]), Float.parseFloat(namesAndPoints[i + 2]));
			// x >> 12 equals the level-5 column worked out above. For example, 1012180 >> 12 =
			// 247, which matches COL5.
			assertEquals("the hotspot lies in the tile", COL5, (int) c.getX() >> 12);
			assertEquals("the hotspot lies in the tile", ROW5, (int) c.getY() >> 12);
			// Hotspots are grouped under "3,x>>10,y>>10". LEFT and RIGHT both give 988 and 1095,
			// so they share one cell. LinkedHashMap keeps the cells in first-seen order.
			cells.computeIfAbsent(String.format("\"3,%d,%d\"", (int) c.getX() >> 10, (int) c.getY() >> 10), k -> new ArrayList<>())
					.add(hotspot(100 + i / 3, namesAndPoints[i], c));
		}
		StringBuilder json = new StringBuilder();
		cells.forEach((cell, list) -> json.append(json.length() == 0 ? "" : ",").append(cell).append(":[").append(String.join(",", list)).append("]"));
		File file = new File(_Server, path);
		file.getParentFile().mkdirs();
		// The body is a script line followed by the JSON object, and the parent folders are made
		// first so the write can't fail on a new path.
		Files.write(file.toPath(), ("var data = 1;\n{\"hotspot\":{" + json + "}}\n").getBytes(StandardCharsets.UTF_8));
	}

	private MapView _Map;
	private HotspotLayer _Hotspots;

	private void open(int level) {
		Activity activity = MapHarness.activity();
		_Map = MapHarness.open(activity);
		OcnMap2D5Layer base = new OcnMap2D5Layer();
		// The level is set on the base layer; the hotspot layer follows it through setTargetLayer.
		base.setLevel(level);
		base.setInitCenter(CENTRE);
		_Map.addLayer(base);
		_Hotspots = new HotspotLayer();
		_Hotspots.setTargetLayer(base);
		_Hotspots.addHotspotListener((layer, hotspot, event) -> _Selected.add(hotspot.getId() + " " + hotspot.getName()));
		_Map.addLayer(_Hotspots);
		MapHarness.show(activity, _Map);
	}

	private boolean loaded(String folder) {
		// The tile's cache key is folder/5/column/row; a non-null entry means that tile has been
		// loaded into memory.
		HotspotLayerManager manager = (HotspotLayerManager) MapHarness.field(_Hotspots, "_Manager");
		return manager._MemoryCache.readData(folder + "/5/" + COL5 + "/" + ROW5) != null;
	}

	private OPoint screen(OPoint ocn) {
		return _Map.projPointToScreen(ocn);
	}

	/**
	 * The two points are 220 apart, and each hotspot has half-size 60. LEFT's square ends at
	 * 1012240 and RIGHT's begins at 1012340, which leaves a gap between them.
	 */
	private static final OPoint LEFT = new OPoint(1012180, 1121500), RIGHT = new OPoint(1012400, 1121500);

	private void serveTwo(String path, String left, String right) throws Exception {
		serve(path, left, "" + LEFT.getX(), "" + LEFT.getY(), right, "" + RIGHT.getX(), "" + RIGHT.getY());
	}

	@Test
	public void aTapInsideAHotspotSelectsItAndTheNextFrameOutlinesIt() throws Exception {
		serveTwo(URL14, "Left", "Right");
		open(3);
		MapHarness.await(_Map, "the hotspot tile", () -> loaded("OCNJS/14"));

		// 20 right of and 20 below RIGHT's centre in OCN is well within its 60 half-size, so 101
		// is selected.
		MapHarness.tap(_Map, screen(new OPoint(RIGHT.getX() + 20, RIGHT.getY() - 20)));
		assertEquals(List.of("101 Right"), _Selected);
		// 100 right of RIGHT's centre is beyond its edge at 60. The midpoint, 1012290, lies in the
		// gap between the squares, so neither tap selects anything.
		MapHarness.tap(_Map, screen(new OPoint(RIGHT.getX() + 100, RIGHT.getY())));
		MapHarness.tap(_Map, screen(new OPoint((LEFT.getX() + RIGHT.getX()) / 2, LEFT.getY())));
		assertEquals(List.of("101 Right"), _Selected);

		_Map.refresh();
		MapHarness.settle(_Map);
		// RIGHT.x - 60 is the selected square's left edge, where the outline is drawn. The same
		// edge of LEFT, which isn't selected, must show no yellow.
		OPoint edge = screen(new OPoint(RIGHT.getX() - 60, RIGHT.getY()));
		assertTrue(MapHarness.near(MapHarness.pixel(_Map, edge), Color.YELLOW));
		OPoint otherEdge = screen(new OPoint(LEFT.getX() - 60, LEFT.getY()));
		assertTrue(!MapHarness.near(MapHarness.pixel(_Map, otherEdge), Color.YELLOW));
	}

	@Test
	public void atOLevelFiveNoHotspotTileIsAskedForAndATapSelectsNothing() throws Exception {
		serveTwo(URL14, "Left", "Right");
		open(1);
		_Map.refresh();
		// Nothing here is awaited, so the sleep gives background loading time to run before the
		// cache is checked.
		Thread.sleep(300);
		MapHarness.settle(_Map);
		MapHarness.tap(_Map, screen(RIGHT));
		assertEquals(List.of(), _Selected);
		assertTrue(!loaded("OCNJS/14"));
	}

	@Test
	public void aSavedHotspotTileIsReadBackFromDiskAndChangeMapSwitchesTheSource() throws Exception {
		// With external storage mounted, the fetched tile is also written under
		// OCN/CACHE/OCNJS/14/5.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		serveTwo(URL14, "Left", "Right");
		open(3);
		File cache = new File(Environment.getExternalStorageDirectory(), "OCN/CACHE/OCNJS/14/5");
		MapHarness.await(_Map, "the saved hotspot tile", () -> cache.list() != null && cache.list().length > 0);
		// Deleting the served file and destroying the map means the second map can only get the
		// tile from disk.
		new File(_Server, URL14).delete();
		_Map.onDestroy();

		open(3);
		MapHarness.await(_Map, "the hotspot tile from disk", () -> loaded("OCNJS/14"));
		MapHarness.tap(_Map, screen(LEFT));
		assertEquals(List.of("100 Left"), _Selected);
		// the same data read back from behind another block of its size
		OMapData data = ((HotspotLayerManager) MapHarness.field(_Hotspots, "_Manager"))._MemoryCache.readData("OCNJS/14/5/" + COL5 + "/" + ROW5);
		int length = data.getSerialLength();
		// Save and read start at offset length in a buffer twice that size. Both return 2 *
		// length, the end offset, which shows they honour the start offset.
		byte[] buffer = new byte[2 * length];
		assertEquals(2 * length, data.save(buffer, length));
		OMapData copy = new OMapData();
		assertEquals(2 * length, copy.read(buffer, length));
		assertEquals(length, copy.getSerialLength());

		// The same two points are served under map 15 with new names, so tapping LEFT again yields
		// "100 West".
		serveTwo(URL15, "West", "East");
		_Hotspots.ChangeMap(15, "http://tiles.example/resource/js/15/mapex");
		// The first layer is marked dirty before the refresh, so the next frame draws it again;
		// the test then waits for the map-15 tile.
		_Map.getLayers()[0].setDirty(true);
		_Map.refresh();
		MapHarness.await(_Map, "the hotspot tile of map 15", () -> loaded("OCNJS/15"));
		MapHarness.tap(_Map, screen(LEFT));
		assertEquals(List.of("100 Left", "100 West"), _Selected);
	}
}
