/*
 * Carries the device address, port and text that LocalMessageService.message sends; it has getters
 * only.
 */
package com.mironex.localprinterbridge;

public class MessageRequest {

	private String ipAddress;
	private int port;
	private String message;

	public String getIpAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	public String getMessage() {
		return message;
	}

}
