/*
 * Turns the category XML string into a list of Category objects. The constructor only hands the
 * string to a pull parser; getCategories then walks the document once and adds each category when
 * its end tag arrives.
 */
package com.zalnodex.gan.net;

import android.content.Context;
import android.util.Xml;

import com.zalnodex.gan.models.Category;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the category API's XML answer:
 * &lt;response&gt;&lt;categories&gt;&lt;category&gt;&lt;id/&gt;&lt;title/&gt;&lt;/category&gt;...&lt;/categories&gt;&lt;/response&gt;.
 * Colour and priority are not in the answer; they come from CategoryMetadata.
 */
public class XmlParser {

	private static final String TAG_CATEGORY = "category";
	private static final String TAG_ID = "id";
	private static final String TAG_TITLE = "title";

	private XmlPullParser parser;

	public XmlParser(Context context, String xmlString) throws XmlPullParserException {
		parser = Xml.newPullParser();
		parser.setInput(new StringReader(xmlString));
	}

	public ArrayList<Category> getCategories() throws XmlPullParserException, IOException {
		ArrayList<Category> categories = new ArrayList<Category>();
		// Non-null only between a category start tag and its end tag, so id and title tags outside
		// a category are skipped.
		Category category = null;

		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// Null for text events; the constants are compared first, so that does not throw.
			String name = parser.getName();
			if (event == XmlPullParser.START_TAG) {
				if (TAG_CATEGORY.equals(name)) {
					category = new Category();
				} else if (category != null && TAG_ID.equals(name)) {
					// nextText leaves the parser on the id end tag, and a second id inside one
					// category overwrites the first.
					category.setCategoryID(parser.nextText().trim());
				} else if (category != null && TAG_TITLE.equals(name)) {
					category.setTitle(parser.nextText().trim());
				}
			} else if (event == XmlPullParser.END_TAG && TAG_CATEGORY.equals(name) && category != null) {
				category.setColor(CategoryMetadata.getCategoryColor(category.getCategoryID()));
				category.setPriority(CategoryMetadata.getCategoryPriority(category.getCategoryID()));
				categories.add(category);
				category = null;
			}
		}
		// A second call finds the parser at the document end and returns an empty list.
		return categories;
	}
}
