/*
 * Request frame with id 2000 that carries the same job, host, count, contents, timestamp, date
 * code and interface type fields as Frame1000.
 */
package talnelia.lib.frame.system;

import talnelia.lib.frame.FrameId;

import java.sql.Timestamp;

public class Frame2000 extends FrameId {

	static final long serialVersionUID = 0L;

	public String jobNumber;
	public String hostName;
	public long count;
	public byte[] contents;
	public Timestamp timestamp = null;
	public String datecode;
	public String interface_type;

	public Frame2000() {
		super(2000);
	}
}
