/*
 * Holds one set of fuel prices, either built from a JSON object or filled through package-private
 * setters. The no-argument constructor supplies the defaults: empty strings, 0 prices, createTime
 * -1 and update false. The JSON constructor overwrites fields one by one and keeps the defaults
 * for any it did not reach.
 */
package com.alridor.android.whereleb.data;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class GasObject
{
	private String priceDate;
	private float localOctane98Price;
	private float localOctane95Price;
	private float localHeatingOilPrice;
	private String priceDirection;
	private float priceChangeValue;
	/**
	 * Stays -1 until setCreateTime is called; neither constructor sets it.
	 */
	private long createTime;
	private boolean update;

	public GasObject()
	{
		this.priceDate = "";
		this.localOctane98Price = 0.00f;
		this.localOctane95Price = 0.00f;
		this.localHeatingOilPrice = 0.00f;
		this.priceDirection = "";
		this.priceChangeValue = 0.00f;
		this.createTime = -1;
		this.update = false;
	}

	/**
	 * Fields are parsed in order, and the first exception stops the rest. For example, a bad
	 * "LocalOctane95Price" leaves priceDate and the octane 98 price set and all later fields at
	 * their defaults.
	 */
	public GasObject(JSONObject object)
	{
		this();
		try
		{
			// "pricedate" is a count of seconds parsed with Integer.parseInt, so a value above
			// 2147483647 throws and leaves every field at its default. The value is multiplied by
			// 1000 for Date: "86400" gives 86400000 ms.
			long unixDate = Integer.parseInt(object.getString("pricedate"));
			// Formats as weekday, abbreviated month, day and year, using the device's default
			// locale and time zone.
			SimpleDateFormat df = new SimpleDateFormat("EEE MMM d, yyyy");
			this.priceDate = "As of " + df.format(new Date(unixDate*1000)).toString();
			this.localOctane98Price = Float.parseFloat(object.getString("LocalOctane98Price"));
			this.localOctane95Price = Float.parseFloat(object.getString("LocalOctane95Price"));
			this.localHeatingOilPrice = Float.parseFloat(object.getString("LocalHeatingOilPrice"));
			this.priceDirection = object.getString("pricedirection");
			this.priceChangeValue = Float.parseFloat(object.getString("pricechangevalue"));
		}catch(Exception e)
		{
			e.toString();
		}
	}
	public String getPriceDate()
	{
		return priceDate;
	}
	void setPriceDate(String date)
	{
		this.priceDate = date;
	}
	public float getLocalOctane98Price()
	{
		return localOctane98Price;
	}
	void setLocalOctane98Price(float price)
	{
		this.localOctane98Price = price;
	}
	public float getLocalOctane95Price()
	{
		return localOctane95Price;
	}
	void setLocalOctane95Price(float price)
	{
		this.localOctane95Price = price;
	}
	public float getLocalHeatingOilPrice()
	{
		return localHeatingOilPrice;
	}
	void setLocalHeatingOilPrice(float price)
	{
		this.localHeatingOilPrice = price;
	}

	public String getPriceDirection()
	{
		return priceDirection;
	}
	void setPriceDirection(String val)
	{
		this.priceDirection = val;
	}
	public float getPriceChangeValue()
	{
		return priceChangeValue;
	}
	void setPriceChangeValue(float val)
	{
		this.priceChangeValue = val;
	}
	public long getCreateTime()
	{
		return createTime;
	}

	void setCreateTime(long val)
	{
		this.createTime = val;
	}
	/**
	 * Returns the flag as last set, which is false unless setUpdate(true) was called.
	 */
	public boolean shouldUpdate()
	{
		return this.update;
	}

	void setUpdate(boolean val)
	{
		this.update = val;
	}
}
