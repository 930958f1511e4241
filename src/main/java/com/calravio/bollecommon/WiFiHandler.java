/*
 * Finds devices on the local WiFi network by UDP broadcast. start() opens a sending socket and a
 * receiving socket and runs a background thread that collects replies until 750 ms pass with none.
 * Meanwhile it sends six discovery packets 100 ms apart to the subnet's broadcast address. Each
 * reply goes into two parallel lists, one entry per distinct sender address. start() blocks until
 * the receive thread ends, then closes both sockets and releases the multicast lock; the lists are
 * never cleared, so a later start() only adds addresses not seen before.
 */
package com.calravio.bollecommon;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class WiFiHandler 
{
	private static final String TAG = "test";
	private WifiManager wifiManager;
	/**
	 * Receive timeout in milliseconds; the listen loop ends at the first wait this long with no
	 * reply, so a search lasts until 750 ms after the last reply arrives.
	 */
	private static final int timeout = 750;
	/**
	 * Local port of the sending socket and also the destination port of every discovery packet;
	 * replies are read on broadcastReceivePort.
	 */
	int broadcastPort = 56065;
	int broadcastReceivePort = 56066;
	/**
	 * Parallel lists: the name at index i came from the sender at the same index of
	 * printerAddressList, so both must always be added to together.
	 */
	List<String> printerNameList = new ArrayList<String>();
	List<InetAddress> printerAddressList = new ArrayList<InetAddress>();
	DatagramSocket broadcastSocket;
	DatagramSocket broadcastReceiveSocket;
	
	WiFiHandler( WifiManager wifiManager )
	{
		this.wifiManager = wifiManager;
		Log.d(TAG, "Starting WiFiHandler");
		
	}
	
	public void start()
	{
	    // On Android, WiFi drops broadcast packets unless a multicast lock is held; it is acquired
	    // only after both sockets bind and is released on both the normal and the failure path.
	    WifiManager.MulticastLock multicastLock = wifiManager.createMulticastLock("LEBA for HTC");
		if (multicastLock.isHeld()) multicastLock.release();
		
        try 
        {   
        	// If either port is already bound this throws, and the outer catch closes whichever
        	// socket was opened.
        	broadcastSocket = new DatagramSocket(broadcastPort);
        	broadcastReceiveSocket = new DatagramSocket(broadcastReceivePort);
        	multicastLock.acquire();
        	
        	Log.d(TAG, "Searching for devices");

        	// RECEIVE THREAD
        	Thread receiveThread = new Thread( new Runnable()
        	{
        		public void run()
        		{
        			try
        			{		
        				broadcastReceiveSocket.setReuseAddress(true);
        				broadcastReceiveSocket.setBroadcast(true);
        				// This timeout is what ends listenForResponses and with it the receive
        				// thread.
        				broadcastReceiveSocket.setSoTimeout(timeout);	
        				listenForResponses(broadcastReceiveSocket);
        			}
        			catch(Exception e)
        			{
        				if (broadcastReceiveSocket != null)
        				{		
        					broadcastReceiveSocket.disconnect();
        					broadcastReceiveSocket.close();
        				}
        				e.printStackTrace();
        			}
        		}
        	} );
        	
        	// Started before the first send so that replies to the first packet are not missed.
        	receiveThread.start();        	
        	
        	broadcastSocket.setReuseAddress(true);
        	broadcastSocket.setBroadcast(true);
        	
        	// UDP gives no delivery guarantee, so the packet is repeated; duplicate replies are
        	// filtered in listenForResponses.
        	sendDiscoveryPacket(broadcastSocket);
        	Thread.sleep(100);
        	sendDiscoveryPacket(broadcastSocket); 
        	Thread.sleep(100);
        	sendDiscoveryPacket(broadcastSocket);
        	Thread.sleep(100);
        	sendDiscoveryPacket(broadcastSocket);
        	Thread.sleep(100);
        	sendDiscoveryPacket(broadcastSocket);
        	Thread.sleep(100);
        	sendDiscoveryPacket(broadcastSocket);        	
        	
        	// Threads closing
        	
        	receiveThread.join();    		
			// Reached only after the receive thread has timed out, so closing the sockets here
			// cannot cut off a reply being collected.
			if (broadcastSocket != null)
			{
				broadcastSocket.disconnect();
				broadcastSocket.close();
			}
			if (broadcastReceiveSocket != null)
			{		
				broadcastReceiveSocket.disconnect();
				broadcastReceiveSocket.close();
			}
        	multicastLock.release();
        } 
        catch (Exception e) 
        {
        	// A busy port or a failed send ends the search: the sockets and the lock are freed for the next one.
        	Log.d(TAG, "Search failed: " + e);
        	if (broadcastSocket != null)
        		broadcastSocket.close();
        	if (broadcastReceiveSocket != null)
        		broadcastReceiveSocket.close();
        	if (multicastLock.isHeld())
        		multicastLock.release();
        }
    }


	private InetAddress getBroadcastAddress() throws IOException {
	    DhcpInfo dhcp = wifiManager.getDhcpInfo();
	    android.util.Log.v("WifiManger", "Recieving Brocast address");
	    if(dhcp!=null)
		{
			int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			byte[] quads = new byte[4];
			for (int k = 0; k < 4; k++)
				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
			return InetAddress.getByAddress(quads);
		}
	    Log.d(TAG,"Could not get dhcp info");
	    return null;
	}
	

    private void sendDiscoveryPacket(DatagramSocket socket) throws IOException
    {
    	byte[] data = {63,80,80,86,80};   //  ?PPVP
    	DatagramPacket packet = new DatagramPacket(data, data.length, getBroadcastAddress(), broadcastPort);
        socket.send(packet);
        Log.d(TAG,"SENT DISCOVERY PACKET TO "+getBroadcastAddress().toString());
    } 
    
    private void listenForResponses(DatagramSocket socket) throws IOException
	{        		
        // One buffer is reused for every reply; a reply longer than 2048 bytes is cut to that
        // size.
        byte[] buf = new byte[2048]; 
		try
		{
	        while (true) 
	        {
	    		DatagramPacket packet = new DatagramPacket(buf, buf.length); 
	        	socket.receive(packet); 
	        	byte[] b = packet.getData();
	        	// Bounded by getLength, so bytes left in the buffer by a longer earlier reply are
	        	// not read into the name.
	        	String s = new String(b, 0, packet.getLength(), "US-ASCII");
	        	// The device name is the reply's text before its first zero byte, or all of it.
	        	if (s.indexOf(0) >= 0)
	        		s = s.substring(0,s.indexOf(0));
	        	Log.d(TAG,"Received response " + s + " from " + packet.getAddress().toString());
	        	// A device answering several of the six packets is recorded once, under the name
	        	// from its first reply.
	        	if (!printerAddressList.contains(packet.getAddress()))
	        	{
	        		printerNameList.add(s);  
	        		printerAddressList.add(packet.getAddress());
	        	}
	        } 
		}
		catch(Exception e)
		{
			// A receive timeout arrives here as an exception and is the normal way the loop ends.
			Log.d(TAG,"Receive timed out: " + e);
		}
	}

}
