/*
 * Builds one little-endian datagram in Extractor's layout, placed after three filler bytes so that
 * a non-zero start offset is exercised. It then decodes the datagram and checks chosen fields both
 * on the picture and in its pipe-separated getString text.
 */
package com.evranix.feedprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class ExtractorTest {

	@Test
	public void decodesADatagramInTheDocumentedLayoutAndRendersIt() {
		// Three filler bytes come ahead of the 431 bytes the layout takes.
		ByteBuffer b = ByteBuffer.allocate(3 + 431).order(ByteOrder.LITTLE_ENDIAN);
		b.put(new byte[] { 9, 9, 9 });
		b.putChar('4').putChar('3');
		b.putLong(1700000000L).putShort((short) 7).putShort((short) 8).putChar('x').putChar('y');
		b.putShort((short) 431).putShort((short) 11);
		b.put((byte) 12).putLong(4321L).putChar('R').putChar('N');
		b.putLong(900L).putLong(78090L);
		// Ten levels are written: the first five fill orderByPriceBuy and the last five
		// orderByPriceSell. So the fifth ask is i = 9, with price 78000 + 45 = 78045 and 10
		// orders.
		for (int i = 0; i < 10; i++) {
			b.putLong(100 + i).putLong(78000 + 5 * i).putLong(i + 1).putShort((short) 0);
		}
		b.putLong(78095L).putLong(15L).putLong(1700000001L);
		b.putDouble(1045.0).putDouble(1095.0);
		b.putChar('C').putChar('D');
		b.putLong(78000L).putLong(78010L).putLong(78200L).putLong(77900L);
		b.putShort((short) 13).putLong(120L);
		b.putLong(42L).putLong(99000L).putLong(5000L).putDouble(7028550.5);

		Extractor extractor = new Extractor(ByteOrder.LITTLE_ENDIAN);
		extractor.setBuffer(b.array(), 3);
		MCXMarketPicture picture = extractor.fillMarketPicture();

		assertArrayEquals(new char[] { '4', '3' }, picture.messageSize);
		assertEquals(431, picture.broadcastMessageHeader.messageSize);
		assertEquals(4321L, picture.instrumentIdentifier);
		assertEquals(78000L + 5 * 9, Utils.getAsk(picture)[4].orderPrice);
		assertEquals(10L, Utils.getAsk(picture)[4].totalNumberOfOrders);
		assertEquals(100L, Utils.getBid(picture)[0].quantity);
		assertArrayEquals(new char[] { 'C', 'D' }, picture.reserved3);

		// Limit -1 keeps trailing empty fields, so the field count is exact.
		String[] fields = picture.getString().split("\\|", -1);
		assertEquals(69, fields.length);
		assertEquals("1700000000", fields[0]);
		assertEquals("xy", fields[3]);
		// getSymbol reads the instrument id back out of the rendered text.
		assertEquals("4321", Utils.getSymbol(picture.getString()));
		assertEquals("N", fields[9]);
		assertEquals("78095", fields[11]);
		assertEquals("78090", fields[14]);
		assertEquals("78000", fields[16]);
		// 78045 is the fifth ask's price, traced above.
		assertEquals("78045", fields[52]);
		assertEquals("1045.0", fields[55]);
		assertEquals("CD", fields[57]);
		assertEquals("77900", fields[61]);
		assertEquals("120", fields[64]);
		assertEquals("42", fields[65]);
		assertEquals("7028550.5", fields[68]);
	}
}
