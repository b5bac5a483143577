package com.lanvafen.v8launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Loads bitmaps through a memory cache of soft references, then the disk cache, then the network.
 * Cache entries and pending tasks are kept per transform, so the same key under two transforms is
 * loaded twice.
 */
public class ImageLoader2 {
	
	// task management
	private final Handler mainHandler		= new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch ( msg.what ) {
				case PoolableTask.CALLBACK_ON_COMPLETE: {
					LoadTask task	= (LoadTask) msg.obj;
					onTaskFinished( task );
				} break;
			}
		}
	};					// reporting task results to main thread
	/**
	 * Guards the task maps, the request and task pools, and callbackKeys across the UI and worker
	 * threads.
	 */
	private ReentrantLock lock 		= new ReentrantLock(); 
	
	/**
	 * Bitmaps for requests without a transform; each transform gets its own map in
	 * keyedMemoryCache.
	 */
	private final HashMap<String, SoftReference<Bitmap>> memoryCache;
	private final HashMap<ImageLoader.BitmapTransform, HashMap<String, SoftReference<Bitmap>>> keyedMemoryCache;
	
	private final LinkedList<RequestNode> activeRequests;
	private final LinkedList<RequestNode> recycledRequests;
	
	private final LinkedList<LoadTask> 				recycledTasks;	// tasks that have finished, ready to be reused
	private final HashMap<String, LoadTask> 		taskMap;		// grand unified task map
	private final HashMap<ImageLoader.BitmapTransform, HashMap<String, LoadTask>> keyedTaskMap;	// niftissimo keyed task map
	
	
	// tracking of image requests (callbacks -> loader)
	private HashMap<ImageLoadListener, Object> callbackKeys;
	/**
	 * One listener per key; a later request for the same key replaces the earlier listener.
	 * scaleBitmap, resolveCacheKey and writeBitmap read the target size from here, so a listener
	 * must be registered for the key before its task runs.
	 */
	private Map<String, ImageLoadListener> callbacks;
	
	public ImageLoader2() {
		// Limits are set before any submit, so both queues are created with them: disk loads on 2
		// threads, network loads on 5.
		TaskExecutor.setMaxThreads("image_task", 2);
		TaskExecutor.setMaxThreads("web_image_task", 5);
		
		memoryCache 		= new HashMap<String, SoftReference<Bitmap> >();
		keyedMemoryCache	= new HashMap<ImageLoader.BitmapTransform, HashMap<String, SoftReference<Bitmap>>>();
		
		recycledRequests	= new LinkedList<RequestNode>();
		activeRequests		= new LinkedList<RequestNode>();
		recycledTasks		= new LinkedList<LoadTask>();
		taskMap				= new HashMap<String, LoadTask>();
		keyedTaskMap		= new HashMap<ImageLoader.BitmapTransform, HashMap<String,LoadTask>>();

		// set up callbacks tracking
		callbackKeys 		= new HashMap<ImageLoadListener, Object>();
		callbacks			= Collections.synchronizedMap( new HashMap<String, ImageLoadListener>() );
	}
	
	/**
	 * Scales the whole source down to the listener's size, which can change the aspect ratio. This
	 * happens only when both target sides are non-zero and smaller than the source. For example,
	 * 200x100 to 64x64 gives a 64x64 copy, but a 300x50 target returns the source unchanged. The
	 * scaled copy is written to disk so resolveCacheKey finds it next time.
	 */
	private Bitmap scaleBitmap( Bitmap src, String key ) {
		ImageLoadListener cb = callbacks.get( key );
		TargetSize size = cb == null ? null : cb.getSize();
		if ( size == null ) {
			return src;
		}

		if ( src == null ) {
			return src;
		}
		
		int w = src.getWidth();
		int h = src.getHeight();
		if ( size != null && size.width != 0 && size.height != 0 && size.width < w && size.height < h ) {
			Bitmap newBmp = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(newBmp);
	        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
	        canvas.drawBitmap(src, new Rect(0, 0, w, h), new Rect(0, 0, size.width, size.height), null);

	    	writeBitmap( newBmp, key );
	        
	        return newBmp;
		} else {
			return src;
		}		
	}

	/**
	 * A soft reference cleared by the garbage collector counts as a miss, and its entry is
	 * dropped.
	 */
	private Bitmap getMemoryBitmap( String key, ImageLoader.BitmapTransform keyTransform ) {
		synchronized ( keyedMemoryCache ) {
			HashMap<String, SoftReference<Bitmap>> map = getMemoryMap( keyTransform );

			if ( map.containsKey( key ) ) {
				SoftReference<Bitmap> bmpRef = map.get( key );
				Bitmap bmp = bmpRef.get();
				if ( bmp != null ) {
					return bmp;
				} else {
					// magically, it's been cleared
					map.remove( key );
				}
			}

			return null;
		}
	}
	
	/**
	 * On a memory hit the listener is called at once and the bitmap returned; otherwise null is
	 * returned and the listener is called later on the main thread.
	 */
	private Bitmap requestBitmap( String key, ImageLoader.BitmapFetcher loader, ImageLoader.BitmapTransform keyTransform, ImageLoadListener cb ) {
		Bitmap bmp = null;
		
		// associate the callback with the key it wants to be called with
		callbacks.put( key, cb );
		
		bmp = getMemoryBitmap( key, keyTransform );
		if ( bmp != null ) {
			if ( cb != null ) {
				cb.onLoaded( key, bmp );
			}
		} else {
			// either add a new task (if needed) or just associate this with the 
			// pending task object
			enqueueLoad( key, loader, keyTransform, cb );
		}
		
		return bmp;
	}

	private LoadTask createTask( String key, ImageLoader.BitmapFetcher loader, ImageLoader.BitmapTransform keyTransform, RequestNode request ) {
		LoadTask task = recycledTasks.poll();
		if ( task != null ) {
			task.init( key, loader, keyTransform, request );
		} else {
			task = new LoadTask( key, loader, keyTransform, request );
		}
		return task;
	}

	/**
	 * requests is a sentinel head node. Real requests hang off requests.next in a doubly linked
	 * chain.
	 */
	private class LoadTask extends PoolableTask {
		public String 						key;
		public ImageLoader.BitmapFetcher 	loader;
		public ImageLoader.BitmapTransform	cacheKey;
		public Bitmap 						bitmap;
		public RequestNode					requests;
		
		public LoadTask( String key, ImageLoader.BitmapFetcher loader, ImageLoader.BitmapTransform cacheKey, RequestNode request ) {
			requests		= new RequestNode();
			init( key, loader, cacheKey, request );
		}
		
		public void reset() {
			key 		= null;
			loader		= null;
			cacheKey	= null;
			bitmap		= null;
			
			requests.next = null;
		}
		
		/**
		 * Inserts right after the sentinel, so the newest request is notified first.
		 */
		public void addRequest( RequestNode request ) {
			if ( request != null ) {
				request.next = requests.next;
				requests.next = request;
				
				request.previous = requests;
				if ( request.next != null ) {
					request.next.previous = request;
				}
			}
		}
		
		/**
		 * Replaces any existing chain with this single request.
		 */
		public void init( String key, ImageLoader.BitmapFetcher loader, ImageLoader.BitmapTransform cacheKey, RequestNode request ) {
			this.key 		= key;
			this.loader		= loader;
			this.cacheKey	= cacheKey;
			requests.next	= request;
			
			if ( request != null ) {
				request.previous = requests;
			}
		}

		@Override
		protected void execute() {
			Bitmap bmp = null;

			// Tasks without a fetcher check the disk cache; when that misses, they requeue as
			// network tasks.
			if ( loader == null ) {
				// no fetcher: look in the disk cache first, preferring a stored resized copy
				String diskKey = resolveCacheKey( key );
				bmp = ImageCache.getInstance().getBitmap(diskKey);
				if ( bmp == null ) {
					// restart the task remotely!
					final String 			innerKey 		= key;
					final ImageLoader.BitmapTransform 		innerCacheKey	= cacheKey;
					// The chain is detached before onTaskFinished so its listeners are neither
					// notified nor recycled here; they move to the network task.
					final RequestNode 		innerRequest	= requests.next;
					
					requests.next 			= null;
					
					// Recycles this task and removes it from the task map before the replacement
					// is registered under the same key.
					onTaskFinished( this );
					
					lock.lock();
					final LoadTask pendingTask = createTask( innerKey, NetworkImageLoader.getInstance(), innerCacheKey, innerRequest );
					putTask( innerKey, innerCacheKey, pendingTask );
					TaskExecutor.submit( "web_image_task", pendingTask );
					lock.unlock();
					return;
				}
			} else {
				bmp = loader.fetch( key );
			}
			
			bmp = scaleBitmap( bmp, key );
			if ( bmp == null ) {
			}

			// The transform runs after the resize, on the smaller bitmap.
			if ( bmp != null && cacheKey != null ) {
				bmp = cacheKey.transform( bmp );
			}
			
			// A failed load ends the task without calling any listener.
			if ( bmp == null ) {
				onTaskFinished( this );
			} else {
				this.bitmap = bmp;
				
				// in-memory alt cache
				putMemoryBitmap( key, cacheKey, bmp );

				// callback
				Message msg = mainHandler.obtainMessage( PoolableTask.CALLBACK_ON_COMPLETE );
				msg.obj = this;
				mainHandler.sendMessage( msg );
			}
		}
	}

	/**
	 * Every tracked listener receives onCleared. The key-to-listener map in callbacks is kept.
	 */
	private void clearCallbacks() {
		for ( Map.Entry<ImageLoadListener, Object> entry : callbackKeys.entrySet() ) {
			(entry.getKey()).onCleared();
		}
		
		callbackKeys.clear();
	}
	
	private void recycleTask( LoadTask task ) {
		if ( task != null ) {
			task.reset();
			recycledTasks.addLast( task );
		}
	}
	
	/**
	 * Prefers a stored resized copy named key_width_height; for example, key "a" at 64x48 looks
	 * for "a_64_48". If that file is absent, the original key is used.
	 */
	private String resolveCacheKey( String origKey ) {
		ImageLoadListener cb = callbacks.get( origKey );
		TargetSize size = cb == null ? null : cb.getSize();
		if ( size != null ) {
			String key = origKey + "_" + size.width + "_" + size.height;
			String cacheKey = ImageCache.getCachePath( key );
			File file = new File( cacheKey );
			if ( file.exists() ) {
				origKey = key;
			}
		}
		
		return origKey;
	}
	
	private void putMemoryBitmap( String key, ImageLoader.BitmapTransform keyTransform, Bitmap bmp ) {
		synchronized ( keyedMemoryCache ) {
			HashMap<String, SoftReference<Bitmap>> map = getMemoryMap( keyTransform );
			SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>( bmp );
			map.put( key, bmpRef );
		}
	}

	/**
	 * putTask, getTask and removeTask expect the caller to hold lock.
	 */
	private void putTask( String key, ImageLoader.BitmapTransform keyTransform, LoadTask pendingTask ) {
		HashMap<String, LoadTask> map = getTaskMap( keyTransform );
		map.put( key, pendingTask );
	}
	
	private LoadTask getTask( String key, ImageLoader.BitmapTransform keyTransform ) {
		return getTaskMap( keyTransform ).get( key );
	}
	
	private void removeTask( String key, ImageLoader.BitmapTransform keyTransform ) {
		getTaskMap( keyTransform ).remove( key );
	}
	
	/**
	 * Creates the per-transform map on first use, so it never returns null.
	 */
	private HashMap<String, SoftReference<Bitmap>> getMemoryMap( ImageLoader.BitmapTransform keyTransform ) {
		HashMap<String, SoftReference<Bitmap>> map;

		if ( keyTransform == null ) {
			map = memoryCache;
		} else {
			map = keyedMemoryCache.get( keyTransform );
			if ( map == null ) {
				map = new HashMap<String, SoftReference<Bitmap>>();
				keyedMemoryCache.put( keyTransform, map );
			}
		}
		
		return map;
	}
	
	private HashMap<String, LoadTask> getTaskMap( ImageLoader.BitmapTransform keyTransform ) {
		HashMap<String, LoadTask> map;

		if ( keyTransform == null ) {
			map = taskMap;
		} else {
			map = keyedTaskMap.get( keyTransform );
			if ( map == null ) {
				map = new HashMap<String, LoadTask>();
				keyedTaskMap.put( keyTransform, map );
			}
		}
		
		return map;
	}
	
	/**
	 * Skipped when external storage is unavailable. If the file cannot be opened, the write is
	 * silently dropped.
	 */
	private void writeBitmap( Bitmap bitmap, String key ) {
		boolean externalStorageAvailable = ImageCache.isExternalStorageAvailable();
		TargetSize size = callbacks.get( key ).getSize();
		String path = ImageCache.getCachePath( key + "_" + size.width + "_" + size.height );

		if ( externalStorageAvailable ) {
			FileOutputStream out = null;
			File file = new File( path );

			try {
				out = new FileOutputStream( file );
			} catch ( FileNotFoundException e ) {
				e.printStackTrace();
			}

			if ( out == null ) {
				return;
			}

			bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );

			try {
				out.flush();
				out.close();
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Listeners are notified only when a bitmap was produced. Request nodes and the task are
	 * recycled either way.
	 */
	private void onTaskFinished( LoadTask task ) {
		
		if ( task != null ) {
			lock.lock();

			// remove the task from any pending structures
			removeTask( task.key, task.cacheKey );
			
			// notify all callbacks, recycle callback nodes and recycle the task
			RequestNode cur = task.requests.next;
			while ( cur != null ) {
				RequestNode next = cur.next;
				activeRequests.remove( cur );
				
				if ( task.bitmap != null ) {
					if ( cur.resourceListener != null ) {
						// The target is weakly held and may already be collected, in which case
						// null is passed on.
						Object target = cur.target == null ? null : cur.target.get();
						cur.resourceListener.onTagBitmapLoaded( target, task.bitmap );
					}
					if ( cur.callback != null ) {
						cur.callback.onLoaded( task.key, task.bitmap );
					}
				}
				
				cur.clear();
				recycledRequests.addLast( cur );
				cur = next;
			}
			
			recycleTask( task );
			
			lock.unlock();
		}
	}
	
	/**
	 * Enqueues loading the specified key. If a task for the key is already pending, the request
	 * is attached to it; otherwise a new task is queued. Without a loader the task looks in the
	 * disk cache and, if the image is not found there, a network fetch is queued.
	 * 
	 * @param key			Base key of the image to acquire
	 * @param loader		The fetcher responsible for acquiring the base bitmap, or null
	 * @param keyTransform	The transform to apply to the image once it has been acquired
	 * @param cb 			Callback to fire when the image is loaded
	 */
	private void enqueueLoad( String key, ImageLoader.BitmapFetcher loader, ImageLoader.BitmapTransform keyTransform, ImageLoadListener cb ) {
		lock.lock();

		RequestNode request = recycledRequests.poll();
		if ( request != null ) {
			request.reset( cb );
		} else {
			request = new RequestNode( cb );
		}
		
		LoadTask pendingTask = getTask( key, keyTransform );
		// A second request for the same key and transform joins the pending task instead of
		// loading again.
		if ( pendingTask != null ) {
			pendingTask.addRequest( request );
		} else {
			pendingTask = createTask( key, loader, keyTransform, request );
			putTask( key, keyTransform, pendingTask );
			// New loads go to the disk pool; only disk misses move to the web pool.
			TaskExecutor.submit( "image_task", pendingTask );
		}

		if ( cb != null ) {
			callbackKeys.put( cb, key );
		}
		lock.unlock();
	}
	
	private class RequestNode {
		public WeakReference<Object>			target;
		public ImageLoader.TagCallback			resourceListener;
		public ImageLoadListener				callback;
		
		public RequestNode					previous;
		public RequestNode					next;
		
		public RequestNode() {
		}
		
		public RequestNode( ImageLoadListener callback ) {
			this.callback = callback;
		}
		
		public void clear() {
			target			= null;
			resourceListener= null;
			callback		= null;
			previous		= null;
			next			= null;
		}
		
		public void reset( ImageLoadListener callback ) {
			target			= null;
			resourceListener= null;
			this.callback	= callback;
			previous		= null;
			next			= null;
		}
	}

	/**
	 * getByteCount only exists from API 12 on; earlier, size is row bytes times height. For
	 * example, 100x100 ARGB_8888 gives 400 * 100 = 40000.
	 */
	public int getBitmapSize( Bitmap bitmap ) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ) {
			return bitmap.getByteCount();
		} else {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	}

	/**
	 * No fetcher and no transform: disk cache first, then the network.
	 */
	public Bitmap loadBitmap( String key, ImageLoadListener cb ) {
		return requestBitmap( key, null, null, cb );
	}
	
	/**
	 * Notifies all tracked listeners that they were cleared and recycles the in-memory
	 * bitmaps for the given transform, while leaving queued loading objects intact.
	 */
	public void clearMemory( ImageLoader.BitmapTransform keyTransform ) {
		int recycledCount = 0;
		int totalSize = 0;

		clearCallbacks();
		synchronized ( keyedMemoryCache ) {
			HashMap<String, SoftReference<Bitmap>> map = getMemoryMap( keyTransform );
			if ( map == null ) {
				return;
			}
			
			// First recycle the bitmap storage
			for ( Map.Entry<String, SoftReference<Bitmap>> entry : map.entrySet() ) {
				SoftReference<Bitmap> bmpRef = entry.getValue();
				Bitmap cur = bmpRef.get();
				if ( cur != null && !cur.isRecycled() ) {
					recycledCount++;
					totalSize += getBitmapSize( cur );
					cur.recycle();
				}
			}
			
			// Finally, clear the map
			map.clear();
		}
		
		// ask the garbage collector to finish up the unused bitmaps
		System.gc();
		System.runFinalization();
	}

	/**
	 * Target size for a request; zero in either side disables resizing.
	 */
	public static class TargetSize {
		int width, height;

		public TargetSize( int width, int height ) {
			this.width = width;
			this.height = height;
		}
	}

	public interface ImageLoadListener {
		public void onLoaded( String key, Bitmap bitmap );
		public void onCleared();
		/**
		 * Returning null disables both resizing and the lookup of a resized disk copy.
		 */
		public TargetSize getSize();
	}
}
