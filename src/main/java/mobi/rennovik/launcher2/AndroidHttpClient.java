/*
 * Builds one Apache HttpClient per instance in the constructor; execute sends every request
 * through it and close shuts it down, so calls belong between newInstance and close.
 */
package mobi.rennovik.launcher2;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * A small HTTP client over Apache httpclient. It follows the standard proxy system properties
 * (http.proxyHost, http.proxyPort). Plain http only: android-all carries old copies of httpclient's
 * SSL classes, which break the default SSL set-up when they come first on the class path.
 */
public final class AndroidHttpClient {
	private final CloseableHttpClient mClient;

	private AndroidHttpClient(String userAgent) {
		// The connection registry knows only the "http" scheme, so an https request finds no
		// socket factory. The basic connection manager holds a single connection, so requests run
		// one after another.
		mClient = HttpClientBuilder.create().useSystemProperties().setUserAgent(userAgent)
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.build();
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		// The response's entity is left to the caller; with one connection, it has to be consumed
		// or closed before the next execute can reuse that connection.
		return mClient.execute(request);
	}

	/**
	 * Releases the connections; a failure to close is ignored.
	 */
	public void close() {
		try {
			mClient.close();
		} catch (IOException e) {
		}
	}
}
