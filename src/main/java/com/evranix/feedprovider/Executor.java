/*
 * Loads feed settings, checks Utils.isExpired, and builds a FeedProvider whose market data
 * provider takes subscribe and unsubscribe requests by security id and user name. start reads
 * feed.properties from a conf folder under a directory found by a shell command, falling back to
 * the JVM's working directory, then calls execute, which creates the application and calls
 * intializaFeed. Beside each provider subscription, a static map shared by all Executors records
 * which ids each user asked for. main runs the expiry check, copies known key=value arguments into
 * the static properties and constructs an Executor.
 */
package com.evranix.feedprovider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Executor {
	/**
	 * Static, so every Executor and setProperties share one Properties object; start loads into
	 * it.
	 */
	public static Properties properties = new Properties();
	private static String propertiesFile = "feed.properties";
	private static String configPath;
	BaseApplication application = null;

	/**
	 * Static and shared by every Executor; subscribe and unSubscribe change the lists under the
	 * whoList lock.
	 */
	public static Map<String, List<String>> userToSymbolMap = Collections.synchronizedMap(new HashMap<String, List<String>>());
	/**
	 * Lists each user once, in first-subscribe order; it is also the lock for changes to the lists
	 * in userToSymbolMap.
	 */
	public static List<String> whoList = Collections.synchronizedList(new ArrayList<String>());
	private static Logger log = Logger.getLogger(DummyMarketDataProvider.class);

	public Executor() {
	}

	public Executor(Properties settings, String exchange) throws IOException {
		Runtime runtime = Runtime.getRuntime();
		// Requests a garbage collection; the arguments are not used.
		runtime.gc();
	}

	public void execute(Properties settings, String exchange, FeedService service) {
		System.out.println("------------execute----------");

		try {
			Runtime runtime = Runtime.getRuntime();
			runtime.gc();

			// Only NumberFormatException is caught here; other exceptions reach the caller, and
			// start catches and logs them.
			application = new FeedProvider(settings, service);
			application.intializaFeed();
			} catch (NumberFormatException e) {
				log.error(e);
			}
      }

	public void stop() {
		try {
			Runtime runtime = Runtime.getRuntime();
			runtime.gc();

		// Before execute has run, stop only prints a message.
		if (application != null) {
			application.stopFeed();
		}else {
			System.out.println("Feed Not Initialised");
		}
		} catch (NumberFormatException e) {
			log.error(e);
		}
		   }

	/**
	 * The provider receives the untrimmed id; the map stores and checks ids trimmed.
	 */
	public void subscribe(String securityID, String who) {
		// Nothing happens before execute builds the application. The cast needs marketDataProvider
		// to be a DummyMarketDataProvider, otherwise ClassCastException is thrown.
		if (application != null) {
		  ((DummyMarketDataProvider) application.marketDataProvider).subscribe(securityID, Who.newInstance(who));

			// The containsKey check and the list update share the whoList lock, so two calls for a
			// new user cannot create two lists.
			synchronized (whoList) {
				if (userToSymbolMap.containsKey(who)) {
					log.error("userToSymbolMap.containsKey(who)");

					// Repeated ids for one user are skipped, so each user's list works as an
					// ordered set.
					if (!userToSymbolMap.get(who).contains(securityID.trim())) {
						userToSymbolMap.get(who).add(securityID.trim());
						log.error("userToSymbolMap: " + userToSymbolMap);
					}
				} else {
					whoList.add(who);
					List<String> tempList = new ArrayList<String>();
					tempList.add(securityID.trim());
					userToSymbolMap.put(who, tempList);
					log.error("ELSE Subscribe userToSymbolMap: " + userToSymbolMap);
				}
			}
		}
	}

	/**
	 * Only edits the user's list and leaves the provider subscription in place; the user stays in
	 * whoList and the map even when the list empties.
	 */
	public void unSubscribe(String securityID, String who) {
		if (application != null) {
		  synchronized (whoList) {
		  if (userToSymbolMap.containsKey(who)) {
			  userToSymbolMap.get(who).remove(securityID.trim());
		  }
		  }
	  }
	}

	public void start(FeedService service) {
		try {
			Runtime runtime = Runtime.getRuntime();
			// Runs cmd /c echo %CD% and keeps the last output line as configPath, the current
			// directory as the Windows command shell reports it.
			Process process = runtime.exec("cmd /c echo %CD%");
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null)
				configPath = line;
			reader.close();

			File confdir = new File(configPath + File.separator + "conf");
			// Creates conf if missing; loading from the new empty folder then fails and falls
			// through to the catch.
			if (!confdir.isDirectory()) {
				boolean success = (new File(configPath + File.separator + "conf")).mkdir();
				if (success)
					System.out.println("Directory: " + configPath + File.separator + "conf" + " created");
			}

			try (FileInputStream in = new FileInputStream(configPath + File.separator + "conf" + File.separator + propertiesFile)) {
				properties.load(in);
			}

		} catch (IOException e) {
			// Any IOException above, including a missing conf/feed.properties or a failed exec,
			// falls back to feed.properties in the JVM's working directory.
			try (FileInputStream in = new FileInputStream("feed.properties")) {
				properties.load(in);
			} catch (Exception ex) {
				log.error(ex);
			}
		}

		try {
			System.out.print("Verify...");
			// An expired check ends the whole JVM with status 0.
			if (Utils.isExpired()) {
				System.out.println("Expired.");
				System.exit(0);
			} else
				System.out.println("OK");

			execute(properties, "NSECM", service);
		} catch (Exception e) {
			log.error(e);
		}
	}

	public static void main(String[] args) throws Exception {
		// Initialize Verifier
		System.out.print("Verify...");
		if (Utils.isExpired()) {
			System.out.println("Expired.");
			System.exit(0);
		} else {
			System.out.println("OK");
		}

		if (args.length > 0) {
			Map<String, String> userInput = inputs(args);

			if (userInput.containsKey("interactive_id")) {
				properties.setProperty("data_provider_interactive_id", userInput.get("interactive_id"));
			}

			if (userInput.containsKey("broadcast_id")) {
				properties.setProperty("data_provider_broadcast_id", userInput.get("broadcast_id"));
			}

			if (userInput.containsKey("interactive_port")) {
				properties.setProperty("data_provider_interactive_port", userInput.get("interactive_port"));
			}

			if (userInput.containsKey("broadcast_port")) {
				properties.setProperty("data_provider_broadcast_port", userInput.get("broadcast_port"));
			}
		}

		new Executor(Executor.properties, "NSECM");
	}

	/**
	 * @return the properties
	 */
	public static Properties getProperties() {
		return properties;
	}

	/**
	 * @param properties
	 *            the properties to set
	 */
	public static void setProperties(Properties properties) {
		Executor.properties = properties;
	}

	/**
	 * Splits each argument on "=": "broadcast_port=9000" gives key broadcast_port and value 9000,
	 * "a=b=c" keeps only b, and an argument without "=" throws ArrayIndexOutOfBoundsException. A
	 * repeated key keeps its last value.
	 */
	private static Map<String, String> inputs(String[] parameterList) {
		Map<String, String> userInputs = new HashMap<String, String>();

		for (String parameter : parameterList) {
			String delimiter = "=";
			String[] temp = parameter.split(delimiter);
			String key = temp[0];
			String value = temp[1];
			userInputs.put(key, value);
		}

		return userInputs;
	}
}
