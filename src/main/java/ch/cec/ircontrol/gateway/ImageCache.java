/*
 * Finds bitmaps from several sources, scales them, stores them in a cache folder, and resolves
 * dynamic property and "service:" references to gateways, devices or application-level handlers. A
 * static initializer sets the base directory from the application's files path and creates the
 * in-memory request cache, so every path-based method relies on it having run. storeBitmap turns
 * slashes in the key into underscores, and loadBitmap tries that same flattened name as its last
 * cache lookup, so a stored image can be found again by its original path. Request results sit in
 * a map of timestamped entries that expire after a time-to-live.
 */
package ch.cec.ircontrol.gateway;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

public class ImageCache {

	/**
	 * Joined to each looked-up name by plain string concatenation, alone, with "int/" or with the
	 * cache folder name.
	 */
	private static String baseDir;
	
	private static String cacheDirName = "cache/";
	/**
	 * Entries are never removed when they expire; getCachedRequest only ignores them until
	 * clearRequestCache empties the map.
	 */
	private static HashMap<String, CacheEntry> requestCache;
	
	public static Bitmap scaleBitmap(Bitmap sourceBitmap, int targetWidthDP, int targetHeightDP) {
		// Passing true runs both target sizes through DisplayScaler.scaleValue before the scale
		// ratios are computed.
		return scaleBitmapTo(sourceBitmap, targetWidthDP, targetHeightDP, true);
	}

	/**
	 * Returns the source unchanged when a guard below trips or createBitmap throws, and null only
	 * for a null source.
	 */
	public static Bitmap scaleBitmapTo(Bitmap sourceBitmap, int targetWidth, int targetHeight, boolean scaleFactor) {
		if(sourceBitmap == null) {
			return null;
		}
		String sourceSize = sourceBitmap.getWidth() + " x " + sourceBitmap.getHeight();
		String sourceSizeBytes = sourceBitmap.getByteCount() + " Bytes";
		Matrix matrix = new Matrix();
		
		float targetScaleX = (float)targetWidth / (float)sourceBitmap.getWidth();
		float targetScaleY = (float)targetHeight / (float)sourceBitmap.getHeight();
		
		if(scaleFactor) {
			targetScaleX = (float)DisplayScaler.scaleValue(targetWidth) / (float)sourceBitmap.getWidth();
			targetScaleY = (float)DisplayScaler.scaleValue(targetHeight) / (float)sourceBitmap.getHeight();
		}
		
		// Either raw target value above the source width returns the source as is; the
		// display-scaled targets play no part in this check.
		if(targetWidth > sourceBitmap.getWidth() || targetHeight > sourceBitmap.getWidth()) {
			return sourceBitmap;
		}
		
		if(targetWidth < 0 || targetHeight < 0) {
			return sourceBitmap;
		}
		// The larger ratio is used on both axes, which keeps the aspect ratio and covers the
		// target fully: a 200 x 100 source with an unscaled 50 x 50 target gives ratios 0.25 and
		// 0.5, so 0.5 is applied and the result is 100 x 50.
		matrix.postScale(Math.max(targetScaleX, targetScaleY), Math.max(targetScaleX, targetScaleY));
		
		Bitmap scaledImage = null;
		if(sourceBitmap.getWidth() > 0 && sourceBitmap.getHeight() > 0) {
			try {
				scaledImage = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
			} catch (Exception e) {
				Log.logErrorWithCause("Error while scaling image", LogCategory.CORE, e);
				Log.logDebug("Bitmap: " + sourceBitmap.getWidth() + " x " + sourceBitmap.getHeight(), LogCategory.CORE);			
				Log.logDebug("Widget: " + targetScaleX + " x " + targetScaleY, LogCategory.CORE);			
				return sourceBitmap;
			}
		} else {
			return sourceBitmap;
		}
		
		return scaledImage;
	}
	
	/**
	 * Tries the sources in a fixed order: a service gateway, a path under external storage, then
	 * four files below baseDir (plain, "int/", cache by name, cache by flattened name), and
	 * returns null when none exists.
	 */
	public static Bitmap loadBitmap(String source) {
		if(source == null) {
			return null;
		}
		if(source != null && (source.startsWith("service:") || source.startsWith("[service:"))) { 
			String gatewayName = serviceNameOf(source);
			
			// For "service:tv/img/a.png" the gateway is "tv" and the asset path "img/a.png". If
			// that gateway is not an ImageProvider, the lookup falls through to the file checks
			// below using the full source string.
			String pathToAsset = source.substring(source.indexOf("/")+1);
			
			if(source.startsWith("[") && source.endsWith("]")) {
				pathToAsset = pathToAsset.substring(0, pathToAsset.length()-1);
			}
			
			Gateway gw = ControlRegistry.getInstance().findGateway(gatewayName);
			if(gw instanceof ImageProvider) {
				return ((ImageProvider)gw).loadImage(pathToAsset);
			}
		}
		
		// A source under external storage is read from there alone, and a missing file returns
		// null without trying the other folders.
		if(source != null && source.startsWith(Environment.getExternalStorageDirectory().getPath())) {
			File dir = new File(source);
			if(dir.exists()) {
				return BitmapFactory.decodeFile(dir.getAbsolutePath());

			}
			return null;
		}
		
		// Rebuilds the name storeBitmap writes: "img/a.png" becomes "img_a.png", and "/img/a.png"
		// becomes "/img_a.png", whose doubled separator after the cache folder still names the
		// same file because File normalizes it.
		String sourceAlternative = source;
		if(source.startsWith("/")) {
			sourceAlternative = "/" + source.substring(1).replaceAll("[/]", "_");
		} else {
			sourceAlternative = source.replaceAll("[/]", "_");
		}
		
		
		String imageFileStr = baseDir + source;
		File imageFile = new File(imageFileStr);
		if(imageFile.exists()) {
			return BitmapFactory.decodeFile(imageFile.getAbsolutePath());
		}

		String intpath = baseDir + "int/" + source;
		File internPath = new File(intpath);
		if(internPath.exists()) {
			return BitmapFactory.decodeFile(internPath.getAbsolutePath());
		}
		
		String cachePathStr = baseDir+cacheDirName + source;
		File cachePath = new File(cachePathStr);
		if(cachePath.exists()) {
			Log.logDebug("Load from Cache " + source, LogCategory.CORE);
			return BitmapFactory.decodeFile(cachePath.getAbsolutePath());
		}
		cachePathStr = baseDir+cacheDirName + sourceAlternative;
		cachePath = new File(cachePathStr);
		if(cachePath.exists()) {
			Log.logDebug("Load from Cache " + source, LogCategory.CORE);
			return BitmapFactory.decodeFile(cachePath.getAbsolutePath());
		}
		Log.logDebug("Not found in Cache: " + source, LogCategory.CORE);
		return null;
	}
	
	
	/**
	 * Unlike scaleBitmapTo, this shrinks by the smaller ratio so the whole image fits inside the
	 * target: a 400 x 200 file with an unscaled 100 x 100 target gives ratios 0.25 and 0.5, so
	 * 0.25 is applied and the result is 100 x 50. The decoded bitmap is returned unchanged when
	 * resizing is skipped or createBitmap throws, and null when the file cannot be decoded.
	 */
	public static Bitmap resizeBitmapFile(String path, int width, int height, boolean scaleFactor) {
		Bitmap value = BitmapFactory.decodeFile(path);
		Bitmap newValue = null;
		if(value != null) {
			try {
				Matrix matrix = new Matrix();
				float targetScaleX = (float)width / (float)value.getWidth();
				float targetScaleY = (float)height / (float)value.getHeight();
				
				if(scaleFactor) {
					targetScaleX = (float)DisplayScaler.scaleValue(width) / (float)value.getWidth();
					targetScaleY = (float)DisplayScaler.scaleValue(height) / (float)value.getHeight();
				}
				
				// With display scaling, resizing is skipped once either scaled target exceeds 90
				// percent of the source width.
				if(scaleFactor && (DisplayScaler.scaleValue(width) > value.getWidth()*0.9 ||DisplayScaler.scaleValue(height)  > value.getWidth()*0.9) ) {
					Log.logDebug("Bitmap resizing not necessary for " + new File(path).getName(), LogCategory.UI);
					return value;
				} else if(!scaleFactor && (width > value.getWidth() || height > value.getWidth())) {
					Log.logDebug("Bitmap resizing not necessary for " + new File(path).getName(), LogCategory.UI);
					return value;
				}
				
				if(width <= 0 || height <= 0) {
					Log.logDebug("Bitmap resizing not possible for the expected size for " + new File(path).getName(), LogCategory.UI);
					return value;
				}
				
				if(value.getHeight() > 0 && value.getWidth() > 0) {
					matrix.postScale(Math.min(targetScaleX, targetScaleY), Math.min(targetScaleX, targetScaleY));
					try {
						newValue = Bitmap.createBitmap(value, 0, 0, value.getWidth(), value.getHeight(), matrix, true);
					} catch (Exception e) {
						return value;
					}
				}
				Log.logDebug("Resize bitmap size for file " + new File(path).getName() + ": " + value.getWidth() + " x " + value.getHeight() + " new: " + newValue.getWidth() + " x " + newValue.getHeight(), LogCategory.UI);
			} catch (Exception e) {
				Log.logErrorWithCause("Error while resizsing Bitmap " + path, LogCategory.UI, e);
			}
		}
		return newValue;
	}
	
	/**
	 * Dispatches on the property's source type: a gateway or device found by host name answers the
	 * request itself. For other types, the host string selects the app store, the application, or
	 * an HTTP or HTTPS image load.
	 */
	public static Object resolveServiceValue(DynamicProperty dynamicPropertyValue) {
		if(dynamicPropertyValue.hasNoHost()) {
			return null;
		}
		if(DynamicProperty.SourceType.Gateway == dynamicPropertyValue.getType()) {
			Gateway gw = ControlRegistry.getInstance().findGateway(dynamicPropertyValue.getHost());
			if(gw != null) {
				return gw.accept(dynamicPropertyValue);
			}
		} else if(DynamicProperty.SourceType.Device == dynamicPropertyValue.getType()) {
			Device2 dev = ControlRegistry.getInstance().findDevice(dynamicPropertyValue.getHost());
			if(dev != null) {
				return dev.getPropertyValue(dynamicPropertyValue);
			}
		} else {
			if("AppStore".equals(dynamicPropertyValue.getHost())) {
				return new AppStoreGateway().resolve(dynamicPropertyValue);
			}
			if("IRControl".equals(dynamicPropertyValue.getHost())) {
				return IRControlApplication.getInstance().resolveProperty(dynamicPropertyValue);
			}
			if("http:".equals(dynamicPropertyValue.getHost())) {
				return ControlRegistry.getInstance().findGatewayOfType("http:", HttpGateway.class).loadImage(dynamicPropertyValue.getPath());
			}
			if("https:".equals(dynamicPropertyValue.getHost())) {
				return ControlRegistry.getInstance().findGatewayOfType("https:", HttpGateway.class).loadImage(dynamicPropertyValue.getPath());
			}
		}
		// An empty string, unlike the null returned for a missing host, means no handler matched
		// or the named gateway or device was not found.
		return "";
	}
	
	/**
	 * Deletes only the plain files directly inside the cache folder and leaves the folder itself
	 * in place.
	 */
	public static void clearCache() {
		String cacheDir = baseDir+cacheDirName;
		File dir = new File(cacheDir);
		if(dir.exists() && dir.isDirectory()) {
			for(File f : dir.listFiles()) {
				f.delete();
			}
		}
	}
	
	public static void storeBitmap(String cacheKey, Bitmap image) {
		storeBitmap(cacheKey, image, false);
	}

	/**
	 * Keys are flattened before use, so "/img/a.png" is stored as "img_a.png" directly in the
	 * cache folder. An existing file is kept unless overwrite is true. PNG is lossless, so the
	 * quality argument of 100 has no effect on the output.
	 */
	public static void storeBitmap(String cacheKey, Bitmap image, boolean overwrite) {
		Log.logDebug("Store in Cache " + cacheKey, LogCategory.CORE);

		if(cacheKey.startsWith("/")) {
			cacheKey = cacheKey.substring(1);
		}
		cacheKey = cacheKey.replaceAll("[/]", "_");
		String cachefileStr=baseDir+cacheDirName + cacheKey;
		File cachefile = new File(cachefileStr);
		if(!cachefile.exists() || overwrite) {
			// Check export directory exists, and if not create it
			cachefile.getParentFile().mkdirs();
	
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(cachefile);
				image.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception e) {
				Log.logErrorWithCause("Error while saving Bitmap to " + cachefileStr, LogCategory.FILESYSTEM, e);
			} finally {
				if(out != null) {
					try { out.close(); } catch (IOException ioe) {}
				}
			}
		}
	}

	/**
	 * Uses the entry's default 2000 ms lifetime. Any earlier entry for the same key is replaced,
	 * which restarts its age.
	 */
	public static void putRequest(String key, Object value) {
		CacheEntry entry = new CacheEntry(key, value);
		requestCache.put(key, entry);
	}
	/**
	 * ttl is in milliseconds and is compared against the entry's age by isFresh.
	 */
	public static void putRequestWithTtl(String key, Object value, int ttl) {
		CacheEntry entry = new CacheEntry(key, value);
		entry.setTtl(ttl);
		requestCache.put(key, entry);
	}
	
	// Resolves a "service:gateway/path" value, or the first "[service:gateway/path]" part of a text
	public static String replaceServiceCalls(String button) {
		String val=null;
		try {
			// Whole-value form: "service:tv/logo" asks gateway "tv" for getImagePath("logo"). When
			// the gateway is missing, unreachable or not an ImageProvider, val is the input
			// itself, which starts with "service:", so the method logs an error and a warning and
			// returns "".
			if(button != null && button.startsWith("service:")) {
				String serviceName = button.substring("service:".length());
				int pos = serviceName.indexOf("/");
				String requestPath = serviceName.substring(pos+1);
				String gatewayId = serviceName.substring(0, pos);
							
				Gateway g = ControlRegistry.getInstance().findGateway(gatewayId);
				if(g instanceof ImageProvider && g.isReachable2()) {
					val = ((ImageProvider)g).getImagePath(requestPath);
				} else {
					Log.logError("No Gateway found for Service call " + button, LogCategory.CONFIGURATION);
					val = button;
				}
				if(val != null && val.startsWith("service:")) {
					Log.logWarning("Problem with text in text id " + button, LogCategory.WIDGET);
					return "";
				}
				return val;
			}
			
			if(button == null || !button.contains("[service:")) {
				return button;
			}
			// Only the first "[" and the first "]" are used: "Now: [service:tv/title]!" becomes
			// "Now: " + path + "!", and a null path is inserted as nothing.
			int startpos = button.indexOf("[");
			int endpos = button.indexOf("]");
			String serviceName = button.substring(startpos+1, endpos);
			serviceName = serviceName.substring("service:".length());
			int pos = serviceName.indexOf("/");
			String requestPath = serviceName.substring(pos+1);
			String gatewayId = serviceName.substring(0, pos);
						
			Gateway g = ControlRegistry.getInstance().findGateway(gatewayId);
			if(g instanceof ImageProvider && g.isReachable2()) {
				val = ((ImageProvider)g).getImagePath(requestPath);
				if(val == null) {
					val = "";
				}
				String newButton = button.substring(0, startpos) + val + button.substring(endpos+1);
				val = newButton;
			} else {
				Log.logError("No Gateway found for Service call " + button, LogCategory.CONFIGURATION);
				val = button;
			}
			
			// Text still holding "[service" yields "". This covers a second service call in the
			// text, or the untouched input when no gateway answered.
			if(val.contains("[service")) {
				return "";
			}
			return val;
		} catch(Exception e) {
			Log.logErrorWithCause("Error while calucalation service call in text " + button, LogCategory.GATEWAYCOMM, e);
		}
		return button;
	}

	public static boolean hasCachedFiles() {
		String path = baseDir+cacheDirName;
		File dir = new File(path);
		if(dir.exists() && dir.isDirectory()) {
			String[] files = dir.list();
			if(files != null && files.length > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns "tv" for both "service:tv/a" and "x [service:tv/a] y", and null when neither form is
	 * present. A call with no slash throws, because this method has no catch.
	 */
	public static String serviceNameOf(String source) {
		if(source == null || !source.startsWith("service:")) {
			if(source == null || !source.contains("[service:")) {
				return null;
			}
			int startpos = source.indexOf("[");
			int endpos = source.indexOf("]");
			if(startpos < 0 || endpos < 0) {
				return null;
			}
			source = source.substring(startpos+1, endpos);
		}
		String serviceCall = source.substring("service:".length());
		int pos = serviceCall.indexOf("/");
		return serviceCall.substring(0, pos);
	}
	
	static {
		IRControlApplication.getInstance();
		baseDir = IRControlApplication.getFilesDirPath();
		requestCache = new HashMap<String, ImageCache.CacheEntry>();
	}
	
	/**
	 * isFresh needs an age strictly below the lifetime: with the default 2000 ms, an entry is
	 * fresh 1999 ms after creation and stale at 2000 ms.
	 */
	private static class CacheEntry  {
		private String key;
		private Object value;
		private int ttlMillis = 2000;
		private long createdAt;
		
		public CacheEntry(String key, Object value) {
			this.createdAt = new Date().getTime();
			this.key = key;
			this.value = value;
		}
		
		public Object getValue() {
			return value;
		}
		
		public void setTtl(int ttl) {
			ttlMillis = ttl;
		}
		
		public boolean isFresh() {
			long now = new Date().getTime();
			if(now - createdAt < ttlMillis) {
				return true;
			}
			return false;
		}
	}

	public static void clearRequestCache() {
		Log.logDebug("Clear Requestcache with " + requestCache.size() +" Elements", LogCategory.CORE);
		requestCache.clear();
		
	}
	
	/**
	 * A missing entry and a stale one both give null, so callers cannot tell them apart.
	 */
	public static Object getCachedRequest(String reqUri) {
		CacheEntry entry = requestCache.get(reqUri);
		if(entry != null && entry.isFresh()) {
			return entry.getValue();
		}
		return null;
	}
	
}
