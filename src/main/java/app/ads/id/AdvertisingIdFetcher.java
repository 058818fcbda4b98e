package app.ads.id;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * A single instance that reads and stores the advertising id. The last id and the access time
 * persist in default shared preferences.
 */
public class AdvertisingIdFetcher extends HandlerThread {
	private static Context appContext;
	private static AdvertisingIdFetcher instance;

    private String advertisingId = null;

	private final SharedPreferences preferences;

    public static class AdvertisingIdInfo {
		private String advertisingId;
		private boolean limitAdTracking;

        AdvertisingIdInfo(String id, boolean limitAdTracking){
			this.advertisingId = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId(){
			return this.advertisingId;
		}

		public boolean isLimitAdTrackingEnabled(){
			return this.limitAdTracking;
		}
	}

	/**
	 * Starts the handler thread as soon as the singleton is built.
	 */
	private AdvertisingIdFetcher(Context ctxt){
        super("IpassAdvertisingIdClient");
        super.start();
		appContext = ctxt;
		preferences = PreferenceManager.getDefaultSharedPreferences(ctxt);
        advertisingId = preferences.getString("aid", null);
	}

	/**
	 * With no stored access time this never expires, so only a changed id causes a return.
	 */
	private boolean isAccessTimeExpired(long maxAgeMs){
		long accessTime = preferences.getLong("api_access_time_ms", 0);
		if(accessTime == 0){
			return false;
		}else{
			return System.currentTimeMillis() >= accessTime + maxAgeMs;
		}
	}

	private boolean isSameAsCachedId(String id){
		return (advertisingId != null &&
                advertisingId.compareTo(id) == 0);
	}

	/**
	 * Get the singleton instance to this class
	 * @param parent The source of the context to use, may be null
	 * @return The singleton object
	 */
	public static AdvertisingIdFetcher getInstance(ContextSource parent){

        // The context is taken only on first creation. Later calls ignore parent, and a source
        // that is not a Context falls back to the stored static context.
        if (instance == null) {
            if (parent != null && parent.getContext() instanceof Context) {
                appContext = (Context) parent.getContext();
            }
            instance = new AdvertisingIdFetcher(appContext);
        }

        return instance;
	}

	/**
	 * Returns the id and ad tracking settings if the id differs from the cached one
	 * or the last access is older than the given age
	 * @param maxAgeMs	The maximum age of the last access before the id is returned again
	 * @return The id info, or null if unavailable or unchanged
	 */
	public AdvertisingIdInfo getAdvertisingIdInfo(long maxAgeMs){
		
		String id = null;
		boolean isAdTrackingLimited = false;
		AdvertisingIdClient.Info info = null;
		
		try{
			// This Play services call blocks and must run off the main thread. Any failure leaves
			// info null, so the method returns null.
			info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
		}catch(IOException ex){
			ex.getMessage();
		}catch(GooglePlayServicesRepairableException gex){
			gex.getMessage();
		}catch(GooglePlayServicesNotAvailableException ne){
			ne.getMessage();
		}
		
		if(info != null){
			id = info.getId();
			isAdTrackingLimited = info.isLimitAdTrackingEnabled();
		}
		
		// Returns and records the id only when it differs from the cached one or the stored access
		// time is older than maxAgeMs.
		if(id != null && (!isSameAsCachedId(id) || isAccessTimeExpired(maxAgeMs))){

			SharedPreferences.Editor editor = preferences.edit();

			// millisecond precision
			editor.putLong("api_access_time_ms", System.currentTimeMillis()).commit();

			editor.putString("aid", id).commit();
			advertisingId = id;
			return new AdvertisingIdInfo(id, isAdTrackingLimited);
		}else{
			return null;
		}
	}
	
}
