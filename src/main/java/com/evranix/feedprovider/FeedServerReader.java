/*
 * Receives UDP datagrams from a multicast group and returns them either decoded into an
 * MCXMarketPicture by Extractor or as text. Each read method blocks on receive and keeps receiving
 * while a datagram fills its whole buffer; close releases the socket.
 */
package com.evranix.feedprovider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FeedServerReader {

	private final MulticastSocket msocket;

	/**
	 * Joins the multicast group named by READER_HOSTNAME on READER_PORT_NUMBER; a bad host or busy
	 * port makes the constructor throw, after closing the socket it opened.
	 */
	public FeedServerReader() throws Exception {
		msocket = new MulticastSocket(ExecutorOptions.INSTANCE.READER_PORT_NUMBER);
		try {
			InetAddress group = InetAddress.getByName(ExecutorOptions.INSTANCE.READER_HOSTNAME);
			msocket.joinGroup(group);
		} catch (Exception ex) {
			msocket.close();
			throw ex;
		}
	}

	public void close() {
		if (msocket != null) {
			msocket.close();
		}
	}

	public MCXMarketPicture readMarketPicture() {
		MCXMarketPicture marketPicture = null;
		int numBytesReceived;
		byte[] inbuf = new byte[8192];

		// Decoding is little-endian; before every receive the extractor is pointed at inbuf, the
		// same array each packet fills.
		Extractor extractor = new Extractor(ByteOrder.LITTLE_ENDIAN);
		try {
			do {
				DatagramPacket packet = new DatagramPacket(inbuf, inbuf.length);
				extractor.setBuffer(inbuf, 0);
				msocket.receive(packet);
				// Each pass replaces marketPicture, so after several full-buffer datagrams only
				// the last one's picture is returned; an IOException yields null instead.
				marketPicture = extractor.fillMarketPicture();
				numBytesReceived = packet.getLength();
			} while (numBytesReceived >= inbuf.length);
		} catch (IOException ex) {
			Logger.getLogger(FeedServerReader.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}

		return marketPicture;
	}

	public String read() {
		int numBytesReceived;
		byte[] inbuf = new byte[1024];

		StringBuffer result = new StringBuffer();
		try {
			do {
				DatagramPacket packet = new DatagramPacket(inbuf, inbuf.length);
				msocket.receive(packet);
				numBytesReceived = packet.getLength();
				// Bytes are decoded with the platform default charset; a 1024-byte datagram
				// followed by a 300-byte one returns both joined, while a datagram longer than
				// 1024 bytes is cut to 1024.
				result.append(new String(packet.getData(), 0, numBytesReceived));
			} while (numBytesReceived >= inbuf.length);
		} catch (IOException ex) {
			Logger.getLogger(FeedServerReader.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}

		return result.toString();
	}

}
