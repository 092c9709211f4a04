package talnelia.lib.frame;

import java.io.Serializable;

/**
 * Identifies a frame and carries its response status.
 */
public class FrameId implements Serializable {

	private static final long serialVersionUID = 0L;
	public static final int STATUS_FAILED = -1;
	public static final int STATUS_OK = 0;

	public int id = 0;
	public int statusCode = 0;
	public String statusMessage = null;
	public Exception statusException = null;

	public FrameId() {
	}

	public FrameId(int id) {
		this.id = id;
	}

	/**
	 * Copies only the status fields; id is left unchanged, so a frame keeps its own id.
	 */
	public void copyStatus(FrameId f) {
		this.statusCode = f.statusCode;
		this.statusMessage = f.statusMessage;
		this.statusException = f.statusException;
	}

	public void respondFailed(String txt, Exception e) {
		this.statusCode = STATUS_FAILED;
		this.statusMessage = txt;
		this.statusException = e;
	}

	/**
	 * Stores txt.toString(), so a null txt throws NullPointerException here, unlike the String
	 * overload.
	 */
	public void respondFailed(Object txt, Exception e) {
		this.statusCode = STATUS_FAILED;
		this.statusMessage = txt.toString();
		this.statusException = e;
	}

	/**
	 * Rethrows <i>statusException</i> if one is set.
	 *
	 * @throws Exception
	 *
	 */
	public void checkException() throws Exception {
		if (statusException != null) {
			throw statusException;
		}
	}

	/**
	 * If <i>statusException</i> is set, throws a new exception whose message
	 * is the given message followed by <i>statusException</i>'s message,
	 * with <i>statusException</i> as the cause.
	 *
	 * @param message
	 * @throws Exception
	 */
	public void checkException(String message) throws Exception {
		if (statusException != null) {
			// statusMessage is not used; the message and the cause's message are joined with no
			// separator.
			throw new Exception(message + statusException.getMessage(),
					statusException);
		}
	}

	/**
	 * Only STATUS_OK counts as success; any other code returns false, not just STATUS_FAILED.
	 */
	public boolean statusOk() {
		if (statusCode != STATUS_OK) {
			return false;
		}
		return true;
	}

}
