/*
 * Runs one printer connection session from a status dialog. startConnection builds the dialog,
 * takes a wake lock and calls startServer last. The server thread binds a local server socket and
 * hands each accepted socket to a ClientHandler. With Wi-Fi enabled and no client after three
 * seconds, it runs one WiFiHandler search so the user can pick a printer, and startClient then
 * connects to it. Any thread reports progress through the static updateTitle methods, which store
 * text and an animation code and post runnable to refresh. close and terminate stop the threads
 * and report to resultHandler with messages 1 or 2, and handler sends 0 when a multiple print
 * ends.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class Connection {
	/**
	 * Message 0 closes the session and forwards 0 to resultHandler only when multiplePrintMode and
	 * printComplete are both true; every other message or state is only logged. The no-argument
	 * Handler constructor binds it to the looper of the thread that creates this Connection.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Log.v("bolle", "Connection.handler.handleMessage: " + msg.what + ", " + printComplete);
			if (msg.what == 0)
				if (multiplePrintMode && printComplete) {
					close();
					resultHandler.sendEmptyMessage(0);
				}
		}
	};
	/**
	 * Static, so all Connection instances share the views found by the latest startConnection.
	 */
	public static TextView alertMessageView;
	public static TextView alertTitleView;

	/**
	 * Written from any thread by updateTitle and read by runnable on its next run.
	 */
	public static String alertTitle;
	public static String alertMessage;
	/**
	 * Animation code read by runnable: 0 hides the image, list and progress bar, while 1 and 6
	 * through 15 each pick a drawable. Any other value, such as the 25 used elsewhere, matches no
	 * branch, so the image stays as it was and only the texts change.
	 */
	static int animation;
	static ImageView imgConnect;
	public static AnimationDrawable frameAni;
	/**
	 * Both stay null until startConnection sets them, so an updateTitle call before then throws
	 * inside its try and is only logged.
	 */
	public static Handler refresh;
	public static Runnable runnable;
	/**
	 * An empty string makes runnable hide the cancel button; any other text is shown on it.
	 */
	public static String alertButtonText;
	public static String alertTimer;
	static final int WIFI_SEARCHING = 1;
	static final int ANIMATION_PRINTING = 1;

	/**
	 * Only stores the text; it appears on the next post of runnable, for example through
	 * updateTitle.
	 */
	public static void updateButtonText(String text) {
		alertButtonText = text;
	}

	public static void updateCountDownTimer(String text) {
		alertTimer = text;
	}

	/**
	 * Same as the three-argument form with animation 0, which hides the image, list and progress
	 * bar.
	 */
	public static void updateTitle(String title, String message) {

		try {

			alertTitle = title;
			alertMessage = message;
			animation = 0;
			refresh.post(runnable);

		} catch (Exception e) {
			Log.v("androidadbtest", "Update title error: " + e.toString());
		}
	}

	/**
	 * The shared fields are written before the post, so the posted runnable reads the new values.
	 */
	public static void updateTitle(String title, String message,
			int animationStatus) {
		try {

			alertTitle = title;
			alertMessage = message;
			animation = animationStatus;
			refresh.post(runnable);

		} catch (Exception e) {
			Log.v("androidadbtest", "Update title error: " + e.toString());
		}
	}

	/**
	 * Bound by the server thread in startServer; closed and set to null by close.
	 */
	public ServerSocket server = null;
	
	public byte[] fileData = null;
	
	public int panoramaMode = 0;
	public int panoramaSize1 = 0;
	public int panoramaSize2 = 0;
	public int panoramaSize3 = 0;
	
	/**
	 * The current ClientHandler; before a new socket replaces it, the old one is told to stop and
	 * is joined.
	 */
	ClientHandler client = null;
	public boolean WifiSetDone = false;
	public boolean WifiFail = false;
	public boolean wifienaset = true;
	public boolean wifionlist = false;
	public boolean saveBtnPress = false;
	public boolean sendingSettings = false;
	public boolean TESTIMAGE = false;
	/**
	 * Ends both the server loop and startClient's loop; close, closeClient, a failed bind and a
	 * failed client connect all set it.
	 */
	public boolean isComplete = false;
	/**
	 * Reset by startServer; close sends message 1 to resultHandler only while this is true.
	 */
	boolean printStarted = false;
	public boolean printComplete = false;
	/**
	 * Set once a ClientHandler starts. It blocks the Wi-Fi search, ends startClient's loop, and
	 * makes the next accepted socket stop the old client first.
	 */
	public boolean clientActive = false;
	public boolean updateFirmware = false;
	public boolean connection_print = false;
	public boolean alertActive = false ;
	static final int FIRMWARE_MAJOR_VERSION_CNXN = 3;
	static final int FIRMWARE_MINOR_VERSION_CNXN = 33;
	static final int FIRMWARE_MAJOR_VERSION_TAK = 1;
	static final int FIRMWARE_MINOR_VERSION_TAK = 88;	
	static int printerFirmwareMajorVersion = 0;
	static int printerFirmwareMinorVersion = 0;
	public int numCopies;
	public static byte[] firmwareData = null;
	public static int waitingtime = 0;
	public static int failPaperLoadCount = 0;

	public boolean multiplePrintMode = false;
	public int multiplePrintTotalPrints = 0;
	public int multiplePrintCompletedPrints = 0;
	public static boolean DoneClicked =false;
	public boolean dataReady = true;
	InetAddress printerAddress;
	
	/**
	 * Port startClient connects to at printerAddress.
	 */
	int printerPort = 631;
	String[] printers;
	/**
	 * Counts Wi-Fi search passes; the WiFiHandler is created only on the pass where this is still
	 * 0.
	 */
	int numWifiTries = 0;
	boolean stopWifiSearch = false;
	WiFiHandler wifiHandler;
	/**
	 * True after a search found printers; the server loop then stops accepting sockets, and a
	 * later startServer connects as client instead of binding.
	 */
	public boolean startedWifi = false;
	/**
	 * True while the found printers should be listed; runnable then shows the list and skips the
	 * animation codes.
	 */
	boolean tryingWifi = false;
	public static Context context;
	public static Handler resultHandler;
	/**
	 * Lets terminate reach this instance through the field; it stays null until startConnection
	 * runs.
	 */
	Connection conn;
	public Dialog alertDialog;
	Thread serverThread;
	ProgressBar progressBar;
	wifiset	wifisetforADB;
	  /**
	   * Acquired in startConnection and released in terminate or onDismiss, each time only if
	   * still held.
	   */
	  private PowerManager.WakeLock wl;
	public static boolean multiprintON = false;

	/**
	 * Must run before any status update can reach the screen, because it creates refresh and
	 * runnable. It shows the dialog and acquires the wake lock, then starts the server thread
	 * last, so that thread's updateTitle calls find the views already in place.
	 */
	public void startConnection(Activity parent, Handler resultHandler) {
		conn = this;
		alertActive = true;
		context = parent.getBaseContext();
		// resultHandler is static, so this also replaces the handler used by any other Connection.
		this.resultHandler = resultHandler;
		alertButtonText = context.getString(R.string.cancel);

		alertDialog = new Dialog(parent);
		
		
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setContentView(R.layout.connection);
		// Offsets the dialog window by -90 on y before the layout is set.
		WindowManager.LayoutParams params = alertDialog.getWindow()
				.getAttributes();
		params.x = 0;
		params.y = -90;
		alertDialog.getWindow().setAttributes(params);
		alertDialog.setContentView(R.layout.connection);
		alertDialog.setCancelable(true);
		progressBar = (ProgressBar) alertDialog
				.findViewById(R.id.progressBsss);
		final ListView printerList = (ListView) alertDialog
				.findViewById(R.id.wifi_listview);
		imgConnect = (ImageView) alertDialog
				.findViewById(R.id.connection_connect_image);
		alertTitleView = (TextView) alertDialog
				.findViewById(R.id.connection_title);
		alertMessageView = (TextView) alertDialog
				.findViewById(R.id.connection_message);

	   // saveBtnPress is consumed here; sendingSettings then keeps the server loop from starting a
	   // Wi-Fi search.
	   if (saveBtnPress == true) {
		 Log.v("bolleabel", "btnSave is true");
		 tryingWifi = false;
		 startedWifi = false;
			saveBtnPress = false;
			sendingSettings = true;
			imgConnect.setVisibility(View.VISIBLE);
			imgConnect.setImageBitmap(null);
			imgConnect.setBackgroundResource(R.drawable.connectdock_anim);
			frameAni = (AnimationDrawable) imgConnect.getBackground();
			// Starting the animation from a post lets the view attach first; a frame animation
			// started earlier may not run.
			imgConnect.post(new Runnable() {
				@Override
				public void run() {
					if (frameAni != null)
						frameAni.start();
				}
			});
	      alertTitleView.setText(context.getString(R.string.connect_the_device));
		   alertMessageView.setText("");
		   
     } else if (SharedData.wifiEnabled) {
		
			 sendingSettings =false;
			progressBar.setVisibility(View.VISIBLE);
			imgConnect.setVisibility(View.VISIBLE);
		    imgConnect.setImageBitmap(null);
		    imgConnect.setBackgroundResource(R.drawable.connect2);
		    alertTitleView.setText(context.getString(R.string.waiting));
			alertMessageView.setText("...");
	    }
	

	

		final Button cancelButton = (Button) alertDialog
				.findViewById(R.id.connection_cancel_button);
		
		refresh = new Handler();
		// Rebuilds the dialog from the static fields on every post, so callers change the screen
		// only through those fields and updateTitle.
		runnable = new Runnable() {
			@Override
			public void run() {
				alertTitleView.setText(alertTitle);
				alertMessageView.setText(alertMessage);
				if (alertButtonText.contentEquals(""))
				
					cancelButton.setVisibility(View.INVISIBLE);
				else {
					cancelButton.setVisibility(View.VISIBLE);
					cancelButton.setText(alertButtonText);
					System.gc();
				}
				if (tryingWifi) {
					imgConnect.setVisibility(View.GONE);
					wifionlist = true;
					
					// The adapter gets its own copy, so a later change to the elements of printers
					// does not alter the shown list.
					final String[] temp = new String[printers.length];
					for (int i = 0; i < temp.length; i++)
						temp[i] = printers[i];
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							context, R.drawable.list_view, temp);
					printerList.setAdapter(adapter);
					printerList.setVisibility(View.VISIBLE);
					printerList.setItemsCanFocus(true);
					printerList
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									Log.v("bolle", "Selected printer");
									try {
										// position indexes printerAddressList, so that list must
										// keep the same order as printerNameList, from which
										// printers was filled.
										printerAddress = wifiHandler.printerAddressList
												.get(position);
										// The socket connects off the UI thread.
										new Thread() {
											public void run() {
												startClient();
											}
										}.start();
									} catch (Exception e) {
										Log.v("tryingWifi", "False in execpetion");
										// Clearing startedWifi lets the server loop go back to
										// accepting sockets; stopWifiSearch stays set, so no
										// second search runs.
										startedWifi = false;
									}
									
									
									// With tryingWifi cleared, the next run takes the animation
									// path; code 25 matches no branch, so only the title and
									// message change.
									tryingWifi = false;
									updateTitle(context
											.getString(R.string.waiting), "",
											25);
								}
							});
					return;
				}
				
				
				// Code 0, set by the two-argument updateTitle, clears all three views.
				if (animation == 0) {
					Log.v("bolleabel", "printerlistgone1");
					imgConnect.setVisibility(View.GONE);
					printerList.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				}
				else if (animation == ANIMATION_PRINTING) {
					Log.v("bolleabel", "printerlistgone2");
					progressBar.setVisibility(View.GONE);
					printerList.setVisibility(View.GONE);
					imgConnect.clearAnimation();
					imgConnect.setBackgroundResource(R.drawable.printing_anim);
					frameAni = (AnimationDrawable) imgConnect.getBackground();
					frameAni.start();
				}
				
				else if (animation == 6) {
					Log.v("bolleabel", "transfering 3");
					progressBar.setVisibility(View.GONE);
					printerList.setVisibility(View.GONE);
					
					imgConnect.setVisibility(View.VISIBLE);
					imgConnect.clearAnimation();
					imgConnect.setBackgroundResource(0);
					imgConnect.setBackgroundResource(R.drawable.transfer_anim);
					frameAni = (AnimationDrawable) imgConnect
							.getBackground();
					imgConnect.post(new Runnable() {
						@Override
						public void run() {
							if (frameAni != null)
								frameAni.start();
						}
					});
				} else if (animation == 7) {
					Log.v("bolleabel", "Cateridge Change");
					progressBar.setVisibility(View.GONE);
				imgConnect.setVisibility(View.VISIBLE);
				imgConnect.clearAnimation();
				imgConnect.setBackgroundResource(0);
				imgConnect
						.setBackgroundResource(R.drawable.cart_change_anim);
				// This local variable shadows the static frameAni, which keeps the previous
				// drawable.
				final AnimationDrawable frameAni = (AnimationDrawable) imgConnect
						.getBackground();
				imgConnect.post(new Runnable() {
					@Override
					public void run() {
						if (frameAni != null)
							frameAni.start();
					}
				});
			} else if (animation == 8) {
				Log.v("bolleabel", "Sucess wifi/prinitng ");
			    progressBar.setVisibility(View.GONE);
				imgConnect.setBackgroundResource(R.drawable.printing3);
				imgConnect.setVisibility(View.VISIBLE);
			} 
				
				else if (animation == 9) {
					progressBar.setVisibility(View.GONE);
					imgConnect.setVisibility(View.VISIBLE);
					imgConnect.setImageBitmap(null);
					imgConnect.setBackgroundResource(0);
					imgConnect.setBackgroundResource(R.drawable.connectdock_anim);
					frameAni = (AnimationDrawable) imgConnect
							.getBackground();
					imgConnect.post(new Runnable() {
						@Override
						public void run() {
							if (frameAni != null)
								frameAni.start();
						}
					});
				} 	  else if (animation == 10) {
						imgConnect.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);
						imgConnect.setBackgroundResource(R.drawable.wifi1sucess);
						imgConnect.setVisibility(View.VISIBLE);
					
					}
						
						
				     
				else if (animation == 11) {
							 progressBar.setVisibility(View.GONE);
							 imgConnect.setBackgroundResource(R.drawable.pop_wifi_4error);
								imgConnect.setVisibility(View.VISIBLE);
							
							
					
					
							
					}else if (animation ==12) {
						 progressBar.setVisibility(View.VISIBLE);
						 imgConnect.setBackgroundResource(R.drawable.connect3);
							imgConnect.setVisibility(View.VISIBLE);
					}
					else	if (animation == 13) {
		 				 progressBar.setVisibility(View.GONE);
		 				imgConnect.setBackgroundResource(R.drawable.connect3);
		 				imgConnect.setVisibility(View.VISIBLE);
		 			}
		 		else	if (animation == 14) {
		 				 progressBar.setVisibility(View.GONE);
		 				 printerList.setVisibility(View.GONE);
		 				 imgConnect.setImageBitmap(null);
		 				imgConnect.setBackgroundResource(R.drawable.connect3);
		 				imgConnect.setVisibility(View.VISIBLE);
		 			} else   if (animation == 15) {
				 progressBar.setVisibility(View.GONE);
				 printerList.setVisibility(View.GONE);
				imgConnect.setImageBitmap(null);
				imgConnect.setBackgroundResource(0);
				imgConnect.setBackgroundResource(R.drawable.wifi_printing3);
				imgConnect.setVisibility(View.VISIBLE);
		 			}

				
			}
		};
		// Without Wi-Fi the dialog opens on the dock animation (code 9) and the connect prompt.
		if (!SharedData.wifiEnabled) {
			updateTitle(context.getString(R.string.connect_the_device),
					context.getString(R.string.connect_device_start_printing),
					9);
		}
		
		// Cancelling only clears alertActive; the dialog then dismisses, and the dismiss listener
		// does the teardown.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				alertActive = false;
			}
		});
		// terminate may already have released the lock, and releasing a lock that is not held
		// throws, hence the isHeld check.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				terminate();
				if(wl.isHeld()){
					wl.release();
				}
				
				
			}
		});
	

		alertDialog.show();

		// Both branches dismiss the dialog, which runs terminate; the first also clears
		// WifiSetDone.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!tryingWifi && WifiSetDone){
					Log.v("cancel", "CancelPressed4");
			
					
					WifiSetDone = false;
					alertDialog.dismiss();
				
					}else{
					
						alertDialog.dismiss(); }
			
			}
		});

		// Reset at the start of every session.
		failPaperLoadCount = 0;
		try{
		 // A full wake lock keeps the screen on during the session; if this fails, the error is
		 // only printed and the session goes on.
		 PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE); 
		 wl =  pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
		 wl.acquire();
		}catch (Exception ex) {
	    	
	    	ex.printStackTrace();
	    
	    }
		
			startServer();
		
	}
	
	void destroy() {
		// A screen may leave before startConnection has made the dialog.
		if (alertDialog != null)
			alertDialog.dismiss();
		terminate();
	}
	
	/**
	 * Sends message 2 before closing. Any exception, such as conn still being null when
	 * startConnection never ran, is caught, so alertActive is always cleared.
	 */
	void terminate() {
		try {
		
			resultHandler.sendEmptyMessage(2);
			conn.close();
			 Log.v("bolle", "terminated close");
			if(wl.isHeld()){
				wl.release();
			}
		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		alertActive=false;
	}
	/**
	 * isComplete is set first so the server loop leaves at its next check; accept times out after
	 * 1000 ms, so joining serverThread can block the caller for about a second. The socket is
	 * closed only after both threads are joined.
	 */
	void close() {
		try {
			isComplete = true;
			Log.v("bolle", "close()");
			try {
				// If client is null this throws, the catch skips the rest of the block, and close
				// goes on with the server thread.
				client.stopThread = true;
				client.join();
				client = null;
			} catch (Exception ex) {
				
			}
			try {
				serverThread.join();
			} catch (Exception ex) {
				
			}
			if (server != null) server.close();
			server = null;
			
			fileData = null;
			// Message 1 goes out only when a print had started.
			if (printStarted)
				resultHandler.sendEmptyMessage(1);
			serverThread = null;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Stops only the client thread and leaves the server socket open; setting isComplete still
	 * ends the server and client loops.
	 */
	void closeClient() {
		try {
			isComplete = true;
			Log.v("bolle", "close()");
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		try {
			client.stopThread = true;
			client.join();
			client = null;
		} catch (Exception ex) {
			
		}
	}
	
	
	
	/**
	 * Loads the whole firmware asset into the static firmwareData and sets updateFirmware only
	 * when reading succeeds; on IOException the flag keeps its old value.
	 */
	public void prepareUpdateFirmware(byte printerType) {
		
		AssetManager assets = SharedData.main.getAssets();
		try {
					InputStream is = assets.open("firmware_cnxn.png");
						int size = is.available();
						firmwareData = new byte[size];
						is.read(firmwareData);
						is.close();
							
							
						updateFirmware = true;
			} catch (IOException e) {
			
				e.printStackTrace();
			}
			
		}
	
	
	/**
	 * Code 8 shows the success image, and the button turns into a Done button that still dismisses
	 * the dialog.
	 */
	public void finishedMultiplePrint() {
		Connection.updateTitle(context.getString(R.string.success), "", 8);
		Connection.updateButtonText(context.getString(R.string.done));
		
	}
	
	/**
	 * Flags are reset before the thread starts, so a restarted session's loop does not exit at
	 * once on the old values.
	 */
	public void startServer() {
		isComplete = false;
		printStarted = false;
		printComplete = false;
		serverThread = new Thread() {
			public void run() {
				if (!startedWifi) {
					try {
						// Tries 56065, 56165 and so on up to 56965, ten ports in all. After a
						// failure at 56965 the port becomes 57065, the loop gives up and sets
						// isComplete, and server stays null, so the accept loop below never runs.
						int serverPort = 56065;
						boolean connected = false;
						isComplete = false;
						client = null;
						// Try ports in steps of 100 until one can be bound
						while (!connected) {
							try {
								server = new ServerSocket(serverPort);
								// The 1 s timeout makes accept return regularly, so the loop can
								// check its flags; the timeout is caught further down.
								server.setSoTimeout(1000);
								connected = true;
							} catch (Exception ex) {
								Log.d("bolle", "Socket bind error: " + serverPort + ": " + ex.toString());
								serverPort += 100;
								if (serverPort > 56965) {
									updateTitle(ex.toString(), "");
									isComplete = true;
									connected = true;
								}
							}
							Thread.sleep(1);
						}
					} catch (Exception ex) {
						updateTitle(ex.toString(), "");
						isComplete = true;
					}
				} else {
					// Reached when a printer was already chosen over Wi-Fi; after a 1 s pause this
					// thread connects as client instead of binding.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					startClient();
				}
				try {
					// Measures how long no client has connected; it is reset after each search
					// pass.
					long start = System.currentTimeMillis();
					while (!isComplete && !printComplete) {
						try {
							if (SharedData.wifiEnabled) {
								// The Wi-Fi search starts only after 3 s with no client connected.
								// It is skipped after a save-button start (sendingSettings), and
								// stopWifiSearch limits it to one pass.
								if (!clientActive && !startedWifi && !sendingSettings && !stopWifiSearch && System.currentTimeMillis() - start > 3000) {
									Log.v("bolle", "Waiting for client... " + (System.currentTimeMillis() - start));
									
									Log.v("bolle", "Starting Wi-Fi search");
									// The address list is read right after start(), in the same
									// pass.
									if (numWifiTries == 0) {
										updateTitle(context.getString(R.string.search_wifi_printer), context.getString(R.string.wait),15);
										wifiHandler = new WiFiHandler(
												(WifiManager) context
														.getSystemService(Context.WIFI_SERVICE));
										wifiHandler.start();
									}
									numWifiTries++;
									// After the increment this holds on every pass, so
									// stopWifiSearch is set and the search runs only once.
									if (numWifiTries > 0) {
										stopWifiSearch = true;
										if (wifiHandler.printerAddressList
												.size() > 0) {
											printers = new String[wifiHandler.printerNameList
													.size()];

											for (int i = 0; i < wifiHandler.printerNameList
													.size(); i++) {
												printers[i] = wifiHandler.printerNameList
														.get(i);
												Log.v("bolle", "Found:"
														+ printers[i]);

												// startedWifi and tryingWifi are set on the last
												// name, so the runnable posted by the next
												// updateTitle finds tryingWifi true and shows the
												// list.
												if (i == (wifiHandler.printerNameList
														.size() - 1)) {
													startedWifi = true;
													tryingWifi = true;
													Connection
															.updateTitle(
																	context.getString(R.string.waiting),
																	"");
												}
											}
										} else {
											// When nothing is found, the dock prompt (code 9) is
											// shown and sockets are still accepted, since
											// startedWifi stays false.
											updateTitle(
													context.getString(R.string.connect_the_device),
													context.getString(R.string.wifi_not_available),
													9);
										}
									}
									start = System.currentTimeMillis();
								}
								// Once printers are listed, no more local sockets are accepted;
								// the loop only sleeps until a flag ends it.
								if (startedWifi == false) {
									Socket clientSocket = server.accept();
									// The old client is stopped and joined before its reference is
									// replaced.
									if (clientActive == true) {
										client.stopThread = true;
										client.join();
									}

								Log.v("nowifi", "ClientInActive");
									client = new ClientHandler(clientSocket,
											Connection.this);
									client.start();
									clientActive = true;
								}
							} else { // accept from USB
								// Without Wi-Fi, no search runs; each accepted socket replaces the
								// current client and resets the prompt with code 25, which leaves
								// the image unchanged.
								Socket clientSocket = server.accept();
								if (clientActive == true) {
									client.stopThread = true;
									client.join();
								}

								Log.v("nowifi", "ClientInActive");	
								Connection.updateTitle(
										context.getString(R.string.connect_the_device),context.getString(R.string.connect_device_start_printing),
										25);
								
							
								client = new ClientHandler(clientSocket,
										Connection.this);
								
							
								client.start();
								clientActive = true;
							}
						} catch (SocketTimeoutException ex) {
							
							Log.v("androidadbtest", "start time out... disconnecting first");
							
						}
						Thread.sleep(1);
					}
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
		};
		serverThread.start();	
	}
	
	/**
	 * Blocks on the socket connect, so callers run it off the UI thread. Once one ClientHandler
	 * starts, clientActive ends the loop. If clientActive is already true, no connection is made.
	 * A connect failure sets isComplete, which also ends the server loop.
	 */
	public void startClient() {
		
		try {
			client = null;			
			Log.v("bolle", "starting wifi client: " + isComplete + ", " + printComplete+ ", " + printerAddress + ", " + printerPort);
			
			while (!isComplete && !printComplete && !clientActive) {
				Socket clientSocket = new Socket(printerAddress, printerPort);
				client = new ClientHandler(clientSocket, this);
				client.start();
				clientActive = true;
				Log.v("bolle", "client started");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			isComplete = true;
		}
	}
	
	
}
