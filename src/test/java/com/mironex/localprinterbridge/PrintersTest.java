/*
 * Checks /query and /print against the printer queues of this machine: /query must list exactly
 * Kitchen and Receipt, and a print to Receipt or Kitchen must reach a socket the test listens on,
 * port 9100 or 9101. A print to an unknown printer must still answer with ERROR and a message. The
 * bridge is started through Bridge, so its statics and the running server are shared with
 * BridgeTest.
 */
package com.mironex.localprinterbridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Through CUPS and the stand-in printers of stubs/printers.sh, which must run first. */
class PrintersTest {

	@BeforeAll
	static void start() throws Exception {
		Bridge.start();
	}

	@Test
	void queryListsThePrintersSorted() throws Exception {
		// Exact string match: names sorted, data as a JSON array, and no message key.
		assertEquals("{\"status\":\"SUCCESS\",\"data\":[\"Kitchen\",\"Receipt\"]}", Bridge.request("GET", "/query", null, null));
	}

	@Test
	void receiptArrivesAsEscPos() throws Exception {
		final Future<byte[]> printer = Bridge.listen(9100);
		// Data lines: plain text, an empty line, and an @qr: line whose URL must show up in the
		// received bytes.
		final String answer = Bridge.request("POST", "/print", Bridge.ALLOWED, "{\"printerName\":\"Receipt\",\"data\":[\"Total 12.50\",\"\",\"@qr:https://acme.example/r/42\"]}");
		assertEquals("{\"status\":\"SUCCESS\"}", answer);
		final byte[] bytes = printer.get(30, TimeUnit.SECONDS);
		// ISO-8859-1 maps each byte to one char, so control bytes stay comparable as text.
		final String received = new String(bytes, StandardCharsets.ISO_8859_1);
		assertTrue(received.contains("Total 12.50\n"), received);
		assertTrue(received.contains("https://acme.example/r/42"), received);
		// feed(5), then GS V 48: full cut
		assertTrue(received.endsWith("\n\n\n\n\n\u001dV0"), received);
	}

	@Test
	void commandLineSendsExactlyItsBytes() throws Exception {
		final Future<byte[]> printer = Bridge.listen(9101);
		// An @command: line lists decimal byte values; the printer must get those five bytes and
		// nothing else.
		final String answer = Bridge.request("POST", "/print", Bridge.ALLOWED, "{\"printerName\":\"Kitchen\",\"data\":[\"@command:27,112,0,25,250\"]}");
		assertEquals("{\"status\":\"SUCCESS\"}", answer);
		// 250 is above the signed byte range, so the cast stores it as -6, the same bit pattern
		// the printer receives.
		assertArrayEquals(new byte[] {27, 112, 0, 25, (byte) 250}, printer.get(30, TimeUnit.SECONDS));
	}

	@Test
	void unknownPrinterAnswersErrorWithAReason() throws Exception {
		final JsonObject answer = JsonParser.parseString(Bridge.request("POST", "/print", Bridge.ALLOWED, "{\"printerName\":\"Nowhere\",\"data\":[\"x\"]}")).getAsJsonObject();
		assertEquals("ERROR", answer.get("status").getAsString());
		// Checks only that a reason is given, not its wording.
		assertFalse(answer.get("message").getAsString().isEmpty());
	}

}
