/*
 * Drives printing end to end against a fake printer held by the base class. Each test plays the
 * printer's side on its own thread, over a USB link, a TCP server or UDP discovery replies. It
 * then checks the files that printer wrote and the dialog title the app shows. The tests expect
 * files to be numbered per job, so print-1 and print-2 mark successive jobs within one test.
 * Discovery peers and the TCP server are torn down after each test, so threads and ports don't
 * carry over.
 */
package com.calravio.bollecommon;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Printing over USB and Wi-Fi, printer errors, the Wi-Fi setup and the firmware update. */
public class PrinterLinkTest extends AppTestBase {

	@Test
	public void previewPrintsOverUsbWithTheChosenCopies() throws Exception {
		File red = photo("a", "red.jpg", 2000, 1300, Color.RED, 0);
		Preview preview = start(Preview.class, new Intent().putExtra("URI", Uri.fromFile(red).toString()));
		preview.findViewById(R.id.button_copies).performClick();
		// The copies choice lives in a popup window outside the activity's view tree, so it is
		// reached through the application's latest popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.copies_2).performClick();
		Thread t = usbPrinter();
		preview.findViewById(R.id.button_print).performClick();
		await(t);
		Bitmap printed = BitmapFactory.decodeFile(new File(printer.out, "print-1.jpg").getPath());
		// A 2000x1300 photo must come out at 1800x1200, so the job is fitted to a fixed page size,
		// and the centre pixel at (900, 600) still shows the photo.
		assertEquals(1800, printed.getWidth());
		assertEquals(1200, printed.getHeight());
		assertTrue(near(printed.getPixel(900, 600), Color.RED));
		assertEquals(2, printer.copies);
		assertEquals(context.getString(R.string.success), title());
	}

	/** A frame from the printer: the 8-byte header and its payload. */
	static byte[] frame(int command, int size) {
		// The header is the command byte, three zero bytes and the size as a big-endian int.
		// allocate zero-fills, so the payload is size zero bytes. frame(0x21, 200) gives 208
		// bytes, while a negative size adds no payload and -1 fills the size field with FF bytes.
		return java.nio.ByteBuffer.allocate(8 + Math.max(size, 0)).put((byte) command).put(new byte[3]).putInt(size).array();
	}

	interface Side {
		void run(java.net.Socket link) throws Exception;
	}

	/** The printer's side of one link, on its own thread. */
	Thread link(Side side) {
		printer.out = new File(context.getCacheDir(), "printer");
		Thread t = new Thread(() -> {
			// Any failure ends the thread quietly, so it shows up only as a missing file or a
			// wrong title in the test that joins it.
			try {
				side.run(printer.connectUsb(10000));
			} catch (Exception e) {
			}
		});
		t.start();
		return t;
	}

	/** Prints three bytes from the home screen while the given printer thread serves. */
	void printFrom(Main main, Thread printer) throws Exception {
		// The parameter hides the inherited printer field, so await joins the thread passed in.
		// The Connection is built by hand with a three-byte payload and one copy, so no screen is
		// needed to start a job.
		Connection conn = new Connection();
		conn.fileData = new byte[] { 1, 2, 3 };
		conn.numCopies = 1;
		conn.startConnection(main, new Handler());
		await(printer);
	}

	@Test
	public void longFramesAreReadWholeAndABadFrameDropsTheLink() throws Exception {
		Main main = start(Main.class, new Intent());
		// Before the job the printer sends 200 bytes of logs: the length's low byte is 0xC8.
		printFrom(main, link(l -> {
			l.getOutputStream().write(frame(0x21, 200));
			printer.serve(l);
		}));
		assertTrue(new File(printer.out, "print-1.jpg").exists());
		assertEquals(context.getString(R.string.success), title());
		closeDialog();
		// A frame whose length reads -1 ends the link; the printer links again and prints.
		printFrom(main, link(l -> {
			l.getOutputStream().write(frame(0x21, -1));
			// The read blocks until the app closes the link after the bad frame, and the
			// five-second limit bounds the wait. A timeout is not a SocketException, so it escapes
			// this catch and the thread ends without serving, leaving print-2 unwritten.
			l.setSoTimeout(5000);
			try {
				l.getInputStream().read();
			} catch (java.net.SocketException closed) {
			}
			printer.serve(printer.connectUsb(10000));
		}));
		assertTrue(new File(printer.out, "print-2.jpg").exists());
		assertEquals(context.getString(R.string.success), title());
	}

	@Test
	public void printerErrorsShowTheirTitles() throws Exception {
		// Each pair is a status code the fake printer reports and the title the app must show for
		// it.
		int[][] codes = { { 3, R.string.replace_cartridge }, { 27, R.string.paper_jammed },
				{ 20, R.string.insert_cartridge }, { 99, R.string.restart_printer } };
		Main main = start(Main.class, new Intent());
		for (int[] code : codes) {
			printer.error = code[0];
			printFrom(main, usbPrinter());
			assertEquals(context.getString(code[1]), title());
			closeDialog();
		}
	}

	/** Points the phone's Wi-Fi at loopback, so the discovery broadcast stays on this machine. */
	void wifiOnLoopback() {
		DhcpInfo dhcp = new DhcpInfo();
		// A netmask with every bit set leaves no host bits, so the phone's subnet holds only its
		// own address.
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0xFFFFFFFF;
		shadowOf((WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	List<Thread> answers = new ArrayList<Thread>();
	ServerSocket server;

	@After
	public void stopPeers() throws Exception {
		// Interrupting stops answer threads at their next check or sleep. Closing the server makes
		// a pending accept throw, which frees the port for the next test.
		for (Thread t : answers)
			t.interrupt();
		if (server != null)
			server.close();
	}

	Thread answer(String from, String reply, int times) {
		return answer(from, reply, times, 0);
	}

	/** Answers discovery from the given address for a while, after a delay, as printers on the network do. */
	Thread answer(String from, String reply, int times, long delay) {
		Thread t = new Thread(() -> {
			try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(from, 0))) {
				byte[] b = reply.getBytes("US-ASCII");
				Thread.sleep(delay);
				for (int i = 0; i < times && !Thread.currentThread().isInterrupted(); i++) {
					s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 56066));
					Thread.sleep(100);
				}
			} catch (Exception e) {
			}
		});
		t.start();
		answers.add(t);
		return t;
	}

	@Test
	public void discoveryKeepsOneNamePerPrinter() throws Exception {
		wifiOnLoopback();
		WifiManager wifi = (WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE);
		// A search while the reply port is taken finds nothing, and leaves the next search free to run.
		DatagramSocket busy = new DatagramSocket(56066);
		new WiFiHandler(wifi).start();
		busy.close();
		// The second name comes without a zero byte, after a longer reply.
		answer("127.0.0.1", "Cube\0rest", 10);
		answer("127.0.0.2", "Second", 10, 300);
		WiFiHandler handler = new WiFiHandler(wifi);
		handler.start();
		// start returns with the search done, since the checks follow it directly. Each peer sends
		// ten replies, so exactly two names means repeats from one address were merged, and "Cube"
		// shows the name is cut at the zero byte.
		assertEquals(2, handler.printerNameList.size());
		assertTrue(handler.printerNameList.contains("Cube"));
		assertTrue(handler.printerNameList.toString(), handler.printerNameList.contains("Second"));
	}

	@Test
	public void previewPrintsOverWifiToTheChosenPrinter() throws Exception {
		wifiOnLoopback();
		SharedData.wifiEnabled = true;
		File red = photo("a", "red.jpg", 2000, 1300, Color.RED, 0);
		Preview preview = start(Preview.class, new Intent().putExtra("URI", Uri.fromFile(red).toString()));
		printer.out = new File(context.getCacheDir(), "printer");
		server = new ServerSocket(631);
		Thread t = new Thread(() -> {
			try {
				printer.serve(server.accept());
			} catch (Exception e) {
			}
		});
		t.start();
		// Two hundred replies at 100 ms keep the printer answering for about twenty seconds,
		// however late the search begins.
		answer("127.0.0.1", "Photo Cube\0", 200);
		preview.findViewById(R.id.button_print).performClick();
		ListView list = null;
		// The list fills in after the click returns, so up to 200 idle passes wait for it to show
		// in the connection's dialog.
		for (int i = 0; i < 200 && (list == null || list.getVisibility() != View.VISIBLE); i++) {
			idle();
			if (preview.conn != null && preview.conn.alertDialog != null)
				list = preview.conn.alertDialog.findViewById(R.id.wifi_listview);
		}
		assertEquals("Photo Cube", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		await(t);
		assertTrue(new File(printer.out, "print-1.jpg").length() > 0);
		assertEquals(context.getString(R.string.success), title());
	}

	@Test
	public void wifiSetupSendsTheSettingsString() throws Exception {
		shadowOf(((android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.getNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI)).setConnectionStatus(true);
		android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf((WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(info);
		wifiset screen = start(wifiset.class, new Intent());
		((TextView) screen.findViewById(R.id.WifiPass)).setText("secret");
		Thread t = usbPrinter();
		screen.findViewById(R.id.save_set_button).performClick();
		await(t);
		String sent = new String(Files.readAllBytes(new File(printer.out, "settings-1.txt").toPath()), "US-ASCII");
		// Only the two ends are checked; the fields between the SSID and the password are left
		// free.
		assertTrue(sent, sent.startsWith("#1|Home|"));
		assertTrue(sent, sent.endsWith("|secret|photo cube|1|192.168.0.1|255.255.255.0#$"));
		assertEquals(context.getString(R.string.success), title());
		closeDialog();
	}

	@Test
	public void oldFirmwareIsUpdatedFromTheShippedFile() throws Exception {
		printer.major = 2;
		File red = photo("a", "red.jpg", 2000, 1300, Color.RED, 0);
		Preview preview = start(Preview.class, new Intent().putExtra("URI", Uri.fromFile(red).toString()));
		SharedData.main = preview;
		Thread t = usbPrinter();
		preview.findViewById(R.id.button_print).performClick();
		await(t);
		// The update must match the shipped asset byte for byte. The relative path assumes the
		// tests run from the module directory.
		byte[] shipped = Files.readAllBytes(new File("src/main/assets/firmware_cnxn.png").toPath());
		assertArrayEquals(shipped, Files.readAllBytes(new File(printer.out, "firmware-1.bin").toPath()));
		assertEquals(context.getString(R.string.success), title());
		// The printer restarts with the new firmware and the print goes on.
		t = usbPrinter();
		await(t);
		assertTrue(new File(printer.out, "print-2.jpg").length() > 0);
	}
}
