/*
 * Listens on a port on its own thread and hands each accepted SocketChannel to the registered
 * interface, one at a time. process runs on this thread, so the next accept waits until it
 * returns, and run itself does not close the channel. addInterface and setLogger are needed before
 * init, which binds the port and starts the thread.
 */
package talnelia.lib.net;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

public class QsoftClientSocket extends Thread {
	private static long WAIT_TILL = 500;
	private static long WAIT_TIMEOUT = 10;
	private boolean stateBusy = false;
	private boolean stateRun = true;
	private String id = null;
	private int port = 0;
	private int session = 0;
	private ServerSocketChannel ssc = null;
	private ServerSocket ss = null;
	private QsoftClientSocketInterface qcsInterface = null;
	private Logger logger = null;

	public QsoftClientSocket(int port, String id) {
		this.port = port;
		this.id = id;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public void addInterface(QsoftClientSocketInterface qcsInterface) {
		this.qcsInterface = qcsInterface;
	}

	public String toString() {
		return "QsoftClientSocket [" + id + ":" + port + "][Busy:" + stateBusy
				+ "][Run:" + stateRun + "][Session:" + session + "]";
	}

	public void init() throws Exception {
		ssc = ServerSocketChannel.open();
		ss = ssc.socket();
		ss.bind(new InetSocketAddress(port));
		stateRun = true;
		start();
	}

	public void deinit() throws Exception {
		stateRun = false;

		// Waits up to 500 sleeps of 10 ms while a process call runs, then interrupts, so a blocked
		// accept throws ClosedByInterruptException, which run ignores.
		for (int i = 0; stateBusy && i < WAIT_TILL; i++) {
			Thread.sleep(WAIT_TIMEOUT);
		}
		interrupt();
		for (int i = 0; isAlive() && i < WAIT_TILL; i++) {
			Thread.sleep(WAIT_TIMEOUT);
		}
		ss.close();
		ssc.close();
		logger.debug("\tQsoftServerSocket.deinit:" + this);
	}

	public void run() {
		while (stateRun) {
			try {
				SocketChannel sc = ssc.accept();
				stateBusy = true;
				//
				// Interface
				//
				session++;
				qcsInterface.process(sc);
			} catch (ClosedByInterruptException e) {
			} catch (Exception e) {
				logger.error("QsoftClientSocket:" + id, e);
			} finally {
				stateBusy = false;
			}
		}
	}
}
