/*
 * Activity where the user sends WiFi settings to a device. onCreate loads the layout and runs
 * wificheckinit. If WiFi is connected, wificheckinit takes the SSID from the current connection
 * and shows the password and name fields; otherwise it opens a dialog that leads to the system
 * WiFi settings. SaveButtonClick reads the fields, falling back to defaults. When USB debugging is
 * on, startSettingsConnection builds a '|'-separated settings string on a background thread,
 * stores its bytes in a Connection, and posts message 5. The handler then starts the connection on
 * the main thread.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class wifiset extends Activity implements View.OnClickListener {
	Connection conn = null;
	/**
	 * Defaults until wificheckinit replaces the SSID and SaveButtonClick replaces the password and
	 * device name.
	 */
	String SSID = "testnetwork5";
	String wifiPassword = "WIFI_PASSWORD_PLACEHOLDER";
	String printername = "photo cube";
	/**
	 * Opens every settings string; SaveButtonClick and clickbutt set it to "#1|" before a send.
	 */
	String WifiEnable = "#1";
	/**
	 * Sent unchanged as the last two fields of every settings string.
	 */
	String IPADDR = "192.168.0.1";
	String SUBNET = "255.255.255.0";
	EditText wifiPasswordEdit;
	EditText printerNameEdit;
	TextView wifinametextview;
	TextView wifipasswordtext;
	TextView printernametext;
	TextView ssidText;
	Button saveButton;

	wifiset setw;
	Dialog alertDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.settings);
        ssidText =(TextView)findViewById(R.id.SSIDtextvie);
        wifinametextview=(TextView)findViewById(R.id.TextView01);
        wifipasswordtext=(TextView)findViewById(R.id.textwifipass);
        printernametext=(TextView)findViewById(R.id.PrinterName);
        wifiPasswordEdit=(EditText)findViewById(R.id.WifiPass);
        printerNameEdit=(EditText)findViewById(R.id.PRINTNAME);	
        saveButton=(Button)findViewById(R.id.save_set_button);
        // Must run after the views are looked up, because it changes their text and visibility.
        wificheckinit();
 
    }
    
    public void SaveButtonClick(View view){
    	
    	printername=printerNameEdit.getText().toString();
    	if(printername.equals(""))
    		printername="photo cube";
    	// An empty password is sent as the literal word "emptystring" rather than as an empty
    	// field.
    	if(wifiPasswordEdit.getText().toString().equals("")){
    		wifiPassword="emptystring";
    	}
    	else
    		wifiPassword=wifiPasswordEdit.getText().toString();
    		
    		// The trailing "|" matters: the string built in startSettingsConnection puts the SSID right
    		// after this prefix.
    		WifiEnable="#1|";
    		
    		// Settings are sent only when USB debugging reads as enabled; otherwise the dialog is
    		// shown and nothing is sent.
    		if(checkDebuggingMode())
    			startSettingsConnection();
    }
    
      
    private void startSettingsConnection() {

    	conn = new Connection();
    	conn.saveBtnPress = true;
    	Thread wifisave= new Thread(new Runnable() {
		
    	public void run() {
    		
    		conn.printComplete=false;
    		try {
        		// Example: SSID "Home", password "abc" and name "cube" give "#1|Home|abc|cube|1|"
        		// followed by IPADDR, "|", SUBNET and "#$".
        		String settings = (WifiEnable+SSID+"|"+wifiPassword+"|"+printername+"|1|"+IPADDR+"|"+SUBNET+"#$");
    			conn.fileData = settings.getBytes();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}

    		// The Connection is started from the handler rather than from this worker thread.
    		handler.sendEmptyMessage(5);
    		}
    	});
   	 wifisave.start();
    	
    }


	
    
    /**
     * Created on the main thread along with the activity, so handleMessage runs there; only
     * message 5 is acted on.
     */
    private Handler handler = new Handler() {

    	@Override
    	public void handleMessage(Message msg) {
    		if (msg.what == 5) {
    	        conn.startConnection(wifiset.this,handler);
    			
    		}
    		
    	}
    };
    
    boolean checkDebuggingMode()
    {
    	int checkDebugMode=0;
    	try {
			// If the setting is missing, checkDebugMode stays 0 and debugging counts as off.
			checkDebugMode = android.provider.Settings.Secure.getInt(getContentResolver(), android.provider.Settings.Secure.ADB_ENABLED);
		} catch (Settings.SettingNotFoundException e1) {

		}
    	if (checkDebugMode==0)
    	{
	    	final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    	alertDialog.setTitle(getString(R.string.usb_enable));
	    	alertDialog.setMessage(getString(R.string.usb_on));
	    	alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int which) {
	    		 alertDialog.dismiss();
	    	   
	    	    try {
	    	        // Each startActivity that throws, as when no activity handles the intent,
	    	        // falls through to the next try; the last one opens the application settings,
	    	        // and if that also fails nothing happens.
	    	        Intent intent = new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
	    	        startActivity(intent);
	    	    } catch (Exception e) {
	    	        try {
	    	            Intent intent = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
	    	            startActivity(intent);
	    	        } catch (Exception ex) {
	    	            try{
	    	                Intent intent = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
	    	                startActivity(intent);
	    	            } catch (Exception exx){
	    	                try{
	    	                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
	    	                    startActivity(intent);
	    	                }catch(Exception exxx) {
	    	                   
	    	                }
	    	            }
	    	        }
	    	    }
	    	  }});
    	
    	
	    	alertDialog.show();
    	}
    	
    	
    	// True only for the exact value 1, so the dialog and a false result always go together.
    	return checkDebugMode==1;
    }
    

    
    public void wificheckinit()
    {
    	    	   
   	 WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
   	 wifiManager.getConnectionInfo();
      ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      if(wifiInfo.isConnected())		// sets the layout if wifi is connected
      {
    	 // The SSID reported here can be wrapped in double quotes, which the printer's setting must not have.
    	 SSID=wifiManager.getConnectionInfo().getSSID().replaceAll("^\"(.*)\"$", "$1");
    	 ssidText.setText(SSID);
 		 ssidText.setVisibility(View.VISIBLE);
 		wifinametextview.setVisibility(View.VISIBLE);
		wifipasswordtext.setVisibility(View.VISIBLE);
		printernametext.setVisibility(View.VISIBLE);
 		 wifiPasswordEdit.setVisibility(View.VISIBLE);
 		 printerNameEdit.setVisibility(View.VISIBLE);
      }
      else             			// if Wifi is not connected this alterdialog pops up saying Enable wifi
      {
     // Without WiFi the fields keep their layout visibility until the user picks Cancel in the
     // alert.
     showWifiAlert();
      }   
   	 
    }
    
    
    
    /**
     * Re-runs the WiFi check, which either refreshes the SSID and shows the fields or shows the
     * alert again.
     */
    public void clickbutt(View view){
    		WifiEnable="#1|";
    		wificheckinit();
    }

	public void onClick(View v) {
		    
	}
	
	public void showWifiAlert()
	{
	 alertDialog = new Dialog(this);
	alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	alertDialog.setContentView(R.layout.wifialert);     
   WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();

params.x =0;
// Moves the dialog up by 90 from its default position.
params.y =-90;
alertDialog.getWindow().setAttributes(params);

	alertDialog.setCancelable(true);
	Button buttoncancel = (Button)alertDialog.findViewById(R.id.wifi_cancel_button);    		
	Button buttonok =(Button)alertDialog.findViewById(R.id.wifi_ok_button);
	alertDialog.show();
	// The listeners are attached after show(); Cancel hides the input fields, so no settings can
	// be entered without WiFi.
	buttoncancel.setOnClickListener(new View.OnClickListener() {	
		public void onClick(View v) {	        		
			ssidText.setVisibility(View.INVISIBLE);
			wifinametextview.setVisibility(View.INVISIBLE);
			wifipasswordtext.setVisibility(View.INVISIBLE);
			printernametext.setVisibility(View.INVISIBLE);
    		wifiPasswordEdit.setVisibility(View.INVISIBLE);
			printerNameEdit.setVisibility(View.INVISIBLE);			
			alertDialog.dismiss();			
			}

	});
	
		buttonok.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			// Opens the system WiFi settings and closes this activity, so it must be reopened to
			// run the check again.
			Intent intent =new Intent("android.settings.WIFI_SETTINGS");
			startActivity(intent);
			finish();
			}
		});
	}

}
