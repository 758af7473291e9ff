package com.velsalin.http.etc;

/**
 * Where the card switch listens, and the key that it takes.
 */
public class HttpHost {

	private String serverAddress;
	private int port;
	/**
	 * Sent as the "key" form field. Only the key has a default; the port starts at 0.
	 */
	private String secureKey = "";

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getSecureKey() {
		return secureKey;
	}

	public void setSecureKey(String secureKey) {
		this.secureKey = secureKey;
	}
}
