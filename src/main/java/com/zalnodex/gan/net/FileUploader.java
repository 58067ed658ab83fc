/*
 * Sends one multipart POST to a URL and turns the outcome into either the integer code from the
 * server's JSON reply or one of the nested exception types. uploadVideo drives the whole flow. It
 * first checks for a connected network. It then builds a fresh client and request through
 * openConnection, kept in the httpclient and httppost fields, and attaches the body wrapped with
 * the progress callback. Finally it executes the request, with a short pause between attempts. The
 * reply body goes to JsonParser, and a code of -1 from it becomes ServerErrorException.
 */
package com.zalnodex.gan.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class FileUploader {

	/**
	 * Pause in milliseconds before each attempt after the first.
	 */
	private static final long CONNECTION_RETRY_SLEEPTIME = 200;

	private int connectionTimeout = 10000;
	/**
	 * Timeouts are in milliseconds, as HttpConnectionParams expects: 10000 ms to connect, and
	 * 900000 ms (15 minutes) of read inactivity before the socket gives up.
	 */
	private int socketTimeout = 900000;
	/**
	 * Total executions allowed, not extra retries; the constructor and setter keep it at least 1.
	 */
	private int connectionAttempts = 3;
	/**
	 * Set by openConnection for each upload and read by uploadVideo, so concurrent calls on one
	 * instance would share them.
	 */
	private HttpClient httpclient;
	private HttpPost httppost;
	private Context context;

	public FileUploader(Context context) {
		this.context = context;
	}
	
	public FileUploader(Context context,int connectionTimeout, int socketTimeout,int connectionAttempts) {
		this.context = context;
		this.connectionTimeout = connectionTimeout;		
		this.socketTimeout = socketTimeout;	
		
		// A zero or negative attempt count is raised to 1 so the upload still executes once; the
		// timeouts are stored unchecked.
		if (connectionAttempts <=0) {
			this.connectionAttempts = 1;
		} else {
			this.connectionAttempts = connectionAttempts;
		}
	}
	
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public int getConnectionAttempts() {
		return connectionAttempts;
	}

	public void setConnectionAttempts(int connectionAttempts) {
		if (connectionAttempts <=0) {
			this.connectionAttempts = 1;
		} else {
			this.connectionAttempts = connectionAttempts;
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
		// No active network (null info) counts as unavailable.
		return (networkInfo != null ? networkInfo.isConnected() : false);
	}

	private void openConnection(String url) throws IllegalArgumentException {
		try {
			HttpParams httpparams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpparams, this.connectionTimeout);
			HttpConnectionParams.setSoTimeout(httpparams, this.socketTimeout);
			// A new client is built on each call, so the current timeout values apply to this
			// upload.
			this.httpclient = new DefaultHttpClient(httpparams);
			// HttpPost throws IllegalArgumentException for a URL that can't be parsed; the catch
			// then shuts down the client just built before rethrowing.
			this.httppost = new HttpPost(url);
			this.httppost.addHeader("Accept-Encoding", "gzip, deflate");
		}
		catch(IllegalArgumentException ex)
		{
			this.closeConnection();
			throw ex;
		}
	}

	private void closeConnection() {
		if (httpclient != null) {
			// Shutting down the connection manager releases the connections of this client.
			httpclient.getConnectionManager().shutdown();
		}
	}

	public int uploadVideo(String url,
			MultipartEntityBuilder requestEntity,
			ProgressHttpEntityWrapper.ProgressCallback progressCallback)
			throws Exception {

		// retry is set but never cleared, so once any attempt asks for a retry, the loop condition
		// rests on the connects count alone.
		boolean retry = false;
		int connects = 0;
		int serverResponseCode = -1;
		HttpEntity resEntity = null;

		// Check network availability
		if (!isNetworkAvailable()) {
			throw new NetworkUnavailableException();
		}

		try {
			this.openConnection(url);
		} catch (IllegalArgumentException ie) {
			Log.d(FileUploader.class.toString(), url);
			Log.d(FileUploader.class.toString(), ie.toString());
			// A malformed URL reaches the caller as BadRequestException, with the details only
			// logged.
			throw new BadRequestException();
		}

		if (httppost == null) {
			throw new BadRequestException();
		}

		if (requestEntity != null) {
			// The builder is built once, before the loop, so every retry reuses the same entity
			// instance; with a null builder the post has no body.
			httppost.setEntity(new ProgressHttpEntityWrapper(requestEntity.build(), progressCallback));
		}

		do {
			if (connects > 0) {
				// Thread.sleep sits outside the try, so an InterruptedException leaves uploadVideo
				// as it is rather than being mapped.
				Thread.sleep(CONNECTION_RETRY_SLEEPTIME);
			}
			try {
				connects++;

				HttpResponse response = httpclient.execute(httppost);
				if (response != null && response.getStatusLine() != null) {
					// Connect with HTTP code 200
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						resEntity = response.getEntity();
						if (resEntity != null) {		
							try{
								JsonParser jsonParser = new JsonParser(context,EntityUtils.toString(resEntity));
								// getErrorCode yields 0 when the code field is missing or not an
								// integer, so only an explicit -1 is treated as a server error;
								// any other value is returned to the caller.
								serverResponseCode = jsonParser.getErrorCode();
								if(serverResponseCode == -1)
								{
									String serverResponseMessage = jsonParser.getErrorMessage();
									Log.d(FileUploader.class.toString(), "Server Response Code: "+ serverResponseCode);
									Log.d(FileUploader.class.toString(), "Server Response Message: "+ serverResponseMessage);
									throw new ServerErrorException(serverResponseMessage);
								}
                            } catch (ServerErrorException see) {
								throw see;
                            } catch (Exception ex) {
								// A body that isn't valid JSON surfaces as
								// ProcessingErrorException.
								throw new ProcessingErrorException();
							}
							// Leaves the loop after a parsed reply; the finally block still
							// consumes the entity.
							break;
						} else {
							// Response is null. Retry if required.
							if (connects >= connectionAttempts) {
								throw new ServiceIOException();
							}
							Log.d(FileUploader.class.toString(),
									"Retrying request");
							retry = true;
						}
					} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE) {
						// Example with connectionAttempts 3: three 503 replies give connects 1, 2
						// and 3, and the third reaches the limit and throws
						// ServiceUnavailableException after two 200 ms pauses.
						if (connects >= connectionAttempts) {
							throw new ServiceUnavailableException();
						}
						Log.d(FileUploader.class.toString(),
								"Retrying request");
						retry = true;
					} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT || response.getStatusLine().getStatusCode() == HttpStatus.SC_GATEWAY_TIMEOUT) {
						// Request and gateway timeouts fail at once, without retrying.
						throw new ServiceTimeoutException();
					} else {
						// Any other status is reported as unavailability, also without a retry.
						throw new ServiceUnavailableException();
					}
				} else {
					// Response is null. Retry if required.
					if (connects >= connectionAttempts) {
						throw new ServiceIOException();
					}
					Log.d(FileUploader.class.toString(), "Retrying request");
					retry = true;
				}
			} catch (UnknownHostException e) {
				Log.d(FileUploader.class.toString(), e.toString());
				// An unresolvable host is not retried.
				throw new ServiceUnavailableException();
			} catch (ServiceUnavailableException | ServiceTimeoutException | ServiceIOException | ProcessingErrorException | ServerErrorException e) {
				// The uploader's own failures reach the caller as they are.
				throw e;
			} catch (Exception e) {
				Log.d(FileUploader.class.toString(), e.toString());
				// Other failures from execute, such as I/O errors or socket timeouts, become
				// ServiceIOException without further attempts.
				throw new ServiceIOException();
			} finally {
				if (resEntity!=null) {
					// Consuming the entity frees the underlying connection; resEntity is set only
					// on a 200 reply, so other paths skip this.
					resEntity.consumeContent();
				}
			}
		} while (retry && connects < connectionAttempts);

		// Only the successful break reaches here, because every retry path throws once connects
		// hits the limit.
		closeConnection();

		return serverResponseCode;
	}

	/**
	 * The exceptions are non-static inner classes, so creating one needs an enclosing FileUploader
	 * instance.
	 */
	public class BadRequestException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	public class NetworkUnavailableException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	public class ServiceUnavailableException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	public class ServiceTimeoutException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	public class ServiceIOException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	public class ProcessingErrorException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	public class ServerErrorException extends Exception {
		private static final long serialVersionUID = 1L;
		
		private String errorMessage;
		
		public ServerErrorException(String errorMessage) {
			this.errorMessage = errorMessage;
		}
		
		@Override
		public String getMessage() {
			// Returns the server's message, which is "" when the reply had no message field.
			return errorMessage;
		}
	}
}
