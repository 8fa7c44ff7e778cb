/*
 * Holds one OkHttpClient from which each request builds its own configured copy.
 */
package app.http2;

import okhttp3.OkHttpClient;

public abstract class SharedClient {

	private static final OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(true).build();

	public static OkHttpClient getClient()
	{
		return client;
	}
}
