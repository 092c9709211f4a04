/*
 * Runs the same accept loop as QsoftClientSocket: init binds the port and starts the thread, and
 * each accepted SocketChannel is passed to the interface's process on this thread. Errors print a
 * stack trace instead of being logged.
 */
package talnelia.lib.net;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class QsoftServerSocket extends Thread {
	private static long WAIT_TILL = 500;
	private static long WAIT_TIMEOUT = 10;
	private boolean stateBusy = false;
	private boolean stateRun = true;
	private String id = null;
	private int port = 0;
	private int session = 0;
	private ServerSocketChannel ssc = null;
	private ServerSocket ss = null;
	private QsoftServerSocketInterface qssInterface = null;

	public QsoftServerSocket(int port, String id) {
		this.port = port;
		this.id = id;
	}

	public void addInterface(QsoftServerSocketInterface qssInterface) {
		this.qssInterface = qssInterface;
	}

	public String toString() {
		return "QsoftServerSocket [" + id + ":" + port + "][Busy:" + stateBusy
				+ "][Run:" + stateRun + "][Session:" + session + "]";
	}

	public void init() throws Exception {
		ssc = ServerSocketChannel.open();
		ss = ssc.socket();
		ss.bind(new InetSocketAddress(port));
		stateRun = true;
		start();
	}

	/**
	 * Clears stateRun and waits up to 5 s while busy. It then interrupts, so a blocked accept ends
	 * with ClosedByInterruptException, waits up to 5 s more for the thread to exit, and then
	 * closes the sockets.
	 */
	public void deinit() throws Exception {
		stateRun = false;

		for (int i = 0; stateBusy && i < WAIT_TILL; i++) {
			Thread.sleep(WAIT_TIMEOUT);
		}
		interrupt();
		for (int i = 0; isAlive() && i < WAIT_TILL; i++) {
			Thread.sleep(WAIT_TIMEOUT);
		}
		ss.close();
		ssc.close();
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
				qssInterface.process(sc);
			} catch (ClosedByInterruptException e) {
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				stateBusy = false;
			}
		}
	}
}
