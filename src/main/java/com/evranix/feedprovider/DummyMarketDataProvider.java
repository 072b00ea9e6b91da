/*
 * Keeps the latest market picture for each subscribed instrument, fed by two background threads
 * that start() launches. subscribe and unsubscribe record which Who watches each symbol and pass
 * new or dropped symbols to the writer loop through bounded queues. The writer loop sends them
 * over a FeedServerWriter and keeps its own list so it can subscribe again after reconnecting. The
 * reader loop pulls MCXMarketPicture records from a FeedServerReader, stores their fields in
 * per-symbol concurrent maps keyed by the instrument id as decimal text, and notifies observers
 * with that symbol. The getters read those maps and return 0 or null for a symbol with no data
 * yet.
 */
package com.evranix.feedprovider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class DummyMarketDataProvider extends
		Subject<MarketDataProvider, String> implements MarketDataProvider {
	private static Logger log = Logger.getLogger(DummyMarketDataProvider.class);
	/**
	 * Per instance, so stopFeed ends only this provider's loops; providers created later run.
	 */
	private volatile boolean shouldStopThread = false;

	/**
	 * Symbols that subscribe queued for the feed; unsubscribe(Who) drops a symbol once no watcher
	 * remains. Only the synchronized subscribe and unsubscribe methods touch it.
	 */
	private final List<String> symbols = new ArrayList<String>();
	/**
	 * Maps each symbol to its watchers; a plain HashMap, changed only inside the synchronized
	 * subscribe and unsubscribe methods.
	 */
	private final Map<String, List<Who>> symbolToWhos = new HashMap<String, List<Who>>();

	/**
	 * Written by the reader thread and read through the getters by other threads, hence concurrent
	 * maps; each put replaces the whole array for a symbol.
	 */
	private final Map<String, MCXMarketPicture.OrderByPrice[]> symbolToBids = new ConcurrentHashMap<String, MCXMarketPicture.OrderByPrice[]>();
	private final Map<String, MCXMarketPicture.OrderByPrice[]> symbolToAsks = new ConcurrentHashMap<String, MCXMarketPicture.OrderByPrice []>();

	private final Map<String, Double> symbolToLTP = new ConcurrentHashMap<String, Double>();
	private final Map<String, Long> symbolToHigh = new ConcurrentHashMap<String, Long>();
	private final Map<String, Long> symbolToLow = new ConcurrentHashMap<String, Long>();
	private final Map<String, Long> symbolToClosePrice = new ConcurrentHashMap<String, Long>();
	private final Map<String, Long> symbolToVolume = new ConcurrentHashMap<String, Long>();
	private final Map<String, Double> symbolToBuyQty = new ConcurrentHashMap<String, Double>();
	private final Map<String, Double> symbolToSellQty = new ConcurrentHashMap<String, Double>();
	private final Map<String, Long> symbolToOpenPrice = new ConcurrentHashMap<String, Long>();
	private final Map<String, Long> symbolToLTT = new ConcurrentHashMap<String, Long>();

	/**
	 * Both runnables are built along with the provider, so their constructors already try to
	 * connect; a failure leaves the connection field null and the run loop retries.
	 */
	private final FeedServerWriterRunnable feedServerWriterRunnable = new FeedServerWriterRunnable();
	private final FeedServerReaderRunnable feedServerReaderRunnable = new FeedServerReaderRunnable();

	private Thread writerThread = null;
	private Thread readerThread = null;

	public DummyMarketDataProvider() {
		System.out.println("DummyMarketDataProvider");
	}

	private class FeedServerReaderRunnable implements Runnable {
		private FeedServerReader feedServerReader = null;

		public FeedServerReaderRunnable() {
			if (feedServerReader == null) {
				try {
					feedServerReader = new FeedServerReader();
				} catch (Exception ex) {
					log.error(ex);
					feedServerReader = null;
				}
			}
		}

		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted() && !shouldStopThread) {
				// A null reader means the last connect failed or the last read returned nothing; a
				// new one is made before the read, with no pause between attempts.
				if (feedServerReader == null) {
					try {
						feedServerReader = new FeedServerReader();
					} catch (Exception ex) {
						log.error(ex);
						feedServerReader = null;
						continue;
					}
				}

				MCXMarketPicture result = feedServerReader.readMarketPicture();

				// A null picture is handled as a lost connection: the reader is closed and dropped
				// so the next pass reconnects.
				if (result == null) {
					System.out.println("Nothing to Read");
					feedServerReader.close();
					feedServerReader = null;
					continue;
				}

				// The key is the instrument identifier in decimal, e.g. 12345 becomes "12345", the
				// same text subscribe(int, Who) builds with Integer.toString.
				String symbol = Long.toString(result.instrumentIdentifier);

				MCXMarketPicture.OrderByPrice[] ask = Utils.getAsk(result);
				MCXMarketPicture.OrderByPrice[] bid = Utils.getBid(result);

				// A picture with an empty ask or bid side is skipped entirely, so that symbol
				// keeps its last stored values and no notification goes out.
				if (symbol == null || ask.length == 0 || bid.length == 0) {
					System.out.println("Invalid respond from JavaProxyServer : " + result);
					continue;
				}

				// All fields are stored before notify, so an observer calling the getters sees
				// this picture; the separate puts are not atomic as a group.
				symbolToAsks.put(symbol, ask);
				symbolToBids.put(symbol, bid);
				symbolToLTP.put(symbol, (double) result.lastTradedPrice);
				symbolToLTT.put(symbol, result.lastTradeTime);
				symbolToHigh.put(symbol, result.highPrice);
				symbolToLow.put(symbol, result.lowPrice);
				symbolToClosePrice.put(symbol,result.closePrice);
				symbolToVolume.put(symbol, result.totalQuantity);
				symbolToBuyQty.put(symbol, result.totalBuyQuantity);
				symbolToSellQty.put(symbol, result.totalSellQuantity);
				symbolToOpenPrice.put(symbol, result.openPrice);

				// Runs on the reader thread, so observers are called from that thread.
				DummyMarketDataProvider.this.notify(DummyMarketDataProvider.this, symbol);
			}
		}
	}

	private class FeedServerWriterRunnable implements Runnable {
		private FeedServerWriter feedServerWriter = null;

		/**
		 * Each queue holds up to 1024 pending symbols; add throws IllegalStateException when a
		 * queue is full.
		 */
		private BlockingQueue<String> subscribeQueue = new ArrayBlockingQueue<String>(1024);
		private BlockingQueue<String> unsubscribeQueue = new ArrayBlockingQueue<String>(1024);

		public FeedServerWriterRunnable() {
			if (feedServerWriter == null) {
				try {
					feedServerWriter = new FeedServerWriter();
				} catch (Exception ex) {
					log.error(ex);
					feedServerWriter = null;
				}
			}
		}

		/**
		 * Returns false if the symbol is already waiting in the queue, so a repeat request before
		 * the writer polls it is dropped; a symbol already sent can be queued again.
		 */
		public boolean subscribe(String symbol) {
			if (subscribeQueue.contains(symbol)) {
				return false;
			}

			return subscribeQueue.add(symbol);
		}

		/**
		 * Same duplicate check as subscribe, applied to the unsubscribe queue.
		 */
		public boolean unsubscribe(String symbol) {
			if (unsubscribeQueue.contains(symbol)) {
				return false;
			}

			return unsubscribeQueue.add(symbol);
		}

		@Override
		public void run() {
			// Store the subscribed symbol so, when communication is failure to
			// JavaProxyServer can be retry.
			List<String> backup = new ArrayList<String>();

			while (!Thread.currentThread().isInterrupted() && !shouldStopThread) {
				// Every pass, a failed connect's retry included, starts with a 100 ms pause.
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					log.error(ex);
					// An interrupt during the sleep ends the loop, which is how stop() halts the
					// writer.
					break;
				}

				if (feedServerWriter == null) {
					try {
						feedServerWriter = new FeedServerWriter();
					} catch (Exception ex) {
						log.error(ex);
						feedServerWriter = null;
						continue;
					}

					// After a reconnect, every symbol sent earlier is subscribed again in order;
					// the first failure closes the new connection and the next pass starts over.
					for (String symbol : backup) {
						log.info("(resume) subscribe " + symbol);
						if (feedServerWriter.subscribe(symbol)) {
							continue;
						}

						log.error("Failed to subscribe to" + symbol);
						feedServerWriter.close();
						feedServerWriter = null;
						break;
					}

					if (feedServerWriter == null) {
						// Retry creating new connection to Proxy Server
						continue;
					}
				}

				// At most one unsubscribe and one subscribe are handled per 100 ms pass, so a
				// burst of 10 subscriptions takes about a second to send.
				String unsubscribed = unsubscribeQueue.poll();
				if (unsubscribed != null) {
					feedServerWriter.unsubscribe(unsubscribed);
					// Removing it from backup keeps a dropped symbol from being subscribed again
					// on reconnect.
					backup.remove(unsubscribed);
					System.out.println("unsubscribe " + unsubscribed);
				}

				String symbol = subscribeQueue.poll();
				if (symbol != null) {
					// The symbol enters backup before sending, so if this send fails it is sent
					// again after reconnecting.
					backup.add(symbol);
					System.out.println("subscribe " + symbol);
					if (!feedServerWriter.subscribe(symbol)) {
						System.out.println("Failed to Subscribe to " + symbol);
						feedServerWriter.close();
						feedServerWriter = null;
					}
				}
			}
		}
	}

	public void start() {
		writerThread = new Thread(feedServerWriterRunnable);
		readerThread = new Thread(feedServerReaderRunnable);

		writerThread.start();
		readerThread.start();
	}

	/**
	 * Assumes start() ran: both thread fields are null until then.
	 */
	public void stop() {
		if (readerThread.isAlive()) {
			readerThread.interrupt();
		}

		if (writerThread.isAlive()) {
			writerThread.interrupt();
		}
	}

  /**
   * Sets the flag both loops check at the top of each pass; the threads finish their current pass
   * and are not interrupted.
   */
  public void stopFeed() {

    log.info("Stopping...");
    shouldStopThread = true;
  }

	/**
	 * Removes who from the symbol's watcher list but keeps the entry and the feed subscription,
	 * even when the list becomes empty; returns true whenever the symbol is known.
	 */
	public synchronized boolean unsubscribe(String symbol, Who who) {
		if (symbolToWhos.containsKey(symbol)) {
			List<Who> whos = symbolToWhos.get(symbol);
			whos.remove(who);
			System.out.println("UnSubscribe to symbol " + symbol);
			symbolToWhos.put(symbol, whos);

			return true;
		}

		return false;
	}

	/**
	 * Symbols left with no watchers are removed from symbolToWhos, queued for unsubscribe and
	 * cleared from symbols and the bid, ask, last price and close maps; the other field maps keep
	 * their values. Always returns true.
	 */
	public synchronized boolean unsubscribe(Who who) {
		// Keys are collected first and removed afterwards, since removing from symbolToWhos while
		// iterating its keySet would throw ConcurrentModificationException.
		List<String> removes = new ArrayList<String>();
		for (String key : symbolToWhos.keySet()) {
			List<Who> whos = symbolToWhos.get(key);

			whos.remove(who);
			if (whos.size() == 0) {
				removes.add(key);
			}
		}

		for (String remove : removes) {
			symbolToWhos.remove(remove);
			feedServerWriterRunnable.unsubscribe(remove);

			symbols.remove(remove);
			symbolToBids.remove(remove);
			symbolToAsks.remove(remove);
			symbolToLTP.remove(remove);
			symbolToClosePrice.remove(remove);
		}

		return true;
	}

	/**
	 * Returns true only when the symbol is new and was queued. Example: the first call for "500"
	 * with watcher A returns true; a later call with B returns false and just records B.
	 */
	public synchronized boolean subscribe(String symbol, Who who) {

		if (!symbolToWhos.containsKey(symbol)) {
			List<Who> whos = new ArrayList<Who>();
			whos.add(who);
			symbolToWhos.put(symbol, whos);

			// The symbol is recorded in symbolToWhos even if queuing fails, so a later call takes
			// the else branch and does not queue it again.
			if (feedServerWriterRunnable.subscribe(symbol) && symbols.add(symbol)) {
				return true;
			}

			return false;
		} else {
			if (!symbolToWhos.get(symbol).contains(who)) {
				symbolToWhos.get(symbol).add(who);
			}
		}

		return false;
	}

	/**
	 * Converts the id to the same decimal key the reader uses, e.g. 500 becomes "500".
	 */
	public synchronized boolean subscribe(int securityID, Who who) {
		String symbol = Integer.toString(securityID);
		return this.subscribe(symbol, who);
	}

	/**
	 * {@inheritDoc }
	 */
	@Override
	public List<MCXMarketPicture.OrderByPrice> getBid(String symbol) {
		// Get bid/buy for symbol.
		MCXMarketPicture.OrderByPrice[] buys = symbolToBids.get(symbol);


		if (buys == null) {
			return null;
		}

		// Arrays.asList wraps the stored array without copying, so the list is fixed-size; the
		// reader swaps in new arrays rather than editing old ones.
		final List<MCXMarketPicture.OrderByPrice> orderByPriceList = Arrays.asList(buys);

		return orderByPriceList;
	}

	@Override
	public long getHighPrice(String symbol) {
		Long highPrice = symbolToHigh.get(symbol);
		if (highPrice == null) {
			return 0l;
		}

		return highPrice;
	}

	@Override
	public long getLowPrice(String symbol) {
		Long lowPrice = symbolToLow.get(symbol);
		if (lowPrice == null) {
			return 0l;
		}

		return lowPrice;
	}

	/**
	 * {@inheritDoc }
	 */
	@Override
	public List<MCXMarketPicture.OrderByPrice> getAsk(String symbol) {
		// Get Sell list for Symbol
		MCXMarketPicture.OrderByPrice[] sells = symbolToAsks.get(symbol);

		if (sells == null) {
			return null;
		}

		final List<MCXMarketPicture.OrderByPrice> orderByPriceList = Arrays.asList(sells);

		return orderByPriceList;
	}

	/**
	 * Orders price levels by ascending orderPrice, e.g. 101.5 sorts after 100.0; equal prices
	 * compare as 0.
	 */
	private class AskBidComparator implements Comparator<MCXMarketPicture.OrderByPrice> {

		public AskBidComparator() {
		}

		@Override
		public int compare(MCXMarketPicture.OrderByPrice o1, MCXMarketPicture.OrderByPrice o2) {
			final double px = o1.orderPrice;
			final double py = o2.orderPrice;

			if (px > py) {
				return 1;
			} else if (px < py) {
				return -1;
			}

			return 0;
		}
	}

	@Override
	public double getLastTradePrice(String symbol) {

		Double ltp = symbolToLTP.get(symbol);

        // A symbol with no picture yet reports 0.0, the same value as a real zero price; the other
        // numeric getters follow the same rule.
        if (ltp == null) {
            return 0.0d;
        }


		return ltp;
	}

	@Override
	public long getLastTradeTime(String symbol) {

		Long ltt = symbolToLTT.get(symbol);

		if (ltt == null) {
			return 0l;
		}


		return ltt;
	}

	@Override
	public long getClosePrice(String symbol) {
		Long closePrice = symbolToClosePrice.get(symbol);
        if (closePrice == null) {
            return 0l;
        }


		return closePrice;
	}

	@Override
	public long getOpenPrice(String symbol) {

		Long openPrice = symbolToOpenPrice.get(symbol);

	      if (openPrice == null) {
	            return 0l;
	        }

		return openPrice;
	}

	@Override
	public double getTotalBuyQuantity(String symbol) {
		Double totalBuyQty = symbolToBuyQty.get(symbol);

              if (totalBuyQty == null) {
                    return 0.0d;
                }

		return totalBuyQty;
	}

	@Override
	public double getTotalSellQuantity(String symbol) {
		Double totalSellQty = symbolToSellQty.get(symbol);

             if (totalSellQty == null) {
                   return 0.0d;
               }

		return totalSellQty;
	}

	@Override
	public long getVolume(String symbol) {
		// Volume is the picture's totalQuantity, stored by the reader loop.
		Long volume = symbolToVolume.get(symbol);

            if (volume == null) {
                  return 0l;
              }

		return volume;
	}

}
