/*
 * Stateless Android UI helpers for screen size, starting activities, SMS and dial intents,
 * progress and alert dialogs, text checks, time formatting and dp/px conversion. They also turn
 * error codes into Toast messages. The dialog builders only configure and return dialogs, so
 * showing them is left to the caller.
 */
package cn.o.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class PublicFunctions {
		/**
		 * 得到屏幕信息 true为宽，false为高
		 */
		public static int getScreenSize(Activity activity, boolean isGetWidth) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			// Reads the default display's metrics into a fresh object, so the returned size is in
			// raw pixels.
			activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		    if(isGetWidth)
		    	return displayMetrics.widthPixels;
		    else
		    	return displayMetrics.heightPixels;
		}

		
		/**
		 * 新建一个Activity
		 */
		public static void startNewActivity(Context packageContext, Class<?> cls, Bundle bundle) {
			Intent intent = new Intent(packageContext, cls);
			if(bundle != null)
				intent.putExtras(bundle);
			packageContext.startActivity(intent);
		}
		
		/**
		 * 检查字符串是否为空，是则返回true，否则false
		 * @param content 字符串
		 */
		public static boolean isStringNullorEmpty(String content) {
			// Whitespace-only text also counts as empty, so "  " returns true.
			if (content == null || content.trim().equals("")) 
				return true;
			return false;
		}
		
		/**
		 * 开启进度条 
		 * @param c 上下文
		 */
		public static ProgressDialog creatProgressDialog(Context c, String titleText, int resId, boolean indeterminate, 
				boolean cancelable, ProgressDialog progressDialog) {
			// Reuses the dialog passed in, creating one only when it is null, and returns it
			// without showing it; the title is always cleared.
			if(progressDialog == null)
				progressDialog = new ProgressDialog(c);
			progressDialog.setTitle(null);
			// When the context is null, the message set here is null.
			progressDialog.setMessage(getStringFromResources(c, resId));
			progressDialog.setIndeterminate(indeterminate);
			progressDialog.setCancelable(cancelable);
			return progressDialog;
		}
		
		/**
		 * 开启进度条，消息为字符串
		 */
		public static ProgressDialog creatProgressDialog(Context c, String titleText, String msg, boolean indeterminate, 
				boolean cancelable, ProgressDialog progressDialog) {
			if(progressDialog == null)
				progressDialog = new ProgressDialog(c);
			progressDialog.setTitle(null);
			progressDialog.setMessage(msg);
			progressDialog.setIndeterminate(indeterminate);
			progressDialog.setCancelable(cancelable);
			return progressDialog;
		}
		
		/**
		 * 关闭进度条
		 */
		public static void dismissDialog(ProgressDialog progressDialog) {
			// A null dialog is ignored.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		
		public static String getStringFromResources(Context context, int resId) {
			String tempString = null;
			// Returns null instead of throwing when the context is null; an unknown id makes
			// getString throw Resources.NotFoundException.
			if (context != null) {
				Resources res = context.getResources();
				tempString = res.getString(resId);
			}
			return tempString;
		}
		
		/**
		 * 新建一个Dialog
		 */
		public static Dialog CreatDialog(Context c, int title, int message, String positiveButtonText, 
				String negativeButtonText, String neutralButtonText, boolean cancelable, int msgIcon, DialogInterface.OnClickListener listener) {
			AlertDialog.Builder builder = new AlertDialog.Builder(c);
			// -1 means no icon; any other value is passed on as an icon resource id.
			if(msgIcon != -1)
				builder.setIcon(msgIcon);
			builder.setTitle(title);
			builder.setMessage(message);
			// Each button is added only when its text is non-null. All buttons share one listener,
			// which tells them apart by its which argument.
			if(positiveButtonText != null)
				builder.setPositiveButton(positiveButtonText, listener);
			if(negativeButtonText != null)
				builder.setNegativeButton(negativeButtonText, listener);
			if(neutralButtonText != null)
				builder.setNeutralButton(neutralButtonText, listener);
			Dialog dialog = builder.create();
			dialog.setCancelable(cancelable);
			return dialog;
		}
		
		/**
		 * 新建一个Dialog
		 */
		public static Dialog CreatDialog(Context c, String title, String message, String positiveButtonText, 
				String negativeButtonText, String neutralButtonText, boolean cancelable, int msgIcon, DialogInterface.OnClickListener listener) {
			// Same as the resource-id overload, except that the title and message are given as
			// literal strings.
			AlertDialog.Builder builder = new AlertDialog.Builder(c);
			if(msgIcon != -1)
				builder.setIcon(msgIcon);
			builder.setTitle(title);
			builder.setMessage(message);
			if(positiveButtonText != null)
				builder.setPositiveButton(positiveButtonText, listener);
			if(negativeButtonText != null)
				builder.setNegativeButton(negativeButtonText, listener);
			if(neutralButtonText != null)
				builder.setNeutralButton(neutralButtonText, listener);
			Dialog dialog = builder.create();
			dialog.setCancelable(cancelable);
			return dialog;
		}
		
		
		/**
		 * 将"yyyy-MM-dd HH:mm:ss"格式的日期时间转成"HH:mm"
		 */
		public static String formatTime(String dateTimeStr) 
		{
			// Both formats use the default time zone, so the clock time is kept; e.g. a time part
			// of 14:30:05 yields "14:30".
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat outputFormat = new SimpleDateFormat ("HH:mm");
			
			try {
				return outputFormat.format(inputFormat.parse(dateTimeStr));
			} catch (ParseException e) {
				e.printStackTrace();
				// Unparseable input prints the stack trace and yields an empty string instead of
				// throwing.
				return "";
			}
		}
		
		/*
		 * 处理HTTP访问返回的错误码
		 */
		public static void handleErrorMessage(Context c, int errorCode) {
			String errorStr = "";
			int toastLen = 0;
			
			// Code 200 returns without a Toast, and each known code maps to a fixed message. Any
			// other code sets toastLen to -1 as a marker, so 403 shows "HTTP ERROR 403".
			switch (errorCode) {
			case 200:	// 正常响应，直接退出
				return;
				
			// Integer.MAX_VALUE is used here as the code for no network.
			case Integer.MAX_VALUE:
				errorStr = "网络不通，请设置后再试";
				break;
				
			case 404:
				errorStr = "未知的服务";
				break;
				
			// The local timeout code 20 and HTTP 408 share one message.
			case OcnMapConstant.CONNECTION_TIME_OUT:
			case 408:
				errorStr = "网络连接超时，请稍候再试";
				break;
				
			case 500:
			case 503:
				errorStr = "服务器错误，请稍后再试";
				break;
			// The local IO error code shows the same text as the no-network case.
			case OcnMapConstant.IO_EXCEPTION:
				errorStr = "网络不通，请设置后再试";
				break;
			case OcnMapConstant.NOT_DATA_FOUND:
				errorStr = "抱歉，没有找到任何结果";
				break;
			default:
				toastLen = -1;
				break;
			}
			
			// toastLen acts only as a flag here; both branches show a short Toast.
			if (toastLen == -1) {
				Toast.makeText(c, "HTTP ERROR " + errorCode, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(c, errorStr, Toast.LENGTH_SHORT).show();
			}
		}
		
		/**
		 * 据手机的分辨率从dip的单位转成px
		 */
		public static int dip2px(Context c, float dipValue) { 
			final float scale = c.getResources().getDisplayMetrics().density; 
			// Adding 0.5 before truncating rounds to the nearest integer; e.g. 9 dip at density
			// 1.5 gives 13.5+0.5 = 14.
			return (int) (dipValue * scale + 0.5f); 
		} 
		
		/**
		 * 据手机的分辨率从px的单位转成dip
		 */
		public static int px2dip(Context c, float pxValue) { 
			final float scale = c.getResources().getDisplayMetrics().density; 
			// Uses the same rounding in reverse; e.g. 14 px at density 1.5 gives 9.33+0.5, which
			// truncates to 9.
			return (int) (pxValue / scale + 0.5f); 
		} 
		
		/**
		 * 发送短信请求
		 */
		public static void gotoSendSMS(Context c, String smsTitle, String smsContent) {
			// An empty smsto: URI opens the SMS composer without a recipient.
			Uri smsToUri = Uri.parse("smsto:");
			Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
			
			// Querying for a matching activity first shows a Toast instead of failing to start
			// when no SMS app exists; the title and content are joined with no separator.
			if ((c.getPackageManager().queryIntentActivities(intent, 0)).size() > 0) {
				intent.putExtra("sms_body", smsTitle + smsContent);
				c.startActivity(intent);
			} else {
				Toast.makeText(c, "抱歉！您还没有安装短信软件，无法发送信息。", Toast.LENGTH_SHORT).show();
			}
		}
		
		public static void gotoPhoneCall(Context c, String tel) {
			// ACTION_DIAL only opens the dialer with the number filled in and does not place the
			// call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
			c.startActivity(intent);
		}

}
