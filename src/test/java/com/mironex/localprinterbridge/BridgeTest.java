/*
 * Runs the bridge through Bridge.start and checks it end to end: the window and port 4567,
 * delivery of a /message body to a listening socket, logging of a send that fails on the sending
 * thread, refusal of another or a missing origin with 403, and the File menu's Change origin
 * dialog replacing the allowed origin. Tests share the running bridge, so the origin set in one
 * test stays for any test run after it.
 */
package com.mironex.localprinterbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BridgeTest {

	@BeforeAll
	static void start() throws Exception {
		Bridge.start();
	}

	@Test
	void startOpensTheWindowAndAnswersOnPort4567() throws Exception {
		assertEquals("Acme Rewards Printer Bridge", Bridge.frame.getTitle());
		assertTrue(Bridge.frame.isShowing());
		Bridge.request("GET", "/query", null, null);
		assertEquals(200, Bridge.status);
	}

	@Test
	void messageIsDeliveredToTheDevice() throws Exception {
		// Bound before the POST, so the bridge finds port 9200 open.
		final Future<byte[]> device = Bridge.listen(9200);
		final String answer = Bridge.request("POST", "/message", Bridge.ALLOWED, "{\"ipAddress\":\"127.0.0.1\",\"port\":9200,\"message\":\"Table 4 ready\"}");
		assertEquals("{\"status\":\"SUCCESS\"}", answer);
		// The device gets the UTF-8 text alone, with nothing added; the wait is capped at ten
		// seconds.
		assertEquals("Table 4 ready", new String(device.get(10, TimeUnit.SECONDS), StandardCharsets.UTF_8));
	}

	@Test
	void messageToAPortWithNoListenerIsLoggedAsNotSent() throws Exception {
		// Nothing listens on 9201, so the send fails; the answer is not checked, as the failure
		// can surface on the sending thread after it returns.
		Bridge.request("POST", "/message", Bridge.ALLOWED, "{\"ipAddress\":\"127.0.0.1\",\"port\":9201,\"message\":\"lost\"}");
		final JTextArea log = Bridge.find(Bridge.frame.getContentPane(), JTextArea.class);
		// Polls up to 50 times at 100 ms, about five seconds, for the handler's prefix to reach
		// the log area.
		for(int i = 0; i < 50 && !log.getText().contains("Message not sent: "); i++) Thread.sleep(100);
		assertTrue(log.getText().contains("Message not sent: "), log.getText());
	}

	@Test
	void requestFromAnotherOriginIsRefused() throws Exception {
		final String answer = Bridge.request("POST", "/message", "https://other.example", "{}");
		assertEquals(403, Bridge.status);
		assertEquals("{\"status\":\"ERROR\",\"message\":\"Origin not allowed\"}", answer);
		// a client that sends no Origin is no browser at the allowed origin
		Bridge.request("POST", "/message", null, "{}");
		assertEquals(403, Bridge.status);
	}

	@Test
	void changeOriginAcceptsTheNewOriginOnly() throws Exception {
		final String newOrigin = "https://till.acmerewards.example";
		// A blank entry followed by 200 for the first origin: the test expects a blank entry to
		// leave the allowed origin as it is.
		answerChangeOrigin("");
		assertEquals(200, printStatus(Bridge.ALLOWED));
		answerChangeOrigin(newOrigin);
		assertEquals(200, printStatus(newOrigin));
		// The test expects the old origin to be refused once replaced, so only one origin is
		// allowed at a time.
		assertEquals(403, printStatus(Bridge.ALLOWED));
	}

	private static int printStatus(String origin) throws Exception {
		// Only the status, 200 or 403, is compared, so an empty JSON body is enough.
		Bridge.request("POST", "/print", origin, "{}");
		return Bridge.status;
	}

	/** Chooses File > Change origin and answers its dialog. */
	private static void answerChangeOrigin(String answer) throws Exception {
		// Clicks the first item of the first menu on the event thread; invokeLater lets this
		// thread go on to look for the dialog while the click runs.
		SwingUtilities.invokeLater(Bridge.frame.getJMenuBar().getMenu(0).getItem(0)::doClick);
		JDialog dialog = null;
		// Polls up to about five seconds for a showing dialog titled Change origin; dialog stays
		// null if it never appears.
		for(int i = 0; i < 50 && dialog == null; i++) {
			Thread.sleep(100);
			for(Window w : Window.getWindows()) {
				if(w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().equals("Change origin")) dialog = (JDialog) w;
			}
		}
		final JDialog shown = dialog;
		// Fills the first text field and clicks the first button found in the dialog, both on the
		// event thread.
		SwingUtilities.invokeAndWait(() -> {
			Bridge.find(shown.getContentPane(), JTextField.class).setText(answer);
			Bridge.find(shown.getContentPane(), JButton.class).doClick();
		});
		// Returns only after the event queue has run the tasks queued so far, before the caller
		// sends its next request.
		SwingUtilities.invokeAndWait(() -> {});
	}

}
