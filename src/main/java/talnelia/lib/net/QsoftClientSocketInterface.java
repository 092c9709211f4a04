/*
 * Callback run on the listener thread for each accepted connection.
 */
package talnelia.lib.net;

import java.nio.channels.SocketChannel;

public interface QsoftClientSocketInterface {

	public void process(SocketChannel sc) throws Exception;
}
