package com.beldanix.amsip;

/**
 * Session answer object used by the Amsip library.
 */
public class SessionAnswer {
    
	/**
	 * The call and dialog ids are fixed at construction; an answer cannot be retargeted.
	 */
	protected final int cid;
	protected final int did;
	protected final int code;
	/**
	 * An int, not a boolean; callers decide which values mean audio on.
	 */
	protected final int enable_audio;

	/**
	 *
	 * Constructs an instance of SessionAnswer.
	 * @param cid The Amsip call id.
	 * @param did The Amsip dialog id.
	 * @param code The status code of this answer (e.g. something in 600s or 400s).
	 * @param enable_audio Tells if the session is with audio or not.
	 */
	public SessionAnswer(final int cid, final int did, final int code, final int enable_audio) {
		this.cid = cid;
		this.did = did;
		this.code = code;
		this.enable_audio = enable_audio;
	}
	
	/**
	 *
	 * @return The Amsip call id.
	 */
	public int getCid() {
		return this.cid;
	}
	
	/**
	 *
	 * @return The Amsip dialog id.
	 */
	public int getDid() {
		return this.did;
	}

	/**
	 *
	 * @return The status code of this answer (e.g. something in 600s or 400s).
	 */
	public int getCode() {
		return code;
	}
	/**
	 *
	 * @return Audio enabled.
	 */
	public int getEnable_audio() {
		return enable_audio;
	}

	
	@Override
	public String toString() {
		return "SessionAnswer{" +
				"cid=" + cid +
				", did=" + did +
				", code=" + code +
				", enable_audio=" + enable_audio +
				'}';
	}
}
