/*
 * Stand-in for the SIP SDK's account holder (com.beldanix.amsip), which no registry serves.
 * Written from its callers in com.beldanix.vbyantisip: the SIP account the stack registers with.
 */
package com.beldanix.amsip;

public class AmsipAccount {

	private String mDomain;
	private String mUserid;
	private String mPasswd;
	private String mIdentity;
	private String mOutboundProxy;
	private String mTransport;
	private int mRegisterInterval;
	private boolean mEchoCancellation;

	public String getDomain() {
		return mDomain;
	}

	public void setDomain(String domain) {
		mDomain = domain;
	}

	public String getUserid() {
		return mUserid;
	}

	public void setUserid(String userid) {
		mUserid = userid;
	}

	public String getPasswd() {
		return mPasswd;
	}

	public void setPasswd(String passwd) {
		mPasswd = passwd;
	}

	/**
	 * The address of record. When none was set it is made from the user id and the domain,
	 * e.g. sip:001122334455_000@192.168.1.2.
	 */
	public String getIdentity() {
		if (mIdentity == null || mIdentity.length() == 0) {
			return "sip:" + mUserid + "@" + mDomain;
		}
		return mIdentity;
	}

	public void setIdentity(String identity) {
		mIdentity = identity;
	}

	public String getOutboundProxy() {
		return mOutboundProxy;
	}

	public void setOutboundProxy(String outboundProxy) {
		mOutboundProxy = outboundProxy;
	}

	public String getTransport() {
		return mTransport;
	}

	public void setTransport(String transport) {
		mTransport = transport;
	}

	/**
	 * Registration lifetime in seconds.
	 */
	public int getRegisterInterval() {
		return mRegisterInterval;
	}

	public void setRegisterInterval(int registerInterval) {
		mRegisterInterval = registerInterval;
	}

	public boolean isEchoCancellation() {
		return mEchoCancellation;
	}

	public void setEchoCancellation(boolean echoCancellation) {
		mEchoCancellation = echoCancellation;
	}

	/**
	 * An account can register once it has a domain (the registrar) and a user id.
	 */
	public boolean isDefined() {
		return mDomain != null && mDomain.length() > 0 && mUserid != null && mUserid.length() > 0;
	}
}
