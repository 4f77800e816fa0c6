/*
 * Checks views placed inside a MapView: a popup pinned to a projected point that moves with the
 * map, and child views laid out from the alignment in MapView.LayoutParams. Each test opens and
 * shows a map with one OcnMap2D5Layer. MapHarness.settle runs after every change, so positions are
 * read after layout.
 */
package cn.o.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.popup.IPopupable;
import cn.o.android.map.popup.Popup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
	private Activity _Activity;
	private MapView _Map;

	@Before
	public void setUp() {
		_Activity = MapHarness.activity();
		_Map = MapHarness.open(_Activity);
		_Map.addLayer(new OcnMap2D5Layer());
		MapHarness.show(_Activity, _Map);
	}

	private void assertAt(OPoint point, int dx, int dy, View view) {
		OPoint screen = _Map.projPointToScreen(point);
		// The expected position is the point's screen position cut to int, plus the offset passed
		// to show.
		assertEquals((int) screen.getX() + dx, view.getLeft());
		assertEquals((int) screen.getY() + dy, view.getTop());
	}

	@Test
	public void aPopupShowsAtItsPointFollowsTheMapAndHidesAndGoes() {
		// Taking the point from screen (100, 120) makes the popup's starting left 100 + 5.
		OPoint point = _Map.screenToProjPoint(new OPoint(100, 120));
		TextView text = new TextView(_Activity);
		text.setText("popup");
		IPopupable popup = Popup.create(_Activity, _Map, text);
		assertSame(text, popup.getView());

		popup.show(point, 5, -7);
		MapHarness.settle(_Map);
		// The popup object is itself the view that the map holds; getView returns the content
		// inside it.
		View view = (View) popup;
		assertSame(_Map, view.getParent());
		assertAt(point, 5, -7, view);

		_Map.scrollMap(30, 20);
		MapHarness.settle(_Map);
		assertAt(point, 5, -7, view);
		// After scrollMap(30, 20) the point sits at screen x 70, so the left edge is 75, give or
		// take the 1 px cut to int.
		assertEquals(70 + 5, view.getLeft(), 1);

		popup.hide();
		MapHarness.settle(_Map);
		assertEquals(View.GONE, view.getVisibility());
		int left = view.getLeft();
		_Map.scrollMap(-40, 0);
		MapHarness.settle(_Map);
		// Once hidden, the popup keeps its last left edge while the map scrolls.
		assertEquals(left, view.getLeft());

		popup.remove();
		MapHarness.settle(_Map);
		assertNull(view.getParent());

		// This form of create builds the content from a layout resource rather than from a given
		// view.
		IPopupable fromLayout = Popup.create(_Activity, _Map, android.R.layout.simple_list_item_1);
		fromLayout.show(point, 0, 0);
		MapHarness.settle(_Map);
		assertSame(_Map, ((View) fromLayout).getParent());
		assertAt(point, 0, 0, (View) fromLayout);
	}

	@Test
	public void childViewsArePlacedByTheirAlignment() {
		View corner = new View(_Activity), middle = new View(_Activity), placed = new View(_Activity);
		_Map.addView(corner, new MapView.LayoutParams(40, 30, null, MapView.LayoutParams.BOTTOM_RIGHT, -4, -6));
		_Map.addView(middle, new MapView.LayoutParams(40, 30, null, MapView.LayoutParams.CENTER, 3, 2));
		_Map.addView(placed, new MapView.LayoutParams(40, 30, new OPoint(50, 60), MapView.LayoutParams.NONE, 1, 2));
		TextView plain = new TextView(_Activity);
		_Map.addView(plain, new ViewGroup.LayoutParams(100, 40));
		MapHarness.settle(_Map);

		int w = _Map.getWidth(), h = _Map.getHeight();
		// BOTTOM_RIGHT measures from the far edges, so the offsets -4 and -6 pull the view 4 px
		// left and 6 px up.
		assertEquals(w - 40 - 4, corner.getLeft());
		assertEquals(h - 30 - 6, corner.getTop());
		assertEquals(40, corner.getWidth());
		assertEquals(30, corner.getHeight());
		assertEquals((w - 40) / 2 + 3, middle.getLeft());
		assertEquals((h - 30) / 2 + 2, middle.getTop());
		// With alignment NONE, the point (50, 60) is used directly as the left and top in pixels,
		// and the offsets 1 and 2 are added, giving 51 and 62.
		assertEquals(51, placed.getLeft());
		assertEquals(62, placed.getTop());
		// A plain ViewGroup.LayoutParams goes to the top-left corner at its given size.
		assertEquals(0, plain.getLeft());
		assertEquals(0, plain.getTop());
		assertEquals(100, plain.getWidth());
		assertEquals(40, plain.getHeight());
	}
}
