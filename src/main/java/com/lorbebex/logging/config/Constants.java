/*
 * Names the preferences file, the keys LoggingSettings stores there, and the tag used in log
 * output.
 */
package com.lorbebex.logging.config;

public interface Constants {
	public final static String PREFERENCE_APP="NgsAccount";
	public final static String API_BASEURL="BaseUrl";
	public final static String APP_NAME="AppName";
	public final static String APP_TNC="TnC";
	public final static String USER_DATA="USER_DATA";
	public final static String logTag = "NgsLogging";
}
