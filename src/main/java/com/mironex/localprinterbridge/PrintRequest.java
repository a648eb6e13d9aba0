/*
 * Holds a print request's JSON body as Gson maps it: the target printer's name and the lines to
 * print, which LocalPrintService reads through the getters.
 */
package com.mironex.localprinterbridge;

public class PrintRequest {

	private String printerName;
	private String[] data;

	public PrintRequest(String printerName, String[] data) {
		this.printerName = printerName;
		this.data = data;
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public String[] getData() {
		return data;
	}

	public void setData(String[] data) {
		this.data = data;
	}

	@Override
	public String toString() {
		String data = "";
		// Lines are joined with no separator.
		for(String s : this.data) data += s;
		return "[printerName=" + this.printerName + ",data=" + data + "]";
	}

}
