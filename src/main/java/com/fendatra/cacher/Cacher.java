/*
 * Caches string contents under a key in two tiers: a size-capped in-memory Hashtable, and files in
 * the app cache directory indexed by rows kept through CacheAdapter. A write goes to a file and
 * its row first, then to RAM if it fits. A read tries RAM, then the row, then the file, and copies
 * a file hit back into RAM. Each entry carries a life, an absolute expiry time in milliseconds or
 * 0 for never, checked on both tiers. One shared instance is built by getInstance(Context) and
 * dropped by destroy().
 */
package com.fendatra.cacher;

import android.content.Context;
import android.util.Log;

import com.fendatra.cacher.data.ExtendedResource;
import com.fendatra.cacher.data.Resource;
import com.fendatra.cacher.sql.CacheAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;

public class Cacher {
	
	private static final String LOGTAG = "fendatra-cacher";
  // Singleton instance
	private static Cacher instance = null;
	/**
	 * Sum of contents.length() (chars, not bytes) of what is in RAM; putResourceInRam adds to it and
	 * clearing RAM resets it.
	 */
	private double mMemoryUsage = 0;
	/**
	 * Cap for mMemoryUsage, default 1024*1024, compared against char counts rather than bytes.
	 */
	private double mMaxMemory = 1024*1024*1d;
	/**
	 * Index of cached files; destroy() sets it to null on the dropped instance.
	 */
	private CacheAdapter sql;
	private Context mContext;
  // Memory cache
	private Hashtable<String, ExtendedResource> ram = new Hashtable<String, ExtendedResource>(); 
	/**
	 * Off by default, so caught exceptions pass silently unless this is turned on.
	 */
	private boolean mLogExceptions = false;
  private boolean mLogEvents = false;
	
	// ------ Public API ----------------------------------------------------------------------------------
	// ------ Public API ----------------------------------------------------------------------------------
	// ------ Public API ----------------------------------------------------------------------------------
	
	public static void destroy() {
	  // RAM is emptied and its usage count reset before the context and index references are
	  // dropped.
	  if(instance != null) {
	    instance.clear();
	    instance.mContext = null;
	    instance.sql = null;
	  }
	  // The next getInstance(Context) call builds a fresh instance with its own CacheAdapter.
	  instance = null;
	}
	
	private synchronized void clear() {
    ram.clear();
    mMemoryUsage = 0;
	}
	
	public synchronized void deleteCache() {
		// Every row in the index is walked and its file removed; a failed file delete is only
		// logged and the loop goes on.
		ArrayList<Resource> res = sql.getResources();
		
		for(int i=0; i < res.size(); i++) {
			Resource r = res.get(i);
			File f = new File(r.getLocation());
			if(f.delete()) {
				log("Deleted: " + r.getResource());
			} else {
				log("Unable to Delete:"+r.getResource());
			}
		}
		// Rows are cleared after the loop because the loop needs their locations; RAM is emptied
		// too so no entry outlives its file.
		sql.clearCacheTable();
		ram.clear();
		mMemoryUsage = 0;
	}
	
  public synchronized void clearRamCache() {
    ram.clear();
    mMemoryUsage = 0;
  }
	
	/**
	 * Returns the contents, or null when the key is unknown or expired, or when its file is gone
	 * or unreadable. Stale rows and files found along the way are removed here.
	 */
	public String get(String resource) {
		log("Resource Requested: " + resource);
		String contents = null;
		// A RAM hit returns without touching the database; getResourceFromRam applies its own life
		// check.
		contents = getResourceFromRam(resource);
		if(contents != null) {
			log("Resource found in ram: " + resource);
			return contents;
		}
		Resource res = sql.getResource(resource);
		log("Resource " + ((res == null) ? "not " : "" ) +"found: " + resource);
		if(res == null) {
			return null;
		}
		File f = new File(res.getLocation());
		if(f.exists()) {
			// A life at or after now is still valid on this path; for example, life 5000 with now
			// 5000 is returned.
			if((res.getLife() >= System.currentTimeMillis()) || (res.getLife() == 0)) {
				log("Resource Content returned: " + resource);
				contents = read(f);
				// A null from read is returned as null and nothing is put in RAM.
				if(contents != null) {
					if(putResourceInRam(res, contents)) {
						log("Put in Ram Resource: " + resource);
					} else {
						log("Ram full for Resource: " + resource);
					}
				}
				return contents;
			} else {
				log("Resource life ended: " + resource);
				// dump resource
				f.delete();
				sql.deleteResource(resource);
				return null;
			}
		} else {
			// The row points at a file that no longer exists, so only the row is removed.
			log("Deleting - Resource not found: " + resource);
			sql.deleteResource(resource);
			return null;
		} 

	}
	
	/**
	 * The timeout is in relative milliseconds, or 0 for no expiry. Returns true once the file and
	 * row are written, even if RAM was full. Returns false when there is no context or the file
	 * write failed. getBytes uses the default charset, the same one read decodes with.
	 */
	public boolean set(String resource, String contents, long timeout) {
		Resource res = setPersistentCache(resource, contents.getBytes(), timeout);
		if(res != null) {
			log("Setting Resource: " + resource);
			if(putResourceInRam(res, contents)) {
				log("Put in Ram Resource: " + resource);
			} else {
				log("Ram full for Resource: " + resource);
			}
			return true;
		}
		return false;
	}
		
	/**
	 * Writes the bytes to a file, then adds or updates the key's row, and returns the stored
	 * Resource, or null on failure. A known key reuses its recorded location; a new key gets a
	 * path from getFile.
	 */
	private synchronized Resource setPersistentCache(String resource, byte[] contents, long timeout) {
		if(mContext == null) {
			return null;
		}
		Resource result = null;
		
		// a timeout of 0 means the resource never expires
		if(timeout != 0){
			// The relative timeout becomes an absolute expiry; for example, timeout 60000 at now
			// 1000 gives life 61000.
			timeout = System.currentTimeMillis() + timeout;
		}

		result = sql.getResource(resource);
		log("Setting " + ((result == null) ? "new" : "old") + " Resource: " + resource);
		
		boolean isOld = (result != null); 
		
		String filepath = (isOld ? result.getLocation() : getFile(resource) );
		
		File f = new File(filepath);	
		if(isOld) {
			if(write(f, contents)) {
				// lastaccess is the write time, and size is the byte count, not the char count
				// used for RAM accounting.
				result = new Resource(resource, filepath, contents.length, System.currentTimeMillis(), timeout);
				log("Overwriting old Resource succeeded: " + resource);
				sql.updateResource(result);
			} else {
				log("Overwriting old Resource failed: " + resource);
			}
		} else {
			// An unindexed file may already sit at the digest path, so suffixes 0, 1, 2 and so on
			// are appended until a free name is found; base "abc" tries "abc0", then "abc1".
			if(f.exists()) {// can't use same file name, resolve naming conflict
				log("Getting new File for Setting Resource: " + resource);
				String basePath = filepath;
				int iterationCount = 0;
				boolean exists;
				do {
					filepath = basePath.concat(String.valueOf(iterationCount));
					f = new File(filepath);
					exists = f.exists();
					iterationCount++;
				} while (exists);
			}
			
			if(write(f, contents)) {
				result = new Resource(resource, filepath, contents.length, System.currentTimeMillis(), timeout);
				log("Setting new Resource succeeded: " + resource);
				sql.addResource(result);
			} else {
				log("Setting new Resource failed: " + resource);
			}
		}
		
		return result;
		
	}
	
	// ------ Public Methods, configuration ----------------------------------------------------------------------------------
	// ------ Public Methods, configuration ----------------------------------------------------------------------------------
	// ------ Public Methods, configuration ----------------------------------------------------------------------------------

	public void setMaxMemoryToUse(int maxSizeBytes) {
		// Only later puts are checked against the new cap; entries already in RAM stay.
		mMaxMemory = maxSizeBytes;
	}
	
	// ------ Skeleton ----------------------------------------------------------------------------------
	// ------ Skeleton ----------------------------------------------------------------------------------
	// ------ Skeleton ----------------------------------------------------------------------------------
	
	protected Cacher(Context context)  {
		loge("new instanceeeeeeeeeeeeeeeeeeeeeeeee");
		// SQLiteOpenHelper opens the database lazily, on the first get*Database call.
		sql = new CacheAdapter(context);
		mContext = context;
	}
	
	// ------ Private Methods, Ram cache ---------------------------------------------------------------------------------
	// ------ Private Methods, Ram cache ---------------------------------------------------------------------------------
	// ------ Private Methods, Ram cache ---------------------------------------------------------------------------------
	
	private String getResourceFromRam(String resource) {
		// A missing key makes ram.get return null, so r.getLife() throws and the catch returns
		// null. Expired entries stay in the map and keep counting toward mMemoryUsage until
		// replaced or RAM is cleared.
		try {
			ExtendedResource r = ram.get(resource);
			// life 0 never expires
			if(r.getLife() == 0 || r.getLife() > System.currentTimeMillis()) {
				return r.getContents();
			} else {
				return null;
			}
		} catch (Exception e) {
			log(e);
			return null;
		}
	}

	/**
	 * Synchronized so the remove, size check, put and usage update act as one step against clear
	 * and other puts.
	 */
	private synchronized boolean putResourceInRam(Resource res, String contents) {
		// The entry being replaced leaves RAM first, so it neither counts nor stays stale.
		ExtendedResource old = ram.remove(res.getResource());
		if(old != null) {
			mMemoryUsage -= old.getContents().length();
		}
		// The fit check is strict. With cap 100, usage 60 after removal and contents of length 40,
		// 100 > 100 fails, so the entry stays out of RAM.
		if(mMaxMemory > mMemoryUsage + contents.length() ) {
			ram.put(res.getResource(), new ExtendedResource(res, contents));
			mMemoryUsage += contents.length();
			log("Remaining memory: " + String.valueOf(mMaxMemory - mMemoryUsage) + " bytes");
			return true;
		} else {
			return false;
		}
	}
	
	// ------ Private Methods. Persistent Memory ------------------------------------------------------------------------------
	// ------ Private Methods. Persistent Memory ------------------------------------------------------------------------------
	// ------ Private Methods. Persistent Memory ------------------------------------------------------------------------------

	private String getFile(String resource) {
		// The path is the cache directory plus a hex digest of the key, so any key maps to a
		// single file-name segment.
		return mContext.getCacheDir() + File.separator + MD5(resource);
	}
	
	/**
	 * Fallback name used when MD5 is unavailable; removing '/' keeps the result a single path
	 * segment.
	 */
	private static String hash(String link) {
    	return link.replace("/", "l").replace(":", "+").replace("~", "s");
	}

	private static String MD5(String text) {
		try {
			java.security.MessageDigest md;
			md = java.security.MessageDigest.getInstance("MD5");
			byte[] array = md.digest(text.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// OR-ing 0x100 forces three hex digits, so substring(1,3) keeps a leading zero:
				// byte 0x0a gives "10a", then "0a"; byte 0xff gives "1ff", then "ff".
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			return hash(text);
		}
	}
	
	/**
	 * Overwrites the file from the start. On any exception it closes the stream and returns false,
	 * so the caller leaves the row untouched.
	 */
	private boolean write(File file, byte[] data) {
		FileOutputStream fOut = null;
		try {
			log("Writing File: " + file.getAbsolutePath());
			fOut = new FileOutputStream(file);
			fOut.write(data);
			fOut.close();
			return true;
		} catch (Exception ex) {
			log(ex);
			try {
				if(fOut != null) fOut.close();
			} catch (Exception e) {
			}
			return false;
		}
	}
	
	private String read(File file) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			FileChannel fc = fis.getChannel();
			// The whole file is mapped read-only and decoded with the default charset.
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			String contents = Charset.defaultCharset().decode(bb).toString();
			fis.close();
			log("value=" + contents);
			return contents;
		} catch (Exception ex) {
			log(ex);
			try {
				if(fis != null) fis.close();
			} catch (Exception e) {
			}
			// The null makes get return null without caching anything.
			return null;
		}
	}
	
	// ------ Private Methods. Logging ----------------------------------------------------------------------------------
	// ------ Private Methods. Logging ----------------------------------------------------------------------------------
	// ------ Private Methods. Logging ----------------------------------------------------------------------------------
	
	public void setLogExceptions(boolean doLog) {
      mLogExceptions = doLog;
	}
	
	public void setLogEvents(boolean doLog) {
	  mLogEvents = doLog;
  }
	
	private void log(String log) {
    if(mLogEvents) {
      Log.d(LOGTAG, log);
    }
  }
  
  /**
   * Gated by mLogEvents like log(String), so error-level events are silenced with the rest.
   */
  private void loge(String log) {
    if(mLogEvents) {
      Log.e(LOGTAG, log);
    }
  }
	
	/**
	 * Has its own switch, independent of event logging.
	 */
	private void log(Exception e) {
    if(mLogExceptions) {
      Log.d(LOGTAG, "Exception", e);
    }
	}
	
	// ------ Singleton Methods ----------------------------------------------------------------------------------
	// ------ Singleton Methods ----------------------------------------------------------------------------------
	// ------ Singleton Methods ----------------------------------------------------------------------------------
	
	public static Cacher getInstance(Context context) {
		// The context is used only on first creation; later calls return the existing instance and
		// ignore their argument.
		if(instance == null) {
			instance = new Cacher(context);
		}
		return instance;
	}
	
	public static Cacher getInstance() {
		// Returns null before the first getInstance(Context) call or after destroy.
		return instance;
	}
	
}
