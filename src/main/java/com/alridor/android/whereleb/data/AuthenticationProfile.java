/*
 * Holds the signed-in user's profile together with facts read from the phone, and passes it
 * between Android components as a Parcelable. The no-argument constructor fills device fields from
 * Build and the telephony service, and the JSON constructor fills personal fields from a login
 * response. generateActivationCode creates a random code, which the activation setters and getters
 * then carry. Names set through a constructor or setter pass through
 * Configuration.toArabicIfNeeded. writeToParcel and the Parcel constructor must keep the same
 * field order, because a Parcel is read back by position.
 */
package com.alridor.android.whereleb.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.lib.Base64Utility;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class AuthenticationProfile implements Parcelable {
	/**
	 * -1 means no subscriber ID has been assigned yet.
	 */
	private int subscriberID = -1;
	private String name = null;
	private String firstName = null;
	private String lastName = null;
	private String activationCode = null;
	private String deviceID = null;
	private String deviceName = null;
	private String osVersion = null;
	private String profilePicURL = null;
	private String platformVersion = null;
	private String phoneNumber = null;
	private String email = null;
	private String fbUID = null;
	private String gender = null;
	/**
	 * -1 means no birthday is known; otherwise the value is in seconds since the epoch.
	 */
	private long birth = -1;
	private String loginEmail = null;
	private String profilePicPath = null;
	private boolean activated = false;
	private String rank = null;
	private String rankPic = null;
	private int corrected = 0;

	/**
	 * Each lookup has its own try, so a failure leaves only that field null. A failure inside the
	 * telephony block skips the rest of that block, so deviceID, platformVersion and phoneNumber
	 * can all stay null.
	 */
	@SuppressLint("NewApi")
	public AuthenticationProfile() {
		try {
			deviceName = Build.MODEL;
			// Spaces are removed, so a model of "Nexus 5" is stored as "Nexus5".
			deviceName = deviceName.replace(" ", "");
		} catch (Exception e) {
			// Do nothing
		}

		try {
			osVersion = String.valueOf(Build.VERSION.SDK_INT);
		} catch (Exception e) {
			// Do nothing
		}

		try {
			TelephonyManager mgr = (TelephonyManager) Configuration.getAppContext().getSystemService(
					Context.TELEPHONY_SERVICE);
			deviceID = mgr.getDeviceId();

			// "NA" is kept when the operator code is null or empty; otherwise the code the
			// telephony service reports is stored.
			platformVersion = "NA";
			if (mgr.getNetworkOperator() != null) {
				if (mgr.getNetworkOperator().length() > 0) {
					try {
						platformVersion = mgr.getNetworkOperator();
					} catch (Exception e) {
						// Do nothing
					}
				}
			}

			phoneNumber = mgr.getLine1Number();
		} catch (Exception e) {

		}
	}

	public AuthenticationProfile(String name) {
		this.name = Configuration.toArabicIfNeeded(name);
	}

	/**
	 * Each JSON key is read in its own try, so a missing key or a bad value leaves only that field
	 * at its default; imgPath is stored as given.
	 */
	AuthenticationProfile(JSONObject obj, String imgPath) {
		try {
			fbUID = obj.getString("id");
		} catch (Exception e) {
		}
		try {
			firstName = Configuration.toArabicIfNeeded(obj.getString("first_name"));
		} catch (Exception e) {
		}
		try {
			lastName = Configuration.toArabicIfNeeded(obj.getString("last_name"));
		} catch (Exception e) {
		}
		try {
			email = obj.getString("email");
		} catch (Exception e) {
		}
		try {
			String g = obj.getString("gender");
			// Any value other than male, ignoring case, maps to the female label, so "MALE" gives
			// male and "unknown" gives female; both labels come from app resources.
			if (g.compareToIgnoreCase("male") == 0)
				gender = Configuration.getAppContext().getResources().getString(R.string.settings_gender_male);
			else
				gender = Configuration.getAppContext().getResources().getString(R.string.settings_gender_female);
		} catch (Exception e) {
		}
		try {

			String dob = obj.getString("birthday");

			// Locale.ENGLISH makes parsing independent of the device language; the date is read in
			// the device's default time zone.
			SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
			Date d = df.parse(dob);
			// Milliseconds become whole seconds, for example 86400000 ms is stored as 86400.
			birth = d.getTime() / 1000;
		} catch (Exception e) {
			e.toString();
		}

		profilePicPath = imgPath;
	}

	@SuppressLint("NewApi")
	void generateActivationCode() {
		UUID uid = UUID.randomUUID();
		byte[] lb = ByteBuffer.allocate(8).putLong(uid.getLeastSignificantBits()).array();
		byte[] mb = ByteBuffer.allocate(8).putLong(uid.getMostSignificantBits()).array();
		byte[] b = new byte[16];
		for (int i = 0; i < 8; i++)
			b[i] = lb[i];
		for (int i = 0; i < 8; i++)
			b[i + 8] = mb[i];
		String code = null;
		if (Build.VERSION.SDK_INT >= 8) {
			// On API 8 and up, the 16 bytes encode to 22 URL-safe characters with no padding and
			// no line break; older APIs use the library helper's output instead.
			code = Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		} else {
			byte ArB[] = Base64Utility.encode(b, 0);
			code = new String(ArB);
		}
		activationCode = code;
	}

	void setActivated(boolean active) {
		activated = active;

	}

	void setActivationCode(String aCode) {
		activationCode = aCode;
	}

	String getActivationCode() {

		return activationCode;
	}

	String getDeviceID() {

		return deviceID;
	}

	String getPlatformVersion() {
		return platformVersion;
	}

	String getDeviceName() {
		return deviceName;
	}

	String getOSVersion() {
		return osVersion;
	}

	/**
	 * Only the phone number is read again; the lookup of the telephony service itself is outside
	 * the try.
	 */
	@SuppressLint("NewApi")
	void resetProfile() {
		TelephonyManager mgr = (TelephonyManager) Configuration.getAppContext().getSystemService(
				Context.TELEPHONY_SERVICE);

		try {
			phoneNumber = mgr.getLine1Number();
		} catch (Exception e) {
		}
	}

	public boolean isActivated() {

		return activated;
	}

	public String getProfilePicPath() {
		return profilePicPath;
	}

	public String getLoginEmail() {

		return loginEmail;
	}

	public void setLoginEmail(String email) {

		this.loginEmail = email;
	}

	public String getFBUID() {

		return fbUID;
	}

	public void setFBUID(String uid) {

		this.fbUID = uid;
	}

	public String getPhoneNumber() {

		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {

		this.phoneNumber = phoneNumber;
	}

	public String getEmailAddress() {

		return email;
	}

	public void setEmailAddress(String emailAddress) {

		this.email = emailAddress;
	}

	public String getProfilePicURL() {

		return profilePicURL;
	}

	public void setProfilePicURL(String profilePicURL) {

		this.profilePicURL = profilePicURL;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = Configuration.toArabicIfNeeded(value);
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String value) {
		firstName = Configuration.toArabicIfNeeded(value);
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String value) {
		lastName = Configuration.toArabicIfNeeded(value);
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String value) {
		gender = value;
	}

	public int getSubscriberID() {
		return subscriberID;
	}

	public void setSubscriberID(int value) {
		subscriberID = value;
	}

	public long getBirth() {
		return birth;
	}

	public void setBirth(long value) {
		birth = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This order is the Parcel layout; the Parcel constructor below reads the same sequence, so
	 * adding, removing or moving a field means changing both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(subscriberID);
		dest.writeString(name);
		dest.writeString(activationCode);
		dest.writeString(deviceID);
		dest.writeString(deviceName);
		dest.writeString(osVersion);
		dest.writeString(profilePicURL);
		dest.writeString(platformVersion);
		dest.writeString(email);
		dest.writeString(phoneNumber);
		dest.writeString(fbUID);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(gender);
		dest.writeLong(birth);
		dest.writeString(profilePicPath);
	}

	/**
	 * Reads fields in exactly the order writeToParcel wrote them; any mismatch would shift every
	 * later value.
	 */
	public AuthenticationProfile(Parcel parcel) {
		this.subscriberID = parcel.readInt();
		this.name = parcel.readString();
		this.activationCode = parcel.readString();
		this.deviceID = parcel.readString();
		this.deviceName = parcel.readString();
		this.osVersion = parcel.readString();
		this.profilePicURL = parcel.readString();
		this.platformVersion = parcel.readString();
		this.email = parcel.readString();
		this.phoneNumber = parcel.readString();
		this.fbUID = parcel.readString();
		this.firstName = parcel.readString();
		this.lastName = parcel.readString();
		this.gender = parcel.readString();
		this.birth = parcel.readLong();
		this.profilePicPath = parcel.readString();
	}

	/**
	 * Android uses this creator to rebuild single profiles and arrays of them when unparcelling.
	 */
	public static final Parcelable.Creator<AuthenticationProfile> CREATOR = new Parcelable.Creator<AuthenticationProfile>() {

		@Override
		public AuthenticationProfile createFromParcel(Parcel in) {
			return new AuthenticationProfile(in);
		}

		@Override
		public AuthenticationProfile[] newArray(int size) {
			return new AuthenticationProfile[size];
		}

	};

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public int getCorrected() {
		return corrected;
	}

	public void setCorrected(int corrected) {
		this.corrected = corrected;
	}

	public String getRankPic() {
		return rankPic;
	}

	public void setRankPic(String rankPic) {
		this.rankPic = rankPic;
	}

}
