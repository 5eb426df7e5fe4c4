package com.renrorel.switchboard;

import com.renrorel.entry.Entry;

import java.io.FileReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

/**
* This is the TCP-Server part of Switchboard.
* 
* @TYPE TCP Session
*/
public class TCPSwitchboard extends Switchboard
{
	private ServerSocket 	server;		// This is the "waiting" socket for incoming connections (TCP Server)
	private Socket			socket;		// The active incoming socket connection
	private int				childcounter=1;


	/** 
	* If no socket is provided, this method opens a new socket and listens for connections.
	* Once a connection arrives, it creates a new TCPSwitchboard thread and starts it. This is then
	* responsible to handle the events on that TCP-session.
	*
    */
    public void run( )
    {
        try
		{
			// One class serves as both listener and per-connection handler. A null socket marks
			// the listener; each child gets its socket before start, so it takes the else branch.
			if (this.socket==null)
			{
				// A missing or non-numeric tcp.port throws here and reaches exitProcess through
				// the outer catch.
				server = new ServerSocket(Integer.parseInt((String)this.getParam("tcp.port")));
				while (true)
				{	
					logmsg("Waiting for incoming calls on port " + this.getParam("tcp.port"));
					try
					{
						// The child is built before accept so the accepted socket can be assigned
						// straight to it.
						TCPSwitchboard tcpswitch = new TCPSwitchboard( );
						tcpswitch.socket = server.accept();	// Wait for, and accept the connection....
						// Children are named after the listener with a running suffix, e.g.
						// "sb-1", then "sb-2".
						tcpswitch.setName(this.getName()+"-"+childcounter++);
						tcpswitch.setLog(this.getLog());
						tcpswitch.setParent(this.getParent());
						tcpswitch.setConfiguration(this.getConfiguration());
						tcpswitch.setDebugger(this.getDebugger());
						if (tcpswitch.getDebugger()!=null)
						{
							tcpswitch.getDebugger().setScriptEngine(tcpswitch.getScriptEngine());
						}
						tcpswitch.start();				// Initiate the connection giving it all essential parameters on behalf of the parent.
					}
					catch (Exception e)
					{
						// A failed accept or child setup is only logged, and the loop keeps
						// listening.
						logmsg("Error during waitConnect: "+e.toString());
					}
				}
			}
			else
			{
				logmsg("Connection from "+socket.getInetAddress());
				handleEvent();
			}
		}
        catch (Exception e)
		{
		   	this.getParent().logmsg(e.toString()); 
			e.printStackTrace();
			this.exitProcess(e);
        }
    }

	
	public void addEventProperties(Entry event) throws Exception
	{
		// First specify the originator (the TCPSwitchboard )
		event.setProperty("event.originator",this);

		// Then pass the streams..
		event.setProperty("event.inputstream",socket.getInputStream());
		event.setProperty("event.outputstream",socket.getOutputStream());

		// -------- Client info
		event.setProperty("tcp.remoteIP",socket.getInetAddress().getHostAddress());			// IP of remote host
		event.setProperty("tcp.remotePort",""+socket.getPort());							// Port of remote host
		event.setProperty("tcp.remoteHost",socket.getInetAddress().getHostName());			// Reverse DNS of remote host (expensive operation so do this only if you are sure you need the "real" hostname...)

		// -------- My info
		event.setProperty("tcp.localIP",socket.getLocalAddress().getHostAddress());		// IP of my host
		event.setProperty("tcp.localPort",""+socket.getLocalPort());								// Port of my host
		event.setProperty("tcp.localHost",socket.getLocalAddress().getHostName());					// Reverse DNS of my host (expensive operation so do this only if you are sure ...)

		// -------- Connection
		event.setProperty("tcp.socket",socket);
		// Finally pass the socket
	}


	/**
	 * The socket is closed after dispatch whether or not it failed, so use of the event streams
	 * must finish within dispatchEvent.
	 */
	public void handleEvent ()
	{
		try
		{
			Entry event = new Entry();
			addEventProperties(event);
			dispatchEvent(event);
		}
		catch(Exception e)
		{
			logmsg(e);
			e.printStackTrace();
		}
		
		// signal end of connection. Globals are still valid.
		try{socket.close();} catch (Exception e) { };
		logmsg("Terminated");
		this.close();
	}


	public String getVersion()
	{
		return "$Revision: 1.7 $"
            + "\n" +"$Date: 2001/09/03 12:10:31 $";
	}


	/**
	* Starts the listener "sb" with the properties file named by args[0].
	*/
	public static void main(String[] args) throws Exception
	{
		Properties configuration = new Properties();
		configuration.load(new FileReader(args[0]));
		TCPSwitchboard listener = new TCPSwitchboard( );
		listener.setName("sb");
		listener.setLog(System.out);
		listener.setParent(listener);
		listener.setConfiguration(configuration);
		listener.start();
	}

}
