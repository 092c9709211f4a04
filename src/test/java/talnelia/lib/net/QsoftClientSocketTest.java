/*
 * Checks that QsoftClientSocket logs an exception from its handler at ERROR under its name, and
 * that deinit writes a DEBUG line naming it; a log4j logger with a StringWriter appender captures
 * both.
 */
package talnelia.lib.net;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

class QsoftClientSocketTest {

	@Test
	void handlerExceptionGoesToLoggerAndDeinitLogsAtDebug() throws Exception {
		StringWriter log = new StringWriter();
		Logger logger = Logger.getLogger("QsoftClientSocketTest");
		logger.setLevel(Level.DEBUG);
		// SimpleLayout writes each event as its level, a dash and the message, which the contains
		// checks below match on.
		logger.addAppender(new WriterAppender(new SimpleLayout(), log));
		CountDownLatch called = new CountDownLatch(1);
		int port = TestPorts.free();
		QsoftClientSocket qcs = new QsoftClientSocket(port, "c1");
		qcs.setLogger(logger);
		qcs.addInterface(sc -> {
			called.countDown();
			throw new Exception("handler failed");
		});
		qcs.init();
		// A bare connect and close is enough to run the handler once; the latch confirms it ran
		// before deinit.
		new Socket("localhost", port).close();
		assertTrue(called.await(5, SECONDS));
		qcs.deinit();

		String text = log.toString();
		assertTrue(text.contains("ERROR - QsoftClientSocket:c1"), text);
		assertTrue(text.contains("java.lang.Exception: handler failed"), text);
		// The expected deinit text starts with a tab and the QsoftServerSocket.deinit: prefix.
		assertTrue(text.contains("DEBUG - \tQsoftServerSocket.deinit:QsoftClientSocket [c1:"), text);
	}
}
