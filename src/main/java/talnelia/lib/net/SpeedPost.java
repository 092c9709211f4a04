/*
 * Each constructor stores its arguments and starts the thread at once, so the exchange begins
 * during construction. run opens a fresh socket for each attempt, writes the object, reads one
 * reply object and discards it. It closes the streams and socket in finally, whether the attempt
 * succeeded or failed. The constructors that take a description keep retry at 1, a zero timeout
 * and no logException, so a final failure there is not reported.
 */
package talnelia.lib.net;

import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Sends one object to a remote endpoint on its own thread and waits for a
 * reply, retrying on failure.
 */
public class SpeedPost extends Thread {
	/**
	 * Admits classes under talnelia.lib and java packages and rejects the rest. A rejected reply
	 * class makes readObject throw, which counts as a failed attempt.
	 */
	private static final ObjectInputFilter REPLY_FILTER = ObjectInputFilter.Config
			.createFilter("talnelia.lib.**;java.**;!*");
	private int retry = 1;
	private String logException = null;
	private int LINGER = 0;
	private int TIMEOUT = 0;
	private ObjectOutputStream oos = null;
	private ObjectInputStream ois = null;
	private Socket socket = null;
	private Object rf = null;
	private InetSocketAddress inetSocketAddress = null;
	private Logger logger;

	public SpeedPost(Object rf, String ip, int port, int retry, int timeout,
			String logException) {
		this.retry = retry;
		this.rf = rf;
		this.logException = logException;
		TIMEOUT = timeout;
		inetSocketAddress = new InetSocketAddress(ip, port);
		start();
	}

	public SpeedPost(Object rf, InetSocketAddress inetSocketAddress, int retry,
			int timeout, String logException) {
		this.retry = retry;
		this.rf = rf;
		this.logException = logException;
		TIMEOUT = timeout;
		this.inetSocketAddress = inetSocketAddress;
		start();
	}

	public SpeedPost(Object rf, InetSocketAddress inetSocketAddress, int retry,
			int timeout, String logException, Logger logger) {
		this.retry = retry;
		this.rf = rf;
		this.logException = logException;
		TIMEOUT = timeout;
		this.inetSocketAddress = inetSocketAddress;
		this.logger = logger;
		start();
	}

	public SpeedPost(Object rf, String ip, int port, String description) {
		this.rf = rf;
		inetSocketAddress = new InetSocketAddress(ip, port);
		start();
	}

	public SpeedPost(Object rf, InetSocketAddress inetSocketAddress,
			String description) {
		this.rf = rf;
		this.inetSocketAddress = inetSocketAddress;
		start();
	}

	private void terminalOpen() throws Exception {
		socket = new Socket(inetSocketAddress.getHostName(),
				inetSocketAddress.getPort());
		// Linger 0 makes close reset the connection instead of draining it, and a zero timeout
		// lets reads block indefinitely.
		socket.setSoLinger(true, LINGER);
		socket.setSoTimeout(TIMEOUT);

		// The output stream is built first because the ObjectInputStream constructor blocks until
		// the peer's stream header arrives.
		oos = new ObjectOutputStream(socket.getOutputStream());
		ois = new ObjectInputStream(socket.getInputStream());
		ois.setObjectInputFilter(REPLY_FILTER);
	}

	private void terminalClose() {
		try {
			oos.close();
		} catch (Exception e) {
		}
		try {
			ois.close();
		} catch (Exception e) {
		}
		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	public void run() {
		int i = 0;
		while (true) {
			try {
				terminalOpen();
				oos.writeObject(rf);
				ois.readObject();

				break;
			} catch (Exception e) {
				// i counts failures from 0, and the thread gives up once i exceeds retry. With
				// retry 1, failures at 0 and 1 loop again and the third stops, so there are three
				// attempts in all.
				if (i++ > retry) {
					if (logException != null) {

						System.out
								.println("SpeedPost["
										+ new SimpleDateFormat(
												"yyyy-MM-dd HH:mm:ss")
												.format(new Date())
										+ "]: " + inetSocketAddress + " "
										+ logException + "\n\t" + e);
						if (logger != null) {
							logger.debug("SpeedPost: " + inetSocketAddress
									+ " " + logException + "\n\t" + e);
						}
					}
					break;
				}
			} finally {
				terminalClose();
			}
		}
	}
}
