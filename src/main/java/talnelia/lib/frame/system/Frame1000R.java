/*
 * Reply frame with id 1000 that carries only the inherited status fields.
 */
package talnelia.lib.frame.system;

import talnelia.lib.frame.FrameId;

public class Frame1000R extends FrameId {

	static final long serialVersionUID = 0L;

	public Frame1000R() {
		super(1000);
	}
}
