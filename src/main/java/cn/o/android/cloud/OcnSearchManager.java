/*
 * Runs coordinate-lookup requests on one background looper thread and reports each result through
 * a listener. A public search method packs the search info and listener into a Bundle. sendMsg
 * waits for the worker's handler and posts a Message whose what is the request type.
 * OcnSearchHandler, on the worker thread, sends it through handleMsg to a URL builder, and
 * handleRequest performs a blocking GET and wraps the reply in a ServerResponse. Requests run one
 * at a time in posting order, and listeners are called on the worker thread. loadImageFromUrl is
 * separate and blocks whichever thread calls it.
 */
package cn.o.android.cloud;

import static cn.o.android.cloud.constant.OcnSearchType.REQ_OCNXY;
import static cn.o.android.cloud.constant.OcnSearchType.REQ_OCNXY_FROMBAIDUXY;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import cn.o.android.cloud.searchcondition.ISearchInfo;
import cn.o.android.cloud.searchcondition.OcnXYSearchInfo;
import cn.o.android.io.NetworkManager;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;

public class OcnSearchManager
{
	private static final Object mLockObj = new Object();
	
	/**
	 * Created eagerly when the class loads, and the constructor starts the worker thread.
	 */
	private static OcnSearchManager mSelf = new OcnSearchManager();

	public static OcnSearchManager getInstance()
	{
		if(mSelf == null)
		{
			synchronized(mLockObj)
			{
				if(mSelf == null)
					mSelf = new OcnSearchManager();
			}
		}
		
		return mSelf;
	}
	
	private OcnSearchManager()
	{
		// The thread prepares a Looper and creates the handler on itself, so every posted message
		// runs here. It then loops for the life of the process.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Looper.prepare();
				
				// Created after Looper.prepare so it binds to this thread's looper. Until it is
				// assigned, sendMsg keeps sleeping.
				mThreadHandler = new OcnSearchHandler();
				
				Looper.loop();
			}
		}).start();
	}

	/**
	 * Static and written from the worker thread; volatile, so sendMsg sees it become non-null.
	 */
	private static volatile Handler mThreadHandler = null;
	
	private final static String BUNDLE_KEY_SEARCHINFO = "searchInfo";
	private final static String BUNDLE_KEY_LISTENER = "listener";
	
	private static String mHost = "http://search.example";
	
	
	/**
	 * 根据坐标获取O城坐标
	 */
	private final static String OCNXY_URL = mHost + "/getxy.shtml?lng=%1$s&lat=%2$s";
	
	public void searchOcnXY(OcnXYSearchInfo info, IOcnSearchListener listener)
	{
		search(REQ_OCNXY, info, listener);
	}
	
	private static ServerResponse handleReqOcnXY(int msgType, ISearchInfo searchInfo)
	{
		OcnXYSearchInfo xyInfo = (OcnXYSearchInfo)searchInfo;
		// Fills %1$s with lng and %2$s with lat, e.g. lng 116.4, lat 39.9 gives mHost +
		// "/getxy.shtml?lng=116.4&lat=39.9".
		String url = String.format(OCNXY_URL, xyInfo.getLng(), xyInfo.getLat());
		return handleRequest(msgType, url, null, xyInfo);
	}
	
	/**
	 * 根据百度坐标获取O城坐标
	 */
	private final static String OCNXY_FROM_BAIDUXY_URL = mHost + "/getxyBaidu.shtml?lngb=%1$s&latb=%2$s";
	
	public void searchOcnXYFromBaiduXY(OcnXYSearchInfo info, IOcnSearchListener listener)
	{
		search(REQ_OCNXY_FROMBAIDUXY, info, listener);
	}
	
	private static ServerResponse handleReqOcnXYFromBaiduXY(int msgType, ISearchInfo searchInfo)
	{
		OcnXYSearchInfo xyInfo = (OcnXYSearchInfo)searchInfo;
		String url = String.format(OCNXY_FROM_BAIDUXY_URL, xyInfo.getLng(), xyInfo.getLat());
		return handleRequest(msgType, url, null, xyInfo);
	}
	
	/**
	 * Downloads and decodes on the calling thread. It returns null when loading throws
	 * IOException, and the decoder returns null if the bytes are not an image.
	 */
	public static Bitmap loadImageFromUrl(String url)
	{
		try {
			byte[] data = NetworkManager.loadData(url);
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			
			return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	
	
	private void sendMsg(int msgType, Bundle bundle)
	{
		// wait until the worker thread has created its handler
		while (mThreadHandler == null) SystemClock.sleep(200);
		
		Message msg = mThreadHandler.obtainMessage(msgType);
		
		if(bundle != null)
			msg.setData(bundle);
		mThreadHandler.sendMessage(msg);
	}
	
	/**
	 * Sends a plain GET with no Context, so the VERSION header is empty. A null or blank body
	 * gives a failure with errorMsgId 0. A body of exactly "none" or "Error" gives a failure with
	 * errorMsgId 22. Any other text is a success carrying the raw body, with the search info as
	 * user data.
	 */
	private static ServerResponse handleRequest(int msgType, String url, List<NameValuePair> lNameValuePair, Object userData)
	{
		String res = NetworkManager.sendReq(url, false, lNameValuePair, null);
		if (res == null || res.trim().equals("")) {
			return new ServerResponse(false, msgType, userData);
		}
		
		if (res.equals("none") || res.equals("Error")) {
			return new ServerResponse(false, msgType, 22, userData);
		}
		else {
			return new ServerResponse(true, msgType, res, userData);
		}
	}
	
	/**
	 * An unknown type falls to a default ServerResponse: success false, reqId -1, errorMsgId
	 * Integer.MAX_VALUE.
	 */
	private static ServerResponse handleMsg(int msgType, ISearchInfo searchInfo) {
		ServerResponse sr;
		
		switch (msgType) {
		/**
		 * 根据坐标获取O城坐标
		 */
		case REQ_OCNXY:
			sr = handleReqOcnXY(msgType, searchInfo);
			break;
		/**
		 * 根据百度坐标获取O城坐标
		 */
		case REQ_OCNXY_FROMBAIDUXY:
			sr = handleReqOcnXYFromBaiduXY(msgType, searchInfo);
			break;
		default:
			sr = new ServerResponse();
		}

		return sr;
	}
	

	class OcnSearchHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// The search info and listener are read back under the same keys search() used to
			// store them.
			if (msg != null) {
				int msgType = msg.what;
				Bundle bundle = msg.getData();

				/**
				 * 根据通用命令ID转换成适合的格式
				 */
				ServerResponse response = handleMsg(msgType, (ISearchInfo) bundle.getSerializable(BUNDLE_KEY_SEARCHINFO));

				IOcnSearchListener listener = (IOcnSearchListener) bundle.getSerializable(BUNDLE_KEY_LISTENER);
				
				// With no listener, the response is dropped.
				if (listener != null)
					listener.handleResponse(response);
			}

			super.handleMessage(msg);
		}
	}
	
	
	

	/**
	 * May block the caller in sendMsg until the worker handler exists.
	 */
	private void search(int type, ISearchInfo searchInfo, IOcnSearchListener listener)
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable(BUNDLE_KEY_SEARCHINFO, searchInfo);
		bundle.putSerializable(BUNDLE_KEY_LISTENER, listener);
		sendMsg(type, bundle);
	}
	
}
