/*
 * Holds the writer and reader host names and ports, read once from Executor.properties when
 * INSTANCE is first used. The properties must be loaded by then, and a missing port makes parseInt
 * throw NumberFormatException during initialization.
 */
package com.evranix.feedprovider;

import java.util.Properties;

public enum ExecutorOptions {
  INSTANCE;

  Properties properties = null;
  
  public final String
  WRITER_HOSTNAME,
  READER_HOSTNAME;
  
  public final int
  WRITER_PORT_NUMBER,
  READER_PORT_NUMBER;
  
  private ExecutorOptions() {
    
	properties = Executor.properties;
	
    WRITER_HOSTNAME = properties.getProperty("data_provider_interactive_id");
    READER_HOSTNAME = properties.getProperty("data_provider_broadcast_id");
    
    WRITER_PORT_NUMBER = Integer.parseInt(properties.getProperty("data_provider_interactive_port"));
    READER_PORT_NUMBER = Integer.parseInt(properties.getProperty("data_provider_broadcast_port"));
  }
}
