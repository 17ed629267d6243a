/*
 * Stand-in for the Zenrato Bluetooth receipt printer and its magnetic card reader: not the device.
 * On Robolectric's Bluetooth shadows it is the paired printer at an address. It keeps every byte that the
 * library writes to the RFCOMM socket, and sends what the printer sends: card frames and events.
 */
package com.zenrato.bt;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class StandInPrinter {
	private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final BluetoothSocket socket;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public StandInPrinter(String address) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		socket = device.createRfcommSocketToServiceRecord(UUID_SPP);	// the one socket the library connects
		Thread reader = new Thread(this::readSocket, "stand-in printer");
		reader.setDaemon(true);
		reader.start();
	}

	private void readSocket() {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		byte[] buff = new byte[1024];
		try {
			while (true) {
				try {
					int n = sink.read(buff);
					if (n < 0) return;
					synchronized (received) {
						received.write(buff, 0, n);
					}
				} catch (IOException e) {
					Thread.sleep(20);	// the pipe's last writer thread ended: wait for the next write
				}
			}
		} catch (InterruptedException e) {
		}
	}

	/** Waits up to 20 s for at least count bytes and returns all bytes received so far. */
	public byte[] received(int count) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			synchronized (received) {
				if (received.size() >= count || System.currentTimeMillis() > deadline)
					return received.toByteArray();
			}
			Thread.sleep(20);
		}
	}

	/** The printer refuses the next connection. */
	public void refuseConnection() throws IOException {
		socket.close();
	}

	/** Sends bytes to the library as the printer does. */
	public void send(byte... bytes) throws IOException {
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		feeder.write(bytes);
		feeder.flush();
	}

	/** A card swipe: 02, type C, the three track flags, the tracks with 1C between them, 03 and a 2-byte check;
	 * in protocol mode that frame goes in C0 44 31, its length in 4 digits, a 2-byte check and C1. */
	public void swipeCard(boolean protocol, String... tracks) throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(new byte[] {0x02, 0x43});
		for (int t = 0; t < 3; t++)
			frame.write(t < tracks.length ? '1' : '0');
		for (int t = 0; t < tracks.length; t++) {
			if (t > 0) frame.write(0x1C);
			frame.write(tracks[t].getBytes("US-ASCII"));
		}
		frame.write(0x03);
		frame.write(checkSum(frame.toByteArray()));
		if (!protocol) {
			send(frame.toByteArray());
			return;
		}
		byte[] data = frame.toByteArray();
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(new byte[] {(byte) 0xC0, 0x44, 0x31});
		packet.write(String.format("%04d", data.length).getBytes("US-ASCII"));
		escape(packet, data);
		escape(packet, checkSum(data));
		packet.write(0xC1);
		send(packet.toByteArray());
	}

	private static byte[] checkSum(byte[] data) {
		byte[] sum = new byte[2];
		for (int i = 0; i < data.length; i++)
			sum[i & 1] ^= data[i];
		return sum;
	}

	private static void escape(ByteArrayOutputStream out, byte[] data) {
		for (byte b : data) {
			if (b == (byte) 0xC0 || b == (byte) 0xC1 || b == 0x7D) {
				out.write(0x7D);
				out.write(b ^ 0x20);
			} else {
				out.write(b);
			}
		}
	}
}
