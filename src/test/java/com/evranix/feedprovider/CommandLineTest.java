/*
 * Runs Executor.main in this JVM with System.out captured, and RandomMarketPrice as a separate
 * java process on the same class path, then checks what each prints.
 */
package com.evranix.feedprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The two command-line programs, run as the README runs them. */
public class CommandLineTest {

	@Test
	public void executorMainVerifiesThenTakesKeyValueOverrides() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Printed text goes to the byte stream, and the finally block restores System.out even
		// when main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			Executor.main(new String[] { "interactive_id=127.0.0.1", "broadcast_id=ff01::2:2", "interactive_port=16001",
					"broadcast_port=16002" });
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().startsWith("Verify...OK"));
		// Each short key given on the command line is expected under its data_provider_ name, e.g.
		// interactive_id as data_provider_interactive_id.
		assertEquals("127.0.0.1", Executor.getProperties().getProperty("data_provider_interactive_id"));
		assertEquals("ff01::2:2", Executor.getProperties().getProperty("data_provider_broadcast_id"));
		assertEquals("16001", Executor.getProperties().getProperty("data_provider_interactive_port"));
		assertEquals("16002", Executor.getProperties().getProperty("data_provider_broadcast_port"));
	}

	@Test
	public void randomMarketPriceMainPrintsAWalkAroundItsStartPrice() throws Exception {
		try (ChildProcess program = new ChildProcess("-cp", System.getProperty("java.class.path"),
				"com.evranix.feedprovider.RandomMarketPrice")) {
			String line = program.awaitLine("Mytestprice ::::", 30);
			assertNotNull(program.lines.toString(), line);
			// The value follows the 16-character prefix. A move of one or two 0.05 ticks from
			// 780.95, e.g. to 781.05, gives 0.10 / 0.05 = 2 ticks.
			double ticks = Math.abs(Double.parseDouble(line.substring(16)) - 780.95) / 0.05;
			assertTrue(line, Math.abs(ticks - 1) < 1e-6 || Math.abs(ticks - 2) < 1e-6);
		}
	}
}
