package com.github.anastaciocintra.output;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TcpIpOutputStream extends PipedOutputStream {

    protected final PipedInputStream pipedInputStream = new PipedInputStream();
    protected final Thread threadPrint;

    /**
     *
     * @param host ex.: "192.168.1.31"
     * @param port ex.: 9100
     * @throws IOException
     */
    public TcpIpOutputStream(String host, int port) throws IOException {
        super.connect(pipedInputStream);

        Thread.UncaughtExceptionHandler uncaughtException = (Thread t, Throwable e)->{
            Logger.getLogger(this.getClass().getName()).log(
                Level.SEVERE, e.getMessage(), e);
        };

        Runnable runnablePrint = () -> {
            try (Socket socket = new Socket(host, port)) {
                OutputStream printOS = socket.getOutputStream();
                byte[] buf = new byte[1024];
                int readLen;
                while ((readLen = pipedInputStream.read(buf)) >= 0) {
                    printOS.write(buf, 0, readLen);
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        };
        threadPrint = new Thread(runnablePrint);
        threadPrint.setUncaughtExceptionHandler(uncaughtException);
        threadPrint.start();
    }

    /**
     * Default port for TCP/IP printers is 9100
     * @param host ex.: "192.168.1.31"
     * @throws IOException
     */
    public TcpIpOutputStream(String host) throws IOException{
        this(host, 9100); //default port
    }

    /**
     * Must use before start to use this object. ex.:
     *
     *   setUncaughtException((Thread t, Throwable e)->{
     *       //treat the exception
     *   });
     *
     * @param uncaughtException
     */
    public void setUncaughtException(Thread.UncaughtExceptionHandler uncaughtException){
        threadPrint.setUncaughtExceptionHandler(uncaughtException);
    }

}
