/*
 * Runs Executor, and separately BaseApplication and FeedServerReader, against the FeedServer
 * program started as a child process; FeedServer multicasts a picture four times a second for each
 * subscribed id and prints each command it reads. Recorder counts feeds per symbol and runs check
 * on each picture. Tests wait on those counts with deadlines; where they must show that feeds
 * stopped, they sample a count, sleep and compare. Executor's static maps and lock outlive a test,
 * so each test uses its own users and ids.
 */
package com.evranix.feedprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The live feed through Executor, against the stand-in feed server run as a child process. Each
 * test has its own users and instrument ids, since Executor's user maps are shared.
 */
public class LiveFeedTest {

	/** Counts the feeds per symbol and checks that what the provider tells of each agrees. */
	static class Recorder implements FeedService {
		/**
		 * computeIfAbsent on the concurrent map makes the first feeds of a symbol share one
		 * counter.
		 */
		final Map<String, AtomicInteger> feeds = new ConcurrentHashMap<String, AtomicInteger>();
		/**
		 * Disagreements are collected here and asserted later by the test method, instead of being
		 * thrown from onFeed.
		 */
		final List<String> problems = new CopyOnWriteArrayList<String>();
		/**
		 * Holds the provider from the latest feed, so a test can query ids directly; it is
		 * volatile so the test thread sees it.
		 */
		volatile MarketDataProvider provider;

		@Override
		public void onFeed(MarketDataProvider subject, String symbol) {
			provider = subject;
			String problem = check(subject, symbol);
			if (problem != null) {
				problems.add(symbol + ": " + problem);
			}
			feeds.computeIfAbsent(symbol, s -> new AtomicInteger()).incrementAndGet();
		}

		int count(String symbol) {
			AtomicInteger count = feeds.get(symbol);
			return count == null ? 0 : count.get();
		}

		/**
		 * Returns true once count feeds of symbol have come, and false if 30 seconds pass first.
		 */
		boolean await(String symbol, int count) throws InterruptedException {
			long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
			while (count(symbol) < count && System.nanoTime() < end) {
				Thread.sleep(20);
			}
			return count(symbol) >= count;
		}
	}

	/**
	 * Returns null when the picture agrees with itself; otherwise it returns a description of all
	 * the values it checked.
	 */
	static String check(MarketDataProvider p, String symbol) {
		List<MCXMarketPicture.OrderByPrice> bids = p.getBid(symbol);
		List<MCXMarketPicture.OrderByPrice> asks = p.getAsk(symbol);
		if (bids.size() != 5 || asks.size() != 5) {
			return "depth " + bids.size() + "/" + asks.size();
		}
		// bestAsk starts at Long.MAX_VALUE and bestBid at 0, so the first level always replaces
		// both.
		long buyQuantity = 0, sellQuantity = 0, bestBid = 0, bestAsk = Long.MAX_VALUE;
		for (int i = 0; i < 5; i++) {
			buyQuantity += bids.get(i).quantity;
			sellQuantity += asks.get(i).quantity;
			bestBid = Math.max(bestBid, bids.get(i).orderPrice);
			bestAsk = Math.min(bestAsk, asks.get(i).orderPrice);
		}
		double last = p.getLastTradePrice(symbol);
		long now = System.currentTimeMillis() / 1000;
		// FeedServer puts its books one to five ticks from the last price, so with last 78095 the
		// best bid is 78090 and the best ask 78100, and last lies strictly between them. The trade
		// time is in seconds, as FeedServer sends it. Each side's total must equal its five level
		// quantities summed.
		boolean agree = bestBid < last && last < bestAsk
				&& p.getLowPrice(symbol) <= last && last <= p.getHighPrice(symbol)
				&& p.getLowPrice(symbol) <= p.getOpenPrice(symbol) && p.getOpenPrice(symbol) <= p.getHighPrice(symbol)
				&& p.getClosePrice(symbol) > 0 && p.getVolume(symbol) > 0
				&& Math.abs(p.getLastTradeTime(symbol) - now) < 60
				&& p.getTotalBuyQuantity(symbol) == buyQuantity && p.getTotalSellQuantity(symbol) == sellQuantity;
		return agree ? null : "bids " + bids + " asks " + asks + " last " + last + " time " + p.getLastTradeTime(symbol)
				+ " open/high/low/close " + p.getOpenPrice(symbol) + "/" + p.getHighPrice(symbol) + "/" + p.getLowPrice(symbol)
				+ "/" + p.getClosePrice(symbol) + " volume " + p.getVolume(symbol)
				+ " buy/sell " + p.getTotalBuyQuantity(symbol) + "/" + p.getTotalSellQuantity(symbol);
	}

	/** As Executor.start does; BaseApplication and FeedServerReader on their own read these. */
	@BeforeClass
	public static void loadSettings() throws Exception {
		// Loads feed.properties into Executor's shared properties once for the whole class.
		Executor.properties.load(new FileInputStream("feed.properties"));
	}

	static Executor start(FeedService service) {
		Executor executor = new Executor();
		executor.start(service);
		return executor;
	}

	@Test
	public void feedsEverySubscribedIdWithAPictureThatAgreesWithItself() throws Exception {
		Recorder recorder = new Recorder();
		try (ChildProcess server = ChildProcess.feedServer()) {
			Executor executor = start(recorder);
			try {
				executor.subscribe("301", "alice");
				executor.subscribe("302", "alice");
				assertTrue(recorder.await("301", 3));
				assertTrue(recorder.await("302", 3));
				// Comparing with an empty list makes a failure print every problem found.
				assertEquals(new ArrayList<String>(), recorder.problems);
				// An id with no picture yet reads 0, as the other prices do.
				assertEquals(0, recorder.provider.getHighPrice("309"));
				assertEquals(0, recorder.provider.getLowPrice("309"));
			} finally {
				executor.stop();
			}
		}
	}

	@Test
	public void unSubscribeStopsOnlyThatIdForThatUser() throws Exception {
		Recorder recorder = new Recorder();
		try (ChildProcess server = ChildProcess.feedServer()) {
			Executor executor = start(recorder);
			try {
				executor.subscribe("311", "bob");
				executor.subscribe("312", "bob");
				assertTrue(recorder.await("311", 1));
				assertTrue(recorder.await("312", 1));

				executor.unSubscribe("311", "bob");
				// Lets pictures already under way land before sampling. After another second, 311
				// must not have grown while 312 has.
				Thread.sleep(300);
				int stopped = recorder.count("311");
				int other = recorder.count("312");
				Thread.sleep(1000);
				assertEquals(stopped, recorder.count("311"));
				assertTrue(recorder.count("312") > other);

				// unSubscribe waits for the lock that subscribe and the feed's walk hold.
				Thread unSubscriber = new Thread(() -> executor.unSubscribe("312", "bob"));
				// Holding whoList here blocks the unsubscriber, so after 300 ms bob still has 312;
				// once the lock is released, the unsubscriber finishes within 5 s.
				synchronized (Executor.whoList) {
					unSubscriber.start();
					unSubscriber.join(300);
					assertTrue(Executor.userToSymbolMap.get("bob").contains("312"));
				}
				unSubscriber.join(5000);
				assertFalse(Executor.userToSymbolMap.get("bob").contains("312"));
			} finally {
				executor.stop();
			}
		}
	}

	@Test
	public void lastUserLeavingAnIdUnsubscribesUpstreamAndDropsItsBook() throws Exception {
		AtomicInteger unsubscribed = new AtomicInteger();
		// On its first feed, this recorder calls unsubscribe for carol on the provider.
		Recorder recorder = new Recorder() {
			@Override
			public void onFeed(MarketDataProvider subject, String symbol) {
				super.onFeed(subject, symbol);
				// Right after a picture, so that the next one comes after UNSUBSCRIBE is sent.
				if (unsubscribed.getAndIncrement() == 0) {
					((DummyMarketDataProvider) subject).unsubscribe(Who.newInstance("carol"));
				}
			}
		};
		try (ChildProcess server = ChildProcess.feedServer()) {
			Executor executor = start(recorder);
			try {
				executor.subscribe("321", "carol");
				// FeedServer prints each command it reads, so this line shows UNSUBSCRIBE went
				// upstream.
				assertNotNull(server.awaitLine("command UNSUBSCRIBE|321", 30));
				Thread.sleep(500);
				int feeds = recorder.count("321");
				Thread.sleep(1000);
				assertEquals(feeds, recorder.count("321"));
				// The book of 321 has been dropped, so its bid list reads null.
				assertNull(recorder.provider.getBid("321"));
			} finally {
				executor.stop();
			}
		}
	}

	@Test
	public void stopEndsTheFeedThreads() throws Exception {
		Recorder recorder = new Recorder();
		try (ChildProcess server = ChildProcess.feedServer()) {
			// Threads alive before start are excluded. The new ones with default Thread- names are
			// taken as the feed threads, and two are expected.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			Executor executor = start(recorder);
			executor.subscribe("331", "dave");
			assertTrue(recorder.await("331", 1));
			List<Thread> feedThreads = new ArrayList<Thread>();
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
					feedThreads.add(thread);
				}
			}
			assertEquals(2, feedThreads.size());

			executor.stop();
			// Each feed thread must end within 5 s of stop.
			for (Thread thread : feedThreads) {
				thread.join(5000);
				assertFalse(thread.isAlive());
			}
		}
	}

	@Test
	public void baseApplicationRunsTheProviderOnItsOwn() throws Exception {
		BaseApplication application = new BaseApplication();
		CountDownLatch updated = new CountDownLatch(1);
		try (ChildProcess server = ChildProcess.feedServer()) {
			application.intializaFeed();
			DummyMarketDataProvider provider = (DummyMarketDataProvider) application.getMarketDataProvider();
			try {
				provider.attach((subject, symbol) -> {
					if (symbol.equals("371")) {
						updated.countDown();
					}
				});
				// The first subscriber of 371 gets true; a second user of the same id gets false.
				assertTrue(provider.subscribe(371, Who.newInstance("ian")));
				assertFalse(provider.subscribe(371, Who.newInstance("jane")));
				assertNotNull(server.awaitLine("command SUBSCRIBE|371", 30));
				assertTrue(provider.unsubscribe("371", Who.newInstance("ian")));
				assertTrue(provider.unsubscribe(Who.newInstance("ian")));
				assertTrue(updated.await(30, TimeUnit.SECONDS));
				// jane still holds 371, so its book stays after ian leaves.
				assertNotNull(provider.getBid("371"));

				provider.unsubscribe(Who.newInstance("jane"));
				// jane was the last user of 371, so UNSUBSCRIBE must reach the server.
				assertNotNull(server.awaitLine("command UNSUBSCRIBE|371", 30));
			} finally {
				application.stopFeed();
			}
		}
	}

	@Test
	public void readJoinsTheTextDatagramsOfTheBroadcastGroup() throws Exception {
		FeedServerReader reader = new FeedServerReader();
		try (MulticastSocket sender = new MulticastSocket()) {
			// Time-to-live 0 keeps the datagrams on this host.
			sender.setTimeToLive(0);
			InetAddress group = InetAddress.getByName(ExecutorOptions.INSTANCE.READER_HOSTNAME);
			byte[] full = "x".repeat(1024).getBytes();
			sender.send(new DatagramPacket(full, full.length, group, ExecutorOptions.INSTANCE.READER_PORT_NUMBER));
			sender.send(new DatagramPacket("|101|end".getBytes(), 8, group, ExecutorOptions.INSTANCE.READER_PORT_NUMBER));
			// A full 1024-byte datagram followed by an 8-byte one must come back as one string.
			assertEquals("x".repeat(1024) + "|101|end", reader.read());
		} finally {
			reader.close();
		}
	}

	@Test
	public void subscribeAndStopBeforeStartDoNothing() {
		Executor executor = new Executor();
		executor.subscribe("341", "erin");
		executor.stop();
		// Before start, subscribe records no user.
		assertFalse(Executor.userToSymbolMap.containsKey("erin"));
	}

	@Test
	public void feedRunsAgainAfterAStop() throws Exception {
		Recorder recorder = new Recorder();
		try (ChildProcess server = ChildProcess.feedServer()) {
			// A start that is stopped at once must not keep the next start from feeding.
			start(recorder).stop();
			Executor executor = start(recorder);
			try {
				executor.subscribe("351", "frank");
				assertTrue(recorder.await("351", 1));
			} finally {
				executor.stop();
			}
		}
	}

	@Test
	public void writerReconnectsAndReplaysWhenTheServerComesUp() throws Exception {
		Recorder recorder = new Recorder();
		// The executor is started and subscribed before any server runs. The feed that arrives
		// once the server starts shows the subscription was sent again on reconnect.
		Executor executor = start(recorder);
		try {
			executor.subscribe("361", "grace");
			Thread.sleep(500);
			try (ChildProcess server = ChildProcess.feedServer()) {
				assertTrue(recorder.await("361", 1));
			}
		} finally {
			executor.stop();
		}
	}
}
