/*
 * Sends pipe-separated text commands to a feed server over one TCP socket. The constructor
 * connects, logs off and then logs in; subscribe and unsubscribe write per-channel commands on the
 * same output stream; close releases the streams and the socket. out is only set in the
 * constructor, so the subscribe methods rely on it having succeeded.
 */
package com.evranix.feedprovider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

public class FeedServerWriter {

    /**
     * Opened together in the constructor and closed together by close(), in the order out, in,
     * socket.
     */
    private Socket socket;
    private DataOutputStream out;
    private DataInputStream in;

    private static Logger log = Logger.getLogger(FeedServerWriter.class);

    /**
     * Opens a TCP connection to WRITER_HOSTNAME on WRITER_PORT_NUMBER, then sends LOGOFF and then
     * LOGIN, 50 ms apart. On failure it closes what was opened, logs the error and rethrows it, so
     * the caller can retry.
     */
    public FeedServerWriter() throws Exception {
        try {
            socket = new Socket(InetAddress.getByName(ExecutorOptions.INSTANCE.WRITER_HOSTNAME), ExecutorOptions.INSTANCE.WRITER_PORT_NUMBER);
            out = new DataOutputStream(socket.getOutputStream());
            in = new DataInputStream(socket.getInputStream());
            out.flush();
            out.write("LOGOFF|USERNAME".getBytes());
            out.flush();
            Thread.sleep(50L);
            out.write("LOGIN|USERNAME|PASSWORD".getBytes());
            out.flush();
        } catch (Exception exp) {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            if (socket != null) {
                socket.close();
            }
            log.error(exp);
            System.out.println("Not able to connect to Data feed");
            throw exp;
        }

    }

    /**
     * Skips any resource that is null. An IOException from one close is logged and skips the
     * closes after it.
     */
    public void close() {
        try {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ex) {
            log.error(ex);
        }
    }

    /**
     * Writes SUBSCRIBE|channel as default-charset bytes, then waits 10 ms. It returns false only
     * on an IOException, so an interrupted sleep is logged and still counts as success.
     */
    public boolean subscribe(String channel) {
        try {
            out.write(("SUBSCRIBE|" + channel).getBytes());
            out.flush();
            Thread.sleep(10L);
        } catch (IOException ex) {
            log.error(ex);
            return false;
        } catch (InterruptedException e) {
            log.error(e);
        }
        return true;
    }

    /**
     * Works like subscribe but with no pause afterwards; false means the write or flush threw.
     */
    public boolean unsubscribe(String channel) {
        try {
            out.write(("UNSUBSCRIBE|" + channel).getBytes());
            out.flush();
        } catch (IOException ex) {
            log.error(ex);
            return false;
        }
        return true;
    }
}
