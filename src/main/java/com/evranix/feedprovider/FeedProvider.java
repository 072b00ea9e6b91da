/*
 * Passes market-data updates on to a FeedService, but only for symbols that a listed user follows.
 * update receives the subject and a symbol, walks Executor.whoList under that list's lock, and
 * calls onFeed once for each user whose entry in Executor.userToSymbolMap contains the trimmed
 * symbol.
 */
package com.evranix.feedprovider;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Properties;

public class FeedProvider extends BaseApplication {

    static boolean flagSqr = true;
    FeedService service = null;
    private Properties settings;
    public boolean isTradingSessionRequestReceived = false;
    public int loginCounter = 0;
    public String loginDealerName;
    int orderCount = 1;
    int filledCount = 0;
    boolean sendTradeConfirmation = true;
    BigDecimal orderprice = BigDecimal.ZERO;

    public boolean isTradingSessionRequestReceived() {
        return isTradingSessionRequestReceived;
    }

    public void setTradingSessionRequestReceived(boolean isTradingSessionRequestReceived) {
        this.isTradingSessionRequestReceived = isTradingSessionRequestReceived;
    }

    public FeedProvider(Properties settings) {
        this.settings = settings;
    }

    /**
     * Only this constructor sets service, which update calls whenever a user matches.
     */
    public FeedProvider(Properties settings, FeedService service) {
        this.settings = settings;
        this.service = service;
        System.out.println("=====FeedProvider======");
    }

    @Override
    public synchronized void update(MarketDataProvider subject, String symbol) {
        // The iterator is used only inside whoList's lock, so code that also synchronizes on
        // whoList cannot change the list mid-walk.
        synchronized (Executor.whoList) {
            Iterator<String> itr = Executor.whoList.iterator();
            while (itr.hasNext()) {
                String who = itr.next();
                if (Executor.userToSymbolMap.containsKey(who)) {
                    // Trimming lets " GOLD " match a stored "GOLD"; if two users follow it, onFeed
                    // is called twice.
                    if (Executor.userToSymbolMap.get(who).contains(symbol.trim())) {
                        this.service.onFeed(subject, symbol);
                    }
                }
            }
        }
    }
}
