/*
 * Sends escaped byte frames over one TCP SocketChannel and reads no replies. Here init only
 * records the address; the first write or flush opens the connection. A failure closes it, so the
 * next call reopens it. Payload 0x0D bytes are doubled, and flush appends CR LF.
 */
package talnelia.lib.net;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class GatewayConnector1 {

	private final byte[] FLUSH = new byte[] { 0x0D, 0x0A };
	private final byte ESCAPE_BYTE = 0x0D;
	private final byte FLUSH_BYTE = 0x0A;
	private InetSocketAddress address = null;
	private String ip = null;
	private int port = 0;
	private SocketChannel sc = null;
	private ByteArrayOutputStream stream = null;
	private boolean connected = false;

	public GatewayConnector1() throws Exception {
		stream = new ByteArrayOutputStream();
	}

	public void deinit() {
		close();
	}

	public void init(InetSocketAddress address) throws Exception {
		this.address = address;
	}

	public void init(String ip, int port) throws Exception {
		this.ip = ip;
		this.port = port;
		this.address = new InetSocketAddress(ip, port);
	}

	/**
	 * sc is set to null even if close throws, and connected is cleared, so the next write or flush
	 * reconnects.
	 */
	private void close() {
		try {
			if (sc != null) {
				sc.close();
			}
			sc = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		connected = false;
	}

	private void open() throws Exception {
		sc = SocketChannel.open();
		sc.connect(address);
		connected = true;
	}

	public void write(byte[] out) throws Exception {
		stream.reset();
		// Every escape byte in the payload is doubled
		for (int i = 0; i < out.length; i++) {
			if (out[i] == ESCAPE_BYTE) {
				stream.write(ESCAPE_BYTE);
			}
			stream.write(out[i]);
		}
		try {
			if (!connected) {
				open();
			}
			sc.write(ByteBuffer.wrap(stream.toByteArray()));
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	public void flush() throws Exception {
		try {
			if (!connected) {
				open();
			}
			sc.write(ByteBuffer.wrap(FLUSH));
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	public void debug(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			System.out.print(Integer.toHexString(b[i]).toUpperCase() + " ");
		}
	}

	public static void main(String arg[]) {
		try {
			final byte[] FLUSH = new byte[] { 0x0D, 0x0A };
			final byte ESCAPE_BYTE = 0x0D;
			final byte FLUSH_BYTE = 0x0A;
			String tx = "HELLO WORLD MY NAME IS JANE DOE ";

			GatewayConnector1 connector = new GatewayConnector1();
			connector.init("127.0.0.1", 10001);
			// FLUSH passed through write has its 0x0D doubled, so the wire carries 0x0D 0x0D 0x0A,
			// then 0x0D 0x0A from flush.
			connector.write(FLUSH);
			connector.flush();

			// Keeps the connection open for 10 seconds before closing it.
			Thread.sleep(10 * 1000);
			connector.deinit();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
