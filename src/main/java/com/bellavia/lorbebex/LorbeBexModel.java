/*
 * Sends analytics events to a server over HTTP GET. The constructor fills the static header table
 * of AsyncHttpClientHelper with language, platform, app version, app name, OS release and device
 * model, and resets the API version segment to "/". fireEvent then adds a device identifier and
 * the last known coordinates to the caller's parameters and sends them to event_create.json under
 * the prefix built from the static URL and version. The URL and version are static, so every
 * instance shares them and the latest setter call wins.
 */
package com.bellavia.lorbebex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bellavia.lorbebex.Location.LocationHelper;
import com.bellavia.lorbebex.library.AsyncHttpClientHelper;
import com.bellavia.lorbebex.loopj.android.http.RequestParams;

import java.util.Locale;

public class LorbeBexModel {
		private static final String LOG_TAG = "LorbeBexModel";
		protected Context context;
		/**
		 * Empty until setAPI_URL is called; getFullURLPrefix joins it directly to m_API_VER with
		 * no separator added.
		 */
		private static String m_API_URL = "";
		private static String m_API_VER = "";


		public static String getFullURLPrefix(){
			return m_API_URL + m_API_VER;			
		}
		
		public LorbeBexModel(Context ctx, String appName){

			context = ctx;
			String strReq_Osver = String.valueOf(Build.VERSION.RELEASE);
			String strDeviceName = "";
			// Builds "(MANUFACTURER) MODEL", the value sent as the Req_Model header.
			strDeviceName = strDeviceName + "(" + Build.MANUFACTURER + ")";
			strDeviceName = strDeviceName + " "+ Build.MODEL;
			String verName = "";
			try {
				verName = ctx.getPackageManager().getPackageInfo(
						ctx.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e1) {
				// If the package lookup fails, verName stays empty and an empty Req_Appver header
				// is sent.
				e1.printStackTrace();
			}
			AsyncHttpClientHelper.headers= new String[][] {
					{"Accept-Language", Locale.getDefault().getLanguage()},
					{"Req_Platform", "android"},
					{"Req_Appver", verName},
					{"Req_App", appName},
					{"Req_Osver", strReq_Osver},
					{"Req_Model", strDeviceName}};

			LorbeBexModel.setAPI_VER("/");

		}
		// fire an event
		public void fireEvent(RequestParams params) {
			String strUDID = getUDID();
			if((strUDID != null) && (!strUDID.equals("")) ){
				params.put("udid", strUDID);
			}
			// append the latest known location, if any
			Location location	= LocationHelper.getInstance().getLocationValues();
			if(location != null){
				params.put("lat", String.valueOf(location.getLatitude()));
				params.put("long", String.valueOf(location.getLongitude()));
				
			}

			AsyncHttpClientHelper.get(getFullURLPrefix() + "event_create.json",params, null);
		}
		
		// get UDID, need this permission
		// <uses-permission android:name="android.permission.READ_PHONE_STATE"></uses-permission>
		
		private String getUDID() {
			String strRet = "";
			if(context == null)
				return strRet;
			
			TelephonyManager tManager = (TelephonyManager) context
			        .getSystemService(Context.TELEPHONY_SERVICE);
			
			if(tManager != null)
				strRet = tManager.getDeviceId();
			
			// Falls back to ANDROID_ID when the telephony ID is null or empty; any exception there
			// yields an empty string instead.
			if((strRet == null) || (strRet.equals("")) ){
				try{
					strRet = android.provider.Settings.System.getString(context.getContentResolver(), 
							android.provider.Settings.Secure.ANDROID_ID);
					
				}catch (Exception ex){
					Log.e(LOG_TAG, "getUDID() - Exception @ " + ex );	
					strRet = "";
				}
			}
			
			if((strRet == null) || (strRet.equals("")) ){
				Log.e(LOG_TAG, "getUDID() - Error");	
			}
			
			return strRet;

		}
		
		public static void setAPI_URL(String strURL){
			m_API_URL = strURL;
		}
		public static String getAPI_VER() {
			return m_API_VER;
		}
		public static void setAPI_VER(String strVer) {
			m_API_VER = strVer;
		}
}
