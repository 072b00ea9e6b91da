/*
 * Subscribes each argument id for one fixed user through an Executor that calls back onFeed, and
 * counts every call in one atomic counter, the only state that onFeed and main share. main polls
 * that counter: it waits for six feeds, unsubscribes the first id, waits for four more, then stops
 * the executor and exits with status 0 only if at least one feed came.
 */
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.evranix.feedprovider.Executor;
import com.evranix.feedprovider.FeedService;
import com.evranix.feedprovider.MCXMarketPicture;
import com.evranix.feedprovider.MarketDataProvider;

/**
 * A host of the library: subscribes the instrument ids given as arguments for one user, prints
 * each feed, unsubscribes the first id after a few feeds, then stops the feed.
 */
public class FeedExample implements FeedService {

	private final AtomicInteger feeds = new AtomicInteger();

	@Override
	public void onFeed(MarketDataProvider subject, String symbol) {
		List<MCXMarketPicture.OrderByPrice> bids = subject.getBid(symbol);
		List<MCXMarketPicture.OrderByPrice> asks = subject.getAsk(symbol);
		System.out.println("FEED " + symbol + " last " + subject.getLastTradePrice(symbol)
				+ " bid " + bids.get(0).orderPrice + " ask " + asks.get(0).orderPrice
				+ " volume " + subject.getVolume(symbol));
		feeds.incrementAndGet();
	}

	/**
	 * Polls every 50 ms until count feeds have come or 30 seconds pass, and does not report which
	 * of the two ended the wait.
	 */
	private void awaitFeeds(int count) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		while (feeds.get() < count && System.nanoTime() < end) {
			Thread.sleep(50);
		}
	}

	public static void main(String[] args) throws Exception {
		String user = "example-user";
		FeedExample example = new FeedExample();
		Executor executor = new Executor();
		executor.start(example);
		for (String id : args) {
			executor.subscribe(id, user);
		}

		example.awaitFeeds(6);
		System.out.println("unsubscribe " + args[0]);
		executor.unSubscribe(args[0], user);
		// The target is relative, so it waits for four feeds after the unsubscribe: with 7 counted
		// it waits until 11.
		example.awaitFeeds(example.feeds.get() + 4);

		executor.stop();
		System.out.println(example.feeds.get() + " feeds");
		System.exit(example.feeds.get() > 0 ? 0 : 1);
	}
}
