// Stand-in for the network printer gateway, a device that can't be had here,
// so that GatewayConnector and GatewayConnector1 can be run against it:
//   java stubs/PrinterGateway.java PORT [offline]
// It listens on loopback PORT and serves connections one after another. It
// undoes the connectors' framing (0D 0D is one 0D byte, 0D 0A ends a frame),
// prints each frame's bytes in hex, and answers a DLE EOT 1 frame (10 04 01)
// with the printer-status byte 0x12 (bit 3 clear: online), or 0x1A (bit 3
// set: offline) when started with "offline".

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class PrinterGateway {

	private static final byte[] DLE_EOT_1 = new byte[] { 0x10, 0x04, 0x01 };

	public static void main(String arg[]) throws Exception {
		int port = Integer.parseInt(arg[0]);
		boolean offline = arg.length > 1 && arg[1].equals("offline");
		int status = offline ? 0x1A : 0x12;
		try (ServerSocket server = new ServerSocket(port, 50,
				InetAddress.getLoopbackAddress())) {
			System.out.println("PrinterGateway on " + server.getLocalSocketAddress()
					+ (offline ? ", offline" : ", online"));
			while (true) {
				try (Socket socket = server.accept()) {
					System.out.println("connected: " + socket.getRemoteSocketAddress());
					InputStream in = socket.getInputStream();
					ByteArrayOutputStream frame = new ByteArrayOutputStream();
					int b;
					while ((b = in.read()) >= 0) {
						if (b == 0x0D && (b = in.read()) == 0x0A) {
							byte[] bytes = frame.toByteArray();
							frame.reset();
							String hex = "";
							for (int i = 0; i < bytes.length; i++) {
								hex += String.format("%02X ", bytes[i]);
							}
							System.out.println("frame: " + hex);
							if (Arrays.equals(bytes, DLE_EOT_1)) {
								socket.getOutputStream().write(status);
								System.out.println(String.format("status: %02X", status));
							}
						} else if (b >= 0) {
							frame.write(b);
						}
					}
					System.out.println("closed");
				} catch (Exception e) {
					System.out.println("closed: " + e);
				}
			}
		}
	}
}
