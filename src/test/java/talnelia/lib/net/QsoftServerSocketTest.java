/*
 * Checks that QsoftServerSocket hands each accepted connection to its handler as a channel, counts
 * the sessions, and releases its port on deinit.
 */
package talnelia.lib.net;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class QsoftServerSocketTest {

	@Test
	void handsEachConnectionToHandlerAndFreesPortOnDeinit() throws Exception {
		int port = TestPorts.free();
		BlockingQueue<Byte> received = new LinkedBlockingQueue<>();
		QsoftServerSocket qss = new QsoftServerSocket(port, "s1");
		qss.addInterface(sc -> {
			ByteBuffer b = ByteBuffer.allocate(1);
			sc.read(b);
			received.add(b.get(0));
			sc.close();
		});
		qss.init();
		for (byte i = 1; i <= 2; i++) {
			try (Socket s = new Socket("localhost", port)) {
				s.getOutputStream().write(i);
				// Each connection's single byte must come back through the queue before the next
				// connection opens, so the handler is seen running once per connection.
				assertEquals(i, received.poll(5, SECONDS));
			}
		}
		// After two connections the session count must be 2 and Run true, while Busy may be either
		// value.
		assertTrue(qss.toString().matches("QsoftServerSocket \\[s1:" + port
				+ "\\]\\[Busy:(true|false)\\]\\[Run:true\\]\\[Session:2\\]"), qss.toString());

		qss.deinit();
		// Binding the same port again succeeds only if deinit closed the listening socket;
		// otherwise this throws.
		new ServerSocket(port, 50, InetAddress.getLoopbackAddress()).close();
	}
}
