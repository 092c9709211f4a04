// The library's example: a QsoftServerSocket on port 10020 whose handler
// answers each posted frame with its reply frame, and SpeedPost posting one
// Frame1000 and one Frame2000 to it. Run it after the build as the README says.

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;

import talnelia.lib.frame.system.Frame1000;
import talnelia.lib.frame.system.Frame1000R;
import talnelia.lib.frame.system.Frame2000;
import talnelia.lib.frame.system.Frame2000R;
import talnelia.lib.net.QsoftServerSocket;
import talnelia.lib.net.SpeedPost;

public class FrameExchange {

	public static void main(String arg[]) throws Exception {
		// Both the server and the two posts use port 10020, so the two numbers must stay equal.
		QsoftServerSocket server = new QsoftServerSocket(10020, "example");
		server.addInterface(sc -> {
			// SpeedPost waits for the reply stream's header before it writes
			ObjectOutputStream oos = new ObjectOutputStream(sc.socket().getOutputStream());
			ObjectInputStream ois = new ObjectInputStream(sc.socket().getInputStream());
			// Each connection carries exactly one frame, so a single readObject is enough.
			Object frame = ois.readObject();
			if (frame instanceof Frame1000 f) {
				System.out.println("received Frame1000 id " + f.id + ": job " + f.jobNumber
						+ ", host " + f.hostName + ", count " + f.count + ", "
						+ new String(f.contents) + ", " + f.timestamp);
				// The reply frame's type matches the request's. A frame of any other type gets no
				// reply, and SpeedPost then sends it again, as SpeedPostTest shows.
				oos.writeObject(new Frame1000R());
			} else if (frame instanceof Frame2000 f) {
				System.out.println("received Frame2000 id " + f.id + ": job " + f.jobNumber
						+ ", host " + f.hostName + ", count " + f.count + ", "
						+ new String(f.contents) + ", " + f.timestamp);
				oos.writeObject(new Frame2000R());
			}
			// The connection is closed after one frame, so the second post opens a new connection.
			sc.close();
		});
		server.init();

		Frame1000 f1000 = new Frame1000();
		f1000.jobNumber = "JOB-1";
		f1000.hostName = "localhost";
		f1000.count = 1;
		f1000.contents = "HELLO".getBytes();
		f1000.timestamp = new Timestamp(System.currentTimeMillis());
		// join blocks until this post has ended, so Frame1000 always reaches the handler before
		// Frame2000.
		new SpeedPost(f1000, "localhost", 10020, 1, 2000, "Frame1000 failed").join();

		Frame2000 f2000 = new Frame2000();
		f2000.jobNumber = "JOB-2";
		f2000.hostName = "localhost";
		f2000.count = 2;
		f2000.contents = "WORLD".getBytes();
		f2000.timestamp = new Timestamp(System.currentTimeMillis());
		new SpeedPost(f2000, "localhost", 10020, 1, 2000, "Frame2000 failed").join();

		server.deinit();
		// The printed text includes the session count, which is 2 here.
		System.out.println(server);
	}
}
