package com.mironex.localprinterbridge;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.barcode.QRCode;
import com.github.anastaciocintra.output.PrinterOutputStream;

import java.util.Arrays;

import javax.print.PrintService;

public class LocalPrintService {

	public static String[] query() {
		String[] printers = PrinterOutputStream.getListPrintServicesNames();
		Arrays.sort(printers);
		return printers;
	}

	/**
	 * Sends a print job to the printer with matching name.
	 * @param printRequest
	 * @return an empty string on success, otherwise the reason for the failure
	 */
	public static String print(PrintRequest printRequest) {
		try {
			final PrintService printService = PrinterOutputStream.getPrintServiceByName(printRequest.getPrinterName());
			if(printService == null) {
				return "Unknown printer: " + printRequest.getPrinterName();
			}
			final PrinterOutputStream printerOutputStream = new PrinterOutputStream(printService);
			final EscPos escpos = new EscPos(printerOutputStream);
			try {
				String[] lines = printRequest.getData();
				if(lines.length == 1 && lines[0].startsWith("@command:")) {
					// a single line starting with @command: holds comma-separated raw printer commands
					String[] commands = lines[0].substring(9).split(",");
					for(String command : commands) {
						escpos.write(Integer.parseInt(command));
					}

				} else {
					escpos.setCharacterCodeTable(EscPos.CharacterCodeTable.CP850_Multilingual);
					for(String line : printRequest.getData()) {
						if(line.startsWith("@qr:")) {
							// lines starting with @qr are parsed into a QR code
							String qrCodeContents = line.substring(4);
							final QRCode qrcode = new QRCode();
							qrcode.setJustification(EscPosConst.Justification.Center);
							qrcode.setSize(8);
							escpos.write(qrcode, qrCodeContents);
						} else if(line.equals("")) {
							// lines with no contents feed printer by one empty line
							escpos.feed(1);
						} else {
							escpos.writeLF(line);
						}
					}
					escpos.feed(5).cut(EscPos.CutMode.FULL);
				}
				escpos.flush();
			} finally {
				escpos.close();
			}

		} catch(Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}

		return "";
	}

}
