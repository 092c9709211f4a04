/*
 * Exchanges byte frames with a gateway over one blocking TCP SocketChannel that serves both
 * directions. Callers run init to connect, then write to send an escaped payload and flush to end
 * it with CR LF, then read and getFeedback to take the reply. Any I/O failure closes the channel,
 * and the next read, write or flush reconnects to the same address.
 */
package talnelia.lib.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class GatewayConnector {

	private final byte[] FLUSH = new byte[] { 0x0D, 0x0A };
	private final byte ESCAPE_BYTE = 0x0D;
	private final byte FLUSH_BYTE = 0x0A;
	private InetSocketAddress address = null;
	private SocketChannel scOut = null;
	private SocketChannel scIn = null;
	private ByteArrayOutputStream streamOut = null;
	private ByteArrayOutputStream streamIn = null;
	private ByteBuffer byteBuffer = null;
	private boolean connected = false;
	private boolean escapeByte = false;
	/**
	 * Caps a single read, so reply bytes beyond 2048 stay on the channel for the next read call.
	 */
	private final int MAX_FRAME_SIZE = 2048;
	private String ip = null;
	private int port = 0;
	static GatewayConnector connector;

	/**
	 * Only allocates buffers and connects nothing; getHostName and getPort need init to have set
	 * the address first.
	 */
	public GatewayConnector() throws Exception {
		streamOut = new ByteArrayOutputStream();
		streamIn = new ByteArrayOutputStream();
		byteBuffer = ByteBuffer.allocate(MAX_FRAME_SIZE);
	}

	public String getHostName() {
		return address.getHostName();
	}

	public int getPort() {
		return address.getPort();
	}

	/**
	 * Returns the live stream, which each successful read resets, so copy it with toByteArray
	 * before reading again.
	 */
	public ByteArrayOutputStream getFeedback() {
		return streamIn;
	}

	public void deinit() {
		close();
	}

	public void init(InetSocketAddress address) throws Exception {
		this.address = address;

		open();
	}

	public void init(String ip, int port) throws Exception {
		this.ip = ip;
		this.port = port;
		this.address = new InetSocketAddress(ip, port);

		open();
	}

	/**
	 * Each close is tried on its own, so a failure on one still clears connected. scIn refers to
	 * the same channel as scOut, so closing it again has no further effect.
	 */
	private void close() {
		try {
			if (scOut != null) {
				scOut.close();
				scOut = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (scIn != null) {
				scIn.close();
				scIn = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		connected = false;
	}

	private void open() throws Exception {
		scOut = SocketChannel.open();
		scOut.connect(address);
		scIn = scOut;

		connected = true;
	}

	/**
	 * Returns the byte count, or -1 at end of stream or after an IOException. An IOException also
	 * closes the channel, and streamIn is replaced only on a non-negative result.
	 */
	public int read() throws Exception {
		byteBuffer.clear();
		int state;
		try {
			if (!connected) {
				open();
			}
			state = scIn.read(byteBuffer);
		} catch (IOException e) {
			close();
			state = -1;
		}
		if (state < 0) {
			return state;
		}

		streamIn.reset();
		for (int i = 0; i < byteBuffer.position(); i++) {
			streamIn.write(byteBuffer.get(i));
		}

		return state;
	}

	/**
	 * The escaped copy is built before any connection attempt, so {0x41, 0x0D, 0x42} goes out as
	 * {0x41, 0x0D, 0x0D, 0x42}. On failure the channel is closed and the exception is rethrown.
	 */
	public void write(byte[] out) throws Exception {
		streamOut.reset();
		// Every escape byte in the payload is doubled
		for (int i = 0; i < out.length; i++) {
			if (out[i] == ESCAPE_BYTE) {
				streamOut.write(ESCAPE_BYTE);
			}
			streamOut.write(out[i]);
		}
		try {
			if (!connected) {
				open();
			}
			scOut.write(ByteBuffer.wrap(streamOut.toByteArray()));
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	/**
	 * Sends CR LF unescaped after a payload, because write alone sends no terminator.
	 */
	public void flush() throws Exception {
		try {
			if (!connected) {
				open();
			}
			scOut.write(ByteBuffer.wrap(FLUSH));
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	public void debug(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			System.out.print(Integer.toHexString(b[i]).toUpperCase() + " ");
		}
		System.out.println();
	}

	/**
	 * Prepends each digit, so the least significant bit comes first: 5 gives "1 0 1 0 0 0 0 0 "
	 * with a trailing space. Any value above 127 returns an empty string.
	 */
	public static String bytetobinary(byte b) {
		int value = b & 0xFF;
		int base = 128;
		int diff = base;
		String binaryword = "";
		if (value > (base - 1))
		{
			return "";
		}

		while (base > 0) {
			diff = value - base;
			if (diff < 0) {
				binaryword = "0 " + binaryword;
			} else {
				binaryword = "1 " + binaryword;
				value = diff;
			}
			base = base / 2;
		}
		return binaryword;
	}

	/**
	 * Masks the byte to 0..255, so 0x0A yields {0,1,0,1,0,0,0,0}, with bits[1] and bits[3] set.
	 */
	public static byte[] bytetobinary2(byte b) {
		byte[] bits = new byte[8];
		int value = b & 0xFF;
		int diff;
		int base = 0;
		int i = bits.length - 1;
		// bits[i] holds the bit of weight 2^i
		do {
			base = (int)Math.pow(2, i);
			diff = value - base;
			if (diff < 0) {
				bits[i] = 0;
			} else {
				bits[i] = 1;
				value = diff;
			}
			i--;
		} while (i >= 0);

		return bits;
	}

	public static String binary2string(byte[] bits) {
		String ret = "";

		for (int i = 0; i < bits.length; i++) {
			ret += bits[i];
		}

		return ret;
	}

	public static void main(String arg[]) {
		byte[] data;
		try {
			data = new byte[] { 0x10, 0x04, 0x01 };
			System.out.println("start...");

			connector = new GatewayConnector();
			connector.init("localhost", 10015);

			System.out.println("TX:[" + data + "]");
			connector.write(data);
			connector.flush();

			System.out.println("read:");
			// Closes the connection after 5 seconds so a blocked read returns
			Runnable runnable = new Runnable() {
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
					}
					connector.close();
				}
			};
			Thread thread = new Thread(runnable);
			thread.start();
			// If the timer closes the channel while the read is blocked, the read fails with an
			// IOException and returns -1.
			int read = connector.read();
			thread.stop();
			System.out.println("int read = " + read);
			if (read < 0) {
				connector.close();
			} else {
				System.out.println("streamIn.toByteArray():"
						+ connector.getFeedback().toByteArray());
				System.out.println("streamIn.toByteArray():"
						+ binary2string(connector.getFeedback().toByteArray()));
				data = connector.getFeedback().toByteArray();
				System.out.println("RX:[" + data + "]");
				System.out.println("----------------------------- "+ data.length);
				for (int i = 0; i < data.length; i++) {
					System.out.println(i + ":" + data[i]);
				}
				System.out.println("-----------------------------");
				System.out.println(bytetobinary(data[0]));
				System.out.println("-----------------------------\n\n");

				Thread.sleep(1000);
				System.out.println("NEXT FORMAT=====================================\n");
				// Index 3 is the bit of weight 8, so a first byte of 0x08 prints 1.
				System.out.println(bytetobinary2(data[0])[3]);
				System.out.println("0-Online:1-Offline");
				System.out.println("-----------------------------\n\n");
			}

			connector.deinit();

			System.out.println("end...");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
