/*
 * Callback run on the server thread for each accepted connection.
 */
package talnelia.lib.net;

import java.nio.channels.SocketChannel;

public interface QsoftServerSocketInterface {

	public void process(SocketChannel sc) throws Exception;
}
