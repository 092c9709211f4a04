/*
 * Checks that a FrameId starts with an OK status, and that a failed status, its message and its
 * cause pass to another frame through copyStatus and are thrown again by checkException.
 */
package talnelia.lib.frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FrameIdTest {

	@Test
	void failedStatusIsCopiedAndRethrown() throws Exception {
		FrameId request = new FrameId(1000);
		assertTrue(request.statusOk());
		// With an OK status this call must return without throwing.
		request.checkException("unused: ");

		Exception cause = new IllegalStateException("printer offline");
		// The message is passed as an Object, and the test expects its text, job 7, to end up in
		// statusMessage.
		request.respondFailed((Object) new StringBuilder("job 7"), cause);
		FrameId reply = new FrameId(1000);
		reply.copyStatus(request);
		assertFalse(reply.statusOk());
		assertEquals(FrameId.STATUS_FAILED, reply.statusCode);
		assertEquals("job 7", reply.statusMessage);

		assertSame(cause, assertThrows(Exception.class, reply::checkException));
		// With a prefix, the thrown exception is a new one whose message is the prefix plus the
		// cause's message, and whose cause is the original exception.
		Exception wrapped = assertThrows(Exception.class, () -> reply.checkException("post: "));
		assertEquals("post: printer offline", wrapped.getMessage());
		assertSame(cause, wrapped.getCause());
	}
}
