/*
 * Fixed defaults: the fallback API base URL and terms link, the app name reported until one is
 * stored, and the HTTP timeout in milliseconds that writeLog applies.
 */
package com.lorbebex.logging.config;

public interface Settings {
	
	public final static String apiDefaultBaseURL = "http://logging-api.example/gan/v1/";
	
	/**
	 * Flags for plain and JSON-style logging
	 */
	public final static boolean keepLog = true;
	public final static boolean keepJsonLog = true;

	public final static int TimeOut = 3000;
	public final static String apiName = "gan";
	public final static String apiVer = "v1";
	public final static String defaultTnC = "http://logging-api.example/tos?app=YOUR_APP_ID";
}
