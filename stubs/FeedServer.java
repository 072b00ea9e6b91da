/*
 * Stand-in for the exchange's feed server, which cannot be had here. Run it as
 *   java stubs/FeedServer.java [interactive port] [broadcast group] [broadcast port]
 * (defaults: those of feed.properties). It uses no class of the project.
 *
 * It accepts TCP connections on the interactive port and reads the commands that
 * FeedServerWriter sends, LOGOFF|USERNAME, LOGIN|USERNAME|PASSWORD, SUBSCRIBE|<id> and
 * UNSUBSCRIBE|<id>, as raw bytes with nothing between them, so they are split by their command
 * words. LOGIN is accepted as it comes: it is a plain sign-in stand-in. SUBSCRIBE and UNSUBSCRIBE
 * add and remove a numeric instrument id for that connection, until it closes.
 *
 * Four times a second it multicasts, with time-to-live 0, one market picture for every id that
 * some connection subscribes, in Extractor's layout, little-endian. Each id keeps a state that
 * moves on every picture: the last price walks by ticks, each move a trade of random quantity,
 * with open, high, low, volume, trade count and traded value following it, and a five-level book
 * on each side of the last price.
 */

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedServer {

	static final int PICTURE_SIZE = 431;
	static final int TICK = 5;
	static final long PERIOD_MS = 250;

	/** UNSUBSCRIBE is tried before SUBSCRIBE, which it contains. */
	static final Pattern COMMAND = Pattern.compile("LOGOFF\\||LOGIN\\||UNSUBSCRIBE\\||SUBSCRIBE\\|");

	static final List<Set<Long>> subscriptions = new CopyOnWriteArrayList<Set<Long>>();
	static final Map<Long, Instrument> instruments = new HashMap<Long, Instrument>();
	static final Random random = new Random();

	public static void main(String[] args) throws Exception {
		int interactivePort = args.length > 0 ? Integer.parseInt(args[0]) : 15001;
		InetAddress group = InetAddress.getByName(args.length > 1 ? args[1] : "ff01::1:1");
		int broadcastPort = args.length > 2 ? Integer.parseInt(args[2]) : 15002;

		MulticastSocket out = new MulticastSocket();
		out.setTimeToLive(0);
		Thread broadcaster = new Thread(() -> broadcast(out, group, broadcastPort));
		broadcaster.setDaemon(true);
		broadcaster.start();

		ServerSocket server = new ServerSocket(interactivePort);
		System.out.println("FeedServer listening on " + interactivePort + ", pictures to " + group.getHostAddress() + " port " + broadcastPort);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		Set<Long> subscribed = new TreeSet<Long>();
		subscriptions.add(subscribed);
		System.out.println("connected " + socket.getRemoteSocketAddress());
		StringBuilder pending = new StringBuilder();
		byte[] buffer = new byte[4096];
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			int n;
			while ((n = in.read(buffer)) > 0) {
				pending.append(new String(buffer, 0, n, StandardCharsets.US_ASCII));
				// The last command may still be arriving unless nothing more is waiting.
				List<String> commands = split(pending, in.available() == 0);
				for (String command : commands) {
					take(command, subscribed);
				}
			}
		} catch (IOException e) {
			System.out.println("connection failed: " + e);
		} finally {
			subscriptions.remove(subscribed);
			System.out.println("closed " + socket.getRemoteSocketAddress());
		}
	}

	/** Removes the whole commands from pending and returns them. */
	static List<String> split(StringBuilder pending, boolean takeLast) {
		List<String> commands = new ArrayList<String>();
		Matcher m = COMMAND.matcher(pending);
		int start = -1;
		while (m.find()) {
			if (start >= 0) {
				commands.add(pending.substring(start, m.start()));
			}
			start = m.start();
		}
		if (start < 0) {
			return commands;
		}
		if (takeLast) {
			commands.add(pending.substring(start));
			pending.setLength(0);
		} else {
			pending.delete(0, start);
		}
		return commands;
	}

	static void take(String command, Set<Long> subscribed) {
		String[] parts = command.split("\\|");
		System.out.println("command " + command);
		if (parts.length < 2 || !(parts[0].equals("SUBSCRIBE") || parts[0].equals("UNSUBSCRIBE"))) {
			return;
		}
		long id;
		try {
			id = Long.parseLong(parts[1].trim());
		} catch (NumberFormatException e) {
			System.out.println("not an instrument id: " + parts[1]);
			return;
		}
		synchronized (subscribed) {
			if (parts[0].equals("SUBSCRIBE")) {
				subscribed.add(id);
			} else {
				subscribed.remove(id);
			}
		}
	}

	static void broadcast(MulticastSocket out, InetAddress group, int port) {
		while (true) {
			Set<Long> ids = new TreeSet<Long>();
			for (Set<Long> subscribed : subscriptions) {
				synchronized (subscribed) {
					ids.addAll(subscribed);
				}
			}
			for (Long id : ids) {
				Instrument instrument = instruments.computeIfAbsent(id, Instrument::new);
				instrument.trade();
				byte[] picture = instrument.picture();
				try {
					out.send(new DatagramPacket(picture, picture.length, group, port));
				} catch (IOException e) {
					System.out.println("send failed: " + e);
				}
			}
			try {
				Thread.sleep(PERIOD_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** One instrument's market; prices are in paise, so 78095 is 780.95. */
	static class Instrument {
		final long id;
		final long closePrice;
		long lastPrice, lastQuantity, lastTime, openPrice, highPrice, lowPrice;
		long highestEver, lowestEver, volume, trades, openInterest;
		double tradedValue;
		final long[][] bids = new long[5][3];
		final long[][] asks = new long[5][3];

		Instrument(long id) {
			this.id = id;
			closePrice = (1000 + random.nextInt(9000)) * TICK;
			lastPrice = closePrice;
			highestEver = closePrice;
			lowestEver = closePrice;
			openInterest = 1000 + random.nextInt(9000);
		}

		/** One trade one or two ticks up or down, and a new book around its price. */
		void trade() {
			long move = (1 + random.nextInt(2)) * TICK;
			lastPrice = Math.max(TICK, random.nextBoolean() ? lastPrice + move : lastPrice - move);
			lastQuantity = 1 + random.nextInt(100);
			lastTime = System.currentTimeMillis() / 1000;
			if (trades == 0) {
				openPrice = lastPrice;
				highPrice = lastPrice;
				lowPrice = lastPrice;
			}
			highPrice = Math.max(highPrice, lastPrice);
			lowPrice = Math.min(lowPrice, lastPrice);
			highestEver = Math.max(highestEver, lastPrice);
			lowestEver = Math.min(lowestEver, lastPrice);
			volume += lastQuantity;
			trades++;
			tradedValue += (double) lastPrice * lastQuantity;
			openInterest += random.nextInt(21) - 10;
			for (int i = 0; i < 5; i++) {
				level(bids[i], lastPrice - (i + 1) * TICK);
				level(asks[i], lastPrice + (i + 1) * TICK);
			}
		}

		static void level(long[] level, long price) {
			level[0] = 1 + random.nextInt(500);
			level[1] = Math.max(0, price);
			level[2] = 1 + random.nextInt(10);
		}

		/** The picture in Extractor's layout. */
		byte[] picture() {
			ByteBuffer b = ByteBuffer.allocate(PICTURE_SIZE).order(ByteOrder.LITTLE_ENDIAN);
			b.putChar('0').putChar('0');
			b.putLong(lastTime).putShort((short) 1).putShort((short) 0).putChar(' ').putChar(' ');
			b.putShort((short) PICTURE_SIZE).putShort((short) 0);
			b.put((byte) 0).putLong(id).putChar(' ').putChar('N');
			b.putLong(volume).putLong(Math.round(tradedValue / volume));
			double buyQuantity = putBook(b, bids);
			double sellQuantity = putBook(b, asks);
			b.putLong(lastPrice).putLong(lastQuantity).putLong(lastTime);
			b.putDouble(buyQuantity).putDouble(sellQuantity);
			b.putChar(' ').putChar(' ');
			b.putLong(closePrice).putLong(openPrice).putLong(highPrice).putLong(lowPrice);
			b.putShort((short) 0).putLong(openInterest);
			b.putLong(trades).putLong(highestEver).putLong(lowestEver).putDouble(tradedValue);
			return b.array();
		}

		/** Writes five levels and returns their total quantity. */
		static double putBook(ByteBuffer b, long[][] book) {
			double total = 0;
			for (long[] level : book) {
				b.putLong(level[0]).putLong(level[1]).putLong(level[2]).putShort((short) 0);
				total += level[0];
			}
			return total;
		}
	}
}
