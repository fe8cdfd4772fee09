/*
 * Implements Volley's ImageCache in two tiers: an in-memory LRU capped at 5 MB of pixel bytes, and
 * JPEG files in a wlbTemp folder under the app's external files directory. getBitmap checks
 * memory, then disk, and copies a disk hit into memory; putBitmap stores in memory and writes the
 * file only if none exists yet. Files are named by the last path segment of the URL, so two URLs
 * ending in the same name share one file.
 */
package com.welmelor.wstore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.welmelor.wlbmobilepos.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapCache  implements ImageLoader.ImageCache {  
	 Context context; 
    private LruCache<String, Bitmap> mCache; 
    
    public BitmapCache(Context context)
    { 
    	this.context = context;
        int maxSize = 5 * 1024 * 1024; // 5MB 
        mCache = new LruCache<String, Bitmap>(maxSize) { 
            // Counts bytes of pixel data, not entries: a 200x200 bitmap with 4 bytes per pixel is
            // 800 x 200 = 160000 bytes, so about 32 of them fit in 5242880.
            protected int sizeOf(String key, Bitmap value) { 
                return value.getRowBytes() * value.getHeight(); 
            } 
        }; 
    } 
    public Bitmap getBitmap(String url) 
    {
    	Bitmap bitmap;
    	if(url!=null){
    		// For a URL ending in "img/logo.png" the key is "logo.png", used both as the memory
    		// key here and as the file name on disk.
    		String[] arr = url.split("/");
    		String fileName = arr[arr.length-1];//获取文件名字
	    	bitmap =  mCache.get(fileName); 
	    	if(bitmap!=null)
	    		return bitmap;
	    	if (picIsExistInSDCard(fileName)) {
				bitmap = getBitMapFromSDCard(fileName);
				if (bitmap != null) {
					mCache.put(fileName, bitmap);
					return bitmap;
				}
			}
    	}
    	
    	
    	 // putBitmap keys memory entries by full URL, so those entries are found only by this last
    	 // lookup, not by the file-name lookups above.
    	 return mCache.get(url);
    } 
  
    public void putBitmap(String url, Bitmap bitmap)
    { 
    	// An existing file of the same name is never overwritten, so a changed image at the same
    	// name keeps the old file on disk.
    	mCache.put(url, bitmap);
    	if(url!=null){
    		String[] arr = url.split("/");
    		String fileName = arr[arr.length-1];//获取文件名字
    		//存到sd卡
    		if(!picIsExistInSDCard(fileName))
    			putBitMapIntoSDCard(bitmap,fileName);
    	}
    	
    	
    } 
    
    	/**
    	 * 保证文件夹存在
    	 * */
    	public String toSureFolderExist(){
    		// Recomputed on every call and created if missing, so each check, read and write works
    		// even after the folder is deleted.
    		String dir = context.getExternalFilesDir(null)+"/wlbTemp";
    		File newPath = new File(dir);
    		if(!newPath.exists()){
    			newPath.mkdirs();
    		}
    		return dir;
    		
    	}
    	//检测图片是否存在SD卡
		public boolean picIsExistInSDCard(String fileName){
			String dir = toSureFolderExist();
			File newFile = new File(dir,fileName);
			return newFile.exists();
		}
	
		//在SD卡中获取图片; null when the file is there but does not decode, so callers fetch it again
		public Bitmap getBitMapFromSDCard(String fileName){
			String dir = toSureFolderExist();
			Bitmap bitmap = null;
			try{
				bitmap = BitmapFactory.decodeFile(dir+"//"+fileName);
			}catch(OutOfMemoryError e){
				try {
					this.finalize();//两种方法释放内存
					System.gc();
				} catch (Throwable e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
			// The launcher icon is substituted only when the file no longer exists by this point.
			if(bitmap == null && !picIsExistInSDCard(fileName)){
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
			}
			return bitmap;
		}
		
		//存入图片到SD卡
		public void putBitMapIntoSDCard(Bitmap bitmap,String fileName){
			String dir = toSureFolderExist();
			File newFile = new File(dir,fileName);
			FileOutputStream outStream  = null;
			try{
				outStream   = new FileOutputStream(newFile);
				// Always written as JPEG at quality 100 whatever the name's extension, so any
				// transparency is lost.
				bitmap.compress(Bitmap.CompressFormat.JPEG,100,outStream);
				try {
					outStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}catch(FileNotFoundException e){
				// If the file cannot be opened nothing is written; the image stays cached in
				// memory only.
				e.printStackTrace();
			}finally{
				if(outStream!=null)
					try {
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
		
		//计算微缩图的比例
		public int calculateInSampleSize(BitmapFactory.Options options,
				int reqWidth, int reqHeight) {
			final int width = options.outWidth; //图片宽度
			final int height = options.outHeight; //图片高度
			// Integer ratios: a 400x300 image for a 100x100 request gives rw 4 and rh 3, both
			// above 1, so 1 is returned; a 50x300 image gives rw 0 and rh 3, so 3 is returned. A
			// zero reqWidth or reqHeight throws ArithmeticException.
			int rw = width/reqWidth;
			int rh = height/reqHeight;
			   
			if(rw>1 && rh >1){//两边比例都大于1时取1
				rw=1;
			}else{//至少一个小于，那么最大等比
				if(rw<=rh)
					rw=rh;
			}
			return rw;
		}
	
}
