/*
 * Exercises GatewayConnector against a loopback ServerSocket: the byte framing of write and flush,
 * one reply byte read into the feedback buffer, a new connection on write after deinit, a read
 * ended by GatewaySocketTimeout, and the static helpers that split a status byte into bits.
 */
package talnelia.lib.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class GatewayConnectorTest {

	@Test
	void writesFramesReadsReplyAndConnectsAgainAfterDeinit() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			GatewayConnector connector = new GatewayConnector();
			connector.init("localhost", server.getLocalPort());
			Socket peer = server.accept();
			connector.write(new byte[] { 0x10, 0x0D, 0x01 });
			connector.flush();
			// Each 0D in the payload goes out doubled and the frame ends with 0D 0A, so the three
			// bytes 10 0D 01 become six.
			assertArrayEquals(new byte[] { 0x10, 0x0D, 0x0D, 0x01, 0x0D, 0x0A },
					peer.getInputStream().readNBytes(6));

			peer.getOutputStream().write(0x12);
			// read returns the number of bytes it took, 1 here, and keeps them in the feedback
			// buffer.
			assertEquals(1, connector.read());
			assertArrayEquals(new byte[] { 0x12 }, connector.getFeedback().toByteArray());
			peer.close();
			// Once the peer has closed, read is expected to return -1 rather than throw.
			assertEquals(-1, connector.read());

			connector.deinit();
			// After deinit this write must open a fresh connection, which the second accept
			// receives.
			connector.write(new byte[] { 0x01 });
			try (Socket again = server.accept()) {
				assertEquals(0x01, again.getInputStream().read());
			}
		}
	}

	@Test
	void timeoutEndsReadBlockedOnSilentPeer() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			GatewayConnector connector = new GatewayConnector();
			connector.init(new InetSocketAddress("localhost", server.getLocalPort()));
			try (Socket peer = server.accept()) {
				// GatewaySocketTimeout, given 300 as its delay, runs on its own thread and must
				// end the read blocked on the silent peer, which then returns -1.
				new Thread(new GatewaySocketTimeout(connector, 300)).start();
				assertEquals(-1, connector.read());
			}
		}
	}

	@Test
	void statusByteBits() {
		// Bits are listed least significant first, each followed by a space: 0x1A is 00011010, and
		// read backwards that gives 0 1 0 1 1 0 0 0.
		assertEquals("0 1 0 1 1 0 0 0 ", GatewayConnector.bytetobinary((byte) 0x1A));
		byte[] offline = GatewayConnector.bytetobinary2((byte) 0x1A);
		assertEquals("01011000", GatewayConnector.binary2string(offline));
		// Index 3 holds bit 3, the offline flag: it is set for 0x1A and clear for 0x12.
		assertEquals(1, offline[3]);
		assertEquals(0, GatewayConnector.bytetobinary2((byte) 0x12)[3]);
		// 0x9A is negative as a byte, and bytetobinary2 still gives all eight bits, with bit 7
		// last.
		assertEquals("01011001", GatewayConnector.binary2string(GatewayConnector.bytetobinary2((byte) 0x9A)));
		// For the same negative byte, bytetobinary is expected to return an empty string.
		assertEquals("", GatewayConnector.bytetobinary((byte) 0x9A));
	}
}
