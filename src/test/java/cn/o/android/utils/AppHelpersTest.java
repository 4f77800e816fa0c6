/*
 * Checks PublicFunctions and DeviceManager helpers in one activity at hdpi density: error-code
 * toasts, text, time and size conversions, dialog buttons, activity and dial intents, and whether
 * external storage is usable. Results are read through Robolectric shadows, such as the latest
 * toast, the next started activity and the dialog's message, rather than from the screen.
 */
package cn.o.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;

import cn.o.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class AppHelpersTest {
	/**
	 * JUnit creates a new instance for each test method, so each test gets an activity of its own.
	 */
	private final Activity _Activity = Robolectric.buildActivity(Activity.class).setup().get();

	private void assertToast(int code, String text) {
		PublicFunctions.handleErrorMessage(_Activity, code);
		// Only the latest toast is compared, so each call must produce its own toast for the check
		// to mean anything.
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void errorCodesShowTheirMessages() {
		assertToast(404, "未知的服务");
		assertToast(408, "网络连接超时，请稍候再试");
		assertToast(OcnMapConstant.CONNECTION_TIME_OUT, "网络连接超时，请稍候再试");
		assertToast(500, "服务器错误，请稍后再试");
		assertToast(OcnMapConstant.IO_EXCEPTION, "网络不通，请设置后再试");
		assertToast(OcnMapConstant.NOT_DATA_FOUND, "抱歉，没有找到任何结果");
		// An unlisted code gets the same message as IO_EXCEPTION.
		assertToast(Integer.MAX_VALUE, "网络不通，请设置后再试");
		// Code 302 gets a text built from the number itself.
		assertToast(302, "HTTP ERROR 302");
		int shown = ShadowToast.shownToastCount();
		PublicFunctions.handleErrorMessage(_Activity, 200);
		// Code 200 shows no toast, so the count stays where it was.
		assertEquals(shown, ShadowToast.shownToastCount());
	}

	@Test
	public void textTimeAndSizeHelpers() {
		// Only the hours and minutes of a "yyyy-MM-dd HH:mm:ss" string are kept; text that does
		// not parse gives "".
		assertEquals("08:05", PublicFunctions.formatTime("2020-01-02 08:05:00"));
		assertEquals("", PublicFunctions.formatTime("yesterday"));
		assertTrue(PublicFunctions.isStringNullorEmpty(null));
		// A string of whitespace alone counts as empty, while text with spaces around it does not.
		assertTrue(PublicFunctions.isStringNullorEmpty(" \t"));
		assertFalse(PublicFunctions.isStringNullorEmpty(" a "));
		// hdpi: 1.5 pixels a dip
		assertEquals(15, PublicFunctions.dip2px(_Activity, 10));
		// 16 px / 1.5 = 10.67, which gives 11: the result is rounded to the nearest value, not
		// truncated.
		assertEquals(11, PublicFunctions.px2dip(_Activity, 16));
		DisplayMetrics metrics = new DisplayMetrics();
		_Activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// true asks for the width and false for the height, both in pixels.
		assertEquals(metrics.widthPixels, PublicFunctions.getScreenSize(_Activity, true));
		assertEquals(metrics.heightPixels, PublicFunctions.getScreenSize(_Activity, false));
	}

	@Test
	public void dialogsShowOnlyTheGivenButtonsAndTheResourceText() {
		// A null negative text leaves that button GONE, while the positive and neutral buttons
		// stay VISIBLE.
		AlertDialog dialog = (AlertDialog) PublicFunctions.CreatDialog(_Activity, "title", "message", "yes", null, "later", false, -1, null);
		dialog.show();
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());

		// The message is given as a string resource id and shows as that resource's text.
		ProgressDialog progress = PublicFunctions.creatProgressDialog(_Activity, null, R.string.mes, true, false, null);
		progress.show();
		assertEquals(_Activity.getString(R.string.mes), shadowOf(progress).getMessage().toString());
	}

	@Test
	public void activitiesSmsAndPhoneCalls() {
		Bundle bundle = new Bundle();
		bundle.putString("key", "value");
		PublicFunctions.startNewActivity(_Activity, Activity.class, bundle);
		Intent started = shadowOf(_Activity).getNextStartedActivity();
		assertEquals(Activity.class.getName(), started.getComponent().getClassName());
		assertEquals("value", started.getStringExtra("key"));

		PublicFunctions.gotoSendSMS(_Activity, "title", "text");
		// With no app for SMS in the test environment, the helper shows this toast instead of
		// starting an activity.
		assertEquals("抱歉！您还没有安装短信软件，无法发送信息。", ShadowToast.getTextOfLatestToast());

		PublicFunctions.gotoPhoneCall(_Activity, "12345");
		started = shadowOf(_Activity).getNextStartedActivity();
		// The helper opens the dialler with the number as a tel: URI; it does not place the call.
		assertEquals(Intent.ACTION_DIAL, started.getAction());
		assertEquals("tel:12345", started.getDataString());
	}

	@Test
	public void usableSpaceIsReportedOnlyWithStorageMounted() {
		// The storage state is set through the shadow. When the storage is removed, it is not
		// usable and reports 0 bytes; once mounted, it reports space above 0.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(DeviceManager.storageUsable());
		assertEquals(0, DeviceManager.getUsableSpaceOnStorage());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(DeviceManager.storageUsable());
		assertTrue(DeviceManager.getUsableSpaceOnStorage() > 0);
	}
}
