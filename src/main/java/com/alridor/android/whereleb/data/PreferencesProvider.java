/*
 * Persists user profile fields, login tokens, flags and timestamps in a private SharedPreferences
 * file named "wherelebpreferences", and exposes them through one generic pair, setPreference and
 * getPreference, keyed by PreferenceType. Both calls lock on the instance and walk an if-else
 * chain to a private typed getter or setter, which reads or writes one fixed string key. getPref
 * fetches the preferences handle lazily, so an instance built before the application context
 * exists starts working once the context becomes available. Until then, setters do nothing and
 * getters return their built-in defaults.
 */
package com.alridor.android.whereleb.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.alridor.android.whereleb.Configuration;

/**
 * This class provide access to the application Shared Preferences,
 * the synchronized methods handles multithreaded access on the preferences as well
 */
public class PreferencesProvider {

	/**
	 * Cached preferences handle. It stays null until Configuration reports an application context;
	 * once set, every getter and setter reuses it.
	 */
	SharedPreferences pref = null;

	/**
	 * This enum type is used as a lookup for accessing the preference objects
	 * using the (setPreference/getPreference) methods with this type 
	 */
	public enum PreferenceType {
		/**
		 * Each constant maps to exactly one stored key through the dispatch chains in
		 * setPreference and getPreference. A constant added here without a branch in both chains
		 * is ignored on set and reads back as null.
		 */
		ALL_DATA_ALARM,
		PROFILE_USER_NAME,
		FACEBOOK_TOKEN,
		BANNEDNEWSOURCES,
		FAVORITECHANNELS,
		FIRSTNAME,
		LASTNAME,
		EMAIL,
		GENDER,
		BIRTH,
		USERID,
		MOBILE,
		PROFILEPIC,
		LASTALLUPDATE,
		GCM,
		FIRSTRUN,
		FACEBOOKREVIEWSHARE,
		FACEBOOK_TOKEN_EXPIRY,
		HASHMAC,
		RUNNINGAPP,
		WIDGETINDEX,
		PROFILECORRECTED
	}

	/**
	 * Default constructor, tries to obtain a (sharedPreferences) object from the 
	 * application context if possible.
	 */
	PreferencesProvider() {
		// The context may not exist yet when this runs; pref then stays null and getPref retries
		// on each later access.
		if (Configuration.getAppContext() != null) {
			pref = Configuration.getAppContext().getSharedPreferences("wherelebpreferences", Context.MODE_PRIVATE);
		}
	}
	
	/**
	 * Private helper to obtain a (sharedPreferences) object from the application context
	 * @return valid SharedPreferences object if sucessful, otherwise null will be returned
	 */
	private SharedPreferences getPref() {
		// Looks up the context only while no handle is cached, so the first successful lookup is
		// kept for the life of the instance.
		if (pref == null && Configuration.getAppContext() != null) {
			pref = Configuration.getAppContext().getSharedPreferences("wherelebpreferences", Context.MODE_PRIVATE);
		}
		return pref;
	}
	
	/**
	 * This method is used to set a preference object (pVal) using preference key or type (pType)
	 * This method is thread safe, invoke from different threads without freaking out!
	 * @param pType used for lookup in the list of available preferences
	 * @param pVal value for this preference, you must cast the object to the correct type.
	 */
	public void setPreference(PreferenceType pType, Object pVal) {
		// Locking on the instance makes this call and getPreference exclusive, so a read through
		// this object never interleaves with a write made through it from another thread.
		synchronized (this) {
			// pVal must have the type its branch casts to: Long for ALL_DATA_ALARM, BIRTH,
			// LASTALLUPDATE and FACEBOOK_TOKEN_EXPIRY; Integer for USERID, WIDGETINDEX and
			// PROFILECORRECTED; Boolean for FIRSTRUN, RUNNINGAPP, HASHMAC and FACEBOOKREVIEWSHARE;
			// String for the rest. Any other type throws ClassCastException. A null for a Long,
			// Integer or Boolean key throws NullPointerException when it is unboxed for the
			// editor. A null String removes the key, so its getter falls back to the default.
			if (pType == PreferenceType.ALL_DATA_ALARM) {
				setAllDataAlarm((Long)pVal);
			}else if (pType == PreferenceType.PROFILE_USER_NAME) {
				setProfileUserName((String)pVal);
			}else if (pType == PreferenceType.FACEBOOK_TOKEN) {
				setFacebookToken((String)pVal);
			}else if (pType == PreferenceType.BANNEDNEWSOURCES) {
				setBannedNewsSources((String)pVal);
			}else if (pType == PreferenceType.FAVORITECHANNELS) {
				setFavoriteChannels((String)pVal);
			}else if (pType == PreferenceType.FIRSTNAME) {
				setFirstName((String)pVal);
			}else if (pType == PreferenceType.LASTNAME) {
				setLastName((String)pVal);
			}else if (pType == PreferenceType.EMAIL) {
				setEmail((String)pVal);
			}else if (pType == PreferenceType.GENDER) {
				setGender((String)pVal);
			}else if (pType == PreferenceType.BIRTH) {
				setBirth((Long)pVal);
			}else if (pType == PreferenceType.USERID) {
				setUserID((Integer)pVal);
			}else if (pType == PreferenceType.PROFILEPIC) {
				setProfilePic((String)pVal);
			}else if (pType == PreferenceType.MOBILE) {
				setMobile((String)pVal);
			}else if (pType == PreferenceType.LASTALLUPDATE) {
				// Unboxed to long here, then boxed again as the Long parameter of
				// setLastAllUpdate.
				setLastAllUpdate(((Long)pVal).longValue());
			}else if (pType == PreferenceType.GCM) {
				setGCM((String)pVal);
			}else if (pType == PreferenceType.FIRSTRUN) {
				setFirstRun((Boolean)pVal);
			}else if (pType == PreferenceType.RUNNINGAPP) {
				setRunningApp((Boolean)pVal);
			}else if (pType == PreferenceType.HASHMAC) {
				setHashMac((Boolean)pVal);
			}else if (pType == PreferenceType.FACEBOOKREVIEWSHARE) {
				setFacebookReviewShare((Boolean)pVal);
			}else if (pType == PreferenceType.FACEBOOK_TOKEN_EXPIRY) {
				setFacebookTokenExpiry((Long)pVal);
			}else if (pType == PreferenceType.WIDGETINDEX) {
				setWidgetIndex((Integer)pVal);
			}else if (pType == PreferenceType.PROFILECORRECTED) {
				setProfileCorrected((Integer)pVal);
			}
		}
	}

	/**
	 * This method is used to get a preference object (pVal) using preference key or type (pType)
	 * This method is thread safe, invoke from different threads without freaking out!
	 * @param pType used for lookup in the list of available preferences
	 * @return value for this preference, you must cast the returned object to the correct type.
	 */
	public Object getPreference(PreferenceType pType) {
		// Stays null if pType matches no branch.
		Object o = null;
		synchronized (this) {
			// The returned object's runtime type mirrors setPreference, always a boxed Long,
			// Integer, Boolean or String, so callers cast it back.
			if (pType == PreferenceType.ALL_DATA_ALARM) {
				o = getAllDataAlarm();
			}else if (pType == PreferenceType.PROFILE_USER_NAME) {
				o = getProfileUserName();
			}else if (pType == PreferenceType.FACEBOOK_TOKEN) {
				o = getFacebookToken();
			}else if (pType == PreferenceType.BANNEDNEWSOURCES) {
				o = getBannedNewsSources();
			}else if (pType == PreferenceType.FAVORITECHANNELS) {
				o = getFavoriteChannels();
			}else if (pType == PreferenceType.FIRSTNAME) {
				o = getFirstName();
			}else if (pType == PreferenceType.LASTNAME) {
				o = getLastName();
			}else if (pType == PreferenceType.EMAIL) {
				o = getEmail();
			}else if (pType == PreferenceType.GENDER) {
				o = getGender();
			}else if (pType == PreferenceType.BIRTH) {
				o = getBirth();
			}else if (pType == PreferenceType.USERID) {
				o = getUserID();
			}else if (pType == PreferenceType.PROFILEPIC) {
				o = getProfilePic();
			}else if (pType == PreferenceType.MOBILE) {
				o = getMobile();
			}else if (pType == PreferenceType.LASTALLUPDATE) {
				o = getLastAllUpdate();
			}else if (pType == PreferenceType.GCM) {
				o = getGCM();
			}else if (pType == PreferenceType.FIRSTRUN) {
				o = getFirstRun();
			}else if (pType == PreferenceType.RUNNINGAPP) {
				o = isRunningApp();
			}else if (pType == PreferenceType.HASHMAC) {
				o = getHashMac();
			}else if (pType == PreferenceType.FACEBOOKREVIEWSHARE) {
				o = getFacebookReviewShare();
			}else if (pType == PreferenceType.FACEBOOK_TOKEN_EXPIRY) {
				o = getFacebookTokenExpiry();
			}else if (pType == PreferenceType.WIDGETINDEX) {
				o = getWidgetIndex();
			}else if (pType == PreferenceType.PROFILECORRECTED) {
				o = getProfileCorrected();
			}
		}
		return o;
	}
	
	private Boolean isRunningApp() {
		// Returns true both when no preferences handle exists and when the key was never written,
		// so a fresh install reads as running.
		Boolean ret = true; // assume its true first time
        if(getPref() != null) {
			ret = getPref().getBoolean("runningapp", true);
        }
		return ret;
	}

	private void setRunningApp(Boolean running) {
		if (getPref() != null) {
			SharedPreferences.Editor editor = getPref().edit();
			// commit() writes synchronously on the calling thread, which holds the instance lock
			// when reached through setPreference; its boolean success result is ignored.
			editor.putBoolean("runningapp", running).commit();
        }
	}

	private Boolean getFirstRun() {
		// As with runningapp, an unavailable store and a never-written key both report a first
		// run.
		Boolean ret = true; // assume its true first time
        if(getPref() != null) {
			ret = getPref().getBoolean("firstrun", true);
        }
		return ret;
	}

	private void setFirstRun(Boolean firstRun) {
		if (getPref() != null) {
			SharedPreferences.Editor editor = getPref().edit();
			editor.putBoolean("firstrun", firstRun).commit();
        }
	}

	private Boolean getHashMac() {
		// false is both the fallback and the stored default, so an unset flag and an unavailable
		// store read the same.
		Boolean ret = false; // first run
        if(getPref() != null) {
			ret = getPref().getBoolean("hashmac", false);
        }
		return ret;
	}

	private void setHashMac(Boolean hashMac) {
		if (getPref() != null) {
			SharedPreferences.Editor editor = getPref().edit();
			editor.putBoolean("hashmac", hashMac).commit();
        }
	}


	private Boolean getFacebookReviewShare() {
		Boolean ret = false; // first run
        if(getPref() != null) {
			ret = getPref().getBoolean("fbreviewshare", false);
        }
		return ret;
	}

	private void setFacebookReviewShare(Boolean share) {
		if (getPref() != null) {
			SharedPreferences.Editor editor = getPref().edit();
			editor.putBoolean("fbreviewshare", share).commit();
        }
	}

	
	private String getGCM() {
		// null both when unset and when the store is unavailable; callers cannot tell these two
		// cases apart.
		String gcm = null; // first run
        if(getPref() != null) {
			gcm = getPref().getString("gcm", null);
        }
		return gcm;
	}

	private void setGCM(String token) {
		if (getPref() != null) {
			// Passing null removes the key, after which getGCM returns null again.
			getPref().edit().putString("gcm", token).commit();
        }
	}

	private String getFavoriteChannels() {
		String favoriteChannels = null;
        if(getPref() != null) {
			favoriteChannels = getPref().getString("favorite_channels", null);
        }
		return favoriteChannels;
	}

	private void setFavoriteChannels(String channels) {
		if (getPref() != null) {
			getPref().edit().putString("favorite_channels", channels).commit();
        }
	}

	private String getMobile() {
		String mobile = null; 
        if(getPref() != null) {
			mobile = getPref().getString("mobile", null);
        }
		return mobile;
	}

	private void setMobile(String mobile) {
		if (getPref() != null) {
			getPref().edit().putString("mobile", mobile).commit();
        }
	}


	private String getProfilePic() {
		String profilePic = null;
        if(getPref() != null) {
			profilePic = getPref().getString("profilepic", null);
        }
		return profilePic;
	}

	private void setProfilePic(String profilePic) {
		if (getPref() != null) {
			getPref().edit().putString("profilepic", profilePic).commit();
        }
	}

	private String getFirstName() {
		String firstName = null;
        if(getPref() != null) {
			firstName = getPref().getString("firstname", null);
        }
		return firstName;
	}

	private void setFirstName(String firstName) {
		if (getPref() != null) {
			getPref().edit().putString("firstname", firstName).commit();
        }
	}

	private String getLastName() {
		String lastName = null;
        if(getPref() != null) {
			lastName = getPref().getString("lastname", null);
        }
		return lastName;
	}

	private void setLastName(String lastName) {
		if (getPref() != null) {
			getPref().edit().putString("lastname", lastName).commit();
        }
	}

	private String getEmail() {
		String email = null;
        if(getPref() != null) {
			email = getPref().getString("email", null);
        }
		return email;
	}

	private void setEmail(String email) {
		if (getPref() != null) {
			getPref().edit().putString("email", email).commit();
        }
	}
	
	private String getGender() {
		String gender = null;
        if(getPref() != null) {
			gender = getPref().getString("gender", null);
        }
		return gender;
	}

	private void setGender(String gender) {
		if (getPref() != null) {
			getPref().edit().putString("gender", gender).commit();
        }
	}

	
	private Long getBirth() {
		// -1 stands for an unknown value, whether the key is missing or the store is unavailable.
		Long birth = -1L; // -1 will be returned if failed
        if(getPref() != null) {
			birth = getPref().getLong("birth", -1L);
        }
		return birth;
	}

	private void setBirth(Long birth) {
		if (getPref() != null) {
			SharedPreferences.Editor editor = getPref().edit();
			// The Long is unboxed for putLong, so a null birth throws NullPointerException before
			// anything is written.
			editor.putLong("birth", birth).commit();
        }
	}

	private Long getFacebookTokenExpiry() {
		// 0 is returned when no expiry is stored or the store is unavailable.
		Long expiry = 0L; 
        if(getPref() != null) {
			expiry = getPref().getLong("facebooktokenexpiry", 0L);
        }
		return expiry;
	}

	private void setFacebookTokenExpiry(Long val) {
		if (getPref() != null) {
			SharedPreferences.Editor editor = getPref().edit();
			editor.putLong("facebooktokenexpiry", val).commit();
        }
	}

	
	private Long getLastAllUpdate() {
		// -1 means no full update has been recorded, or the store cannot be reached.
		Long allUpdate = -1L; // -1 will be returned if failed
        if(getPref() != null) {
			allUpdate = getPref().getLong("last_all_update", -1L);
        }
		return allUpdate;
	}

	private void setLastAllUpdate(Long lastAllUpdate) {
		if (getPref() != null) {
			SharedPreferences.Editor editor = getPref().edit();
			editor.putLong("last_all_update", lastAllUpdate).commit();
        }
	}

	private Integer getUserID() {
		// -1 is the no-user value, returned when nothing is stored or the store is unavailable.
		Integer userID = -1; // -1 will be returned if failed
        if(getPref() != null) {
			userID = getPref().getInt("userid", -1);
        }
		return userID;
	}

	private void setUserID(Integer id) {
		if (getPref() != null) {
			SharedPreferences.Editor editor = getPref().edit();
			editor.putInt("userid", id).commit();
        }
	}

	private Integer getWidgetIndex() {
		// Defaults to 0, which is also a valid stored index, so "unset" and "first item" cannot be
		// told apart.
		Integer index = 0; // 0 will be returned if failed
        if(getPref() != null) {
			index = getPref().getInt("widgetindex", 0);
        }
		return index;
	}

	private void setWidgetIndex(Integer index) {
		if (getPref() != null) {
			SharedPreferences.Editor editor = getPref().edit();
			editor.putInt("widgetindex", index).commit();
        }
	}

	private Integer getProfileCorrected() {
		// Shares the integer pattern above; 0 is returned when nothing is stored.
		Integer index = 0; // 0 will be returned if failed
        if(getPref() != null) {
			index = getPref().getInt("profilecorrected", 0);
        }
		return index;
	}

	private void setProfileCorrected(Integer val) {
		if (getPref() != null) {
			SharedPreferences.Editor editor = getPref().edit();
			editor.putInt("profilecorrected", val).commit();
        }
	}
	
	// BANNED NEWS SOURCES
	
	// Helper functions
	private String getBannedNewsSources() {
		String bannedSources = null;
        if(getPref() != null) {
			bannedSources = getPref().getString("banned_news_sources", null);
        }
		return bannedSources;
	}

	private void setBannedNewsSources(String sources) {
		if (getPref() != null) {
			getPref().edit().putString("banned_news_sources", sources).commit();
        }
	}
	
	// ALL DATA ALARM TIME
	private Long getAllDataAlarm() {
		// 0 when no alarm time has been saved or the store is unavailable.
		Long latestAlarm = 0L;
        if(getPref() != null) {
        	latestAlarm = getPref().getLong("all_data_alarm", 0L);
        }
		return latestAlarm;
	}


	/**
	 * Takes a primitive long; the Long passed through setPreference is unboxed at the call.
	 */
	private void setAllDataAlarm(long alarmTime) {
		if (getPref() != null) {
			getPref().edit().putLong("all_data_alarm", alarmTime).commit();
        }
	}

	// FACEBOOK TOKEN
	private void setFacebookToken(String token) {
		if (getPref() != null) {
			getPref().edit().putString("facebook_token", token).commit();
        }
	}

	private String getFacebookToken() {
		String token = null;
        if(getPref() != null) {
			token = getPref().getString("facebook_token", null);
        }
		return token;
	}
	
	// PROFILE USER NAME
	private String getProfileUserName() {
		String userName = null;
        if(getPref() != null) {
			// Unlike the other string getters, this falls back to an empty string when the key is
			// absent, yet still returns null when the store itself is unavailable.
			userName = getPref().getString("profile_user_name", "");
        }
		return userName;
	}

	private void setProfileUserName(String userName) {
		if (getPref() != null) {
			getPref().edit().putString("profile_user_name", userName).commit();
        }
	}
	
}
