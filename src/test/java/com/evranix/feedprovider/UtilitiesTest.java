/*
 * Tests the parts callers use on their own: Utils' field readers on pipe-separated text,
 * BaseApplication's date and price helpers, LTPEvent's listener order, and HighSpeedQueue's
 * hand-off. For the queue, setDataFillingOver(true) marks the end, and getNext returns null once
 * the queue is drained.
 */
package com.evranix.feedprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.Test;

/** The utilities that callers use on their own. */
public class UtilitiesTest {

	@Test
	public void utilsReadFieldsOfAPipeSeparatedMessage() {
		// Field i holds "i.5", so each parsed value shows its index, e.g. 17.5 came from field 17.
		String[] fields = new String[55];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = String.valueOf(i) + ".5";
		}
		fields[7] = "SYM";
		String message = String.join("|", fields);

		assertEquals("SYM", Utils.getSymbol(message));
		// Bids are read from fields 17 to 29 in steps of 3, and asks from 38 to 54 in steps of 4.
		assertArrayEquals(new double[] { 17.5, 20.5, 23.5, 26.5, 29.5 }, Utils.getBid(message), 0);
		assertArrayEquals(new double[] { 38.5, 42.5, 46.5, 50.5, 54.5 }, Utils.getAsk(message), 0);

		// Too few fields give a null symbol and empty price arrays, not an exception.
		assertNull(Utils.getSymbol("a|b|c"));
		assertEquals(0, Utils.getBid("a|b|c").length);
		// With 54 fields, index 54 (the last ask) is dropped, so asks come back empty.
		assertEquals(0, Utils.getAsk(String.join("|", Arrays.copyOf(fields, 54))).length);
		// One unparsable level empties that whole side rather than leaving it partial.
		fields[20] = "n/a";
		fields[42] = "n/a";
		assertEquals(0, Utils.getBid(String.join("|", fields)).length);
		assertEquals(0, Utils.getAsk(String.join("|", fields)).length);
	}

	@Test
	public void createDateParsesYearMonthDayAndGivesNullForABadDate() {
		// The text is year, month and day, 2026, 12 and 17. The time comes back as zero, and
		// unparsable text gives null.
		XMLGregorianCalendar date = new BaseApplication().createDate("20261217");
		assertEquals(2026, date.getYear());
		assertEquals(12, date.getMonth());
		assertEquals(17, date.getDay());
		assertEquals(0, date.getHour());
		assertNull(new BaseApplication().createDate("not a date"));
	}

	@Test
	public void ltpEventFiresListenersInTheOrderAdded() {
		List<String> calls = new ArrayList<String>();
		ILTPListner first = (subject, symbol) -> calls.add("first " + symbol);
		ILTPListner second = (subject, symbol) -> calls.add("second " + symbol);
		ILTPListner removed = (subject, symbol) -> calls.add("removed " + symbol);
		LTPEvent event = new LTPEvent();
		event.addIndexPictureListener(first);
		event.addIndexPictureListener(removed);
		event.addIndexPictureListener(second);
		// first is added twice and fires twice. Removing the middle listener keeps the others in
		// the order they were added.
		event.addIndexPictureListener(first);
		event.removeIndexPictureListener(removed);

		event.fireLtpchangeEvent(null, "101");
		assertEquals(Arrays.asList("first 101", "second 101", "first 101"), calls);
	}

	@Test
	public void highSpeedQueueHandsOnEveryElementThenNull() {
		HighSpeedQueue<Integer> queue = new HighSpeedQueue<Integer>(2, 3);
		for (int i = 0; i < 7; i++) {
			queue.add(i);
		}
		// Filling is marked over before any read, so getNext must still hand on all seven elements
		// and then null.
		queue.setDataFillingOver(true);

		List<Integer> read = new ArrayList<Integer>();
		for (Integer next; (next = queue.getNext()) != null;) {
			read.add(next);
		}
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6), read);
		assertNull(queue.getNext());
	}

	/** A consumer that takes every element into read until getNext gives null. */
	static Thread startReader(HighSpeedQueue<Integer> queue, List<Integer> read) {
		Thread reader = new Thread(() -> {
			for (Integer next; (next = queue.getNext()) != null;) {
				read.add(next);
			}
		});
		reader.setDaemon(true);
		reader.start();
		return reader;
	}

	@Test
	public void highSpeedQueueWakesAWaitingReaderWhenFillingEnds() throws Exception {
		HighSpeedQueue<Integer> queue = new HighSpeedQueue<Integer>(2, 3);
		List<Integer> read = Collections.synchronizedList(new ArrayList<Integer>());
		Thread reader = startReader(queue, read);
		for (int i = 0; i < 5; i++) {
			queue.add(i);
		}
		// Gives the reader time to drain all five, so setting filling over must then end a reader
		// that is already past the last element.
		Thread.sleep(300);
		queue.setDataFillingOver(true);

		reader.join(5000);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), read);
		assertTrue(!reader.isAlive());
	}

	@Test
	public void highSpeedQueueTakesEveryElementFromTwoProducers() throws Exception {
		HighSpeedQueue<Integer> queue = new HighSpeedQueue<Integer>(4, 10);
		List<Integer> read = new ArrayList<Integer>();
		Thread reader = startReader(queue, read);
		Thread[] producers = new Thread[2];
		for (int p = 0; p < producers.length; p++) {
			// The ranges 0 to 19999 and 20000 to 39999 are disjoint, so the sorted result equals 0
			// to 39999 only if nothing was lost or repeated.
			int first = p * 20000;
			producers[p] = new Thread(() -> {
				for (int i = first; i < first + 20000; i++) {
					queue.add(i);
				}
			});
			producers[p].setDaemon(true);
			producers[p].start();
		}
		for (Thread producer : producers) {
			producer.join(10000);
		}
		queue.setDataFillingOver(true);
		reader.join(10000);

		Collections.sort(read);
		assertEquals(IntStream.range(0, 40000).boxed().collect(Collectors.toList()), read);
	}

	@Test
	public void randomMarketPriceMovesOneOrTwoTicksRoundedToTwoDecimals() throws Exception {
		// BaseApplication reads its settings from Executor's properties, so feed.properties is
		// loaded first.
		Executor.properties.load(new FileInputStream("feed.properties"));
		BaseApplication application = new BaseApplication();
		for (int i = 0; i < 20; i++) {
			double price = application.getRandomMarketPrice(780.95);
			// Each price must be one or two 0.05 ticks from 780.95; e.g. 780.85 is 2 ticks.
			double ticks = Math.abs(price - 780.95) / 0.05;
			assertTrue(price + "", Math.abs(ticks - 1) < 1e-6 || Math.abs(ticks - 2) < 1e-6);
			// Rounding to cents must leave the price unchanged, so it has at most two decimals.
			assertEquals(Math.round(price * 100) / 100.0, price, 0);
		}
	}
}
