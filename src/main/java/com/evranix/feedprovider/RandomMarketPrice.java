package com.evranix.feedprovider;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public final class RandomMarketPrice {

	private String trendprobability;
	private double ticksize = 0.05;
	private long randomtime = 0;
	private double mytestprice;
	
	
	public double getMytestprice() {
		return mytestprice;
	}

	public void setMytestprice(double mytestprice) {
		this.mytestprice = mytestprice;
	}

	/**
	 * Moves the given price up or down by a random number of ticks and rounds
	 * it to two decimals. The direction ("UPWARD" or "DOWNWARD") is picked at
	 * random and kept until a randomly chosen number of minutes has passed.
	 */
    public double getMarketPrice(double someprice) {
		long systime = System.currentTimeMillis();
		double closeprice = someprice;
		// randomtime starts at 0, so the first call always picks a direction, and trendprobability
		// is set before it is read below. After that, a new direction is picked only once
		// randomtime has passed.
		if ((systime == 0) || (systime >= randomtime)) {
			// For example, a randmTime of 3 keeps the direction for 180000 ms.
			randomtime = System.currentTimeMillis() + randmTime() * 60 * 1000;
			double probability = Math.random();
			// Math.random() is in [0,1), and exactly 0.5 counts as DOWNWARD.
			if (probability > 0.5) {

				trendprobability = "UPWARD";
			} else {

				trendprobability = "DOWNWARD";
			}
		}
		System.out.println("trendprobability  " + trendprobability);

		if (trendprobability.equalsIgnoreCase("UPWARD")) {
			int randnumber_closeprice = rndmNumber(closeprice);
			System.out.println("rndmNumber(closeprice) " + randnumber_closeprice);
			System.out.println("ticksize " + ticksize);
			// rndmNumber returns 1 or 2, so the move is 0.05 or 0.10. For example, 780.95 moved
			// UPWARD by 2 ticks gives 781.05.
			double product = ticksize * randnumber_closeprice;
			System.out.println("product :ticksize * randnumber_closeprice "
					+ product);
			System.out.println("closeprice in if" + closeprice);
			closeprice = closeprice + product;
			System.out
					.println("closeprice in if afterwards" + closeprice);
		} else {
			int randnumber_closeprice = rndmNumber(closeprice);
			System.out.println("rndmNumber(closeprice) " + randnumber_closeprice);
			System.out.println("ticksize " + ticksize);
			double product = ticksize * randnumber_closeprice;
			System.out.println("product :ticksize * randnumber_closeprice "
					+ product);
			System.out.println("closeprice in else" + closeprice);
			closeprice = closeprice - Math.abs(product);
			System.out.println("closeprice in else afterwards"
					+ closeprice);
		}

		System.out.println("CLOSING PRICE with rounding " + roundTwoDecimals(closeprice));
		return roundTwoDecimals(closeprice);
	}

	/**
	 * The formatted text is parsed back with Double.valueOf, so the default locale must use '.' as
	 * its decimal separator. DecimalFormat rounds HALF_EVEN by default.
	 */
	static double roundTwoDecimals(double d) {
		DecimalFormat twoDForm = new DecimalFormat("#.##");
		return Double.valueOf(twoDForm.format(d));
	}

	/**
	 * Always returns 1 or 2, whatever closeprice is. The dprseed property must parse as a number,
	 * or this throws.
	 */
	public int rndmNumber(double closeprice) {
		int randomnumbermin = 1;
		int randomnumbermax = 2;
		double dprseed = Double.parseDouble(Executor.properties
				.getProperty("dprseed"));
		System.out.println("randomnumbermax " + randomnumbermax);
		// (int)(Math.random() * 2) is 0 or 1, so randomNumber ends up as 1 or 2.
		int randomNumber = (int) (Math.random() * ((randomnumbermax - randomnumbermin) + 1));
		randomNumber = randomnumbermin + randomNumber;
		System.out
				.println("my interger random number wid range between 1 and 100 "
						+ randomNumber);
		return randomNumber;
	}

	// Random trend duration in minutes, from 1 to the configured maxtrendtime
	public int randmTime() {
		// maxtrendtime must parse as an integer, or this throws. For example, 5 gives a duration
		// from 1 to 5.
		int maxtrendtime = Integer.parseInt(Executor.properties
				.getProperty("maxtrendtime"));
		int mintrendtime = 1;
		int duration = mintrendtime
				+ (int) (Math.random() * ((maxtrendtime - mintrendtime) + 1));
		System.out
				.println("MY RANDOM DURATION TIME BETWEEN 1 ND 5 IS "
						+ duration);
		return duration;
	}
	
	
	 /**
	  * Each pass starts again from 780.95, so the printed price stays within 0.10 of it instead of
	  * drifting. dprseed and maxtrendtime come from feed.properties in the working directory.
	  */
	 public static void main(String[] args) throws IOException {
		try (FileInputStream in = new FileInputStream("feed.properties")) {
			Executor.properties.load(in);
		}
         double myprice = 780.95;
		RandomMarketPrice rmp = new RandomMarketPrice();
		
		while (true){
			
			rmp.setMytestprice(myprice);
            double price1 = rmp.getMarketPrice(rmp.getMytestprice());
			System.out.println("Mytestprice ::::" + roundTwoDecimals(price1));

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	 }
	
}
