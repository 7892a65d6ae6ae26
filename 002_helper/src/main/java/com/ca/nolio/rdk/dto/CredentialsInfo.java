/*
 * Holds how a REST call authenticates, as plain get/set pairs: the authentication kind, user and
 * password, and the digest fields realm, nonce, nonce count, client nonce, opaque and qop. Nothing
 * here checks that the fields set suit the chosen kind; a field that was never set reads as null.
 */
package com.ca.nolio.rdk.dto;

/** The credentials of a REST call, taken from its input parameters. */
public class CredentialsInfo {
	private Authentication auth;
	private String user;
	private String password;
	private String realm;
	private String nonce;
	/**
	 * Kept as text, not a number.
	 */
	private String nonceCount;
	private String clientNonce;
	private String opaque;
	/**
	 * Its toString gives the digest qop text, "auth" or "auth-int".
	 */
	private QOP qop;

	public Authentication getAuth() {
		return auth;
	}

	public void setAuth(final Authentication auth) {
		this.auth = auth;
	}

	public String getUser() {
		return user;
	}

	public void setUser(final String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public String getRealm() {
		return realm;
	}

	public void setRealm(final String realm) {
		this.realm = realm;
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(final String nonce) {
		this.nonce = nonce;
	}

	public String getNonceCount() {
		return nonceCount;
	}

	public void setNonceCount(final String nonceCount) {
		this.nonceCount = nonceCount;
	}

	public String getClientNonce() {
		return clientNonce;
	}

	public void setClientNonce(final String clientNonce) {
		this.clientNonce = clientNonce;
	}

	public String getOpaque() {
		return opaque;
	}

	public void setOpaque(final String opaque) {
		this.opaque = opaque;
	}

	public QOP getQop() {
		return qop;
	}

	public void setQop(final QOP qop) {
		this.qop = qop;
	}
}
