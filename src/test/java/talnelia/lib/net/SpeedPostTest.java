/*
 * Runs SpeedPost against a QsoftServerSocket whose handler reads one serialized FrameId, records
 * it and, if asked to, replies with the matching reply frame. One test expects each answered post
 * to arrive exactly once and in order, with its fields intact. The other expects a post that gets
 * no reply to be sent more than once and its failure message to be logged.
 */
package talnelia.lib.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

import talnelia.lib.frame.FrameId;
import talnelia.lib.frame.system.Frame1000;
import talnelia.lib.frame.system.Frame1000R;
import talnelia.lib.frame.system.Frame2000;
import talnelia.lib.frame.system.Frame2000R;

class SpeedPostTest {

	/**
	 * Handler threads add to this list while the test thread reads it, hence a copy-on-write list;
	 * JUnit gives each test method a new instance.
	 */
	private final List<FrameId> received = new CopyOnWriteArrayList<>();

	/**
	 * With answer false the handler closes without replying, which the second test uses to make
	 * SpeedPost send again.
	 */
	private QsoftServerSocket serve(int port, boolean answer) throws Exception {
		QsoftServerSocket qss = new QsoftServerSocket(port, "post");
		qss.addInterface(sc -> {
			// Made before the input stream because ObjectOutputStream sends its header at once,
			// while the ObjectInputStream constructor blocks until the peer's header arrives.
			ObjectOutputStream oos = new ObjectOutputStream(sc.socket().getOutputStream());
			ObjectInputStream ois = new ObjectInputStream(sc.socket().getInputStream());
			FrameId frame = (FrameId) ois.readObject();
			received.add(frame);
			if (answer) {
				// Frame id 1000 gets a Frame1000R; any other id, here only 2000, gets a
				// Frame2000R.
				oos.writeObject(frame.id == 1000 ? new Frame1000R() : new Frame2000R());
			}
			sc.close();
		});
		qss.init();
		return qss;
	}

	@Test
	void framesReachHandlerOnceAndReplyEndsThePost() throws Exception {
		int port = TestPorts.free();
		QsoftServerSocket qss = serve(port, true);
		Frame1000 f1000 = new Frame1000();
		f1000.jobNumber = "J-1000";
		f1000.contents = new byte[] { 0x10, 0x04, 0x01 };
		Frame2000 f2000 = new Frame2000();
		f2000.jobNumber = "J-2000";
		// join waits for this post to finish before the next one starts.
		new SpeedPost(f1000, "localhost", port, 1, 2000, "failed").join();
		new SpeedPost(f2000, "localhost", port, 1, 2000, "failed").join();
		qss.deinit();

		// The order is fixed because each post is joined before the next one begins; the contents
		// arrive with all three bytes.
		assertEquals(2, received.size());
		assertEquals("J-1000", ((Frame1000) received.get(0)).jobNumber);
		assertEquals(3, ((Frame1000) received.get(0)).contents.length);
		assertEquals("J-2000", ((Frame2000) received.get(1)).jobNumber);
	}

	@Test
	void unansweredFrameIsSentAgainAndFailureLogged() throws Exception {
		StringWriter log = new StringWriter();
		Logger logger = Logger.getLogger("SpeedPostTest");
		logger.setLevel(Level.DEBUG);
		logger.addAppender(new WriterAppender(new SimpleLayout(), log));
		int port = TestPorts.free();
		QsoftServerSocket qss = serve(port, false);
		// This overload takes an InetSocketAddress and a logger, and the failure text is expected
		// in that logger's output.
		new SpeedPost(new Frame1000(), new InetSocketAddress("localhost", port), 1, 2000,
				"post failed", logger).join();
		qss.deinit();

		// More than one record means the same frame was sent again after no reply came.
		assertTrue(received.size() > 1, "sent " + received.size() + " times");
		assertTrue(log.toString().contains("post failed"), log.toString());
	}
}
