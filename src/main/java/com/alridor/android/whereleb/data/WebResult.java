/*
 * Carries the outcome of a web request: a status code plus optional raw response text, parsed
 * JSON, a DataList, or any other object. The constructors and the setters for code, response and
 * data list are package-private, so only code in this package can set them, while the JSON object
 * and obj can be set from anywhere.
 */
package com.alridor.android.whereleb.data;

import org.json.JSONObject;

public class WebResult
{
	public static enum WebCode {SUCCESS, ERROR, NODATANETWORK, NOLOCATION, NOTLOGGEDIN};
	private String response=null;
	private WebCode webCode=null;
	private JSONObject jsonObject=null;
	private DataList dataList=null;
	private Object obj=null;
	
	WebResult(WebCode webCode)
	{
		this.webCode=webCode;
	}
	
	WebResult(String response, WebCode webCode)
	{
		this.response=response;
		this.webCode=webCode;
	}
	
	public String getResponse()
	{
		return response;
	}
	
	public WebCode getCode()
	{
		return this.webCode;
	}
	void setCode(WebCode wcode)
	{
		this.webCode=wcode;
	}
	
	public DataList getDataList()
	{
		return this.dataList;
	}
	void setDataList(DataList dataList)
	{
		this.dataList=dataList;
	}
	
	void setResponse(String response)
	{
		this.response=response;
	}
	
	public JSONObject getJSONObject()
	{
		return jsonObject;
	}
	
	public void setJSONObject(JSONObject jsonObject)
	{
		this.jsonObject=jsonObject;
	}

	public Object getObj()
	{
		return obj;
	}

	public void setObj(Object obj)
	{
		this.obj = obj;
	}
}
