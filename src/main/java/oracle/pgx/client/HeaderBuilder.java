/*
 * Collects HTTP name/value pairs in insertion order through chained addHeader calls. build()
 * returns a new list, so headers added later do not change lists already built. The static helpers
 * return a one-header list.
 */
package oracle.pgx.client;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HeaderBuilder {
    private final List<NameValuePair> headers = new ArrayList<>();

    public HeaderBuilder addHeader(NameValuePair header) {
        headers.add(header);
        return this;
    }

    public HeaderBuilder addHeader(String name, String value) {
        headers.add(new BasicNameValuePair(name, value));
        return this;
    }

    public List<NameValuePair> build() {
        // A copy, so callers can change the returned list without affecting the builder.
        return new ArrayList<>(headers);
    }

    public static List<NameValuePair> singleHeader(NameValuePair header) {
        return new HeaderBuilder().addHeader(header).build();
    }

    public static List<NameValuePair> singleHeader(String name, String value) {
        return new HeaderBuilder().addHeader(name, value).build();
    }
}
