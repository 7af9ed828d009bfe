// Stands in for SimpleRss2ParserCallback of the simple_rss2_android library (not served).
package at.theengine.android.simple_rss2_android;

import java.util.List;

/** Both methods are called on the main thread. */
public interface SimpleRss2ParserCallback {
    void onFeedParsed(List<RSSItem> items);
    void onError(Exception ex);
}
