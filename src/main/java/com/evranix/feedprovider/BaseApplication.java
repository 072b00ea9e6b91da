/*
 * Owns one market data provider. On first initialization it creates a DummyMarketDataProvider,
 * registers itself as that provider's observer and starts the provider's reader and writer
 * threads. stopFeed later asks the same provider to end its loops. Callers can instead inject a
 * provider through the setter; initialization then neither attaches nor starts it. The class also
 * converts yyyyMMdd strings to XMLGregorianCalendar and passes prices through to
 * RandomMarketPrice.
 */
package com.evranix.feedprovider;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class BaseApplication implements Observer<MarketDataProvider, String> {

	public MarketDataProvider marketDataProvider;
	private static String DATE_FORMAT = "yyyyMMdd";

	private final boolean alwaysFillLimitOrders = true;

	private long maxDelay = 1000;

	private RandomMarketPrice rmp = new RandomMarketPrice();

	public long getMaxDelay() {
		return maxDelay;
	}

	public void setMaxDelay(long maxDelay) {
		this.maxDelay = maxDelay;
	}

	/**
	 * Failures from initialization are printed and swallowed, so a caller cannot tell from this
	 * method whether the feed started.
	 */
	public void intializaFeed() {
		try {
			initializeMarketDataProvider();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void stopFeed() {
		try {
			// A provider that is not a DummyMarketDataProvider makes the cast throw
			// ClassCastException, which the catch below prints.
			if (marketDataProvider != null) {
				((DummyMarketDataProvider) marketDataProvider).stopFeed();
			} else {
				System.out.println("Ignoring "
						+ " since provider is already defined.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Initializes the market data provider if none is set yet, attaches this
	 * application as observer and starts the feed.
	 *
	 * @throws IOException
	 */
	private final void initializeMarketDataProvider() throws IOException {

		System.out.println("initializeMarketDataProvider");
		System.out.println("marketDataProvider: " + marketDataProvider);
		if (marketDataProvider == null) {
			System.out.println("marketDataProvider == null");
			marketDataProvider = new DummyMarketDataProvider();
			System.out.println("marketDataProvider: " + marketDataProvider);

				((DummyMarketDataProvider) marketDataProvider).attach(this);
				((DummyMarketDataProvider) marketDataProvider).start();
		} else {
			System.out.println("Ignoring "
					+ " since provider is already defined.");
		}
	}



	public double getRandomMarketPrice(double price) {
		return rmp.getMarketPrice(price);
	}

	/**
	 * @param marketDataProvider
	 *            the marketDataProvider to set
	 *
	 */
	public void setMarketDataProvider(MarketDataProvider marketDataProvider) {
		this.marketDataProvider = marketDataProvider;
	}

	/**
	 * @return the marketDataProvider
	 */
	public MarketDataProvider getMarketDataProvider() {
		return marketDataProvider;
	}

	/**
	 * Left empty, so notifications reaching this instance trigger nothing unless a subclass
	 * overrides it.
	 */
	@Override
	public void update(MarketDataProvider subject, String arg) {

	}

  public XMLGregorianCalendar createDate(String date) {

		DatatypeFactory factory;
		GregorianCalendar gregorianCalendar;
		Date dt;
      XMLGregorianCalendar inputDate = null;
      // A new formatter is built per call because SimpleDateFormat is not thread-safe. A string
      // that fails to parse leaves inputDate null, and null is returned.
      SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);

		try {
			dt = formatter.parse(date);
			gregorianCalendar = new GregorianCalendar();
			gregorianCalendar.setTime(dt);
			factory = DatatypeFactory.newInstance();
			inputDate = factory.newXMLGregorianCalendar(gregorianCalendar);

		} catch (ParseException e) {
			e.printStackTrace();
		} catch (DatatypeConfigurationException e) {
			e.printStackTrace();
		}


      return inputDate;
	}
}
