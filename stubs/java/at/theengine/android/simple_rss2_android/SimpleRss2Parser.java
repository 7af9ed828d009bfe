// Stands in for SimpleRss2Parser of the simple_rss2_android library (not served): fetches an RSS 2.0
// feed and parses its items off the main thread, then reports to the callback on the main thread.
package at.theengine.android.simple_rss2_android;

import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SimpleRss2Parser {
    private final String url;
    private final SimpleRss2ParserCallback callback;

    public SimpleRss2Parser(String url, SimpleRss2ParserCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    public void parseAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                final List<RSSItem> items = parse();
                main.post(() -> callback.onFeedParsed(items));
            } catch (final Exception e) {
                main.post(() -> callback.onError(e));
            }
        }).start();
    }

    private List<RSSItem> parse() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode() + " " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                List<RSSItem> items = new ArrayList<>();
                RSSItem item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if (name.equals("item")) {
                            item = new RSSItem();
                        } else if (item != null) {
                            switch (name) {
                                case "title": item.setTitle(parser.nextText().trim()); break;
                                case "description": item.setDescription(parser.nextText().trim()); break;
                                case "pubDate": item.setDate(parser.nextText().trim()); break;
                                case "link": item.setLink(parser.nextText().trim()); break;
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && parser.getName().equals("item") && item != null) {
                        items.add(item);
                        item = null;
                    }
                }
                return items;
            }
        } finally {
            connection.disconnect();
        }
    }
}
