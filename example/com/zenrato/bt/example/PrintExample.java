package com.zenrato.bt.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenrato.bt.StandInPrinter;
import com.zenrato.bt.ZenratoPrinter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library's example: an app prints a receipt and reads a card, with Robolectric as Android and the
 * stand-in printer from stubs/ as the device. Run: mvn -q test -Dtest=PrintExample */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
	private static final String ADDRESS = "00:11:22:33:44:55";

	@Test
	public void printReceiptAndReadCard() throws Exception {
		// Must be created before BTConnection: it enables the adapter, bonds the device at this
		// address and creates the socket the library connects to.
		StandInPrinter printer = new StandInPrinter(ADDRESS);
		List<Message> cards = new ArrayList<>();
		ZenratoPrinter zenrato = new ZenratoPrinter();
		zenrato.setHandle(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copied because the looper recycles the message after handleMessage returns; what
				// 1 is the card message the tests check for.
				if (msg.what == 1) cards.add(Message.obtain(msg));
			}
		});

		System.out.println("BTConnection     -> " + zenrato.BTConnection(ADDRESS, false));
		System.out.println("saveSpool        -> " + zenrato.saveSpool("US-ASCII", "ZENRATO CAFE\n", 0x11, true));
		System.out.println("saveSpool        -> " + zenrato.saveSpool("US-ASCII", "Coffee  1 x 3.50\n", 0x00, false));
		System.out.println("PrintSpoolForTTF -> " + zenrato.PrintSpoolForTTF("Thank you \u2615", 24, 24));
		System.out.println("printBitmap      -> " + zenrato.printBitmap("example/com/zenrato/bt/example/logo.bmp"));
		// controlCommand returns the spool's running length, so in raw mode this is the number of
		// bytes printSpool will write.
		int spooled = zenrato.controlCommand(new byte[] {0x0A}, 1);
		System.out.println("controlCommand   -> " + spooled + " bytes spooled");
		System.out.println("printSpool       -> " + zenrato.printSpool(true));
		byte[] receipt = printer.received(spooled);
		System.out.println("printer received " + receipt.length + " bytes: " + hex(receipt, 0, 24) + " ...");

		printer.swipeCard(false, ";4111111111111111=281210100000000000?");
		// Only a main-looper idle delivers the posted card message, so the loop idles the looper
		// and gives up after 20 s, leaving the list empty.
		long deadline = System.currentTimeMillis() + 20000;
		while (cards.isEmpty() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		byte[] track = new byte[256];
		int length = cards.isEmpty() ? 0 : zenrato.extractCardData((byte[]) cards.get(0).obj, track);
		System.out.println("card read        -> " + length + ": " + (length > 0 ? new String(track, 0, length, "US-ASCII") : "no card"));

		zenrato.cardCancel();
		// In raw mode cardCancel writes one byte after the receipt, so this waits for spooled + 1
		// bytes and shows only the byte at index spooled.
		System.out.println("cardCancel       -> printer received " + hex(printer.received(spooled + 1), spooled, 1));
		System.out.println("closeConnection  -> " + zenrato.closeConnection());
	}

	private static String hex(byte[] b, int from, int count) {
		StringBuilder s = new StringBuilder();
		for (int i = from; i < from + count && i < b.length; i++)
			s.append(String.format("%02X ", b[i]));
		return s.toString().trim();
	}
}
