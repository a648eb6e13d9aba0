package com.mironex.localprinterbridge;

import com.github.anastaciocintra.output.TcpIpOutputStream;

import java.nio.charset.StandardCharsets;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LocalMessageService {

	// the stream's sending thread starts in its constructor and can fail before
	// setUncaughtException takes effect; its own handler logs the failure here
	// (held here, as loggers are only weakly kept)
	private static final Logger SENDING_LOG = Logger.getLogger(TcpIpOutputStream.class.getName());

	static {
		SENDING_LOG.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				LocalPrinterBridge.logMessage("Message not sent: " + record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	/**
	 * Sends the text of a message to the device at its IP address and port.
	 * A failure on the sending thread reaches the log once it happens.
	 * @param messageRequest
	 * @return an empty string once the message is handed on, otherwise the reason for the failure
	 */
	public static String message(MessageRequest messageRequest) {
		try {
			final TcpIpOutputStream outputStream = new TcpIpOutputStream(messageRequest.getIpAddress(), messageRequest.getPort());
			try {
				outputStream.write(messageRequest.getMessage().getBytes(StandardCharsets.UTF_8));
				outputStream.flush();
			} finally {
				outputStream.close();
			}

		} catch(Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}

		return "";
	}

}
