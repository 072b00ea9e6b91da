/*
 * Callback that LTPEvent invokes with the market-data subject and symbol on every fired event.
 */
package com.evranix.feedprovider;

public interface ILTPListner {
    void ltpReceived(MarketDataProvider subject, String symbol);
}
