/*
 * Flattens an XML string into semicolon-terminated name=value pairs. Each start tag contributes
 * its attributes, and each non-whitespace text node is paired with the name of the latest start
 * tag. For example, <a x="1"><b>hi</b></a> gives x=1;b=hi;. A parse error ends the walk and
 * returns whatever was collected so far.
 */
package app.util;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A set of utility functions for dealing with Xml.
 */
public class XmlUtils {
	
	public static String flattenXml(String xmlString) {
		StringBuilder flattenedXml = new StringBuilder();

		// Parsing code for flatten XML 
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(xmlString));
			int eventType = xpp.getEventType();
			String tagName = "";

			while (eventType != XmlPullParser.END_DOCUMENT) {

				if(eventType == XmlPullParser.START_TAG) {
					for(int i=0;i<xpp.getAttributeCount();i++){
						flattenedXml.append(String.format("%s=%s;", xpp.getAttributeName(i), xpp.getAttributeValue(i)));
					}
					tagName = xpp.getName();
				} else if(eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) {
					// tagName is not reset on end tags, so text that follows a closed child is
					// still labelled with that child's name.
					flattenedXml.append(String.format("%s=%s;", tagName, xpp.getText()));
				}

				eventType = xpp.next();
			}

		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}

		return flattenedXml.toString();
	}
}
