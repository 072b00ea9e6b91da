/*
 * Receives the market-data subject and symbol that FeedProvider forwards for followed symbols.
 */
package com.evranix.feedprovider;

public interface FeedService {

    void onFeed(MarketDataProvider subject, String feed);
}
