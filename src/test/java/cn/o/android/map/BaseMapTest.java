/*
 * Checks in a Robolectric activity that the base map shows the tiles a server holds in the right
 * screen rectangles and keeps them in its disk caches. Most tests serve three coloured tiles
 * around the map's centre, remove the fourth, and wait for each colour at the middle of its tile's
 * on-screen part. Others read tiles back from the compact or plain disk cache after the server
 * loses them, and exercise the disk and memory caches directly.
 */
package cn.o.android.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import cn.o.android.map.geometry.OPoint;
import cn.o.android.stubs.VendorServer;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseMapTest {
	private File _Server;

	@Before
	public void setUp() throws IOException {
		_Server = VendorServer.files();
	}

	/** A tile of the base map at the map's current level: its O-level indexes and screen corner. */
	static final class Tile {
		final int col, row, oCol, oRow;
		final String url;

		Tile(OcnMap2D5Layer layer, int col, int row) {
			int oLv = layer.getOLevel();
			// Map columns and rows are shifted into O-level indexes by this offset: at O-level 1
			// it is 4096, and at O-level 3 it is 1024.
			int offset = ((1 << 20) >> (oLv - 1)) / 256;
			this.col = col;
			this.row = row;
			oCol = col + offset;
			oRow = row + offset;
			url = layer.getTileUrl(oLv, oCol, oRow);
		}

		/**
		 * The middle of the tile's part on screen, its corners worked out through the map's
		 * conversions.
		 */
		OPoint inside(MapView map, OcnMap2D5Layer layer) {
			OPoint from = map.projPointToScreen(layer.toOcnPoint(new OPoint(col * 256, row * 256)));
			OPoint to = map.projPointToScreen(layer.toOcnPoint(new OPoint(col * 256 + 256, row * 256 + 256)));
			// The tile's rectangle is clipped to the screen, and at least 8 pixels each way must
			// remain, so a sampled pixel lies well inside.
			float left = Math.max(from.getX(), 0), right = Math.min(to.getX(), map.getWidth());
			float top = Math.max(from.getY(), 0), bottom = Math.min(to.getY(), map.getHeight());
			assertTrue("tile on screen", left + 8 < right && top + 8 < bottom);
			return new OPoint((left + right) / 2, (top + bottom) / 2);
		}
	}

	/** The tile under the map's centre and its left, upper and right neighbours. */
	static List<Tile> centreTiles(MapView map, OcnMap2D5Layer layer) {
		OPoint centre = map.getPixelsCenter();
		// Example: a pixel centre at x 1000 lies in column 3, since 1000 / 256 rounds down to 3.
		int col = (int) Math.floor(centre.getX() / 256);
		int row = (int) Math.floor(centre.getY() / 256);
		List<Tile> tiles = new ArrayList<>();
		tiles.add(new Tile(layer, col, row));
		tiles.add(new Tile(layer, col - 1, row));
		// The order matters: tiles 0 to 2 get COLOURS by index, and tile 3 is the one kept off the
		// server.
		tiles.add(new Tile(layer, col, row - 1));
		tiles.add(new Tile(layer, col + 1, row));
		return tiles;
	}

	private static final int[] COLOURS = { Color.rgb(200, 40, 40), Color.rgb(40, 160, 40), Color.rgb(40, 40, 200) };

	private void serve(List<Tile> tiles) throws IOException {
		for (int i = 0; i < COLOURS.length; i++) {
			MapHarness.serve(_Server, tiles.get(i).url, COLOURS[i], Bitmap.CompressFormat.JPEG);
		}
		// Deleting the fourth tile's file keeps it absent from the server.
		new File(_Server, java.net.URI.create(tiles.get(3).url).getPath()).delete();
	}

	private void removeFromServer(List<Tile> tiles) {
		for (Tile tile : tiles) {
			new File(_Server, java.net.URI.create(tile.url).getPath()).delete();
		}
	}

	private static MapView openBaseMap(Activity activity, boolean compact) {
		MapView map = MapHarness.open(activity);
		OcnMap2D5Layer base = new OcnMap2D5Layer();
		if (!compact) {
			// With compact saving off, the layer writes each tile as its own file.
			base.setSaveCompactCache(false);
		}
		map.addLayer(base);
		return map;
	}

	private static void assertShown(MapView map, OcnMap2D5Layer base, List<Tile> tiles) {
		for (int i = 0; i < COLOURS.length; i++) {
			OPoint at = tiles.get(i).inside(map, base);
			int colour = COLOURS[i];
			// Tiles load asynchronously, so each colour is awaited rather than read once.
			MapHarness.await(map, "tile " + i, () -> MapHarness.near(MapHarness.pixel(map, at), colour));
		}
	}

	private Activity _Activity;
	private MapView _Map;
	private OcnMap2D5Layer _Base;
	private List<Tile> _Tiles;

	/** A base map whose centre tiles the server has, all but the right one, shown once they load. */
	private void openServedMap(boolean compact) throws IOException {
		_Activity = MapHarness.activity();
		_Map = openBaseMap(_Activity, compact);
		// The base is the map's only layer, at index 0.
		_Base = (OcnMap2D5Layer) _Map.getLayers()[0];
		_Tiles = centreTiles(_Map, _Base);
		serve(_Tiles);
		MapHarness.show(_Activity, _Map);
		assertShown(_Map, _Base, _Tiles);
	}

	@Test
	public void tilesShowInTheirScreenRectanglesAndOneTheServerLacksStaysMissing() throws Exception {
		openServedMap(true);
		// two fingers down before they move: the map is in ZOOM at scale 1, and a frame then still shows the tiles
		_Map.setMapState(MapOpConstant.ZOOM);
		_Map.refresh();
		MapHarness.settle(_Map);
		assertTrue(MapHarness.near(MapHarness.pixel(_Map, _Tiles.get(0).inside(_Map, _Base)), COLOURS[0]));
		_Map.setMapState(MapOpConstant.NONE);
		Tile missing = _Tiles.get(3);
		for (int colour : COLOURS) {
			assertFalse(MapHarness.near(MapHarness.pixel(_Map, missing.inside(_Map, _Base)), colour));
		}

		// The missing tile is served only now, after it has already failed once.
		MapHarness.serve(_Server, missing.url, Color.YELLOW, Bitmap.CompressFormat.JPEG);
		_Base.setDirty(true);
		_Map.refresh();
		// The pause gives the loader time to fetch the tile if it would, yet it still must not
		// turn yellow, because a tile that failed is not asked for again.
		Thread.sleep(300);
		MapHarness.settle(_Map);
		assertFalse(MapHarness.near(MapHarness.pixel(_Map, missing.inside(_Map, _Base)), Color.YELLOW));
	}

	private void tilesAreReadBackFromDisk(boolean compact) throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openServedMap(compact);

		// Compact files have names such as C12R34.ODa0 in the level's folder, and plain files sit
		// at column/row below it.
		File cache = new File(Environment.getExternalStorageDirectory(), "OCN/CACHE/OCNMAP/14/" + _Base.getOLevel());
		File plain = new File(cache, _Tiles.get(0).oCol + "/" + _Tiles.get(0).oRow);
		// Waiting for the files to appear also keeps the later steps from racing the cache writer.
		MapHarness.await(_Map, "the cache files", () -> compact
				? cache.list() != null && Arrays.stream(cache.list()).anyMatch(n -> n.matches("C\\d+R\\d+\\.ODa\\d"))
				: plain.isFile());
		assertEquals(!compact, plain.exists());
		// With the server emptied and the first map destroyed, the new map can only get the
		// colours from disk.
		removeFromServer(_Tiles);
		_Map.onDestroy();

		MapView again = openBaseMap(_Activity, compact);
		MapHarness.show(_Activity, again);
		assertShown(again, (OcnMap2D5Layer) again.getLayers()[0], _Tiles);
	}

	@Test
	public void loadedTilesAreCachedCompactlyOnDiskAndReadBack() throws IOException {
		tilesAreReadBackFromDisk(true);
	}

	@Test
	public void withPlainFilesTilesAreCachedOnDiskAndReadBack() throws IOException {
		tilesAreReadBackFromDisk(false);
	}

	@Test
	public void theCachesKeepWhatIsSavedAndTheDiskRefusesObjectsOfOtherTypes() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MapTilesStorageCache disk = new MapTilesStorageCache();
		// The data array is saved from offset 2 for 3 bytes, so only the abc in the middle is
		// kept.
		disk.saveCompactData(7, "SLICES", 3, 10, 20, 4, "..abc..".getBytes(), 2, 3);
		assertArrayEquals("abc".getBytes(), disk.readCompactData(7, "SLICES", 3, 10, 20, 4));

		disk.saveObject(new OPoint(3, 4), "OBJECTS", "point");
		assertEquals(4, ((OPoint) disk.readObject("OBJECTS/point")).getY(), 0);
		disk.saveObject(java.net.URI.create("http://tiles.example/"), "OBJECTS", "address");
		// A saved OPoint reads back, but a saved URI is refused on reading with
		// InvalidClassException.
		assertThrows(InvalidClassException.class, () -> disk.readObject("OBJECTS/address"));

		// a tile saved again under its key stays drawable
		MapTilesMemoryCache<Bitmap> memory = new MapTilesMemoryCache<>(null);
		Bitmap tile = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		memory.SaveData(tile, "OCNMAP", 3, 1, 2);
		memory.SaveData(tile, "OCNMAP", 3, 1, 2);
		assertFalse(tile.isRecycled());
	}
}
