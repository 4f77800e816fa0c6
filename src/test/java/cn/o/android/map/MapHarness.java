package cn.o.android.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.o.android.map.geometry.OPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Test helper: a map behind the licence gate, opened as MapView's {code:1} branch does. */
final class MapHarness {
	private MapHarness() {
	}

	static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A map made with no key, then joined as the {code:1} branch of MapView's constructor joins it. */
	static MapView open(Activity activity) {
		MapView map = new MapView(activity);
		map.removeViewAt(0);
		map.addView(surface(map), 0, new MapView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, new OPoint(0, 0), MapView.LayoutParams.TOP_LEFT, 0, 0));
		map.setOnTouchListener((View.OnTouchListener) field(map, "_MapOnTouchListener"));
		map.setOnHierarchyChangeListener(map);
		return map;
	}

	/** Puts the licence key in the app's manifest data, where MapView reads it. */
	static void setKey(Context context, String key) {
		PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("cn.o.API_KEY", key);
	}

	/** Shows the map as the activity's content and lets it lay out and draw its first frame. */
	static MapView show(Activity activity, MapView map) {
		activity.setContentView(map);
		settle(map);
		return map;
	}

	static MapSurface surface(MapView map) {
		return (MapSurface) field(map, "_MapSurface");
	}

	static Object field(Object owner, String name) {
		try {
			Class<?> type = owner.getClass();
			while (true) {
				try {
					Field f = type.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(owner);
				} catch (NoSuchFieldException e) {
					type = type.getSuperclass();
					if (type == null) {
						throw e;
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs what the main looper and the drawing thread have queued. */
	static void settle(MapView map) {
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Looper drawLooper = surface(map).DrawMapHandler.getLooper();
			if (drawLooper.getThread().isAlive()) {
				shadowOf(drawLooper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Settles the map until the condition holds, for at most 10 seconds. */
	static void await(MapView map, String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			settle(map);
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** One finger down and up at a screen point. */
	static void tap(MapView map, OPoint screen) {
		long down = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, screen.getX(), screen.getY(), 0));
		map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, screen.getX(), screen.getY(), 0));
		settle(map);
	}

	/** What the map shows now. */
	static Bitmap frame(MapView map) {
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		return bitmap;
	}

	static int pixel(MapView map, OPoint screen) {
		return frame(map).getPixel((int) screen.getX(), (int) screen.getY());
	}

	/** Colours match within the rounding of a JPEG and a 16-bit bitmap. */
	static boolean near(int actual, int expected) {
		return Color.alpha(actual) > 200 && Math.abs(Color.red(actual) - Color.red(expected)) < 24
				&& Math.abs(Color.green(actual) - Color.green(expected)) < 24
				&& Math.abs(Color.blue(actual) - Color.blue(expected)) < 24;
	}

	/** Writes a solid-colour picture where the stand-in serves the URL's path. */
	static void serve(File root, String url, int color, Bitmap.CompressFormat format) throws IOException {
		File file = new File(root, java.net.URI.create(url).getPath());
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, 95, out);
		}
	}
}
