/*
 * Exercises a MapView holding one OcnMap2D5Layer through simulated touches and its own centre and
 * zoom calls, then checks screen and projected positions, the level and the gesture state. setUp
 * opens, fills and shows a fresh map before each test. advance runs the paused main looper for a
 * given span and then settles the map, so any check after an animated call must follow an advance.
 * drag and pinch build MotionEvent sequences with explicit timestamps, so the speeds the map sees
 * are fixed rather than taken from wall time. Level-bound checks read the latest toast, which is
 * reset first so that an earlier toast cannot satisfy them.
 */
package cn.o.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import cn.o.android.map.geometry.Envelope;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.SpatialReference;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	private MapView _Map;
	/**
	 * Kept so that tests can read the layer's level and change its O-level bounds, full extent and
	 * tile info.
	 */
	private OcnMap2D5Layer _Base;

	@Before
	public void setUp() {
		Activity activity = MapHarness.activity();
		_Map = MapHarness.open(activity);
		_Base = new OcnMap2D5Layer();
		_Map.addLayer(_Base);
		MapHarness.show(activity, _Map);
	}

	private void advance(long millis) {
		// idleFor moves the looper's clock forward and runs every posted frame and delayed
		// callback that falls due within that span; settle is called only afterwards, so the
		// checks read the map as the elapsed time left it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		MapHarness.settle(_Map);
	}

	private OPoint middle() {
		// Integer division rounds an odd size down: a width of 481 gives x 240, half a pixel off
		// the true middle, which the tolerances of 1 and 2 absorb.
		return new OPoint(_Map.getWidth() / 2, _Map.getHeight() / 2);
	}

	private static void assertNear(OPoint expected, OPoint actual, float within) {
		// Each axis is checked on its own, so the allowed region is a square of half-side within,
		// not a circle.
		assertEquals("x", expected.getX(), actual.getX(), within);
		assertEquals("y", expected.getY(), actual.getY(), within);
	}

	private void touch(long down, long at, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
		_Map.dispatchTouchEvent(event);
		// The event goes back to the pool once it has been dispatched, so nothing may keep a
		// reference to it.
		event.recycle();
	}

	/** One finger from (x0, y0) to (x1, y1) in steps of 10 ms; it rests before lifting unless it flings. */
	private void drag(float x0, float y0, float x1, float y1, boolean fling) {
		// Only the down time comes from the clock; every later event time is an offset from it, so
		// the moves are always 10 ms apart.
		long down = SystemClock.uptimeMillis();
		touch(down, down, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 5; i++) {
			// For (100, 100) to (140, 130) the moves land at (108, 106), (116, 112), (124, 118),
			// (132, 124) and (140, 130), at 10 to 50 ms.
			touch(down, down + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
		}
		// A fling lifts 10 ms after the last move, so the finger still has its drag speed at the
		// lift: 12 px per 10 ms for a 60 px drag.
		long up = down + (fling ? 60 : 400);
		if (!fling) {
			// Repeating the end point at the lift time gives 350 ms with no motion before the
			// finger comes up.
			touch(down, up, MotionEvent.ACTION_MOVE, x1, y1);
		}
		touch(down, up, MotionEvent.ACTION_UP, x1, y1);
	}

	@Test
	public void aDragMovesTheMapUnderTheFingerAndAFlingKeepsItMoving() {
		OPoint before = _Map.getPixelsCenter();
		drag(100, 100, 140, 130, false);
		advance(100);
		// The content follows the finger exactly, with a tolerance of 0: moving right 40 and down
		// 30 shifts the pixel centre 40 left and 30 up.
		assertNear(new OPoint(before.getX() - 40, before.getY() - 30), _Map.getPixelsCenter(), 0);

		before = _Map.getPixelsCenter();
		drag(100, 100, 160, 100, true);
		// Read straight after the lift, before the looper runs, this is where the fling starts. It
		// must already reflect the full 60 px of the drag.
		OPoint lifted = _Map.getPixelsCenter();
		advance(2000);
		assertTrue("the fling goes on after the finger lifts", _Map.getPixelsCenter().getX() < lifted.getX());
		// The drag was purely horizontal, so the fling may not move y by more than 1.
		assertEquals(lifted.getY(), _Map.getPixelsCenter().getY(), 1);
		assertTrue(lifted.getX() <= before.getX() - 60);
		// After 2000 ms the fling is over and the map is back in state NONE.
		assertEquals(MapOpConstant.NONE, _Map.getMapState());
	}

	@Test
	public void centerAtPutsThePointInTheMiddleWithAndWithoutAnimation() {
		OPoint p = new OPoint(1013000, 1121000);
		// Without animation the move takes effect at once and needs no advance; the animated call
		// below gets 700 ms.
		_Map.centerAt(p, false);
		assertNear(middle(), _Map.projPointToScreen(p), 1);

		OPoint q = new OPoint(1011000, 1122400);
		_Map.centerAt(q, true);
		advance(700);
		assertNear(middle(), _Map.projPointToScreen(q), 1);
	}

	@Test
	public void zoomInAndOutChangeTheLevelByOneAndKeepTheMiddle() {
		int level = _Map.getLevel();
		// The projected point under the middle before any zoom; both zoomIn and zoomOut must bring
		// it back to the middle within 2 px.
		OPoint kept = _Map.screenToProjPoint(middle());

		_Map.zoomIn();
		advance(500);
		assertEquals(level + 1, _Map.getLevel());
		// The map's level and the base layer's current level must move together.
		assertEquals(_Base.getCurrentLevel(), _Map.getLevel());
		assertNear(middle(), _Map.projPointToScreen(kept), 2);

		_Map.zoomOut();
		advance(500);
		assertEquals(level, _Map.getLevel());
		assertNear(middle(), _Map.projPointToScreen(kept), 2);

		_Map.zoomTo(level + 2, 100);
		advance(400);
		assertEquals(level + 2, _Map.getLevel());
	}

	/** Two fingers about the middle, from half a distance apart to another, in the map's state ZOOM until they lift. */
	private void pinch(float fromHalf, float toHalf) {
		long down = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[0].id = 0;
		props[1].id = 1;
		float cx = _Map.getWidth() / 2f, cy = _Map.getHeight() / 2f;
		// The first finger goes down alone, on the left of the middle.
		touch(down, down, MotionEvent.ACTION_DOWN, cx - fromHalf, cy);
		for (int step = 0; step <= 5; step++) {
			// Because of min(step, 4), fromHalf 40 to toHalf 80 gives 40, 50, 60, 70, 80 and then
			// 80 again, so the pointer-up event repeats the final spread.
			float half = fromHalf + (toHalf - fromHalf) * Math.min(step, 4) / 4;
			MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			coords[0].x = cx - half;
			coords[0].y = cy;
			coords[1].x = cx + half;
			coords[1].y = cy;
			// The pointer index 1 shifted into the action's index bits makes the second finger, id
			// 1, the one that goes down at step 0 and up at step 5.
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: step == 5 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			// Two pointers with meta, button, device, edge, source and flags all 0 and a precision
			// of 1, at 20 ms per step.
			_Map.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
			if (step < 5) {
				// The map must hold state ZOOM from the second finger's down through every move,
				// but not after it lifts.
				assertEquals(MapOpConstant.ZOOM, _Map.getMapState());
			}
		}
		// The remaining finger lifts at its last x, 120 ms after the first down.
		touch(down, down + 120, MotionEvent.ACTION_UP, cx - toHalf, cy);
		advance(100);
	}

	@Test
	public void aPinchThatDoublesTheFingersDistanceEndsOneLevelFiner() {
		int level = _Map.getLevel();
		// Half-spreads of 40 and 80 take the fingers from 80 px to 160 px apart, which doubles the
		// distance.
		pinch(40, 80);
		assertEquals(level + 1, _Map.getLevel());
		assertEquals(MapOpConstant.NONE, _Map.getMapState());
	}

	@Test
	public void aPinchPastALevelBoundShowsItsToastAndLeavesTheMapFreeToMove() {
		for (int level : new int[] { 5, 0 }) {
			_Map.zoomTo(level, 100);
			advance(400);
			ShadowToast.reset();
			// At level 5 the fingers spread (60 to 140) to zoom in; at level 0 they close (140 to
			// 60) to zoom out. In both cases the level stays the same and the bound's toast
			// appears.
			pinch(level == 5 ? 60 : 140, level == 5 ? 140 : 60);
			assertEquals(level, _Map.getLevel());
			assertEquals(level == 5 ? MapView.ZOOM_IN_END_TEXT : MapView.ZOOM_OUT_END_TEXT, ShadowToast.getTextOfLatestToast());
			assertEquals(MapOpConstant.NONE, _Map.getMapState());
		}
	}

	/** Zooms to the level, then a step further in or out, which the bound there stops with its toast. */
	private void assertStopsAt(int level, boolean in) {
		_Map.zoomTo(level, 100);
		advance(400);
		// Reaching the bound itself must succeed before the step past it is tried.
		assertEquals(level, _Map.getLevel());
		ShadowToast.reset();
		if (in) {
			_Map.zoomIn();
		} else {
			_Map.zoomOut();
		}
		advance(500);
		assertEquals(level, _Map.getLevel());
		assertEquals(in ? MapView.ZOOM_IN_END_TEXT : MapView.ZOOM_OUT_END_TEXT, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void zoomStopsAtTheLevelBoundsWithAToast() {
		assertStopsAt(5, true);
		assertStopsAt(0, false);
		// O-levels 2 to 4 only: map levels 2 to 4
		_Base.setMaxOLevel(4);
		_Base.setMinOLevel(2);
		assertStopsAt(2, false);
		assertStopsAt(4, true);
	}

	@Test
	public void conversionsGoThereAndBackAndTheFullExtentBoundsTiles() {
		OPoint p = new OPoint(1012500, 1121300);
		for (int level : new int[] { 3, 5 }) {
			_Map.zoomTo(level, 50);
			advance(300);
			// The tolerance doubles with each O-level: O-level 3 gives 4, O-level 5 gives 16.
			float pixel = 1 << (_Base.getOLevel() - 1);
			assertNear(p, _Map.screenToProjPoint(_Map.projPointToScreen(p)), pixel);
			assertNear(p, _Base.toOcnPoint(_Base.toPixelsPoint(p)), pixel);
		}

		OPoint centre = _Map.getPixelsCenter();
		// With 256-pixel tiles, floor picks the tile that holds the pixel centre, so a centre x of
		// 700 falls in column 2.
		int col = (int) Math.floor(centre.getX() / 256), row = (int) Math.floor(centre.getY() / 256);
		int level = _Map.getLevel();
		// With the default full extent, a tile 100 columns to the right still counts as inside.
		assertTrue(_Base.isInFullExtent(level, col + 100, row));
		OPoint corner = _Base.toOcnPoint(new OPoint(col * 256, row * 256));
		// An envelope of 10 units around the projected top-left corner of the centre tile. That
		// tile must be inside it, while the next column and the previous row must be outside.
		_Base.setFullExtent(new Envelope(corner.getX() - 10, corner.getY() - 10, corner.getX() + 10, corner.getY() + 10));
		assertTrue(_Base.isInFullExtent(level, col, row));
		assertFalse(_Base.isInFullExtent(level, col + 1, row));
		assertFalse(_Base.isInFullExtent(level, col, row - 1));

		// a layer in the mercator reference (ID -998) on tiles that start at (0,0) makes it the map's
		_Base.getTileInfo().Origin = new OPoint(0, 0);
		SpatialReference mercator = SpatialReference.create(SpatialReference.LOCAL_DB_09__MERCATOR);
		// The mercator reference shares the same tile-info object, so it also gets the origin just
		// set to (0, 0).
		mercator.setTileInfo(_Base.getTileInfo());
		_Map.addLayer(new GraphicsLayer(mercator));
		// After the new layer is added, a screen point must still survive the trip to projected
		// coordinates and back within 1 px.
		assertNear(new OPoint(100, 200), _Map.projPointToScreen(_Map.screenToProjPoint(new OPoint(100, 200))), 1);
	}
}
