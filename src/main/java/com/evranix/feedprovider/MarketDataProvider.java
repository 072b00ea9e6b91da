/*
 * Per-security market-data queries keyed by security id: bid and ask levels as OrderByPrice lists,
 * last trade price and time, volume, total buy and sell quantities, and open, high, low and close
 * prices.
 */
package com.evranix.feedprovider;

import java.util.List;

public interface MarketDataProvider {

    public List<MCXMarketPicture.OrderByPrice> getBid(String securityId);

    public List<MCXMarketPicture.OrderByPrice> getAsk(String securityId);

    public double getLastTradePrice(String securityId);

    public long getLastTradeTime(String securityId);

    public long getVolume(String securityId);

    public double getTotalBuyQuantity(String securityId);

    public double getTotalSellQuantity(String securityId);

    public long getOpenPrice(String securityId);

    public long getHighPrice(String securityId);

    public long getLowPrice(String securityId);

    public long getClosePrice(String securityId);

}
