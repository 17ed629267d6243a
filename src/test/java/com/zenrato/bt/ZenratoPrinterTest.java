package com.zenrato.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZenratoPrinterTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * Protocol-mode connections write these four bytes first, so protocol-mode expectations begin
	 * with them.
	 */
	private static final byte[] STATUS_REQUEST = bytes(0x00, 0xC0, 0x51, 0xC1);
	private final List<Message> messages = new ArrayList<>();
	private StandInPrinter printer;
	private ZenratoPrinter zenrato;

	@Before
	public void setUp() throws Exception {
		printer = new StandInPrinter(ADDRESS);
		zenrato = new ZenratoPrinter();
		zenrato.setHandle(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copied because the looper recycles each message after dispatch.
				messages.add(Message.obtain(msg));
			}
		});
	}

	@After
	public void tearDown() {
		zenrato.closeConnection();
	}

	// Jobs

	@Test
	public void connectRawSendsNothingAndRefusesASecondConnection() throws Exception {
		assertEquals(1, zenrato.BTConnection(ADDRESS, false));
		assertEquals(-6, zenrato.BTConnection(ADDRESS, false));
		zenrato.controlCommand(bytes(0x0A), 1);
		zenrato.printSpool(true);
		assertArrayEquals(bytes(0x0A), printer.received(1));
	}

	@Test
	public void connectProtocolSendsStatusRequest() throws Exception {
		assertEquals(1, zenrato.BTConnection(ADDRESS, true));
		assertArrayEquals(STATUS_REQUEST, printer.received(4));
	}

	@Test
	public void saveSpoolPrintsFontEmphasisAndCharsetAndKeepsSpoolUntilDeleted() throws Exception {
		zenrato.BTConnection(ADDRESS, false);
		// 10 bytes: three for the size argument 0x11, three for emphasis on, and four for "Café"
		// in ISO-8859-1, where é is the single byte E9.
		assertEquals(10, zenrato.saveSpool("ISO-8859-1", "Café", 0x11, true));
		byte[] line = bytes(0x1D, 0x21, 0x11, 0x1B, 0x45, 0x01, 'C', 'a', 'f', 0xE9);
		// printSpool(false) sends the spool but keeps it, so the same line goes out twice;
		// printSpool(true) then empties it. That gives 10 + 10 + 7 = 27 bytes.
		assertEquals(1, zenrato.printSpool(false));
		assertEquals(1, zenrato.printSpool(true));
		zenrato.saveSpool("ISO-8859-1", "x", 0, false);
		zenrato.printSpool(true);
		byte[] next = bytes(0x1D, 0x21, 0x00, 0x1B, 0x45, 0x00, 'x');
		assertArrayEquals(concat(line, line, next), printer.received(27));
	}

	@Test
	public void printSpoolInProtocolModeFramesEscapesAndChecksData() throws Exception {
		zenrato.BTConnection(ADDRESS, true);
		zenrato.controlCommand(new byte[10000], 10000);
		// 10000 needs five digits, more than a frame's four-digit length field, so nothing is
		// sent.
		assertEquals(-3, zenrato.printSpool(true));	// over a frame's four length digits: nothing sent
		zenrato.clearSpool();
		// Bytes at even indexes XOR to C1 and odd ones to 3C. Each C0, C1 or 7D in data or
		// checksum becomes 7D followed by the byte XOR 20, and the length field reads 0005.
		zenrato.controlCommand(bytes(0xC0, 0x41, 0xC1, 0x7D, 0xC0), 5);	// checksum: even C1, odd 3C
		zenrato.printSpool(true);
		byte[] frame = bytes(0x00, 0xC0, 0x44, 0x31, '0', '0', '0', '5',
				0x7D, 0xE0, 0x41, 0x7D, 0xE1, 0x7D, 0x5D, 0x7D, 0xE0, 0x7D, 0xE1, 0x3C, 0xC1);
		assertArrayEquals(concat(STATUS_REQUEST, frame), printer.received(25));
	}

	@Test
	public void controlCommandAppendsToSpool() throws Exception {
		zenrato.BTConnection(ADDRESS, false);
		assertEquals(2, zenrato.controlCommand(bytes(0x1B, 0x40), 2));
		// Only the first byte is taken, and the return value is the spool's total length: 2 + 1.
		assertEquals(3, zenrato.controlCommand(bytes(0x0A, 0x99), 1));
		zenrato.printSpool(true);
		assertArrayEquals(bytes(0x1B, 0x40, 0x0A), printer.received(3));
	}

	@Test
	public void clearSpoolDropsWhatWasSpooled() throws Exception {
		zenrato.BTConnection(ADDRESS, false);
		zenrato.controlCommand(bytes(0x41, 0x42), 2);
		zenrato.clearSpool();
		zenrato.controlCommand(bytes(0x43), 1);
		zenrato.printSpool(true);
		assertArrayEquals(bytes(0x43), printer.received(1));
	}

	@Test
	public void printBitmapFromFileSpoolsInvertedRowsTopDown() throws Exception {
		zenrato.BTConnection(ADDRESS, false);
		assertEquals(1, zenrato.printBitmap(file(bmp(20, 3, true)).getPath()));
		zenrato.printSpool(true);
		// Width 20 gives 4 bytes per line, padded to 32 bits; 4 and 3 are bytes per line and rows.
		// The palette maps index 1 to white, so the helper inverts rows.
		byte[] expected = concat(bytes(0x1B, 0x4C, 0x1B, 0x57, 0, 0, 0, 0, 100, 3, 3, 0, 0x1B, 0x58, 0x34, 4, 3),
				rows(20, 3, 0, 3, true));
		assertArrayEquals(expected, printer.received(expected.length));
	}

	@Test
	public void printBitmapOver255RowsPrintsInBandsTheSameFromFileAndMemory() throws Exception {
		zenrato.BTConnection(ADDRESS, false);
		byte[] bmp = bmp(32, 300, false);
		assertEquals(1, zenrato.printBitmap(file(bmp).getPath()));
		assertEquals(1, zenrato.printBitmap(bmp, bmp.length));
		zenrato.printSpool(true);
		// 300 rows go out in a band of 255 (FF) and a band of 45. Each band starts with 18, and 1B
		// 0C separates them; file and memory inputs must give identical bytes.
		byte[] expected = concat(bytes(0x1B, 0x4C, 0x1B, 0x57, 0, 0, 0, 0, 100, 3, 0xFF, 0),
				bytes(0x18, 0x1B, 0x58, 0x34, 4, 0xFF), rows(32, 300, 0, 255, false), bytes(0x1B, 0x0C),
				bytes(0x18, 0x1B, 0x57, 0, 0, 0, 0, 100, 3, 45, 0, 0x1B, 0x58, 0x34, 4, 45), rows(32, 300, 255, 300, false));
		assertArrayEquals(concat(expected, expected), printer.received(2 * expected.length));
	}

	@Test
	public void printSpoolForTTFSpoolsUtf16Text() throws Exception {
		zenrato.BTConnection(ADDRESS, false);
		assertEquals(1, zenrato.PrintSpoolForTTF("A\uD55C", 2, 3));
		zenrato.printSpool(true);
		// Header with the two size arguments, then the text as big-endian UTF-16 (00 41, D5 5C),
		// then 0 0 0A.
		assertArrayEquals(bytes(0x1B, 0x67, 0x55, 2, 3, 0x00, 0x41, 0xD5, 0x5C, 0, 0, 0x0A), printer.received(12));
	}

	@Test
	public void cardSwipeInRawModeReachesHandlerAsTracks() throws Exception {
		zenrato.BTConnection(ADDRESS, false);
		printer.swipeCard(false, "A".repeat(76), "B".repeat(37));
		Message card = awaitMessages(1).get(0);
		assertEquals(1, card.what);
		byte[] out = new byte[256];
		// The 113 track characters come back without the 1C separator.
		assertEquals(113, zenrato.extractCardData((byte[]) card.obj, out));
		assertEquals("A".repeat(76) + "B".repeat(37), new String(out, 0, 113, "US-ASCII"));
	}

	@Test
	public void cardSwipeInProtocolModeReachesHandlerAsTracks() throws Exception {
		zenrato.BTConnection(ADDRESS, true);
		printer.swipeCard(true, "A".repeat(76), "B".repeat(37), "C".repeat(104));
		Message card = awaitMessages(1).get(0);
		assertEquals(1, card.what);
		byte[] out = new byte[217];
		// An output buffer exactly as long as the tracks is enough.
		assertEquals(217, zenrato.extractCardData((byte[]) card.obj, out));
		assertEquals("A".repeat(76) + "B".repeat(37) + "C".repeat(104), new String(out, "US-ASCII"));
	}

	@Test
	public void printerEventsReachHandler() throws Exception {
		zenrato.BTConnection(ADDRESS, true);
		// Each event sequence must yield its own message, in order.
		printer.send(bytes(0x1B, 0x4D, 0x31, 0xC0, 0x03, 0xC0, 0x04, 0xC0, 0x15));
		List<Message> events = awaitMessages(4);
		assertEquals(Arrays.asList(2, 3, 4, 5), Arrays.asList(events.get(0).what, events.get(1).what,
				events.get(2).what, events.get(3).what));
	}

	@Test
	public void cardCancelInRawModeSendsEot() throws Exception {
		zenrato.BTConnection(ADDRESS, false);
		zenrato.cardCancel();
		assertArrayEquals(bytes(0x04), printer.received(1));
	}

	@Test
	public void cardCancelInProtocolModeSendsFrame() throws Exception {
		zenrato.BTConnection(ADDRESS, true);
		zenrato.cardCancel();
		// A one-byte frame: length 0001, payload 04, checksum 04 00.
		byte[] cancel = bytes(0x00, 0xC0, 0x44, 0x31, 0x30, 0x30, 0x30, 0x31, 0x04, 0x04, 0x00, 0xC1);
		assertArrayEquals(concat(STATUS_REQUEST, cancel), printer.received(16));
	}

	@Test
	public void closeConnectionStopsPrinting() throws Exception {
		zenrato.BTConnection(ADDRESS, false);
		assertEquals(1, zenrato.closeConnection());
		assertEquals(-7, zenrato.saveSpool("US-ASCII", "x", 0, false));
		assertEquals(-7, zenrato.controlCommand(bytes(0x0A), 1));
		assertEquals(-7, zenrato.printSpool(true));
	}

	// Error paths

	@Test
	public void connectionErrors() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		assertEquals(-8, zenrato.BTConnection(ADDRESS, false));
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
		assertEquals(-5, zenrato.BTConnection(ADDRESS, false));
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		printer.refuseConnection();
		assertEquals(-2, zenrato.BTConnection(ADDRESS, false));
	}

	@Test
	public void spoolOverflow() throws Exception {
		zenrato.BTConnection(ADDRESS, false);
		assertEquals(327670, zenrato.controlCommand(new byte[327670], 327670));
		// The header adds 6 bytes to the 5 text bytes; 327670 + 11 would exceed the 327680-byte
		// limit, so the whole call is refused and the spool is left as it was.
		assertEquals(-3, zenrato.saveSpool("US-ASCII", "12345", 0, false));
		// Reaching exactly 327680 is still accepted.
		assertEquals(327680, zenrato.controlCommand(new byte[10], 10));
		assertEquals(-3, zenrato.controlCommand(bytes(0x0A), 1));
	}

	@Test
	public void bitmapErrors() throws Exception {
		zenrato.BTConnection(ADDRESS, false);
		// -4 for a missing file; -9 when the given length is one byte short of the BMP.
		assertEquals(-4, zenrato.printBitmap(new File("no-such.bmp").getPath()));
		byte[] bmp = bmp(20, 3, false);
		assertEquals(-9, zenrato.printBitmap(bmp, bmp.length - 1));
	}

	@Test
	public void extractCardDataErrors() throws Exception {
		byte[] unknownLength = concat(bytes(0x02, 0x43, '1', '0', '0'), "A".repeat(40).getBytes("US-ASCII"), bytes(0x03));
		// Needs no connection. A 40-character track 1 is refused with -2, while the same frame
		// with 76 characters decodes.
		assertEquals(-2, zenrato.extractCardData(unknownLength, new byte[256]));
		byte[] track = concat(bytes(0x02, 0x43, '1', '0', '0'), "A".repeat(76).getBytes("US-ASCII"), bytes(0x03));
		// A 76-character track does not fit a 75-byte output, which also gives -2.
		assertEquals(-2, zenrato.extractCardData(track, new byte[75]));
	}

	// Helpers

	private List<Message> awaitMessages(int count) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		// Messages are posted to the main looper, so it must be idled here; after 20 s the count
		// assertion fails. The shared list, with every message so far, is returned.
		while (messages.size() < count && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(count, messages.size());
		return messages;
	}

	/** A 1-bit BMP whose file row r (bottom-up) holds the byte r in every column, padding included. */
	private static byte[] bmp(int width, int height, boolean entryOneWhite) {
		// Each row is padded to a multiple of 4 bytes. 62 bytes of header are the 14-byte file
		// header, the 40-byte info header and two 4-byte palette entries.
		int bytesPerLine = (width + 31) / 32 * 4, size = 62 + bytesPerLine * height;
		ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		// Little-endian BMP fields: size, reserved, pixel offset 62, header size 40, width,
		// height, 1 plane, 1 bit per pixel, no compression, image size, two zero resolutions, 2
		// colours used, 0 important, then the two palette colours.
		b.put((byte) 'B').put((byte) 'M').putInt(size).putInt(0).putInt(62).putInt(40).putInt(width).putInt(height)
				.putShort((short) 1).putShort((short) 1).putInt(0).putInt(bytesPerLine * height).putLong(0).putInt(2).putInt(0)
				.putInt(entryOneWhite ? 0 : 0xFFFFFF).putInt(entryOneWhite ? 0xFFFFFF : 0);
		// File rows are stored bottom-up, so file row r is top-down row height - 1 - r.
		for (int r = 0; r < height; r++)
			for (int x = 0; x < bytesPerLine; x++)
				b.put((byte) r);
		return b.array();
	}

	/** What the printer gets for rows from..to (top-down) of such a BMP: inverted or not, bits past the width cleared. */
	private static byte[] rows(int width, int height, int from, int to, boolean inverted) {
		int bytesPerLine = (width + 31) / 32 * 4;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int y = from; y < to; y++) {
			// With inverted, the row value is XORed with FF; with width 20 at y 0 of 3 rows, v = 2
			// ^ FF = FD.
			int v = (height - 1 - y) ^ (inverted ? 0xFF : 0);
			// Full bytes keep v; the partial byte keeps only its top width % 8 bits, F0 for width
			// 20, and padding bytes become 0.
			for (int x = 0; x < bytesPerLine; x++)
				out.write(x < width / 8 ? v : x == width / 8 ? v & (0xFF << (8 - width % 8)) : 0);
		}
		return out.toByteArray();
	}

	private static File file(byte[] data) throws Exception {
		// Deleted when the JVM exits.
		File f = File.createTempFile("zenrato", ".bmp");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		// Each value keeps only its low 8 bits, so 0xC0 and 192 give the same byte.
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}
}
