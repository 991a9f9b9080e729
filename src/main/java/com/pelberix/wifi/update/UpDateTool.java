package com.pelberix.wifi.update;

import android.text.TextUtils;
import android.util.Xml;

import com.pelberix.wifi.util.Dbug;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 版本描述文件解析
 * <p>
 * The version description file (cwcex_version_desc_&lt;versionCode&gt;.xml, fetched by
 * UpdateChecker from the update server) is UTF-8 XML of this plain form:
 * <pre>
 * &lt;?xml version="1.0" encoding="utf-8"?&gt;
 * &lt;version_desc&gt;
 *     &lt;desc&gt;text for any other language&lt;/desc&gt;
 *     &lt;desc lang="zh_CN"&gt;简体中文说明&lt;/desc&gt;
 *     &lt;desc lang="en_US"&gt;English text&lt;/desc&gt;
 * &lt;/version_desc&gt;
 * </pre>
 * Each desc with a lang attribute (language_COUNTRY, as Locale gives them) is one language's
 * text; the desc without one is the text for every other language and is kept under the key
 * "版本更新", the key VersionActivity falls back to. The root element's name is not checked.
 */
public class UpDateTool {
    private static final String tag = "UpDateTool";
    /** The key of the text for languages that have none of their own. */
    private static final String DEFAULT_KEY = "版本更新";
    private static final String TAG_DESC = "desc";
    private static final String ATTR_LANG = "lang";

    /**
     * Reads a version description file (see the class comment) and closes the stream.
     *
     * @return language_COUNTRY (or "版本更新" for the default text) to text; what was read before
     * an error when the file is broken, empty when nothing could be read
     */
    public static HashMap<String, String> parse(InputStream inputStream) {
        HashMap<String, String> descMap = new HashMap<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "utf-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && TAG_DESC.equals(parser.getName())) {
                    String lang = parser.getAttributeValue(null, ATTR_LANG);
                    String text = parser.nextText();
                    String key = TextUtils.isEmpty(lang) ? DEFAULT_KEY : lang.trim();
                    descMap.put(key, text == null ? "" : text.trim());
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            Dbug.e(tag, "parse XmlPullParserException : " + e.getMessage());
        } catch (IOException e) {
            Dbug.e(tag, "parse IOException : " + e.getMessage());
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Dbug.e(tag, "close IOException : " + e.getMessage());
            }
        }
        return descMap;
    }
}
