package com.gmail.aosoan.ciisaa.suresearch;

import android.util.Xml;

import com.gmail.aosoan.util.AoLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the items of an RSS 2.0 search feed: title, link (the thread's URL), author, category (the
 * board) and description (the post count). At most maxItems items are read; an item whose link is
 * not a URL is skipped.
 */
class RssParser {

	private final InputStream	stream;
	private final int			maxItems;


	RssParser(InputStream stream, int maxItems)
	{
		this.stream = stream;
		this.maxItems = maxItems;
	}


	List parse() throws IOException
	{
		List items = new ArrayList();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(stream, null);
			String title = null, link = null, author = null, board = null, count = null;
			boolean inItem = false;
			for(int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if(type == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if(name.equals("item")) {
						inItem = true;
						title = link = author = board = count = null;
					} else if(inItem) {
						String text = parser.nextText().trim();
						if(name.equals("title"))
							title = text;
						else if(name.equals("link"))
							link = text;
						else if(name.equals("author"))
							author = text;
						else if(name.equals("category"))
							board = text;
						else if(name.equals("description"))
							count = text;
					}
				} else if(type == XmlPullParser.END_TAG && parser.getName().equals("item")) {
					inItem = false;
					try {
						items.add(new SearchResult(title, new URL(link), author, board, count));
					} catch(MalformedURLException exc) {
						AoLog.d(exc.toString());
					}
					if(items.size() >= maxItems)
						break;
				}
			}
		} catch(XmlPullParserException exc) {
			throw new IOException(exc.toString());
		}
		return items;
	}


	void close() throws IOException
	{
		stream.close();
	}

}
