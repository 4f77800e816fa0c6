/*
 * Starts the example MapActivity with a licence key put in the app's manifest data. It waits for
 * the licence answer, then checks that the map's first child is a TextView showing the mes string
 * resource.
 */
package cn.o.android.map;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.o.android.R;
import cn.o.android.example.MapActivity;
import cn.o.android.stubs.VendorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExampleTest {

	@Test
	public void withAKeyTheLicenceServerRefusesAndTheExampleShowsTheMessage() throws Exception {
		// Prepared before the activity is built, because setup() already constructs the map and
		// starts its licence check.
		VendorServer.files();
		Context context = RuntimeEnvironment.getApplication();
		MapHarness.setKey(context, "test-key-of-this-test");

		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
		// The map is taken as the content frame's first child, so this only works while
		// MapActivity sets the MapView as its whole content.
		MapView map = (MapView) ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("test-key-of-this-test", map.getAPPKey());

		// The answer arrives later, so await keeps settling the loopers until the map has a child,
		// failing after 10 seconds.
		MapHarness.await(map, "the licence answer", () -> map.getChildCount() > 0);
		View child = map.getChildAt(0);
		assertEquals(context.getString(R.string.mes), ((TextView) child).getText().toString());
		controller.pause().stop().destroy();
	}
}
