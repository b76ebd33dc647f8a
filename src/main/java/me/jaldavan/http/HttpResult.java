/*
 * Holds the outcome of one request: the HTTP status, the raw body, and the code, message and data
 * parsed from the body. setBody picks the parser: a body containing "</xml>" is read as XML, and
 * anything else as JSON. success always matches whether the last code set was 200, so a later
 * setCode with another value clears it.
 */
package me.jaldavan.http;

import java.io.StringReader;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpResult {
    private boolean success = false;
    private int code;
    /**
     * statusCode holds the HTTP status. code holds the application code from the body, or the HTTP
     * status when executeWith replaces it.
     */
    private int statusCode;
    private String message;
    private String body;
    private JSONObject json;
    private XmlPullParser parser;

    private void parseXml(String data) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlParser = factory.newPullParser();
            xmlParser.setInput(new StringReader(data));
            int eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG: {
                        if ("code".equalsIgnoreCase(xmlParser.getName())) {
                            // A non-numeric code throws, and the exception's message becomes the
                            // result's message.
                            int code = Integer.parseInt(xmlParser.nextText());
                            setCode(code);
                            if (code == 200) {
                                success = true;
                                this.parser = xmlParser;
                            }
                        } else if ("message".equalsIgnoreCase(xmlParser.getName())) {
                            setMessage(xmlParser.nextText());
                        }
                        break;
                    }
                }
                eventType = xmlParser.next();
            }
        } catch (Exception e) {
            setMessage(e.getMessage());
        }
    }

    private void parseJson(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // For example, {"code":200,"info":"ok","data":{"id":1}} gives success true, message
            // "ok" and json {"id":1}. A missing code reads as 0, and a data value that isn't an
            // object leaves json null.
            message = jsonObject.optString("info");
            int code = jsonObject.optInt("code");
            setCode(code);
            if (code == 200) {
                success = true;
            }
            if (jsonObject.has("data")) {
                json = jsonObject.optJSONObject("data");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any body that isn't valid JSON, such as an HTML error page, ends here with this
            // fixed message.
            setMessage("数据格式错误");
        }
    }

    public HttpResult setStatusCode(int code) {
        this.statusCode = code;
        return this;
    }

    public void setBody(String body) {
        this.body = body;
        // The check finds the closing tag anywhere in the body, so a JSON body that contains
        // "</xml>" inside a string goes to the XML parser.
        if (body.contains("</xml>")) {
            parseXml(body);
        } else {
            parseJson(body);
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCode(int code) {
        this.code = code;
        success = code == 200;
    }

    public String getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "HttpResult{" +
                "isSuccess=" + success +
                ", code=" + code +
                ", message='" + message + '\'' +
                ", data='" + body + '\'' +
                ", json=" + json +
                ", parser=" + parser +
                '}';
    }
}
