/*
 * Holds the result of a check-in position check: the user's and the place's coordinates, their
 * distance and a validity state. All of it is shared across threads through one lock object.
 * setInfo stores the five numbers and marks the info valid in a single locked step.
 */
package com.alridor.android.whereleb.data;

public class CheckInInfo {
	public enum VALIDITY {
		NOLOCATIONPROVIDERS, NOTVALID, VALID
	}

	private Object lockObject = new Object();
	private float lat = 0f;
	private float lon = 0f;
	private float placeLat = 0f;
	private float placeLon = 0f;
	private float dist = 0f;
	private CheckInInfo.VALIDITY validity = CheckInInfo.VALIDITY.NOTVALID;

	public float getLat() {
		synchronized (lockObject) {
			return lat;
		}
	}

	public float getPlaceLat() {
		synchronized (lockObject) {
			return placeLat;
		}
	}

	public float getLon() {
		synchronized (lockObject) {
			return lon;
		}
	}

	public float getPlaceLon() {
		synchronized (lockObject) {
			return placeLon;
		}
	}

	public float getDistance() {
		synchronized (lockObject) {
			return dist;
		}
	}

	public VALIDITY getValidity() {
		synchronized (lockObject) {
			return validity;
		}
	}

	public void setValidity(VALIDITY validity) {
		synchronized (lockObject) {
			this.validity = validity;
		}
	}

	
	/**
	 * Each getter takes the lock on its own, so two getter calls in a row can see values from
	 * different setInfo calls. Until setInfo or setValidity runs, validity is NOTVALID and every
	 * number is 0.
	 */
	public void setInfo(float lat,float lon, float placeLat,float placeLon, float distance)
	{
		synchronized (lockObject) {
			validity = VALIDITY.VALID;
			this.lat = lat;
			this.lon = lon;
			this.placeLat = placeLat;
			this.placeLon = placeLon;
			this.dist = distance;
		}
	}
}
