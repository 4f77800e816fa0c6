/*
 * Draws graphics on a GraphicsLayer placed over an OcnMap2D5Layer base map and checks the colours
 * read back from freshly drawn frames. The helpers turn fractions of the view into OCN points and
 * back, then add pixel offsets so a check can land a known distance from a graphic's anchor.
 * shown() refreshes and settles before it samples, so each check sees the latest layer state. The
 * tests cover symbol drawing and removal, which symbol a renderer chooses, tap hit-testing through
 * GraphicEventListener, and geometry extents after points change or after a read.
 */
package cn.o.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import cn.o.android.map.geometry.OPath;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.OPolygon;
import cn.o.android.map.geometry.OPolyline;
import cn.o.android.renderer.SimpleRenderer;
import cn.o.android.renderer.UniqueValue;
import cn.o.android.renderer.UniqueValueRenderer;
import cn.o.android.stubs.VendorServer;
import cn.o.android.symbol.PictureMarkerSymbol;
import cn.o.android.symbol.SimpleFillSymbol;
import cn.o.android.symbol.SimpleLineSymbol;
import cn.o.android.symbol.SimpleMarkerSymbol;
import cn.o.android.symbol.TextSymbol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Robolectric draw real pixels; every colour check below depends on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {
	/**
	 * Both fields are rebuilt by setUp for each test, so no graphic or renderer carries over
	 * between tests.
	 */
	private MapView _Map;
	private GraphicsLayer _Layer;

	@Before
	public void setUp() throws Exception {
		VendorServer.files();
		Activity activity = MapHarness.activity();
		_Map = MapHarness.open(activity);
		// The base layer goes in first and the graphics layer after it, so graphics are drawn over
		// the tiles.
		_Map.addLayer(new OcnMap2D5Layer());
		_Layer = new GraphicsLayer();
		_Map.addLayer(_Layer);
		// show lays the map out, so getWidth and getHeight are nonzero before at() multiplies by
		// them.
		MapHarness.show(activity, _Map);
	}

	/** The OCN point shown at this fraction of the screen. */
	private OPoint at(float fx, float fy) {
		// For example, on a map 400 by 600 pixels, at(0.5f, 0.25f) converts the screen point (200,
		// 150).
		return _Map.screenToProjPoint(new OPoint(_Map.getWidth() * fx, _Map.getHeight() * fy));
	}

	/**
	 * Converts OCN to screen first, so the dx and dy offsets are in pixels whatever the map scale
	 * is.
	 */
	private OPoint screen(OPoint ocn, float dx, float dy) {
		OPoint s = _Map.projPointToScreen(ocn);
		return new OPoint(s.getX() + dx, s.getY() + dy);
	}

	/**
	 * Refreshing and then settling makes the sampled frame reflect the latest change; the pixel
	 * comes from a new full draw of the view.
	 */
	private int shown(OPoint screen) {
		_Map.refresh();
		MapHarness.settle(_Map);
		return MapHarness.pixel(_Map, screen);
	}

	/**
	 * The message prints both colours as ARGB hex, because near() allows a tolerance and the exact
	 * values help show how far off a pixel is.
	 */
	private void assertShows(int colour, OPoint screen) {
		int actual = shown(screen);
		assertTrue(String.format("expected %08x at %s,%s but was %08x", colour, screen.getX(), screen.getY(), actual),
				MapHarness.near(actual, colour));
	}

	/**
	 * No Color constant has this colour; it is used both for the bitmap marker and for the picture
	 * served by URL.
	 */
	private static final int ORANGE = Color.rgb(255, 140, 0);

	@Test
	public void eachSymbolShowsItsColourWhereItsGeometryIs() throws Exception {
		// The four anchors are spread across the view so that the symbols drawn at them don't
		// overlap.
		OPoint circle = at(0.2f, 0.15f), square = at(0.5f, 0.15f), picture = at(0.8f, 0.3f), bitmap = at(0.2f, 0.35f);
		// a marker whose picture is no asset draws nothing, and the graphics after it still show
		_Layer.addGraphic(new Graphic(at(0.9f, 0.9f), new PictureMarkerSymbol(10)));
		SimpleMarkerSymbol circleSymbol = new SimpleMarkerSymbol(Color.RED, 20, SimpleMarkerSymbol.STYLE.CIRCLE);
		// The offset moves the circle 6 pixels right of its point; the check at screen(circle, 6 +
		// 8, 0) depends on that shift.
		circleSymbol.setOffsetX(6);
		// addGraphic returns an id, and removeGraphic uses it below to drop only this circle.
		int circleId = _Layer.addGraphic(new Graphic(circle, circleSymbol));
		_Layer.addGraphic(new Graphic(square, new SimpleMarkerSymbol(Color.GREEN, 20, SimpleMarkerSymbol.STYLE.SQUARE)));
		SimpleLineSymbol line = new SimpleLineSymbol(Color.BLUE);
		line.setWidth(6);
		// The blue line crosses the view at half height and is 6 pixels wide, so its midpoint is
		// sampled at (0.5, 0.5).
		_Layer.addGraphic(new Graphic(new OPolyline(new OPoint[] { at(0.1f, 0.5f), at(0.9f, 0.5f) }), line));
		SimpleLineSymbol outline = new SimpleLineSymbol(Color.MAGENTA);
		outline.setWidth(6);
		// The ring is closed by repeating its first point, giving a rectangle from 0.1 to 0.4
		// across and 0.6 to 0.8 down.
		OPolygon polygon = new OPolygon(new OPoint[] { at(0.1f, 0.6f), at(0.4f, 0.6f), at(0.4f, 0.8f), at(0.1f, 0.8f), at(0.1f, 0.6f) });
		// The yellow fill is sampled at the rectangle's middle (0.25, 0.7). The magenta outline is
		// sampled 1 pixel inside its left edge at x 0.1.
		_Layer.addGraphic(new Graphic(polygon, new SimpleFillSymbol(Color.YELLOW, outline)));
		_Layer.addGraphic(new Graphic(at(0.55f, 0.75f), new TextSymbol(48, "MMM", Color.CYAN)));
		PictureMarkerSymbol asset = new PictureMarkerSymbol(PictureMarkerSymbol.STYLE.MARK_D);
		_Layer.addGraphic(new Graphic(picture, asset));
		// A 16 by 16 bitmap centred on its point covers the point itself, which is the pixel
		// sampled below.
		Bitmap orange = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		orange.eraseColor(ORANGE);
		_Layer.addGraphic(new Graphic(bitmap, new PictureMarkerSymbol(orange)));

		// the first frame already puts the asset marker's picture centred on its point plus its offsets
		assertShows(Color.rgb(0, 130, 200), screen(picture, asset.getOffsetX(), asset.getOffsetY()));
		// 14 pixels right and down of the picture's centre lies outside it, so that colour must be
		// absent there. The frame was just settled by assertShows, so pixel is read without a
		// refresh.
		assertFalse(MapHarness.near(MapHarness.pixel(_Map, screen(picture, asset.getOffsetX() + 14, asset.getOffsetY() + 14)),
				Color.rgb(0, 130, 200)));
		// With a 20-pixel circle shifted right by 6, a point 14 pixels right of the anchor is 8
		// from the centre, so it is inside. A point 8 pixels left of the anchor is 14 from the
		// centre, so it is outside.
		assertShows(Color.RED, screen(circle, 6 + 8, 0));
		assertFalse(MapHarness.near(shown(screen(circle, -8, 0)), Color.RED));
		assertShows(Color.GREEN, screen(square, 9, 9));
		assertShows(Color.BLUE, screen(at(0.5f, 0.5f), 0, 0));
		assertShows(Color.YELLOW, screen(at(0.25f, 0.7f), 0, 0));
		assertShows(Color.MAGENTA, screen(at(0.1f, 0.7f), 1, 0));
		assertShows(ORANGE, screen(bitmap, 0, 0));
		// One frame is captured and scanned, rather than drawing again for each pixel.
		Bitmap frame = MapHarness.frame(_Map);
		OPoint text = screen(at(0.55f, 0.75f), 0, 0);
		int cyan = 0;
		// The scan covers 100 pixels to the right of the text point and 30 above it, 3000 pixels
		// in all, and needs more than 100 of them to be cyan.
		for (int x = (int) text.getX(); x < text.getX() + 100; x++) {
			for (int y = (int) text.getY() - 30; y < text.getY(); y++) {
				cyan += MapHarness.near(frame.getPixel(x, y), Color.CYAN) ? 1 : 0;
			}
		}
		assertTrue("the text shows above its point", cyan > 100);

		_Layer.removeGraphic(circleId);
		// The sample 6 pixels right of the anchor is the removed circle's centre, so any red there
		// would mean the circle was still drawn.
		assertFalse(MapHarness.near(shown(screen(circle, 6, 0)), Color.RED));
		// removeAll drops every remaining graphic, so the blue line's midpoint must lose its
		// colour.
		_Layer.removeAll();
		assertFalse(MapHarness.near(shown(screen(at(0.5f, 0.5f), 0, 0)), Color.BLUE));

		OPoint url = at(0.5f, 0.5f);
		// serve writes a 256 by 256 orange PNG under the URL's path, so a point 100 pixels right
		// and down from the centre still falls inside the picture.
		MapHarness.serve(VendorServer.files(), "http://tiles.example/pictures/marker.png", ORANGE, Bitmap.CompressFormat.PNG);
		_Layer.addGraphic(new Graphic(url, new PictureMarkerSymbol("http://tiles.example/pictures/marker.png")));
		// The picture loads in the background, so the check polls until the orange appears.
		MapHarness.await(_Map, "the picture from the URL", () -> MapHarness.near(shown(screen(url, 100, 100)), ORANGE));
	}

	@Test
	public void renderersChooseTheSymbols() {
		OPoint plain = at(0.2f, 0.2f), kindA = at(0.5f, 0.2f), kindB = at(0.8f, 0.2f), own = at(0.5f, 0.6f);
		// A graphic made from geometry alone has no symbol, so it stays invisible until a renderer
		// gives it one.
		_Layer.addGraphic(new Graphic(plain));
		_Layer.addGraphic(new Graphic(own, new SimpleMarkerSymbol(Color.GREEN, 20, SimpleMarkerSymbol.STYLE.SQUARE)));
		// The renderer's red square applies to the symbol-less graphic, while the graphic with its
		// own green symbol keeps green.
		_Layer.setRenderer(new SimpleRenderer(new SimpleMarkerSymbol(Color.RED, 20, SimpleMarkerSymbol.STYLE.SQUARE)));
		assertShows(Color.RED, screen(plain, 0, 0));
		assertShows(Color.GREEN, screen(own, 0, 0));

		// These graphics carry only attributes; the renderer picks their symbol from the value
		// under "kind".
		_Layer.addGraphic(new Graphic(kindA, Collections.<String, Object>singletonMap("kind", "a")));
		_Layer.addGraphic(new Graphic(kindB, Collections.<String, Object>singletonMap("kind", "b")));
		// The renderer reads the "kind" field, and a matches magenta. b, and the plain graphic
		// that has no kind at all, fall to the blue default symbol.
		UniqueValueRenderer unique = new UniqueValueRenderer();
		unique.setField("kind");
		UniqueValue a = new UniqueValue();
		a.setValue(new Object[] { "a" });
		a.setSymbol(new SimpleMarkerSymbol(Color.MAGENTA, 20, SimpleMarkerSymbol.STYLE.SQUARE));
		unique.addUniqueValue(a);
		unique.setDefaultSymbol(new SimpleMarkerSymbol(Color.BLUE, 20, SimpleMarkerSymbol.STYLE.SQUARE));
		// Replacing the renderer recolours the plain graphic from red to blue, while the green
		// graphic still keeps its own symbol.
		_Layer.setRenderer(unique);
		assertShows(Color.MAGENTA, screen(kindA, 0, 0));
		assertShows(Color.BLUE, screen(kindB, 0, 0));
		assertShows(Color.BLUE, screen(plain, 0, 0));
		assertShows(Color.GREEN, screen(own, 0, 0));
	}

	/**
	 * Records each callback as "down name" or "up name" in the order they arrive, and is cleared
	 * between groups of taps.
	 */
	private final List<String> _Events = new ArrayList<>();

	@Test
	public void tapsOnAGraphicReachItsListeners() {
		// The outer ring spans 0.1 to 0.4 of the view; the hole added next spans 0.35 to 0.45
		// across and 0.15 to 0.35 down.
		OPolygon polygon = new OPolygon(new OPoint[] { at(0.1f, 0.1f), at(0.5f, 0.1f), at(0.5f, 0.4f), at(0.1f, 0.4f), at(0.1f, 0.1f) });
		// a hole: a tap in it is outside the area
		polygon.addPoints(new OPoint[] { at(0.35f, 0.15f), at(0.45f, 0.15f), at(0.45f, 0.35f), at(0.35f, 0.35f), at(0.35f, 0.15f) });
		final Graphic area = new Graphic(polygon, new SimpleFillSymbol(Color.YELLOW));
		SimpleMarkerSymbol markerSymbol = new SimpleMarkerSymbol(Color.RED, 30, SimpleMarkerSymbol.STYLE.SQUARE);
		// The 30-pixel square is centred 20 pixels right of its point. A tap at 20 + 12 across and
		// 12 down is 12 from the centre, so it is inside. A tap 12 pixels left of the point is 32
		// from the centre, so it misses.
		markerSymbol.setOffsetX(20);
		OPoint point = at(0.7f, 0.7f);
		final Graphic marker = new Graphic(point, markerSymbol);
		_Layer.addGraphic(area);
		// a text label can't be hit: taps pass over it to the graphics after it
		_Layer.addGraphic(new Graphic(at(0.8f, 0.2f), new TextSymbol(40, "Try", Color.BLUE)));
		// so does a point with no symbol, until a renderer gives it one
		final Graphic plain = new Graphic(at(0.3f, 0.7f));
		_Layer.addGraphic(plain);
		_Layer.addGraphic(marker);
		_Layer.addGraphicEventListener(new GraphicEventListener() {
			@Override
			public boolean onDown(Layer layer, Graphic graphic, MotionEvent evt) {
				// The listener gets the layer it was added to, which is checked as the same
				// object.
				assertSame(_Layer, layer);
				_Events.add("down " + (graphic == area ? "area" : graphic == marker ? "marker" : graphic == plain ? "plain" : "?"));
				return false;
			}

			@Override
			public boolean onUp(Layer layer, Graphic graphic, MotionEvent evt) {
				_Events.add("up " + (graphic == area ? "area" : graphic == marker ? "marker" : graphic == plain ? "plain" : "?"));
				return false;
			}
		});

		// (0.3, 0.25) lies inside the outer ring and left of the hole, so the area gets both down
		// and up.
		MapHarness.tap(_Map, screen(at(0.3f, 0.25f), 0, 0));
		assertEquals(List.of("down area", "up area"), _Events);
		_Events.clear();
		MapHarness.tap(_Map, screen(point, 20 + 12, 12));
		assertEquals(List.of("down marker", "up marker"), _Events);
		_Events.clear();
		// These four taps each miss: one left of the shifted marker, one on the text label, one
		// inside the hole at (0.4, 0.25), and one on the symbol-less point.
		MapHarness.tap(_Map, screen(point, -12, 0));
		MapHarness.tap(_Map, screen(at(0.8f, 0.2f), 0, 0));
		MapHarness.tap(_Map, screen(at(0.4f, 0.25f), 0, 0));
		MapHarness.tap(_Map, screen(at(0.3f, 0.7f), 0, 0));
		assertEquals(List.of(), _Events);
		// Once the renderer gives the plain point a 30-pixel square, the same tap that missed
		// before reaches the listeners.
		_Layer.setRenderer(new SimpleRenderer(new SimpleMarkerSymbol(Color.RED, 30, SimpleMarkerSymbol.STYLE.SQUARE)));
		MapHarness.tap(_Map, screen(at(0.3f, 0.7f), 0, 0));
		assertEquals(List.of("down plain", "up plain"), _Events);
	}

	@Test
	public void extentsFollowThePointsThatAGeometryHoldsNow() {
		OPath path = new OPath();
		// The three points give an extent that runs from x 0 to x 20.
		path.addPoints(new OPoint[] { new OPoint(0, 0), new OPoint(10, 5), new OPoint(20, 0) });
		assertEquals(20, path.getExtent().getXMax(), 0);
		// Removing the point at index 2, which is (20, 0), brings the maximum x down to 10. This
		// shows the extent is worked out from the points held now.
		path.removePoint(2);
		assertEquals(10, path.getExtent().getXMax(), 0);

		OPolygon read = new OPolygon(new OPoint[] { new OPoint(0, 0), new OPoint(50, 0), new OPoint(0, 50), new OPoint(0, 0) });
		assertEquals(50, read.getExtent().getXMax(), 0);
		OPolygon saved = new OPolygon(new OPoint[] { new OPoint(0, 0), new OPoint(5, 0), new OPoint(0, 5), new OPoint(0, 0) });
		// The buffer is sized by getSerialLength, and save writes the polygon from offset 0.
		byte[] data = new byte[saved.getSerialLength()];
		saved.save(data, 0);
		// read replaces the polygon's points with the saved triangle, so its extent drops from 50
		// to 5.
		read.read(data, 0);
		assertEquals(5, read.getExtent().getXMax(), 0);
	}
}
