/*
 * Serves as the base for the download tasks. Each subclass implements doInBackground with one call
 * on the Jalvilix connection manager built here, and the result is handed to the listener on the
 * UI thread.
 */
package com.zalnodex.gan.data.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.net.JalvilixConnectionManager;
import com.zalnodex.gan.net.MovideoConnectionManager;

public abstract class DownloadTask<T> extends AsyncTask<Void, String, T> implements MovideoConnectionManager.MessageHandler
{
	protected Context             context;
	protected DownloadListener<T> downloadListener;
	
	protected JalvilixConnectionManager jalvilixConnectionManager;
	
	public DownloadTask(Context context, DownloadListener<T> downloadListener)
	{
		this.context          = context;
		this.downloadListener = downloadListener;
		
		// The task is passed as the message handler, so connection messages come back through
		// displayMessage.
		this.jalvilixConnectionManager = new JalvilixConnectionManager(this.context, this);
	}

	@Override
	protected void onPostExecute(T data)
	{
		super.onPostExecute(data);
		
		// A null listener is allowed; the result is then dropped.
		if(downloadListener != null)
		{
			downloadListener.onDownloadCompleted(data);
		}
	}
	
	// Task progress update management
	
	public void displayMessage(String message)
	{
		// Called from the background thread. publishProgress routes the text to onProgressUpdate
		// on the UI thread, where showing a toast is allowed.
		publishProgress(message);
	}
	
	@Override
	protected void onProgressUpdate(String... message)
	{
		super.onProgressUpdate(message);
		
		TomoNewsApplication.getApplication().displayMessage(message[0], Toast.LENGTH_LONG);
	}
	
	/* Abstract methods */
	
	protected abstract T doInBackground(Void ... params);
	
	/* Interface to notify listeners about download progress status */
	
	public interface DownloadListener<T>
	{
		void onDownloadCompleted(T data);
	}
}
