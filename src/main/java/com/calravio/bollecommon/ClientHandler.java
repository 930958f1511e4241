/*
 * Runs one socket session of a framed printer protocol, where every frame is an 8-byte header
 * (command, three parameter bytes, big-endian payload length) followed by the payload. run()
 * starts a writer thread and then loops reading frames, dispatching on the command byte to update
 * the shared Connection object's flags and the UI through Connection's static methods, and to
 * queue replies. Replies pass from reader to writer through ppvpData and the volatile
 * ppvpCommandReady flag: sendPPVPCommand spins until the flag is clear, builds the frame and sets
 * it, and the writer writes the frame and clears it. Print or firmware bytes come from
 * connection.fileData or Connection.firmwareData and are served in pieces at the offsets the
 * printer asks for. stopThread ends both loops; after a normal exit the reader joins the writer,
 * closes the socket, clears clientActive and messages connection.handler.
 */
package com.calravio.bollecommon;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class ClientHandler extends Thread {
	private Socket clientSocket = null;
	InputStream istream;
	OutputStream ostream;
	Thread outputThread;
	/**
	 * Frame waiting to be written; only sendPPVPCommand builds it, and the writer reads it only
	 * while ppvpCommandReady is true.
	 */
	byte[] ppvpData;

	/**
	 * Received frames are matched against these codes by their first byte in run's switch;
	 * SETTINGS_ACK is both sent by this class and received from the printer.
	 */
	final byte PPVP_CMD_ACK = 0x01;
	final byte PPVP_CMD_HELLO = 0x02;

	final byte PPVP_CMD_REQUEST_STATUS = 0x03;
	final byte PPVP_CMD_STATUS = 0x04;

	final byte PPVP_CMD_NEW_PRINT = 0x05;
	final byte PPVP_CMD_READY_TO_SEND = 0x07;
	final byte PPVP_CMD_REQUEST_PARTIAL_DATA = 0x08;
	final byte PPVP_CMD_SEND_PARTIAL_DATA = 0x09;
	final byte PPVP_CMD_CANCEL_PRINT = 0x0A;

	final byte PPVP_CMD_REQUEST_FIRMWARE_UPDATE = 0x10;
	final byte PPVP_CMD_GET_FIRMWARE_CHUNK = 0x11;
	final byte PPVP_CMD_SEND_FIRMWARE_CHUNK = 0x12;
	final byte PPVP_CMD_FIRMWARE_UPDATE_STATUS = 0x13;

	final byte PPVP_CMD_GET_LOGS = 0x20;
	final byte PPVP_CMD_SEND_LOGS = 0x21;
	final byte PPVP_CMD_RESET_PRINTER = 0x30;
	final byte PPVP_CMD_CHARGING_STATUS = 0x31;
	final byte PPVP_CMD_SETTINGS_ACK = 0x41;
	final byte PPVP_CMD_SETTINGS_ACK_FAILED = 0x40;

	/**
	 * True while ppvpData holds a complete frame not yet written; only sendPPVPCommand sets it,
	 * and only the writer thread clears it, after writing or on its error path.
	 */
	volatile boolean ppvpCommandReady = false;

	/**
	 * Set by either thread or by status handling; each loop tests it once per pass, so both end
	 * within a pass after it is set.
	 */
	volatile boolean stopThread = false;
	Connection connection;
	
	/**
	 * Set during hello when an update is prepared for a printer reporting version 1.0; it selects
	 * the success message and lets the writer end the session after the last firmware chunk.
	 */
	boolean isFirmware_1_0 = false;
	/**
	 * Volatile because the reader sets it and the writer thread polls it.
	 */
	volatile boolean isFirmware_1_0_finalChunk = false;
	
	/**
	 * Default version, overwritten only when an update is prepared during hello.
	 */
	byte firmwareMajorVersion = 1;
	byte firmwareMinorVersion = 0;
	
	public ClientHandler(Socket socket, Connection conn) {
		clientSocket = socket;
		connection = conn;
	}

	/**
	 * Reads four bytes big-endian starting at offset; masking with 0xFF keeps negative bytes from
	 * sign-extending, e.g. 00 00 01 2C gives 300, while FF FF FF FF gives -1 because the top byte
	 * lands in the sign bit. The array must hold offset+4 bytes.
	 */
	public static int toInt(byte[] b, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int shift = (4 - 1 - i) * 8;
			value += (b[i + offset] & 0x000000FF) << shift;
		}
		return value;
	}

	/**
	 * Convenience overload: each int parameter keeps only its low byte, so 0x125 is sent as 0x25.
	 */
	void sendPPVPCommand(byte command, int u0, int u1, int u2, int size,
			byte[] data) {
		sendPPVPCommand(command, (byte) u0, (byte) u1, (byte) u2, size, data);
	}

	/**
	 * Frame layout is command, u0, u1, u2, then size as four big-endian bytes, then size payload
	 * bytes; e.g. size 12 gives 00 00 00 0C. With null data the payload stays zeroed but the
	 * header still declares size, and non-null data must hold at least size bytes.
	 */
	void sendPPVPCommand(byte command, byte u0, byte u1, byte u2, int size,
			byte[] data) {
		// wait until the output thread has sent the previous command
		while (ppvpCommandReady) {
		}

		ppvpData = new byte[8 + size];
		ppvpData[0] = command;
		ppvpData[1] = u0;
		ppvpData[2] = u1;
		ppvpData[3] = u2;

		ppvpData[4] = (byte) (size >> 24);
		ppvpData[5] = (byte) (size >> 16);
		ppvpData[6] = (byte) (size >> 8);
		ppvpData[7] = (byte) (size >> 0);
		if (data != null) {
			for (int i = 0; i < size; i++) {
				ppvpData[8 + i] = data[i];
			}
		}

		// The flag is set only after the frame is complete; being volatile, a writer that sees
		// true also sees the filled array.
		ppvpCommandReady = true;
	}

	public void run() {
		try {
			// Linger with timeout 0 makes close() reset the connection and drop unsent bytes, and
			// disabling Nagle sends each small frame at once.
			clientSocket.setSoLinger(true, 0);
			clientSocket.setKeepAlive(false);
			clientSocket.setTcpNoDelay(true);
			istream = clientSocket.getInputStream();
			ostream = clientSocket.getOutputStream();

			byte[] buf = new byte[8];

			Log.v("bolle", "check4");
			// Writer polls about every millisecond, writing a pending frame and clearing the flag
			// so the next sendPPVPCommand can go ahead.
			outputThread = new Thread() {
				public void run() {
					try {
						while (!stopThread) {
							if (ppvpCommandReady) {
								ostream.write(ppvpData);
								ppvpCommandReady = false;
							}
							// After the last chunk for a 1.0 printer, the writer shows the
							// reconnect message, flushes, drops the firmware image, clears
							// updateFirmware and stops both loops.
							if(isFirmware_1_0_finalChunk) {
								Connection.updateTitle(
										Connection.context.getString(R.string.updating_firmware),Connection.context.getString(R.string.reConnectMsg),25);
								ostream.flush();
								Connection.firmwareData = null;
								System.gc();
								connection.updateFirmware = false;
								stopThread = true;
							}
							sleep(1);
						}
						ostream.flush();
					} catch (Exception e) {
						// The link is gone: the pending command is dropped and the reader stops too.
						ppvpCommandReady = false;
						stopThread = true;
					}
				}
			};
			outputThread.start();

			// available() is polled with a 1 ms sleep so the reader never blocks in read and can
			// notice stopThread.
			while (!stopThread) {
				int bytesRead = 0;
				if (istream.available() > 0) {
					// read may return fewer bytes than asked, so it repeats until the whole
					// header, and then the whole payload, has arrived.
					while (bytesRead < 8) {
						bytesRead += istream.read(buf, bytesRead, 8 - bytesRead);
					}
					// A zero size yields an empty array, which the data-length check in the
					// partial-data case relies on.
					int size = toInt(buf, 4);

					byte[] data = new byte[size];

					if (size > 0) {
						bytesRead = 0;
						while (bytesRead < size) {
							bytesRead += istream.read(data, bytesRead, size
									- bytesRead);
						}
					}

					// Once printComplete is set, the next frame ends the loop and marks isComplete
					// instead of being handled.
					if (connection.printComplete) {
						connection.isComplete = true;
						break;
					}

					switch (buf[0]) {
					case PPVP_CMD_ACK:
						// An ACK of NEW_PRINT is answered with READY_TO_SEND, echoing the ACK's
						// fourth header byte.
						if (buf[1] == PPVP_CMD_NEW_PRINT) {
							sendPPVPCommand(PPVP_CMD_READY_TO_SEND, buf[3]
									, 0x00, 0x00, 0, null);
						}
						break;
					case PPVP_CMD_HELLO:
						if(connection.sendingSettings){
						Connection.updateButtonText("");
						Connection.updateTitle(Connection.context.getString(R.string.save_wifi_setting),
								Connection.context.getString(R.string.wait), 12);
						}
						else if (!connection.startedWifi) {
							Connection.updateTitle(
									Connection.context.getString(R.string.waiting),"",14);
						} else {
							Connection.updateTitle(
									Connection.context.getString(R.string.waiting),"",15);												
						}
						// buf[1].buf[2] is the printer's firmware version, buf[3] its firmware type
						if(buf[3] == 0x00& SharedData.firmwareType == 1){
							// An update is prepared when the printer's major is lower, or the
							// major is not higher and the minor is lower; e.g. 1.4 against 2.0 or
							// 2.3 against 2.5 qualifies, 2.5 against 2.5 does not.
							if(buf[1] < Connection.FIRMWARE_MAJOR_VERSION_TAK || (buf[1] <= Connection.FIRMWARE_MAJOR_VERSION_TAK && buf[2] < Connection.FIRMWARE_MINOR_VERSION_TAK)) {
								firmwareMajorVersion = buf[1];
								firmwareMinorVersion = buf[2];
														
								Connection.printerFirmwareMajorVersion= firmwareMajorVersion;
								Connection.printerFirmwareMinorVersion = firmwareMinorVersion;
								connection.prepareUpdateFirmware(buf[3]);
								if(buf[1] == 0x01 && buf[2] == 0x00) {
									isFirmware_1_0 = true;
								}
							}
						} else if(buf[3] == SharedData.firmwareType && (!connection.startedWifi || connection.sendingSettings)){
							if(buf[1] < Connection.FIRMWARE_MAJOR_VERSION_CNXN || (buf[1] <= Connection.FIRMWARE_MAJOR_VERSION_CNXN && buf[2] < Connection.FIRMWARE_MINOR_VERSION_CNXN)) {
								firmwareMajorVersion = buf[1];
								firmwareMinorVersion = buf[2];
														
								Connection.printerFirmwareMajorVersion= firmwareMajorVersion;
								Connection.printerFirmwareMinorVersion = firmwareMinorVersion;
								connection.prepareUpdateFirmware(buf[3]);
								if(buf[1] == 0x01 && buf[2] == 0x00) {
									isFirmware_1_0 = true;
								}
							}
						}

						// Every hello is answered with a hello carrying fixed parameter bytes and
						// no payload, whichever branch above ran.
						sendPPVPCommand(PPVP_CMD_HELLO, (byte)0x01, (byte)0x25, (byte)0x00, 0, null);
						break;

					case PPVP_CMD_STATUS:
						if (buf[1] == 1) {
							// printer is ready
							byte[] tempData = connection.fileData;
							if(!connection.sendingSettings){
							if (connection.updateFirmware && !connection.startedWifi) {
								tempData = Connection.firmwareData;
							}
							byte[] sendData = new byte[4];
							// Mode 0 announces one 4-byte big-endian length, e.g. 70000 becomes 00
							// 01 11 70; other modes announce three lengths, panoramaSize1 to
							// panoramaSize3, in 12 bytes.
							if (connection.panoramaMode == 0) {
								
								sendData[0] = (byte) (tempData.length >> 24);
								sendData[1] = (byte) (tempData.length >> 16);
								sendData[2] = (byte) (tempData.length >> 8);
								sendData[3] = (byte) (tempData.length);
								
								
							} else {
								sendData = new byte[12];
								sendData[0] = (byte) (connection.panoramaSize1 >> 24);
								sendData[1] = (byte) (connection.panoramaSize1 >> 16);
								sendData[2] = (byte) (connection.panoramaSize1 >> 8);
								sendData[3] = (byte) (connection.panoramaSize1);
								sendData[4] = (byte) (connection.panoramaSize2 >> 24);
								sendData[5] = (byte) (connection.panoramaSize2 >> 16);
								sendData[6] = (byte) (connection.panoramaSize2 >> 8);
								sendData[7] = (byte) (connection.panoramaSize2);
								sendData[8] = (byte) (connection.panoramaSize3 >> 24);
								sendData[9] = (byte) (connection.panoramaSize3 >> 16);
								sendData[10] = (byte) (connection.panoramaSize3 >> 8);
								sendData[11] = (byte) (connection.panoramaSize3);
								
							}
							// Without an update, NEW_PRINT carries numCopies and panoramaMode as
							// parameter bytes; with one and wifi not started, a firmware update
							// request carrying the 4-byte length is sent instead.
							if(!connection.updateFirmware)
								sendPPVPCommand(PPVP_CMD_NEW_PRINT,
								connection.numCopies, connection.panoramaMode,
									(byte) 0x00, sendData.length, sendData);
							else if (connection.updateFirmware && !connection.startedWifi)
							{
								sendPPVPCommand(
										PPVP_CMD_REQUEST_FIRMWARE_UPDATE,
										(byte) 0x00, (byte) 0x00, (byte) 0x00,4,sendData);
							}
						}	
							// In settings mode the ready status either starts a pending firmware
							// update or sends SETTINGS_ACK with the whole fileData as payload.
							if(connection.sendingSettings)
							{
								
								int filedatalength  = connection.fileData.length;						
									if (connection.updateFirmware && !connection.startedWifi) {
										tempData = Connection.firmwareData;
									}
									
							byte[] sendData = new byte[4];
							 
								
								sendData[0] = (byte) (tempData.length >> 24);
								sendData[1] = (byte) (tempData.length >> 16);
								sendData[2] = (byte) (tempData.length >> 8);
								sendData[3] = (byte) (tempData.length);
								
							if(connection.updateFirmware && !connection.startedWifi){
								sendPPVPCommand(PPVP_CMD_REQUEST_FIRMWARE_UPDATE,
										(byte) 0x00, (byte) 0x00, (byte) 0x00,4,sendData);
							}
							else if (!connection.startedWifi && !connection.updateFirmware){
							sendPPVPCommand(PPVP_CMD_SETTINGS_ACK,
										(byte) 0x00, (byte) 0x00, (byte) 0x00, filedatalength,
										connection.fileData);
								} 
							}
							
							
						} else if (buf[1] == 3) {
							// Single mode shows the printer's own progress from the header bytes,
							// e.g. "2/3"; multiple-print mode shows completed+1 over the total,
							// e.g. 1 done of 4 gives "2/4".
							connection.printStarted = true;
							if (!connection.multiplePrintMode) {
								Connection.updateButtonText(Connection.context
										.getString(R.string.done));
								if (!connection.TESTIMAGE) {
									Log.d("Test Image", "Test Image not true");
									Connection.updateTitle(Connection.context
											.getString(R.string.printing)
											+ " " + buf[2] + "/" + buf[3], Connection.context
											.getString(R.string.do_not_touch_printing),Connection.ANIMATION_PRINTING);
								} else {
									Connection.updateTitle(Connection.context
											.getString(R.string.printing)
											+ " " + "Test Image", Connection.context
											.getString(R.string.do_not_touch_printing),Connection.ANIMATION_PRINTING);
								}
							} else {
								Connection.updateButtonText(Connection.context
										.getString(R.string.cancel));
								Connection.updateTitle(Connection.context
										.getString(R.string.printing)
										+ " " + (connection.multiplePrintCompletedPrints + 1)
										+ "/" + connection.multiplePrintTotalPrints, Connection.context
										.getString(R.string.do_not_touch_printing),Connection.ANIMATION_PRINTING);
							}
						} else if (buf[1] == 4) {
							// printer error, buf[2] is the error code
							if (buf[2] == 3 || buf[2] == 1) {
								Connection.updateTitle(
										Connection.context.getString(R.string.replace_cartridge),"",7);
							} else if (buf[2] == 4 || buf[2] == 27) {
								Connection.updateTitle(
										Connection.context.getString(R.string.paper_jammed),"",7);
							} else if (buf[2] == 20 || buf[2] == 22) {
								Connection.updateTitle(
										Connection.context.getString(R.string.insert_cartridge),"",7);
							} else if (buf[2] == 28) {
								// failPaperLoadCount is static on Connection and is not reset
								// here; the third code 28 (count 3, above 2) shows replace
								// cartridge and ends the session.
								Connection.updateTitle(
										Connection.context.getString(R.string.paper_jammed),Connection.context.getString(R.string.wait));
								Connection.failPaperLoadCount++;
								if (Connection.failPaperLoadCount > 2) {
									Connection.updateTitle(
											Connection.context.getString(R.string.replace_cartridge),"",7);
									connection.printComplete = true;
									stopThread = true;
								}
							} else {
								Connection.updateTitle(
										Connection.context.getString(R.string.restart_printer),"");
							}
						} else if (buf[1] == 5) {
							Connection.updateTitle(
									Connection.context.getString(R.string.restart_printer),"");
						} else if (buf[1] == 6) {
							// The success title appears only outside multiple-print mode, but the
							// session is marked complete and stopped in both modes.
							if (!connection.multiplePrintMode) {
								Connection.updateTitle(
										Connection.context.getString(R.string.success),"",8);
							}
							connection.printComplete = true;
							stopThread = true;
						} else if (buf[1] == 7) {
							Connection.updateTitle(
									Connection.context.getString(R.string.restart_printer),"");
						} else if (buf[1] == 8) {
							Connection.updateTitle(
									Connection.context.getString(R.string.waiting),"");
						} else if (buf[1] != 2) {
							Connection.updateTitle(
									Connection.context.getString(R.string.restart_printer),"");
						}
						break;

					case PPVP_CMD_FIRMWARE_UPDATE_STATUS:
						
						// The updating message is shown for every firmware status; only status 1
						// finishes the update, frees the image and stops the loop.
						Connection.updateTitle(Connection.context.getString(R.string.updating_firmware),Connection.context.getString(R.string.do_not_turn_off_updating));

						if (buf[1] == 1) {
							if(isFirmware_1_0){
								
							Connection.updateTitle(
									Connection.context.getString(R.string.success),Connection.context.getString(R.string.reConnectMsg),13);
							}else {
								Connection.updateTitle(
										Connection.context.getString(R.string.success),Connection.context.getString(R.string.wait),13);
								
							}						
							
							connection.updateFirmware = false;
							Connection.firmwareData= null;
							System.gc();
							stopThread = true;
							
						}
						break;
					// A failed settings ack is handled like SETTINGS_ACK with status 0, except
					// that no second title line is shown.
					case PPVP_CMD_SETTINGS_ACK_FAILED:
						connection.printComplete = true;
						connection.sendingSettings = false;
					    connection.WifiFail = true;
					    Connection.waitingtime = 0;
						Connection.updateButtonText(Connection.context
								.getString(R.string.done));
	
						Connection.updateTitle(
								Connection.context.getString(R.string.failed_to_connect),"",11);
						break;
					case PPVP_CMD_SETTINGS_ACK:
						if (buf[1] == 1) {
						// Status 1 records a successful settings change and ends the session;
						// status 0 below records failure and resets waitingtime.
						connection.WifiSetDone = true;
						connection.printComplete = true;
						connection.sendingSettings = false;
						Connection.updateButtonText(Connection.context
								.getString(R.string.done));

					Connection.updateTitle(Connection.context.getString(R.string.success)
									, Connection.context.getString(R.string.disconnect_usb),10);
					
						}
					if (buf[1] == 0) {
						connection.printComplete = true;
					    connection.sendingSettings = false;
					    connection.WifiFail = true;
					    Connection.waitingtime = 0;
						Connection.updateButtonText(Connection.context
								.getString(R.string.done));
	
						Connection.updateTitle(
								Connection.context.getString(R.string.failed_to_connect), Connection.context.getString(R.string.reconnect_power),11);
						}
						break;
					case PPVP_CMD_REQUEST_PARTIAL_DATA:
					case PPVP_CMD_GET_FIRMWARE_CHUNK:
						// request payload: 4-byte offset followed by 4-byte length
						if (data.length < 8)
							break;
						int offset = toInt(data, 0);
						int len = toInt(data, 4);
						
						byte[] tempData = connection.fileData;
						if(connection.updateFirmware)
							tempData = Connection.firmwareData; 
						// Testing offset > length - len avoids overflowing offset + len; e.g.
						// length 1000, offset 900, len 200 gives 900 > 800, so no reply is sent,
						// while offset 800, len 200 passes and serves bytes 800 to 999.
						if (tempData == null || offset < 0 || len < 0
								|| offset > tempData.length - len)
							break;
						byte[] d = new byte[len];
						for (int i = 0; i < len; i++)
							d[i] = tempData[i + offset];
						// The reply is SEND_PARTIAL_DATA for print data or SEND_FIRMWARE_CHUNK
						// while updating, and echoes the request's first two parameter bytes.
						byte cmd = PPVP_CMD_SEND_PARTIAL_DATA;
						int perc;
						Connection.updateButtonText("");
						if(connection.updateFirmware)
						{
							cmd = PPVP_CMD_SEND_FIRMWARE_CHUNK;
							// The percentage uses the chunk's start offset, so the last chunk
							// shows below 100, e.g. offset 800 of 1000 shows 80%.
							perc = (offset * 100) / tempData.length;
							Connection.updateTitle(
									Connection.context
									.getString(R.string.transferring)
									+ " (" + perc + "%)", Connection.context.getString(R.string.updating_firmware)+
									"("+Connection.printerFirmwareMajorVersion+"."+Connection.printerFirmwareMinorVersion+"->"+Connection.FIRMWARE_MAJOR_VERSION_CNXN+"."+Connection.FIRMWARE_MINOR_VERSION_CNXN+")",6);
							
						}
						else {
						Connection.updateButtonText(
								Connection.context.getString(R.string.cancel));
						perc = (offset * 100) / tempData.length;
				
						Connection.updateTitle(Connection.context
								.getString(R.string.transferring)
								+ " (" + perc + "%)", Connection.context
								.getString(R.string.do_not_detach_device_transferring),6);
						
						}
						sendPPVPCommand(cmd, buf[1], buf[2], (byte) 0x00, len,
								d);
						
						// The final chunk is the one reaching the end, e.g. offset 800 plus len
						// 200 equals length 1000, which hands the finish to the writer thread.
						if(connection.updateFirmware&& isFirmware_1_0) {
							if(offset+len >= tempData.length){
								isFirmware_1_0_finalChunk = true;
							}
						}
						break;

					default:
						break;
					}

				}
				sleep(1);
			}
			Log.v("bolle", "Joining output thread");
			// Set again because the isComplete break leaves without it; the join lets the writer
			// finish its flush before the streams close.
			stopThread = true;
			outputThread.join();
			ostream.close();
			istream.close();
			clientSocket.close();
			connection.clientActive = false;
			// The handler is messaged only on this normal path; the exception path below clears
			// clientActive without it.
			connection.handler.sendEmptyMessage(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Setting the flag ends the writer thread too; a failure while closing the socket is
			// ignored.
			stopThread = true;
			try {
				clientSocket.close();
			} catch (Exception e) {
			}
			connection.clientActive = false;
		}
	}
}
