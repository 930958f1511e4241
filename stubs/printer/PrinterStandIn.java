package printer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the photo printer, which is a device: it speaks the app's printer protocol from the
 * printer's side and writes what it receives to its output folder.
 *
 * java stubs/printer/PrinterStandIn.java --usb | --wifi NAME [--firmware 3.33] [--type 1]
 *     [--out printer-out] [--error CODE] [--refuse-settings] [--port 56065]
 *
 * --usb connects to the app on 127.0.0.1 as the printer does through its USB link, again after
 * each job; --wifi answers the "?PPVP" broadcast on UDP 56065 with NAME to the sender's port
 * 56066 and takes the app's connection on TCP 631.
 */
public class PrinterStandIn {

	public int major = 3, minor = 33, type = 1;
	public File out = new File("printer-out");
	public int error = 0;
	public boolean refuseSettings = false;
	public int port = 56065;
	public int jobs = 0;
	public int copies = 0;
	DataInputStream in;
	OutputStream os;

	public static void main(String[] args) throws Exception {
		PrinterStandIn p = new PrinterStandIn();
		String wifiName = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--wifi"))
				wifiName = args[++i];
			else if (args[i].equals("--firmware")) {
				String[] v = args[++i].split("\\.");
				p.major = Integer.parseInt(v[0]);
				p.minor = Integer.parseInt(v[1]);
			} else if (args[i].equals("--type"))
				p.type = Integer.parseInt(args[++i]);
			else if (args[i].equals("--out"))
				p.out = new File(args[++i]);
			else if (args[i].equals("--error"))
				p.error = Integer.parseInt(args[++i]);
			else if (args[i].equals("--refuse-settings"))
				p.refuseSettings = true;
			else if (args[i].equals("--port"))
				p.port = Integer.parseInt(args[++i]);
		}
		if (wifiName != null)
			p.wifi(wifiName, 56065, 631);
		else
			while (true) {
				Socket link = p.connectUsb(60000);
				if (link != null)
					p.serve(link);
			}
	}

	static void log(String s) {
		System.out.println("[printer] " + s);
	}

	/** Connects to the app, retrying until it listens or the time is up. */
	public Socket connectUsb(long millis) throws InterruptedException {
		// After a job a printer takes its time before it links again; the app's server has closed by then.
		if (jobs > 0)
			Thread.sleep(1500);
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			try {
				Socket s = new Socket("127.0.0.1", port);
				log("connected over USB");
				return s;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		return null;
	}

	/** Answers discovery with its name and serves each connection on the TCP port. */
	public void wifi(final String name, final int udpPort, int tcpPort) throws Exception {
		final DatagramSocket udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(udpPort));
		Thread discovery = new Thread() {
			public void run() {
				byte[] buf = new byte[64];
				while (!udp.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						udp.receive(p);
						if (new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII).equals("?PPVP")) {
							byte[] reply = (name + "\0").getBytes(StandardCharsets.US_ASCII);
							udp.send(new DatagramPacket(reply, reply.length, p.getAddress(), 56066));
							log("answered discovery from " + p.getAddress());
						}
					} catch (IOException e) {
					}
				}
			}
		};
		discovery.setDaemon(true);
		discovery.start();
		ServerSocket server = new ServerSocket(tcpPort);
		while (true)
			serve(server.accept());
	}

	void send(int command, int u0, int u1, int u2, byte[] data) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(8 + data.length);
		b.put((byte) command).put((byte) u0).put((byte) u1).put((byte) u2).putInt(data.length).put(data);
		os.write(b.array());
		os.flush();
	}

	/** Reads one message: its 8-byte header, then the payload, which is returned after the header. */
	byte[] receive() throws IOException {
		byte[] header = new byte[8];
		in.readFully(header);
		byte[] message = new byte[8 + ByteBuffer.wrap(header, 4, 4).getInt()];
		System.arraycopy(header, 0, message, 0, 8);
		in.readFully(message, 8, message.length - 8);
		return message;
	}

	/** Fetches size bytes with the given request command, answered by the app in chunks. */
	byte[] fetch(int request, int size) throws IOException {
		byte[] data = new byte[size];
		for (int offset = 0; offset < size;) {
			int len = Math.min(65536, size - offset);
			send(request, 0, 0, 0, ByteBuffer.allocate(8).putInt(offset).putInt(len).array());
			byte[] m = receive();
			System.arraycopy(m, 8, data, offset, m.length - 8);
			offset += m.length - 8;
		}
		return data;
	}

	void write(String name, byte[] data, int from, int length) throws IOException {
		out.mkdirs();
		FileOutputStream f = new FileOutputStream(new File(out, name));
		f.write(data, from, length);
		f.close();
		log("wrote " + name + " (" + length + " bytes)");
	}

	/** One job: greet, report ready, then do what the app asks. */
	public void serve(Socket socket) throws IOException {
		in = new DataInputStream(socket.getInputStream());
		os = socket.getOutputStream();
		try {
			send(0x02, major, minor, type, new byte[0]);
			log("HELLO firmware " + major + "." + minor + " type " + type);
			send(0x04, 1, 0, 0, new byte[0]);
			while (true) {
				byte[] m = receive();
				if (m[0] == 0x05) {
					print(m, ++jobs);
					return;
				} else if (m[0] == 0x41) {
					write("settings-" + ++jobs + ".txt", m, 8, m.length - 8);
					send(0x41, refuseSettings ? 0 : 1, 0, 0, new byte[0]);
					return;
				} else if (m[0] == 0x10) {
					byte[] firmware = fetch(0x11, ByteBuffer.wrap(m, 8, 4).getInt());
					write("firmware-" + ++jobs + ".bin", firmware, 0, firmware.length);
					send(0x13, 1, 0, 0, new byte[0]);
					major = 3;
					minor = 33;
					log("firmware updated, restarting as 3.33");
					return;
				}
			}
		} catch (IOException e) {
			log("link closed: " + e);
		} finally {
			socket.close();
		}
	}

	void print(byte[] m, int job) throws IOException {
		int panorama = m[2];
		copies = m[1];
		int[] sizes = new int[(m.length - 8) / 4];
		int total = 0;
		for (int i = 0; i < sizes.length; i++)
			total += sizes[i] = ByteBuffer.wrap(m, 8 + 4 * i, 4).getInt();
		log("NEW_PRINT copies " + copies + " panorama " + panorama + " bytes " + total);
		send(0x01, 0x05, 0, job, new byte[0]);
		while (receive()[0] != 0x07) {
		}
		byte[] data = fetch(0x08, total);
		for (int i = 0, from = 0; i < sizes.length; from += sizes[i], i++)
			if (sizes[i] > 0)
				write("print-" + job + (sizes.length > 1 ? "-page" + (i + 1) : "") + ".jpg", data, from, sizes[i]);
		if (error != 0) {
			send(0x04, 4, error, 0, new byte[0]);
			log("reported error " + error);
			return;
		}
		for (int n = 1; n <= copies; n++)
			send(0x04, 3, n, copies, new byte[0]);
		send(0x04, 6, 0, 0, new byte[0]);
		log("printed " + copies + " copies");
	}
}
