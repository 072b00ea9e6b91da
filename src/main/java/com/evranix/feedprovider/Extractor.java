package com.evranix.feedprovider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes one binary market-picture datagram into an MCXMarketPicture. Every field is at a fixed
 * width in the extractor's byte order: long and double 8 bytes, short 2, char 2 (UTF-16 code
 * unit), byte 1, and each char array CHAR_ARRAY_LENGTH chars. The fields follow one another in
 * MCXMarketPicture's declared order, 431 bytes in all:
 *
 * <pre>
 * offset  field
 *      0  messageSize                    char[2]
 *      4  header.exchangeTimeStamp       long
 *     12  header.messageCode             short
 *     14  header.reserved1               short
 *     16  header.reserved2               char[2]
 *     20  header.messageSize             short
 *     22  header.reserved3               short
 *     24  reserved1                      byte
 *     25  instrumentIdentifier           long
 *     33  reserved2                      char
 *     35  indexFlag                      char
 *     37  totalQuantity                  long
 *     45  averageTradedPrice             long
 *     53  orderByPriceBuy[0..4]          5 x (quantity long, orderPrice long,
 *                                             totalNumberOfOrders long, reserved short) = 5 x 26
 *    183  orderByPriceSell[0..4]         5 x 26, as above
 *    313  lastTradedPrice                long
 *    321  lastTradedQuantity             long
 *    329  lastTradeTime                  long
 *    337  totalBuyQuantity               double
 *    345  totalSellQuantity              double
 *    353  reserved3                      char[2]
 *    357  closePrice                     long
 *    365  openPrice                      long
 *    373  highPrice                      long
 *    381  lowPrice                       long
 *    389  reserved4                      short
 *    391  openInterestDetails.currentOpenInterest long
 *    399  totalTrades                    long
 *    407  highestPriceEver               long
 *    415  lowestPriceEver                long
 *    423  totalTradedValue               double
 * </pre>
 *
 * The offsets count from the offset given to setBuffer.
 */
public class Extractor {

	private static final int CHAR_ARRAY_LENGTH = 2;

	private final ByteOrder order;
	private byte[] buffer;
	private int offset;

	public Extractor(ByteOrder order) {
		this.order = order;
	}

	/**
	 * Only keeps the array; it is read when fillMarketPicture runs, so it may be filled after this
	 * call.
	 */
	public void setBuffer(byte[] buffer, int offset) {
		this.buffer = buffer;
		this.offset = offset;
	}

	public MCXMarketPicture fillMarketPicture() {
		ByteBuffer in = ByteBuffer.wrap(buffer, offset, buffer.length - offset).order(order);
		MCXMarketPicture picture = new MCXMarketPicture();

		picture.messageSize = chars(in);
		MCXMarketPicture.BroadcastMessageHeader header = new MCXMarketPicture.BroadcastMessageHeader();
		header.exchangeTimeStamp = in.getLong();
		header.messageCode = in.getShort();
		header.reserved1 = in.getShort();
		header.reserved2 = chars(in);
		header.messageSize = in.getShort();
		header.reserved3 = in.getShort();
		picture.broadcastMessageHeader = header;

		picture.reserved1 = in.get();
		picture.instrumentIdentifier = in.getLong();
		picture.reserved2 = in.getChar();
		picture.indexFlag = in.getChar();
		picture.totalQuantity = in.getLong();
		picture.averageTradedPrice = in.getLong();
		fillOrders(in, picture.orderByPriceBuy);
		fillOrders(in, picture.orderByPriceSell);
		picture.lastTradedPrice = in.getLong();
		picture.lastTradedQuantity = in.getLong();
		picture.lastTradeTime = in.getLong();
		picture.totalBuyQuantity = in.getDouble();
		picture.totalSellQuantity = in.getDouble();
		picture.reserved3 = chars(in);
		picture.closePrice = in.getLong();
		picture.openPrice = in.getLong();
		picture.highPrice = in.getLong();
		picture.lowPrice = in.getLong();
		picture.reserved4 = in.getShort();
		picture.openInterestDetails = new MCXMarketPicture.OpenInterestDetails();
		picture.openInterestDetails.currentOpenInterest = in.getLong();
		picture.totalTrades = in.getLong();
		picture.highestPriceEver = in.getLong();
		picture.lowestPriceEver = in.getLong();
		picture.totalTradedValue = in.getDouble();
		return picture;
	}

	private static void fillOrders(ByteBuffer in, MCXMarketPicture.OrderByPrice[] orders) {
		for (int i = 0; i < orders.length; i++) {
			MCXMarketPicture.OrderByPrice order = new MCXMarketPicture.OrderByPrice();
			order.quantity = in.getLong();
			order.orderPrice = in.getLong();
			order.totalNumberOfOrders = in.getLong();
			order.reserved = in.getShort();
			orders[i] = order;
		}
	}

	private static char[] chars(ByteBuffer in) {
		char[] chars = new char[CHAR_ARRAY_LENGTH];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = in.getChar();
		}
		return chars;
	}
}
