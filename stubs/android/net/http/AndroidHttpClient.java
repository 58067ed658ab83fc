/*
 * Stand-in for android.net.http.AndroidHttpClient, which SDK 35 no longer has: the called members
 * only, handing on to the served Apache HttpClient.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public final class AndroidHttpClient {

    private final DefaultHttpClient delegate = new DefaultHttpClient();

    private AndroidHttpClient(String userAgent) {
        HttpProtocolParams.setUserAgent(delegate.getParams(), userAgent);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpParams getParams() {
        return delegate.getParams();
    }

    /** The answer's body is read to its end, so the connection is free for the next request. */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        HttpResponse response = delegate.execute(request);
        if (response.getEntity() != null) EntityUtils.consume(response.getEntity());
        return response;
    }

    public void close() {
        delegate.getConnectionManager().shutdown();
    }
}
