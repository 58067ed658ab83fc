package com.zalnodex.gan.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Establishes a connection and exchanges raw data with the service
 * 
 */
public class ServiceProvider {

	/** Delay between connection attempts in milliseconds*. */
	private static final long CONNECTION_RETRY_SLEEPTIME = 200L;

	private Context context = null;
	/**
	 * One instance holds one connection and one pair of streams in fields. Two requests running at
	 * once on the same instance would overwrite each other's state.
	 */
	private HttpURLConnection connection = null;
	/** The connection timeout in milliseconds, default is 15 seconds. */
	private int connectionTimeout = 15000;
	/** The read timeout in milliseconds, default is 10 seconds. */
	private int readTimeout = 10000;
	/** The connection attempts, default is 3 attempts. */
	private int connectionAttempts = 3;
	private InputStream is = null;
	private OutputStream os = null;

	/**
	 * Instantiates a new service provider.
	 * 
	 * @param context
	 *            the context
	 */
	public ServiceProvider(Context context) {
		this.context = context;
	}

	/**
	 * Instantiates a new service provider.
	 * 
	 * @param context
	 *            the context
	 * @param connectionTimeout
	 *            the connection timeout in milliseconds
	 * @param readTimeout
	 *            the read timeout in milliseconds
	 * @param connectionAttempts
	 *            the connection attempts
	 */
	public ServiceProvider(Context context, int connectionTimeout, int readTimeout, int connectionAttempts) {
		this.context = context;
		this.connectionTimeout = connectionTimeout;
		this.readTimeout = readTimeout;
		// A count of zero or less becomes 1, so at least one attempt is made.
		if (connectionAttempts <= 0) {
			this.connectionAttempts = 1;
		} else {
			this.connectionAttempts = connectionAttempts;
		}
	}

	/**
	 * Gets the connection timeout in milliseconds.
	 * 
	 * @return connection timeout in milliseconds
	 */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * Sets the connection timeout in milliseconds.
	 * 
	 * @param connectionTimeout
	 *            the new connection timeout in milliseconds
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Gets the read timeout in milliseconds.
	 * 
	 * @return read timeout in milliseconds
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * Sets the read timeout in milliseconds.
	 * 
	 * @param readTimeout
	 *            the new read timeout in milliseconds
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * Gets the connection attempts.
	 * 
	 * @return the connection attempts
	 */
	public int getConnectionAttempts() {
		return connectionAttempts;
	}

	/**
	 * Sets the connection attempts.
	 * 
	 * @param connectionAttempts
	 *            the new connection attempts
	 */
	public void setConnectionAttempts(int connectionAttempts) {
		if (connectionAttempts <= 0) {
			this.connectionAttempts = 1;
		} else {
			this.connectionAttempts = connectionAttempts;
		}
	}

	/**
	 * Checks if a network is available.
	 * 
	 * @return true, if network is available
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Opens a new HttpURLConnection with the parameters set in this object
	 * 
	 * @param urlAddress
	 *            the URL address
	 * @param connectionMethod
	 *            the connection method
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void openConnection(String urlAddress, ConnectionMethod connectionMethod) throws IOException {
		try {
			URL url = new URL(urlAddress);
			// openConnection only configures the request. No network traffic happens until
			// connect().
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(connectionMethod.toString());
			connection.setReadTimeout(readTimeout);
			connection.setConnectTimeout(connectionTimeout);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			if (connectionMethod == ConnectionMethod.POST) {
				connection.setDoOutput(true);
			}
		} catch (MalformedURLException e) {
			closeConnection();
			throw e;
		} catch (IOException e) {
			closeConnection();
			throw e;
		}
	}

	/**
	 * Closes any existing HttpURLConnections
	 */
	private void closeConnection() {
		if (connection != null) {
			try {
				connection.disconnect();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Submits a data request to the service
	 * 
	 * @param urlAddress
	 *            the URL address
	 * @param connectionMethod
	 *            the connection method
	 * @param requestContent
	 *            request text is used if connection method is POST. Set
	 *            requestContent to null if connection method is GET.
	 * @return the response body, or an empty string if none was read
	 * @throws Exception
	 */
	public String submitDataRequest(String urlAddress, ConnectionMethod connectionMethod, String requestContent) throws Exception {
		StringBuilder responseBuilder = new StringBuilder();
		String responseAsString = "";
		int responseCode;
		boolean retry = false;
		int attempts = 0;
		// With no active connected network the request fails at once, and none of the retries are
		// used.
		if (!isNetworkAvailable()) {
			throw new NetworkUnavailableException();
		}
		try {
			openConnection(urlAddress, connectionMethod);
		} catch (MalformedURLException e) {
			Log.d(ServiceProvider.class.toString(), urlAddress);
			Log.d(ServiceProvider.class.toString(), e.toString());
			throw new BadRequestException();
		} catch (IOException e) {
			Log.d(ServiceProvider.class.toString(), e.toString());
			throw new ServiceIOException();
		}
		do {
			if (attempts > 0) {
				Thread.sleep(CONNECTION_RETRY_SLEEPTIME);
				// A used connection only gives its first answer again, so a retry opens a new one.
				closeConnection();
				openConnection(urlAddress, connectionMethod);
			}
			try {
				attempts++;
				// The flag is cleared on every pass, so the loop repeats only when a retry branch
				// sets it again.
				retry = false;
				try {
					connection.connect();
					// If POST write request to output stream
					if (connectionMethod == ConnectionMethod.POST && requestContent != null) {
						os = connection.getOutputStream();
						os.write(requestContent.getBytes());
						os.flush();
					}
					responseCode = connection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						is = connection.getInputStream();
						// Process the response
						BufferedReader reader = new BufferedReader(new InputStreamReader(is));
						String line;
						// readLine drops line terminators, so the returned body has no newlines.
						// Bytes are decoded with the platform default charset.
						while ((line = reader.readLine()) != null) {
							responseBuilder.append(line);
						}
						// The loop ends only on a 200 or by throwing. An empty string comes back
						// only when the 200 response had an empty body.
						responseAsString = responseBuilder.toString();
					} else {
						Log.d(ServiceProvider.class.toString(), "Unable to connect: " + urlAddress);
						Log.d(ServiceProvider.class.toString(), "Response Code: " + responseCode);
						if (responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT || responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
							// Retrying stops when attempts reaches the limit. The last 503/504 or
							// timeout then becomes ServiceUnavailableException instead of another
							// pass.
							if (attempts >= connectionAttempts) {
								throw new ServiceUnavailableException();
							} else {
								Log.d(ServiceProvider.class.toString(), "Retrying request");
								retry = true;
							}
						} else {
							throw new BadRequestException();
						}
					}
				} catch (java.net.SocketTimeoutException e) {
					if (attempts >= connectionAttempts) {
						Log.d(ServiceProvider.class.toString(), "Timeout - Unable to connect.");
						throw new ServiceUnavailableException();
					} else {
						Log.d(ServiceProvider.class.toString(), "Timeout - Retrying request");
						retry = true;
					}
				} catch (IOException e) {
					Log.d(ServiceProvider.class.toString(), e.toString());
					throw new ServiceIOException();
				}
			} finally {
				/*
				 * Close the output stream
				 */
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
				/*
				 * Close the input stream
				 */
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		} while (retry && attempts < connectionAttempts);
		closeConnection();

		return responseAsString;
	}

	/**
	 * Submits an image request to the service
	 * 
	 * @param urlAddress
	 *            the URL address
	 * @param connectionMethod
	 *            the connection method
	 * @param requestContent
	 *            request text is used if connection method is POST. Set
	 *            requestContent to null if connection method is GET.
	 * @return the decoded image, or null if none was read
	 * @throws Exception
	 */
	public Bitmap submitImageRequest(String urlAddress, ConnectionMethod connectionMethod, String requestContent) throws Exception {
		Bitmap image = null;
		int responseCode;
		boolean retry = false;
		int attempts = 0;
		if (!isNetworkAvailable()) {
			throw new NetworkUnavailableException();
		}
		try {
			
			openConnection(urlAddress, connectionMethod);
		} catch (MalformedURLException e) {
			Log.d(ServiceProvider.class.toString(), urlAddress);
			Log.d(ServiceProvider.class.toString(), e.toString());
			throw new BadRequestException();
		} catch (IOException e) {
			
			Log.d(ServiceProvider.class.toString(), e.toString());
			throw new ServiceIOException();
		}
		do {
			if (attempts > 0) {
				Thread.sleep(CONNECTION_RETRY_SLEEPTIME);
				// A used connection only gives its first answer again, so a retry opens a new one.
				closeConnection();
				openConnection(urlAddress, connectionMethod);
			}
			try {
				attempts++;
				retry = false;
				try {
					
					connection.connect();
					
					// If POST write request to output stream
					if (connectionMethod == ConnectionMethod.POST && requestContent != null) {
						os = connection.getOutputStream();
						os.write(requestContent.getBytes());
						os.flush();
					}
					responseCode = connection.getResponseCode();
					
					if (responseCode == HttpURLConnection.HTTP_OK) {
						is = connection.getInputStream();
						// Process the response
						BufferedInputStream bufferedIs = new BufferedInputStream(is);
						
						int current = 0;
						// 50 is only the starting capacity. The buffer grows as bytes are appended
						// one at a time from the buffered stream.
						ByteArrayBuffer buffer = new ByteArrayBuffer(50);
						while ((current = bufferedIs.read()) != -1) {
							buffer.append((byte) current);
						}
					
						byte[] imageData = buffer.toByteArray();
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Marks the decoded pixels as reclaimable by the system under memory
						// pressure.
						options.inPurgeable = true;
						// decodeByteArray returns null for data it cannot decode, so the method
						// can return null without throwing.
						image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
					} else {
						Log.d(ServiceProvider.class.toString(), "Unable to connect: " + urlAddress);
						Log.d(ServiceProvider.class.toString(), "Response Code: " + responseCode);
						if (responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT || responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
							if (attempts >= connectionAttempts) {
								throw new ServiceUnavailableException();
							} else {
								Log.d(ServiceProvider.class.toString(), "Retrying request");
								retry = true;
							}
						} else {
							throw new BadRequestException();
						}
					}
				} catch (java.net.SocketTimeoutException e) {
					if (attempts >= connectionAttempts) {
						Log.d(ServiceProvider.class.toString(), "Timeout - Unable to connect.");
						throw new ServiceUnavailableException();
					} else {
						Log.d(ServiceProvider.class.toString(), "Timeout - Retrying request");
						retry = true;
					}
				} catch (IOException e) {
					Log.d(ServiceProvider.class.toString(), e.toString());
					throw new ServiceIOException();
				}
			} finally {
				/*
				 * Close the output stream
				 */
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
				/*
				 * Close the input stream
				 */
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		} while (retry && attempts < connectionAttempts);
		closeConnection();

		return image;
	}

	/**
	 * Possible connection methods
	 */
	public enum ConnectionMethod {
		/**
		 * The constant names are passed to setRequestMethod as the HTTP method, so they must match
		 * HTTP method names exactly.
		 */
		GET, POST
	}

	/**
	 * Exception indicating that there is no network connection available.
	 */
	public class NetworkUnavailableException extends Exception {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Exception indicating there was an error while reading or writing data
	 */
	public class ServiceIOException extends Exception {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Exception indicating there was a problem with the request
	 */
	public class BadRequestException extends Exception {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Exception indicating the service is not currently available.
	 */
	public class ServiceUnavailableException extends Exception {

		private static final long serialVersionUID = 1L;
	}
}
