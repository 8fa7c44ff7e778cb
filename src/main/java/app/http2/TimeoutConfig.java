/*
 * Holds connect and read timeouts in milliseconds, both 10000 from create(); a fresh instance is
 * made for each request and may be changed through customizeTimeouts before being applied.
 */
package app.http2;

public class TimeoutConfig {

	private int connectTimeout;
	private int readTimeout;

	private TimeoutConfig()
	{
		connectTimeout = 10000;
		readTimeout = 10000;
	}

	public static TimeoutConfig create()
	{
		return new TimeoutConfig();
	}

	public int getConnectTimeout()
	{
		return connectTimeout;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	public void setConnectTimeout(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}
}
