/*
 * Holds one market-picture broadcast for an instrument as public fields and flattens it to a
 * pipe-separated line through getString. getString pulls in the nested header, five buy and five
 * sell price levels and the open-interest block through their own generateData methods, so all of
 * these must be set before it is called. getAsk and getBid return the arrays themselves, not
 * copies, so changes made through them show in the message.
 */
package com.evranix.feedprovider;

public class MCXMarketPicture {

    public char messageSize[];
    public BroadcastMessageHeader broadcastMessageHeader;
    public byte reserved1;
    public long instrumentIdentifier;
    public char reserved2;
    public char indexFlag;
    public long totalQuantity;
    public long averageTradedPrice;
    /**
     * Both arrays start with five null slots. getString calls generateData on indexes 0 to 4, so
     * every slot needs an OrderByPrice or a NullPointerException is thrown.
     */
    public OrderByPrice orderByPriceBuy[] = new OrderByPrice[5];
    public OrderByPrice orderByPriceSell[] = new OrderByPrice[5];
    public long lastTradedPrice;
    public long lastTradedQuantity;
    public long lastTradeTime;
    public double totalBuyQuantity;
    public double totalSellQuantity;
    /**
     * Defaults to two characters, which getString writes as AB unless the array is replaced.
     */
    public char reserved3[] = {
        'A', 'B'
    };
    public long closePrice;
    public long openPrice;
    public long highPrice;
    public long lowPrice;
    public short reserved4;
    public OpenInterestDetails openInterestDetails;
    public long totalTrades;
    public long highestPriceEver;
    public long lowestPriceEver;
    public double totalTradedValue;

    public static class OpenInterestDetails {

        public long currentOpenInterest;

        /**
         * Returns the value with a leading pipe. getString adds its own pipe before it, so the
         * output has two pipes in a row here, e.g. ||120.
         */
        public String generateData() {
            return "|" + currentOpenInterest;
        }
    }

    public static class OrderByPrice {

        public long quantity;
        public long orderPrice;
        public long totalNumberOfOrders;
        public short reserved;

        /**
         * Builds |quantity|orderPrice|totalNumberOfOrders|reserved; quantity 10, price 7805, 3
         * orders and reserved 0 give |10|7805|3|0. trim removes nothing, since the text starts
         * with a pipe.
         */
        public String generateData() {
            StringBuilder data = new StringBuilder();
            data.append("|" + quantity);
            data.append("|" + orderPrice);
            data.append("|" + totalNumberOfOrders);
            data.append("|" + reserved);
            return data.toString().trim();
        }

        @Override
        public String toString() {
            return "orderPrice " + orderPrice + " | quantity " + quantity;
        }

        public long getOrderPrice() {
            return orderPrice;
        }

        public void setOrderPrice(long value) {
            orderPrice = value;
        }

        public long getQuantity() {
            return quantity;
        }

        public void setQuantity(long value) {
            quantity = value;
        }

        public short getReserved() {
            return reserved;
        }

        public void setReserved(short value) {
            reserved = value;
        }

        public long getTotalNumberOfOrders() {
            return totalNumberOfOrders;
        }

        public void setTotalNumberOfOrders(long value) {
            totalNumberOfOrders = value;
        }
    }

    public static class BroadcastMessageHeader {

        public long exchangeTimeStamp;
        public short messageCode;
        public short reserved1;
        public char reserved2[];
        public short messageSize;
        public short reserved3;

        /**
         * Starts without a pipe, so getString's line begins with the timestamp. reserved2 must be
         * non-null, because new String on a null char array throws.
         */
        public String generateData() {
            StringBuilder data = new StringBuilder();
            data.append(exchangeTimeStamp);
            data.append("|" + messageCode);
            data.append("|" + reserved1);
            data.append("|" + new String(reserved2));
            data.append("|" + messageSize);
            data.append("|" + reserved3);
            return data.toString();
        }
    }

    public static class LastTradeInfo {

        public double lasttradquantity;
        public double lasttradprice;
        public double lasttradtime;

        /**
         * Uses the same pipe-led layout as OrderByPrice, with the doubles printed in Java's double
         * form, such as 5.0.
         */
        public String generateData1() {
            StringBuilder data = new StringBuilder();
            data.append("|" + lasttradquantity);
            data.append("|" + lasttradprice);
            data.append("|" + lasttradtime);
            return data.toString().trim();
        }

        @Override
        public String toString() {
            return "lastprice " + lasttradprice + " | lastquantity " + lasttradquantity + " | lasttime " + lasttradtime;
        }
    }

    public static OrderByPrice[] getAsk(MCXMarketPicture message) {
        return message.orderByPriceSell;
    }

    public static OrderByPrice[] getBid(MCXMarketPicture message) {
        return message.orderByPriceBuy;
    }

    /**
     * The order differs from the field declarations: the last-trade values come before
     * averageTradedPrice. The two closing newlines are removed by trim.
     */
    public String getString() {
        StringBuilder data = new StringBuilder();
        data.append(broadcastMessageHeader.generateData());
        data.append("|" + reserved1);
        data.append("|" + instrumentIdentifier);
        data.append("|" + reserved2);
        data.append("|" + indexFlag);
        data.append("|" + totalQuantity);
        data.append("|" + lastTradedPrice);
        data.append("|" + lastTradedQuantity);
        data.append("|" + lastTradeTime);
        data.append("|" + averageTradedPrice);
        // Buy levels come before sell levels, and each level adds four pipe-led values, so the ten
        // levels add forty fields.
        for (int i = 0; i < 5; i++) {
            data.append(orderByPriceBuy[i].generateData());
        }

        for (int i = 0; i < 5; i++) {
            data.append(orderByPriceSell[i].generateData());
        }

        data.append("|" + totalBuyQuantity);
        data.append("|" + totalSellQuantity);
        data.append("|" + new String(reserved3));
        data.append("|" + closePrice);
        data.append("|" + openPrice);
        data.append("|" + highPrice);
        data.append("|" + lowPrice);
        data.append("|" + reserved4);
        data.append("|" + openInterestDetails.generateData());
        data.append("|" + totalTrades);
        data.append("|" + highestPriceEver);
        data.append("|" + lowestPriceEver);
        data.append("|" + totalTradedValue + "\n\n");
        return data.toString().trim();
    }
}
