/*
 * Caches decoded bitmaps in memory and starts ImageLazyLoaderTask downloads. It avoids starting a
 * second task for a URL that already has an unfinished one. Each addRequest looks up a tracked
 * task by URL. If there is none, or it has finished, it creates, executes and tracks a new task;
 * otherwise it adds the client to the running task. saveImage stores a bitmap in the LRU cache,
 * which holds at most about a third of the heap limit.
 */
package com.zalnodex.gan.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;

import com.zalnodex.gan.data.tasks.ImageLazyLoaderTask;
import com.zalnodex.gan.data.tasks.ImageLazyLoaderTask.ImageLazyLoaderClient;

import java.util.ArrayList;

public class ImageManager {

	private LruCache<String,Bitmap> memoryCache;
	private Context context;
	/**
	 * Finished tasks stay here until a later request for the same URL removes and replaces them.
	 */
	private ArrayList<ImageLazyLoaderTask> lazyLoaderTasks;
	
	public ImageManager(Context context){
		this.context = context;
		lazyLoaderTasks = new ArrayList<ImageLazyLoaderTask>();
		
		// Kilobytes, to match sizeOf. For example, a 64 MB heap limit gives 65536 KB, so the cache
		// holds about 21845 KB of bitmaps.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		    
		    // Use 1/3th of the available memory for this memory cache.
		    final int memoryCacheSize = maxMemory / 3;

		    memoryCache = new LruCache<String, Bitmap>(memoryCacheSize) {

		        @Override
		        protected int sizeOf(String key, Bitmap bitmap) {
		            // The cache size will be measured in kilobytes rather than
		            // number of items.
		            return (bitmap.getByteCount() / 1024);

		        }
		    };
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
	    // Existing entries are never overwritten. Null or empty keys and null bitmaps are ignored.
	    if (key != null && !key.isEmpty() && bitmap != null && getBitmapFromMemoryCache(key) == null) {
	        memoryCache.put(key, bitmap);
	    }
	}

	public Bitmap getBitmapFromMemoryCache(String key) {
		if(key != null){
			return memoryCache.get(key);
		}else{
			return null;
		}
	}

	public void addRequest(ImageLazyLoaderClient client) {
		ImageLazyLoaderTask imageLoaderTask = getDownloadTask(client);
		
		// A finished task cannot be executed again, so it is dropped and a new one is started.
		// remove(null) does nothing when no task was found.
		if(imageLoaderTask == null || imageLoaderTask.getStatus() == AsyncTask.Status.FINISHED){
			lazyLoaderTasks.remove(imageLoaderTask);
			imageLoaderTask = new ImageLazyLoaderTask(context,this,client);
			imageLoaderTask.execute();
			lazyLoaderTasks.add(imageLoaderTask);
		}else{
			imageLoaderTask.addClient(client);
		}
	}
	
	public void addRequest(ImageLazyLoaderClient client, String url, int index) {
		ImageLazyLoaderTask imageLoaderTask = getDownloadTask(url);

		if (imageLoaderTask == null
				|| imageLoaderTask.getStatus() == AsyncTask.Status.FINISHED) {
			lazyLoaderTasks.remove(imageLoaderTask);
			imageLoaderTask = new ImageLazyLoaderTask(context, this, client,
					url, index);
			imageLoaderTask.execute();
			lazyLoaderTasks.add(imageLoaderTask);
		} else {
			imageLoaderTask.addClient(client);
		}
	}

	/**
	 * Finds the first tracked task whose URL equals the client's image URL, including finished
	 * tasks.
	 */
	private ImageLazyLoaderTask getDownloadTask(ImageLazyLoaderClient client) {
		
		String taskURL;
		for (ImageLazyLoaderTask lazyLoaderTask : lazyLoaderTasks) {
			taskURL = lazyLoaderTask.getTaskURL();
			
			if(taskURL.equals(client.getImageUrl())){
				return lazyLoaderTask;
			}
		}
		
		return null;
	}
	
	private ImageLazyLoaderTask getDownloadTask(String url) {
		
		String taskURL;
		for (ImageLazyLoaderTask lazyLoaderTask : lazyLoaderTasks) {
			taskURL = lazyLoaderTask.getTaskURL();
			
			if(taskURL.equals(url)){
				return lazyLoaderTask;
			}
		}
		
		return null;
	}

	public void saveImage(String key, Bitmap bitmap) {
		addBitmapToMemoryCache(key, bitmap);
	}
	
}
