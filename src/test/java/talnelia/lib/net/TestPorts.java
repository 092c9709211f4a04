/*
 * Returns a port the system reports free by binding port 0 and closing it at once.
 */
package talnelia.lib.net;

import java.net.ServerSocket;

class TestPorts {

	static int free() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
