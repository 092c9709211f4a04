/*
 * Reply frame with id 2000 that carries only the inherited status fields.
 */
package talnelia.lib.frame.system;

import talnelia.lib.frame.FrameId;

public class Frame2000R extends FrameId {

	static final long serialVersionUID = 0L;

	public Frame2000R() {
		super(2000);
	}
}
