/*
 * Checks that GatewayConnector1 opens its connection at write time, not in init, and that it tries
 * again on the next write after a refused connect.
 */
package talnelia.lib.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class GatewayConnector1Test {

	@Test
	void connectsOnFirstWriteAndAgainAfterFailedWrite() throws Exception {
		int port = TestPorts.free();
		GatewayConnector1 connector = new GatewayConnector1();
		// Nothing listens yet: init only records the address
		connector.init("localhost", port);
		// The refused connect surfaces as a ConnectException thrown by write itself.
		assertThrows(ConnectException.class, () -> connector.write(new byte[] { 0x01 }));

		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			connector.write(new byte[] { 0x0D, 0x0A });
			connector.flush();
			try (Socket peer = server.accept()) {
				// The refused 0x01 is not sent later: the stream is 0D doubled to 0D 0D, then 0A,
				// then a closing 0D 0A, five bytes in all.
				assertArrayEquals(new byte[] { 0x0D, 0x0D, 0x0A, 0x0D, 0x0A },
						peer.getInputStream().readNBytes(5));
			}
			connector.deinit();
		}
	}
}
