/*
 * Sleeps timeout milliseconds, then deinitialises the connector, closing its channel so a blocked
 * read returns -1.
 */
package talnelia.lib.net;

public class GatewaySocketTimeout implements Runnable {

	GatewayConnector connector = null;
	int timeout = 0;

	public GatewaySocketTimeout(GatewayConnector connector, int timeout) {
		this.connector = connector;
		this.timeout = timeout;
	}

	public void run() {
		try {
			Thread.sleep(timeout);
		} catch (Exception e) {
		}
		connector.deinit();
	}

}
