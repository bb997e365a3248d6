/*
 * Pulls site entries from an XML stream: each videoinfo element becomes one VideoItem, with its id
 * from the element's first attribute and its name and URL from the name and weburl child elements.
 */
package com.zalletia.ecloudbrowser;

import android.util.Xml;

import media.VideoItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoInfoParser {
	public ArrayList<VideoItem> parse(InputStream inputStream) throws XmlPullParserException, IOException {
		ArrayList<VideoItem> items = null;
		VideoItem item = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, "UTF-8");
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				// The list is created at the first event, so a well-formed stream yields a list,
				// empty when it has no videoinfo elements.
				items = new ArrayList<VideoItem>();
				break;
			case XmlPullParser.START_TAG:
				
				if ("videoinfo".equals(parser.getName())) {
					item = new VideoItem();
					// The first attribute must parse as an int, or NumberFormatException leaves
					// the method.
					item.setId(Integer.parseInt(parser.getAttributeValue(0)));
				}
				// name and weburl are read only inside a videoinfo element, and nextText consumes
				// up to the matching end tag.
				if(item != null) {
					if ("name".equals(parser.getName())) {
						item.setName(parser.nextText());
					}else if("weburl".equals(parser.getName())) {
						item.setUrl(parser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if ("videoinfo".equals(parser.getName())) {
					items.add(item);
					item = null;
				}
				break;
			}
			
			eventType = parser.next();
		}
		
		return items;
	}
}
