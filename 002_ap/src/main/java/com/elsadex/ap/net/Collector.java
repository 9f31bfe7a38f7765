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

public class Collector {

    /**
     * A socket to communicate with the PV Data Load Service
     */
    private Socket skt;
    private final String dataloadHost;
    private final int port;
    private final APStatusListener statusListener;

    public Collector(String dataloadHost, int port, APStatusListener statusListener) {
        this.dataloadHost=dataloadHost;
        this.port=port;
        this.statusListener=statusListener;
    }

    /**
     * Sends specified message to data load service via a java Socket.
     *
     * @param reloadMessage Reload Message to send to the collector
     * @throws Exception when message cannot be sent
     * @return true if the message is successfully received
     */
    public boolean sendReloadMessage(ReloadMessage reloadMessage) throws Exception {

        openSocket();
        // Send a PV accept definition to the data load service
        StringBuffer msgBuffer=new StringBuffer("BeginMGMT\n");
        msgBuffer.append("Reload: ");
        msgBuffer.append(reloadMessage);
        msgBuffer.append("\nEnd.\n");

        ArrayList response;
        try {
            Logging.info("Sending collector reload message '"+reloadMessage+"' to "+dataloadHost+":"+port);
            response=sendAndWait(msgBuffer.toString());
            Logging.info("Message: received ...& confirmed.");
        } catch (IOException ex) {
            Logging.warning("Communications error: "+ex.getMessage());
            return false;
        }
        finally {
            close();
        }

        return processResponse(response, reloadMessage);

    }

    private boolean processResponse(ArrayList response, ReloadMessage reloadMessage) {
        String responseLine=null;

        if (response.size()>0) {
            responseLine=(String)response.get(0);
        } else {
            responseLine="no response";
        }

        if (!responseLine.endsWith(":Created")) {
            Logging.debug("Communications mismatch, received \""+responseLine+"\" on reload of "+reloadMessage);
            return false;
        }

        if (response.size()>2) {
            responseLine=(String)response.get(2);
        } else {
            responseLine="incomplete response";
        }

        if (!responseLine.endsWith("MGMT Ack")) {
            Logging.debug("Unexpected response, received \""+responseLine+"\" on reload of "+reloadMessage);
            return false;
        }

        if (response.size()>3) {
            responseLine=(String)response.get(3);
        } else {
            responseLine="incomplete response";
        }

        if (!responseLine.endsWith(":Removed")) {
            Logging.debug("Incorrect end message, received \""+responseLine+"\" on reload of "+reloadMessage);
            return false;
        }

        return true;
    }

    /**
     * Open a socket on the specified data load host
     * @throws UnknownHostException
     * @throws IOException
     */
    private void openSocket() throws UnknownHostException, IOException {

        skt=new Socket(dataloadHost, port);

    }

    private ArrayList sendAndWait(String message) throws SocketException, ProtocolException {
        BufferedReader replyStream=null;
        PrintStream msgStream=null;
        ArrayList response=new ArrayList();

        if (skt==null) {
            throw new ProtocolException("Socket not open");
        }

        // Attempt to open reply and send streams
        try {
            replyStream=new BufferedReader(new InputStreamReader(skt.getInputStream()));
            msgStream=new PrintStream(skt.getOutputStream());
        } catch (IOException e) {
            throw new SocketException("Cannot open stream on socket: "+e.getMessage());
        }

        msgStream.print(message);

        // Attempt to read response from the service until it goes quiet
        String responseLine;

        skt.setSoTimeout(2000);
        try {
            do {
                responseLine=replyStream.readLine();
                if (responseLine==null) {
                    // end of stream, the service closed the connection
                    break;
                }
                response.add(responseLine);
            } while (true);

        } catch (SocketTimeoutException e) {
            // Don't care, just drop out of the loop
        } catch (IOException e) {
            throw new SocketException("Cannot read from socket: "+e.getMessage());
        }

        return response;

    }

    /**
     * Close the socket to communicate with PV Data Load - we need to close the
     * connection after sending the Data Load message
     */
    public void close() {
        try { skt.close(); } catch (Exception ex) {
            System.out.println("Error closing socket: "+ex.getMessage());
            System.exit(-1);
        }
        skt=null;
    }

    private void updateStatus(String status) {
        if (statusListener!=null)
        {
            statusListener.setStatusText(status);
            statusListener.advanceStatus();
        }
    }

    @Override
    public String toString() {
        return "Collector: "+dataloadHost+":"+port;
    }

}
