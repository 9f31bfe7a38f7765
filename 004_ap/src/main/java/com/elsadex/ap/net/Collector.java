/*
 * Sends one reload command to a collector over a plain TCP socket and checks the reply.
 * sendReloadMessage opens a socket, writes a framed text message, collects reply lines until the
 * peer closes or stays silent for two seconds, closes the socket and then tests the lines. The
 * socket field is shared state: openSocket must run before sendAndWait, and close clears it, so
 * each message uses its own connection.
 */
package com.elsadex.ap.net;

import com.elsadex.ap.util.APStatusListener;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 *Collector.java
 *
 *Sends messages to APS-based collectors.
 */

public class Collector
{
	/**
	 * Set only between openSocket and close; null at any other time.
	 */
	private Socket skt;
	private final String dataloadHost;
	private final int port;
	private final APStatusListener statusListener;
	
	public Collector(String dataloadHost, int port, APStatusListener statusListener)
	{
		this.dataloadHost = dataloadHost;
		this.port = port;
		this.statusListener = statusListener;
	}

	/**
	 * Returns false when the exchange fails with an IOException or the reply is wrong. A failure
	 * to open the socket, such as an unknown host or a refused connection, is thrown instead. For
	 * PVMMibs the text sent is "BeginMGMT\nReload: PVMMibs\nEnd.\n".
	 */
	public boolean sendReloadMessage(ReloadMessage reloadMessage) throws Exception
	{
		openSocket();

		StringBuffer msgBuffer = new StringBuffer("BeginMGMT\n");
		msgBuffer.append("Reload: ");
		msgBuffer.append(reloadMessage);
		msgBuffer.append("\nEnd.\n");		
		
		
		ArrayList sendMessage;
		
		try 
		{
			Logging.info ("Sending collector reload message '" + reloadMessage +
					"' to " + dataloadHost + ":" + port);
			sendMessage = sendAndWait(msgBuffer.toString());
			Logging.info ("Message: received ...& confirmed.");
		}
		catch (IOException ex)
		{
			Logging.warning ("Communications error: " + ex.getMessage());
			return false;
		}
		finally
		{
			// Runs on success and on failure, so the socket never outlives one message.
			close();
		}
		
		return processResponse(sendMessage, reloadMessage);
	}
	
	private boolean processResponse(ArrayList sendMessage, ReloadMessage reloadMessage)
	{
		String responseLine = null;
		if (sendMessage.size() > 0)
		{
			responseLine = (String)sendMessage.get(0);
		}
		else
		{
			responseLine = "no response";
		}
		
		if (!responseLine.endsWith(":Created"))
		{
			Logging.debug("Communications mismatch, received \"" + responseLine
					 +"\" on reload of " + reloadMessage );
			return false;
		}

		if (sendMessage.size() > 2)
		{
			responseLine = (String)sendMessage.get(2);
		}
		else
		{
			responseLine = "incomplete response";
		}
		
		if (!responseLine.endsWith("MGMT Ack"))
		{
			Logging.debug("Unexpected response, received \"" + responseLine
					 +"\" on reload of " + reloadMessage );
			return false;
		}

		if (sendMessage.size() > 3)
		{
			responseLine = (String)sendMessage.get(3);
		}
		else
		{
			responseLine = "incomplete response";
		}

		if (!responseLine.endsWith(":Removed"))
		{
			Logging.debug("Incorrect end message, received \"" + responseLine
					+"\" on reload of " + reloadMessage );
			return false;
		}

		return true;
	}
	
	private void openSocket () throws UnknownHostException, IOException
	{
		skt = new Socket (dataloadHost, port);
	}

	/**
	 * SocketException and ProtocolException are both IOExceptions, so the caller's handler turns
	 * them into a false result.
	 */
	private ArrayList sendAndWait (String message) throws SocketException, ProtocolException
	{
		BufferedReader replyStream = null;
		PrintStream msgStream = null;

		ArrayList response = new ArrayList();
		
		if (skt == null) throw new ProtocolException("Socket not open");
		try
		{
			replyStream = new BufferedReader(new InputStreamReader(skt.getInputStream()));
			msgStream = new PrintStream(skt.getOutputStream());
		} catch ( IOException e )
		{
			throw new SocketException("Cannot open stream on socket: " + e.getMessage());
		}
		msgStream.print(message);
		// Applies to each later read: two seconds without data throws SocketTimeoutException,
		// which is taken as the end of the reply.
		skt.setSoTimeout(2000);
		try
		{
			// Collect reply lines until the collector goes quiet or closes the connection
			String responseLine;
			while (true)
			{
				responseLine = replyStream.readLine();
				// readLine returns null once the collector closes its side.
				if (responseLine == null)
				{
					return response;
				}
				response.add(responseLine);
			}
		}
		catch (SocketTimeoutException e)
		{
			return response;
		} catch ( IOException e )
		{
			throw new SocketException("Cannot read from socket: " + e.getMessage());
		}
	}

	/**
	 * Any exception while closing is logged rather than thrown, and the field is reset so a later
	 * send must open a new socket.
	 */
	public void close()
	{
		try
		{
			skt.close();
		}
		catch (Exception ex)
		{
			Logging.warning("Error closing socket: " + ex.getMessage());
		}
		skt = null;
	}
	
	private void updateStatus(String status)
	{
		// With no listener the status update is skipped.
		if(statusListener!=null)
		{
			statusListener.setStatusText(status);
			statusListener.advanceStatus();
		}
	}
}
