/*
 * Runs a desktop window that hosts a small HTTP server, which takes print, message and
 * printer-list requests from one configured web origin and passes them to the local print and
 * message services. Each handler checks the request's Origin header against the shared ORIGIN
 * field, parses the JSON body with Gson, calls the service and answers with a StandardResponse as
 * JSON. The static MESSAGE_LOG is shared by the window and by logMessage, which handlers call from
 * server threads. ORIGIN can be changed at runtime from the File menu.
 */
package com.mironex.localprinterbridge;

import com.google.gson.Gson;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import spark.Spark;

public class LocalPrinterBridge extends JFrame implements WindowListener, ActionListener {
	private static final long serialVersionUID = 2693705307241127924L;

	/**
	 * Tries the platform look and feel first, then builds the frame on the Swing event thread,
	 * since the constructor both creates components and registers the HTTP routes.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch(UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			// fall back to the default look and feel
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new LocalPrinterBridge();
			}
		});
	}

	/**
	 * Static so the static logMessage can reach it from any thread; its text is only changed
	 * inside invokeLater tasks on the event thread.
	 */
	private static final JTextArea MESSAGE_LOG = new JTextArea(30, 30);

	private static final String EXIT_APP_ACTION = "EXIT_APP_ACTION";
	private static final String CHANGE_ORIGIN_ACTION = "CHANGE_ORIGIN_ACTION";

	/**
	 * The single allowed origin, compared by exact string equality and echoed in every
	 * Access-Control-Allow-Origin header; handlers read it per request, so a change from
	 * changeOrigin applies to the next request.
	 */
	private static String ORIGIN = "https://app.acmerewards.example";

	public LocalPrinterBridge() {
		super("Acme Rewards Printer Bridge");

		final ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource("icon.png"));
		setIconImage(icon.getImage());

		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		JMenuItem changeOrigin = new JMenuItem("Change origin");
		changeOrigin.setActionCommand(CHANGE_ORIGIN_ACTION);
		changeOrigin.addActionListener(this);
		fileMenu.add(changeOrigin);
		JMenuItem exitApp = new JMenuItem("Exit");
		exitApp.setActionCommand(EXIT_APP_ACTION);
		exitApp.addActionListener(this);
		fileMenu.add(exitApp);
		menuBar.add(fileMenu);
		setJMenuBar(menuBar);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		MESSAGE_LOG.setFont(new Font("monospaced", Font.PLAIN, 16));
		MESSAGE_LOG.setFocusable(false);
		JScrollPane messageLogScroll = new JScrollPane(MESSAGE_LOG);
		messageLogScroll.setPreferredSize(new Dimension(0, 300));
		mainPanel.add(messageLogScroll, BorderLayout.CENTER);

		addWindowListener(this);
		// Closing goes through windowClosing, which exits only after the user confirms; otherwise
		// the frame would just hide while the server kept running.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		add(mainPanel, BorderLayout.CENTER);

		// Shown maximized and then iconified, so the app starts minimized.
		setExtendedState(JFrame.MAXIMIZED_BOTH);
		setVisible(true);
		setState(JFrame.MAXIMIZED_BOTH);

		setState(JFrame.ICONIFIED);

		logMessage("Local printer bridge started");

		// Registering the first route starts Spark's embedded server. Any Origin other than
		// ORIGIN, including a missing header, gets 403; other failures return an ERROR body
		// without changing the status.
		Spark.post("/print", (req, res) -> {
			res.header("Access-Control-Allow-Origin", ORIGIN);
			res.type("application/json");
			if(!isOriginAllowed(req.headers("Origin"))) {
				logMessage("Rejected print request from origin: " + req.headers("Origin"));
				res.status(403);
				return new Gson().toJson(new StandardResponse(StatusResponse.ERROR, "Origin not allowed"));
			}
		    try {
				final PrintRequest printRequest = new Gson().fromJson(req.body(), PrintRequest.class);
				logMessage("Received request to print on " + printRequest.getPrinterName());
				// A null data array throws here and ends in the catch below as an ERROR response.
				for(String line : printRequest.getData()) logMessage(line);
				// print returns an empty string on success and the failure reason otherwise, so
				// any non-empty result becomes an ERROR response.
				final String output = LocalPrintService.print(printRequest);
				if(!output.equals("")) {
					logMessage("Output not sent to printer. Reason: " + output);
					return new Gson().toJson(new StandardResponse(StatusResponse.ERROR, output));
				}
		    } catch (Exception e) {
				logMessage("Unable to process print request: " + e.getMessage());
		    	return new Gson().toJson(new StandardResponse(StatusResponse.ERROR, e.getMessage()));
		    }
		    return new Gson().toJson(new StandardResponse(StatusResponse.SUCCESS));
		});

		Spark.post("/message", (req, res) -> {
			res.header("Access-Control-Allow-Origin", ORIGIN);
			res.type("application/json");
			if(!isOriginAllowed(req.headers("Origin"))) {
				logMessage("Rejected message request from origin: " + req.headers("Origin"));
				res.status(403);
				return new Gson().toJson(new StandardResponse(StatusResponse.ERROR, "Origin not allowed"));
			}
		    try {
				final MessageRequest messageRequest = new Gson().fromJson(req.body(), MessageRequest.class);
				logMessage("Received request to send a message to " + messageRequest.getIpAddress() + ":" + messageRequest.getPort());
				logMessage("Content: " + messageRequest.getMessage());
				// Same contract as the print route: an empty string from message means it was
				// sent.
				final String output = LocalMessageService.message(messageRequest);
				if(!output.equals("")) {
					logMessage("Message not sent: " + output);
					return new Gson().toJson(new StandardResponse(StatusResponse.ERROR, output));
				}
		    } catch (Exception e) {
				logMessage("Unable to process message request: " + e.getMessage());
		    	return new Gson().toJson(new StandardResponse(StatusResponse.ERROR, e.getMessage()));
		    }
		    return new Gson().toJson(new StandardResponse(StatusResponse.SUCCESS));
		});

		// Answers with the printer names, sorted by LocalPrintService.query, as a JSON array
		// inside a SUCCESS response.
		Spark.get("/query", (req, res) -> {
			res.header("Access-Control-Allow-Origin", ORIGIN);
			res.type("application/json");
			try {
				logMessage("Received request to query for printers");
				final String[] printers = LocalPrintService.query();
				return new Gson().toJson(new StandardResponse(StatusResponse.SUCCESS, new Gson().toJsonTree(printers)));
			} catch (Exception e) {
				logMessage("Unable to process query request: " + e.getMessage());
		    	return new Gson().toJson(new StandardResponse(StatusResponse.ERROR, e.getMessage()));
		    }
		});
	}

	/**
	 * A null requestOrigin, as when a client sends no Origin header, yields false because equals
	 * is called on ORIGIN.
	 */
	private static boolean isOriginAllowed(final String requestOrigin) {
		return ORIGIN.equals(requestOrigin);
	}

	public void changeOrigin() {
		final String msg = "Enter the new origin";
		final String title = "Change origin";
		// showInputDialog returns null on cancel; null or blank input leaves ORIGIN unchanged,
		// while other input is stored untrimmed.
		final String output = JOptionPane.showInputDialog(null, msg, title, JOptionPane.QUESTION_MESSAGE);
		if(output != null && !output.trim().equals("")) {
			ORIGIN = output;
			logMessage("Accepting requests from: " + ORIGIN);
		}
	}

	/**
	 * Prints to standard output at once, then appends a timestamped line to the log on the event
	 * thread, so any thread may call it; a newline is added only when the log already has text.
	 */
	public static void logMessage(final String message) {
		System.out.println(message);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				final String currentText = MESSAGE_LOG.getText();
				final String newMessage = new Date() + ": " + message;
				MESSAGE_LOG.setText(currentText + (!currentText.equals("") ? "\n" : "") + newMessage);
			}
		});
	}

	private void confirmAppClosing() {
		final String msg = "Are you sure you want to close this application?\nYou will not be able to print receipts!";
		final String title = "Close application";
		final int response = JOptionPane.showConfirmDialog(null, msg, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null);
		// Any answer but Yes, including dismissing the dialog, keeps the app and its server
		// running.
		if(response == JOptionPane.YES_OPTION) System.exit(0);
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
		confirmAppClosing();
	}
	
	@Override
	public void windowClosed(WindowEvent e) {
	}
	
	@Override
	public void windowIconified(WindowEvent e) {
	}
	
	@Override
	public void windowDeiconified(WindowEvent e) {
	}
	
	@Override
	public void windowActivated(WindowEvent e) {
	}
	
	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final String command = e.getActionCommand();
		// Commands come from the two menu items' setActionCommand values; any other command is
		// ignored.
		switch(command) {
			case CHANGE_ORIGIN_ACTION: { changeOrigin(); break; }
			case EXIT_APP_ACTION: { confirmAppClosing(); break; }
		}
	}

}
