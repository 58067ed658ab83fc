/*
 * Downloads one image by URL on a background thread through a Movideo connection manager, stores
 * it in the ImageManager, and then, on the UI thread, hands the bitmap to every client registered
 * on the task. Clients that want the same image can join a running task with addClient, so one
 * download serves them all. getTaskURL returns the URL the task downloads. Messages from the
 * connection manager are forwarded to the clients through publishProgress in the same way.
 */
package com.zalnodex.gan.data.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.zalnodex.gan.data.ImageManager;
import com.zalnodex.gan.net.MovideoConnectionManager;

import java.util.ArrayList;

public class ImageLazyLoaderTask extends AsyncTask<Void, String, Bitmap> implements MovideoConnectionManager.MessageHandler
{
	private ImageManager   imageManager;
	private MovideoConnectionManager connectionManager;
	
	private ArrayList<ImageLazyLoaderClient> clients;
	
	private String imageUrl;
	private String imageId;
	
	private int index = 0;
	
	/* Constructors */
	
	public ImageLazyLoaderTask(Context context, ImageManager imageManager, ImageLazyLoaderClient client)
	{
		this.imageManager      = imageManager;
		this.connectionManager = new MovideoConnectionManager(context, this);
		
		this.imageUrl = client.getImageUrl();
		this.imageId  = client.getImageId();
		
		this.clients = new ArrayList<ImageLazyLoaderClient>();
		this.clients.add(client);
	}
	
	public ImageLazyLoaderTask(Context context, ImageManager imageManager, ImageLazyLoaderClient client, String imageUrl, int index)
	{
		this.imageManager      = imageManager;
		this.connectionManager = new MovideoConnectionManager(context, this);
		
		this.imageUrl = imageUrl;
		this.imageId  = client.getImageId();
		
		// A non-zero index stores the image under a suffixed key, so several images can share one
		// client id; for example, id abc with index 2 is saved as abc_2.
		this.index = index;
		
		this.clients = new ArrayList<ImageLazyLoaderClient>();
		this.clients.add(client);
	}
	
	/* Task methods */
	
	@Override
	protected Bitmap doInBackground(Void... params)
	{
		Bitmap image = null;
		
		if(null == image)
		{
			image = connectionManager.requestImage(imageUrl);
			
			if(0 == index)
			{
				imageManager.saveImage(imageId, image);
			}
			else
			{
				imageManager.saveImage(imageId + "_" + index, image);
			}
		}
		
		return image;
	}

	@Override
	protected void onPostExecute(Bitmap image)
	{
		super.onPostExecute(image);
		
		// Null entries are skipped, and a client added after this loop has run gets nothing from
		// this task.
		for(ImageLazyLoaderClient client : clients)
		{
			if(null != client)
			{
				client.updateImage(imageUrl, image);
			}
		}
	}

	@Override
	public void displayMessage(String message)
	{
		publishProgress(message);
	}

	@Override
	protected void onProgressUpdate(String... message)
	{
		super.onProgressUpdate(message);
		
		for(ImageLazyLoaderClient client : clients)
		{
			if(null != client)
			{
				client.displayMessage(message[0]);
			}
		}
	}
	
	public void addClient(ImageLazyLoaderClient client)
	{
		clients.add(client);
	}
	
	public String getTaskURL()
	{
		return imageUrl;
	}
	
	/* Clients interface */
	
	public interface ImageLazyLoaderClient
	{
		abstract void updateImage(String imageUrl, Bitmap image);
		abstract void displayMessage(String message);
		
		String getImageUrl();
		String getImageId();
	}
}
