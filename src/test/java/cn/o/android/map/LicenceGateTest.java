/*
 * Checks the licence gate. A MapView with no key, or with a key whose check never gets an answer,
 * holds one child only: a TextView with the mes string, and no drawing surface.
 */
package cn.o.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.o.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {

	private static void assertShowsMessage(Activity activity, MapView map) {
		// Exactly one child means the message stands alone, with no surface beside it.
		assertEquals(1, map.getChildCount());
		View child = map.getChildAt(0);
		assertTrue(child instanceof TextView);
		assertEquals(activity.getResources().getString(R.string.mes), ((TextView) child).getText().toString());
	}

	@Test
	public void withoutKeyOrAnswerTheMapShowsTheMessageAndNoSurface() {
		Activity activity = MapHarness.activity();
		MapView map = new MapView(activity);
		// With no key, the message is already there once the map is constructed, so nothing is
		// awaited.
		activity.setContentView(map);
		assertShowsMessage(activity, map);

		// a key whose check gets no answer: '|' can't stand in a URL, so the request is never made
		MapHarness.setKey(activity, "no|answer");
		MapView keyed = new MapView(activity);
		// With a key, the message appears only after the check gives up, so the test waits for it.
		MapHarness.await(keyed, "the licence answer", () -> keyed.getChildCount() > 0);
		assertShowsMessage(activity, keyed);
	}
}
