package com.mironex.localprinterbridge;

import com.google.gson.JsonElement;

/**
 * The JSON answer of every route: a status, and a message or data where there is one.
 */
public class StandardResponse {

	private StatusResponse status;
	private String message;
	private JsonElement data;

	public StandardResponse(StatusResponse status) {
		this.status = status;
	}

	public StandardResponse(StatusResponse status, String message) {
		this.status = status;
		this.message = message;
	}

	public StandardResponse(StatusResponse status, JsonElement data) {
		this.status = status;
		this.data = data;
	}

}
