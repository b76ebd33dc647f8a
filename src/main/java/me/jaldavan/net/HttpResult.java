/*
 * Turns a response body string into a code, a message and, on success, either a JSON data object
 * or an XML parser. setData picks XML when the text contains "</xml>" and JSON otherwise. Both
 * paths pass the code through setCode, which keeps isSuccess true exactly when the code is 200.
 * Parse errors are stored as the message rather than thrown.
 */
package me.jaldavan.net;

import java.io.StringReader;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpResult  {
	private int code;
	private String message;
	private String data;
	private JSONObject json;
	private XmlPullParser parser;
	private boolean isSuccess = false;
	
	public boolean isSuccess() {
		return isSuccess;
	}
	
	public JSONObject getJson() {
		return json;
	}
	
	/**
	 * data must not be null, because contains is called on it before any parsing.
	 */
	public void setData(String data){
		this.data = data;
		if(data.contains("</xml>")){
			toXml(data);
		}else{
			toJson(data);
		}
	}
	
	private void toXml(String data) {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(data));
			int eventType = parser.getEventType();	
			while(eventType != XmlPullParser.END_DOCUMENT){		
				switch (eventType) {	//XmlPullParser.END_DOCUMENT == 1, XmlPullParser.START_TAG == 2
				case XmlPullParser.START_TAG:
					// Tag names match case-insensitively. The first <code> decides success, and a
					// later <message> overwrites the message.
					if("code".equalsIgnoreCase(parser.getName())){
						String codeStr = parser.nextText();
						// A non-numeric code throws NumberFormatException, which the catch turns
						// into the message.
						int code = Integer.parseInt(codeStr);
						setCode(code);
						if(code == 200){
							isSuccess = true;
							this.parser = parser;
						}
						break;
					}else if("message".equalsIgnoreCase(parser.getName())){//如果是message标签开头的
						String message = parser.nextText();
						setMessage(message);
						break;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			setMessage(e.getMessage());
		}
	}
	
	private void toJson(String data){
		try {
			JSONObject jsonObject = new JSONObject(data);
			// optString returns an empty string when "info" is absent, so message is never null on
			// this path.
			this.message = jsonObject.optString("info");
			// optInt gives 0 for a missing or non-numeric code, so such a response counts as a
			// failure.
			int code = jsonObject.optInt("code");
			setCode(code);
			if(code == 200){//code等于200时才有data数据
				isSuccess = true;
				json = jsonObject.optJSONObject("data");
			}
		} catch (Exception e) {
			setMessage("数据格式错误");
		}
	}

	public int getCode() {
		return code;
	}

	/**
	 * isSuccess is recomputed on every call, so a later setCode with a non-200 value clears an
	 * earlier success.
	 */
	public void setCode(int code) {
		this.code = code;
		if(code == 200){
			isSuccess = true;
		}else{
			isSuccess = false;
		}
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
}
