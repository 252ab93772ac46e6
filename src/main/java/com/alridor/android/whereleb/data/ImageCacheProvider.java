/*
 * Caches bitmaps in two layers: a byte-sized in-memory LRU and JPEG or raw files under the
 * external cache directory, filed in one subdirectory per CacheType. Reads check memory first,
 * then decode the file (subsampled to fit a container size) and put the result in memory. Writes
 * copy a stream to disk before decoding it the same way. Memory operations lock on the cache
 * object, and file operations lock on this provider. Helpers also create scaled or re-encoded
 * copies at a shared TMP/tmp.jpg path and delete files older than their type's lifetime.
 */
package com.alridor.android.whereleb.data;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import android.support.v4.util.LruCache;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.lib.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

public class ImageCacheProvider {
	private LruCache<String, Bitmap> mMemoryCache = null;
	private String whereLebPicturesPath = null;
	/**
	 * Each constant's name doubles as the subdirectory name on disk, and cleanUpCache maps each
	 * one to a lifetime in isOutdated.
	 */
	public static enum CacheType{TWODAYS, WEEK, TWOWEEKS, MONTH};
	public static long WEEKINMS = 60*60*24*7*1000; //one week in milliseconds
	public static long TWOWEEKSINMS = 60*60*24*7*2*1000;
	public static long TWODAYSINMS = 60*60*24*2*1000;
	/**
	 * The long literal is needed here because 30 days is 2,592,000,000 ms, which exceeds the int
	 * range. The week and two-week products (604,800,000 and 1,209,600,000) still fit in int.
	 */
	public static long MONTHINMS = 60L*60*24*30*1000;
	
	ImageCacheProvider(){
		// 16 MB is used when the memory-class lookup throws.
		int memClass = 16;
		try{
			memClass = ((ActivityManager)Configuration.getAppContext().getSystemService(
					    Context.ACTIVITY_SERVICE)).getMemoryClass();
		}catch(Exception e){}
		// The budget is one eighth of the per-app heap class, in bytes; for example, a memory
		// class of 32 gives 4,194,304 bytes.
		final int memCacheSize = 1024 * 1024 * memClass / 8;
		mMemoryCache = new LruCache<String, Bitmap>(memCacheSize) {
		    @SuppressLint("NewApi") @Override
		    protected int sizeOf(String key, Bitmap bitmap) {
		        // The cache size will be measured in bytes rather than number of items.
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
		    		return bitmap.getByteCount();
		    	}else{
		    		return bitmap.getRowBytes() * bitmap.getHeight();
		    	}

		    }
		};
	}
	
	Bitmap getCachedImage(String fileName, CacheType cType, Size containerSize, int source){
		// The source number is appended to the key, so the same file name from different sources
		// gets separate memory entries.
		String key = fileName + String.valueOf(source); 
		Bitmap b = getMemBitmap(key);
		if(b==null){
			// On a memory miss the file is decoded from the cType subdirectory. A decode failure
			// still yields the 20x20 placeholder, so a non-null result is not proof that a real
			// image exists.
			b = getFileImage(fileName, containerSize, cType, key);
			if(b!=null){
				putMemBitmap(key, b);
			}
		}
		return b;
	}
	Bitmap getMemCachedImage(String fileName, Size containerSize, int source){
		String key = fileName + String.valueOf(source); 
		return getMemBitmap(key);
	}
	void removeCachedImage(String fileName, int source){
		String key = fileName + String.valueOf(source); 
		removeMemBitmap(key);		
	}
	
	/**
	 * Resource bitmaps are keyed by the resource id alone and are decoded at full size without any
	 * container limit.
	 */
	Bitmap getMemCachedImage(Resources res, int resID){
		String key = String.valueOf(resID); 
		Bitmap b = getMemBitmap(key);
		if(b==null){
			b = BitmapFactory.decodeResource(res, resID);
			if(b!=null){
				putMemBitmap(key, b);
			}
		}
		return b;
	}
	
	/**
	 * On a memory hit the input stream is never read, so the file on disk is not refreshed.
	 */
	Bitmap writeCachedImage(InputStream inputStream, String fileName, CacheType cType, Size containerSize, int source){
		String key = fileName + String.valueOf(source); 
		Bitmap b = getMemBitmap(key);
		if(b==null){
			b = writeFileImage(inputStream, fileName, containerSize, cType);
			if(b!=null){
				putMemBitmap(key, b);
			}
		}
		return b;
	}
	
	/**
	 * Decodes the stream, re-encodes it as JPEG at quality 100 and writes it to TMP/tmp.jpg in the
	 * internal cache. It returns that path, or null if any step fails. downScaleImage writes the
	 * same file, so a later call to either method overwrites it.
	 */
	String getFBProfilePicPath(InputStream iStream){
		String path = null;
		Bitmap b = null;
		try{
			b = BitmapFactory.decodeStream(iStream);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if(b.compress(Bitmap.CompressFormat.JPEG, 100, bytes)){
				File cacheDir = Configuration.getAppContext().getCacheDir();
				if(cacheDir!=null){
					File thisCacheDir = new File(cacheDir.getPath(), "TMP");
					if(!thisCacheDir.isDirectory()){
						thisCacheDir.mkdirs();
					}
					File imgFile = new File(thisCacheDir.getPath(), "tmp.jpg");
					synchronized (this){
						if(imgFile.exists()){
							imgFile.delete();
						}
						try{
							imgFile.createNewFile();
							FileOutputStream fo = new FileOutputStream(imgFile);
							fo.write(bytes.toByteArray());
							fo.close();
						    path = thisCacheDir.getPath()+File.separator+"tmp.jpg";
						}catch(Exception e){
							
						}
					}
				}
			}
		}catch(Exception e){
			return path;
		}
		try{
			b.recycle();
		}catch(Exception e){}
		return path;
	}
	
	@SuppressLint("NewApi")
	String getWhereLebPicturesPath(){
		// The path is computed lazily, once. If it fails, it stays null and is retried on the next
		// call.
		if(whereLebPicturesPath==null){
			try{
				File cacheDir = null;
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
					cacheDir = Configuration.getExternalStoragePublicPicturesDirectory();
				}else{
					cacheDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				}
				File cacheDir1 = new File(cacheDir.getPath(), "whereLeb");
			    if(!cacheDir1.exists()){
			    	cacheDir1.mkdirs();
			    }
				
				whereLebPicturesPath = cacheDir1.getPath();
			}catch(Exception e){		}
		}
		return whereLebPicturesPath;
	}


	
	/**
	 * Returns filePath unchanged when the image already fits or the re-encode fails. Otherwise it
	 * returns the path of a subsampled, rotated JPEG (quality 70) in TMP/tmp.jpg.
	 */
	String downScaleImage(String filePath, int orientation, int maxHeight, int maxWidth){
		String path = filePath;
		final BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(filePath, o);
		int rotatedWidth = o.outWidth;
		int rotatedHeight = o.outHeight;
		int reqHeight = maxHeight;
		int reqWidth = maxWidth;
		// For quarter turns the limits and the measured sides are both swapped, so the fit test is
		// done in the rotated frame.
		if(orientation == 90 || orientation == 270){
			reqHeight = maxWidth;
			reqWidth = maxHeight;
			rotatedWidth = o.outHeight;
			rotatedHeight = o.outWidth;
		}
		if(rotatedHeight > reqHeight || rotatedWidth > reqWidth){
			 // Example at orientation 0: a 3000x2000 image against max width 1000 and height 800
			 // gives ratios 3 and 2.5, so the sample size is 3.
			 int inSampleSize = calculateInSampleSize(rotatedWidth, rotatedHeight, reqWidth, reqHeight);
			 if(inSampleSize!=1){
				    Matrix matrix = null;
					o.inJustDecodeBounds = false;
					o.inSampleSize = inSampleSize;
					Bitmap b = BitmapFactory.decodeFile(filePath, o);
					if(orientation>0){
						matrix = new Matrix();
						// The bitmap is rotated after subsampling, so the rotation works on the
						// smaller bitmap.
						matrix.postRotate(orientation);
						Bitmap tmp = b;
						b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
						try{
							tmp.recycle();
						}catch(Exception e){}
					}
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					if(b.compress(Bitmap.CompressFormat.JPEG, 70, bytes)){
						File cacheDir = Configuration.getAppContext().getCacheDir();
						if(cacheDir!=null){
							File thisCacheDir = new File(cacheDir.getPath(), "TMP");
							if(!thisCacheDir.isDirectory()){
								thisCacheDir.mkdirs();
							}
							File imgFile = new File(thisCacheDir.getPath(), "tmp.jpg");
							// Locking on this serializes the delete-and-write of the shared
							// tmp.jpg with other file operations in this provider.
							synchronized (this){
								if(imgFile.exists()){
									imgFile.delete();
								}
								try{
									imgFile.createNewFile();
									FileOutputStream fo = new FileOutputStream(imgFile);
									fo.write(bytes.toByteArray());
									fo.close();
								    path = thisCacheDir.getPath()+File.separator+"tmp.jpg";
								}catch(Exception e){

								}
							}
						}
					}
					try{
						b.recycle();
					}catch(Exception e){}
			 }else{
				 BitmapFactory.decodeFile(filePath);
			 }
		}
		
		return path;
	}
	
	/**
	 * Only memory entries are dropped; the files on disk remain for getCachedImage to reload.
	 */
	void removeAllFromCache(){
		synchronized (mMemoryCache) {
			mMemoryCache.evictAll();
		}		
	}
	
	
	@SuppressLint("NewApi")
	void cleanUpCache(){
		File cacheDir = null;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
			cacheDir = Configuration.getExternalCacheDir();
		}else{
			cacheDir = Configuration.getAppContext().getExternalCacheDir();
		}
		if(cacheDir!=null){
			long now = new Date().getTime();
			for(int i = 0; i < CacheType.values().length; i++){
				try{
					File thisCacheDir = new File(cacheDir.getPath(), CacheType.values()[i].name());
					if(thisCacheDir.isDirectory()){
						File[] files = thisCacheDir.listFiles();
						if(files!=null){
							for(int j = 0; j < files.length; j ++){
								// Age is judged by the file's last-modified time against the
								// lifetime of the directory it sits in.
								if(isOutdated(now, files[j].lastModified(), CacheType.values()[i])){
									files[j].delete();
								}
							}
						}
					}
				}catch(Exception e){
					
				}
			}
		}
	}
	
	@SuppressLint("NewApi")
	private Bitmap getFileImage(String fileName, Size containerSize, CacheType cType, String key){
		Bitmap b = null;
		// A null or empty name returns null without touching the disk.
		if(fileName!=null && fileName.length()!=0){
			File cacheDir = null;
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
				cacheDir = Configuration.getExternalCacheDir();
			}else{
				cacheDir = Configuration.getAppContext().getExternalCacheDir();
			}
			if(cacheDir!=null){
				try{
					File thisCacheDir = new File(cacheDir.getPath(), cType.name());
					// The subdirectory is created even on a read, so a later write finds it in
					// place.
					if(!thisCacheDir.isDirectory()){
						thisCacheDir.mkdirs();
					}
					File imgFile = new File(thisCacheDir.getPath(), fileName);
					if(imgFile!=null && imgFile.exists()){
						synchronized (this){
							b = decodeBitmap(imgFile, containerSize);
							if(b==null){
								// unreadable file: cache a small placeholder and drop the file
								Bitmap.Config conf = Bitmap.Config.ARGB_8888;
								b = Bitmap.createBitmap(20, 20, conf); // this creates a MUTABLE bitmap
								// The placeholder is cached and the unreadable file is deleted, so
								// repeated lookups for this key stop hitting the disk until the
								// entry is evicted.
								putMemBitmap(key, b);
								imgFile.delete();
							}
						}
					}
				}catch(Exception e){
					
				}
			}
		}
		return b;
	}

	@SuppressLint("NewApi")
	private Bitmap writeFileImage(InputStream inputStream, String fileName, Size containerSize, CacheType cType){
		Bitmap b = null;
		FileOutputStream fileStream = null;
		File imgFile = null;
		boolean isFileTemp = false;
		try{
			File cacheDir = null;
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
				cacheDir = Configuration.getExternalCacheDir();
			}else{
				cacheDir = Configuration.getAppContext().getExternalCacheDir();
			}
			// Without external storage the file goes to internal cache and is treated as
			// temporary: its whole subdirectory is removed once the bitmap is decoded.
			if(cacheDir == null){
				cacheDir = Configuration.getAppContext().getCacheDir();
				isFileTemp = true;
			}
			File thisCacheDir = new File(cacheDir.getPath(), cType.name());
			// If a plain file occupies the subdirectory path, it is deleted so that the directory
			// can be created.
			if(!thisCacheDir.isDirectory() || thisCacheDir.isFile()){
				thisCacheDir.delete();
				thisCacheDir.mkdirs();
			}
			imgFile = new File(thisCacheDir.getPath(), fileName);
			synchronized (this){
				if(imgFile.exists()){
					imgFile.delete();
				}
				fileStream = new FileOutputStream(imgFile);
				byte[] imgData = new byte[512];
				int bytesRead = 0;
				// Copies in 512-byte chunks until read returns zero or -1.
				while((bytesRead = inputStream.read(imgData)) > 0){
					fileStream.write(imgData, 0, bytesRead);
				}
				imgFile.createNewFile();
				b = decodeBitmap(imgFile, containerSize);
				if(isFileTemp){
					// deleteDirectory removes only the files directly inside the directory, then
					// the directory itself. This is enough here because the cType directories hold
					// no subdirectories.
					deleteDirectory(thisCacheDir);
				}
			}
		}catch(Exception e){
			e.toString();
			// A stream that fails partway leaves a truncated file, which must not be served later.
			if(imgFile!=null){
				synchronized (this){
					imgFile.delete();
				}
			}
		}finally{
			if(fileStream!=null){
				try{
					fileStream.close();
				}catch(Exception e){
				}
			}
		}
		return b;
	}

	private void deleteDirectory(File f){
		if(f.isDirectory()){
			// listFiles returns null on an I/O error, so the loop is guarded.
			File[] files = f.listFiles();
			if(files!=null){
				for(int j = 0; j < files.length; j++){
					try{
						files[j].delete();
					}catch(Exception e){}
				}
			}
			try{
				f.delete();
			}catch(Exception e){}
		}
	}
	
	private Bitmap getMemBitmap(String key){
		Bitmap b = null;
		synchronized (mMemoryCache) {
			b = mMemoryCache.get(key);
		}
		return b;
	}
	
	private void putMemBitmap(String key, Bitmap b){
		synchronized (mMemoryCache) {
			mMemoryCache.put(key, b);
		}
	}
	private void removeMemBitmap(String key){
		synchronized (mMemoryCache) {
			mMemoryCache.remove(key);
		}
	}
	
	private Bitmap decodeBitmap(File imgFile, Size containerSize){
		Bitmap b = null;
		InputStream iStream = null;
		InputStream inputStream = null;
		try{
			// Two streams are opened because the bounds-only decode consumes iStream, leaving
			// inputStream at the start for the real decode.
			inputStream = new FileInputStream(imgFile);
			if(containerSize == null){
				b = BitmapFactory.decodeStream(inputStream);
			}else{
				iStream = new FileInputStream(imgFile);
				final BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(iStream, null, o);				
				// An image that already fits the container is decoded at full size without
				// subsampling.
				if(containerSize.getHeight() >= o.outHeight && containerSize.getWidth() >= o.outWidth){
					b = BitmapFactory.decodeStream(inputStream);					
				}else{
					int inSampleSize = calculateInSampleSize(o.outWidth, o.outHeight, containerSize.getWidth(), containerSize.getHeight());
					// A computed size of 1 means no reduction, so the plain decode is used.
					if(inSampleSize == 1){
						b = BitmapFactory.decodeStream(inputStream);					
					}else{
						o.inJustDecodeBounds = false;
						o.inSampleSize = inSampleSize;
						b = BitmapFactory.decodeStream(inputStream, null, o);
					}
				}
			}
		}catch(Exception e){
		}finally{
			if(iStream != null){
				try{
					iStream.close();
				}catch(Exception e){
				}
			}
			if(inputStream != null){
				try{
					inputStream.close();
				}catch(Exception e){
				}
			}
		}
		// Any exception yields null, which getFileImage treats as an unreadable file.
		return b;
	}
	
    private int calculateInSampleSize(
    		int width, int height, int reqWidth, int reqHeight) {

        float inSampleSizeHeight = 1, inSampleSizeWidth = 1;
 
        // Each ratio stays 1 unless that side exceeds its limit, so the result is never below 1.
        if (height > reqHeight) {
        	inSampleSizeHeight = (float)height / (float) reqHeight;
        }
        if (width > reqWidth){
        	inSampleSizeWidth = (float) width / (float) reqWidth;
        }
        // The larger ratio wins so that both sides fit, then it is rounded half up. For example,
        // 1500x1000 against 1000x1000 gives 1.5, which rounds to 2. A width of 1200 gives 1.2,
        // which rounds to 1, meaning no reduction.
        return Math.round(Math.max(inSampleSizeHeight, inSampleSizeWidth));
    }
	
    private boolean isOutdated(long now, long lastModified, CacheType cType){
    	boolean ret = false;
    	if(cType == CacheType.WEEK){
    		// A file is outdated only once it is strictly older than the lifetime. For example, a
    		// WEEK file modified exactly 604,800,000 ms before now is kept.
    		ret = lastModified + WEEKINMS < now;
    	}else if(cType == CacheType.TWOWEEKS){
    		ret = lastModified + TWOWEEKSINMS < now;
    	}else if(cType == CacheType.TWODAYS){
    		ret = lastModified + TWODAYSINMS < now;
    	}else if(cType == CacheType.MONTH){
    		ret = lastModified + MONTHINMS < now;
    	}
    	// A null or unmatched type returns false, so its files are kept.
    	return ret;
    }
}
