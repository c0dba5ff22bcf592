/*
 * Event subtype that keeps a caller string and reports, as its value, a sentence built from it
 * instead of the stored value.
 */
package com.quavotec.pireminder.model.events;

public class IncomingCallEvent extends EventBase {
	private static final long serialVersionUID = 1L;
	private String callFrom;

	@Override
	public String getValue() {
		return "If Incoming call from " + this.callFrom;
	}

	public String getCallFrom() {
		return this.callFrom;
	}

	public void setCallFrom(String callFrom) {
		this.callFrom = callFrom;
	}
}
