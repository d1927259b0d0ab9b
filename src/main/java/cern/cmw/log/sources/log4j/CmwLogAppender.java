/*
 * Sends each log4j logging event as a STOMP SEND frame in one UDP datagram to a configured host
 * and port. Setting the server name triggers activateOptions, which resolves the host, checks that
 * domain, subdomain and source name are set, reads the process id and name, and builds a header
 * block shared by every later frame. append stops once the appender is closed; otherwise it adds
 * per-event headers and the message to that header block and sends the bytes. Missing names close
 * the appender and remove it from the root logger by name; send failures are printed and the event
 * is dropped.
 */
package cern.cmw.log.sources.log4j;

import cern.accsoft.commons.util.proc.ProcUtils;
import cern.accsoft.commons.util.proc.ProcessInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

public class CmwLogAppender extends AppenderSkeleton {


	private String myhostName = "localhost";
	private String domain;
	private String subDomain;
	private String sourceName = "DEFAULT";
	private String procName;
	private int pid;
	/**
	 * Milliseconds added to the send time for the expires header: a frame built at 5123 ms expires
	 * at 25123.
	 */
	private long ttl = 20000;
	
	
	DatagramSocket clientSocket = null;
	
	InetAddress server = null;
	private String remoteServerName;
	private int remoteServerPort = 0;
	private String senderType = null;

	/**
	 * Built once per activation and prepended to every frame; stays null until activation gets
	 * past all checks.
	 */
	private String commonHeader = null;
	
	final public String getSenderType() {
		return senderType;
	}

	final public void setSenderType(String senderType) {
		// The value is stored upper-cased, and a null argument throws NullPointerException here.
		this.senderType = senderType.toUpperCase();
	}

	final public String getDomain() {
		return domain;
	}

	final public void setDomain(final String newDomainName) {
		this.domain = newDomainName;
	}

	final public String getSubDomain() { 
		return subDomain;
	}

	final public void setSubDomain(final String newSubDomainName) { 
		this.subDomain = newSubDomainName;
	}

	final public String getSourceName() {
		return sourceName;
	}

	final public void setSourceName(final String newSourceName) {
		this.sourceName = newSourceName;
	}

	public CmwLogAppender() throws UnknownHostException, SocketException {
		myhostName = InetAddress.getLocalHost().getHostName();
		clientSocket = new DatagramSocket();		
	}

	public String getServerName() {
		return this.remoteServerName;
	}

	public void setServerName(final String serverName) {
		LogLog.debug("Setting server to " + serverName);
		// Expects "host:port". Without a colon the port stays 0, so activateOptions logs an error and stops.
		String[] hostAndPort = serverName.split(":");
	
		this.remoteServerName = hostAndPort[0];
		try {
			this.remoteServerPort  = hostAndPort.length > 1 ? Integer.parseInt(hostAndPort[1]) : 0;
		} catch (NumberFormatException ex) {
			this.remoteServerPort = 0;
			LogLog.error(ex.getMessage());
		}

		activateOptions();
	}
	public  static String replaceSpecialChars ( String value ) {
		// Destination segments are joined with dots, so a dot in a value would otherwise read as a
		// separator: "a.b" becomes "a&#46;b".
		return value.replace(".", "&#46;").replace("*", "&#42;").replace(">", "&#62;").replace("<","&#60;");
	}
	
	public void activateOptions() {
		try {
			this.server = InetAddress.getByName(getServerName());
			// close() shuts the socket, so re-activation needs a fresh one before sending can work
			// again.
			if (clientSocket.isClosed()) {
				clientSocket = new DatagramSocket();
			}
		}catch (final UnknownHostException | SocketException e) {
			LogLog.error(e.getMessage());
			return;
		}

		if(remoteServerPort == 0) {
			LogLog.error("No server port given.");
			return;
		}
		
		if( getDomain() == null || getDomain().length() == 0 ) { 			
			LogLog.error("No Domain specified for cmw log appender. Please check log4j config. Disabling " +name);
			close();
			Logger.getRootLogger().removeAppender(name);
			return;
		}
		if( getSubDomain() == null || getSubDomain().length() == 0 ) { 			
			LogLog.error("No SubDomain specified for cmw log appender. Please check log4j config. Disabling " +name);
			close();
			Logger.getRootLogger().removeAppender(name);
			return;
		}
		if( getSourceName() == null || getSourceName().length() == 0 ) { 			
			LogLog.error("No SourceName specified for cmw log appender. Please check log4j config. Disabling " +name);
			close();
			Logger.getRootLogger().removeAppender(name);	
			return;
		}
		
		ProcessInfo procInfo = ProcUtils.get().getProcessInfo();
		pid = procInfo.getPid();
		procName   = procInfo.getOsProcessName();
		
	
		
		
		StringBuffer tmp = new StringBuffer();
		tmp.append("SEND\n");
		tmp.append("destination:/topic/CERN.CMW.LOG.LOGS."); 
		tmp.append( replaceSpecialChars(getDomain()) + "." + replaceSpecialChars(getSubDomain()) + "." +  replaceSpecialChars(getSourceName()));
		tmp.append("\n");
		tmp.append("HOST:" + myhostName+ "\n");
		tmp.append("PROCESSNAME:" + procName+ "\n");
		tmp.append("PID:" + pid+ "\n");

		tmp.append("DOMAIN:" + getDomain() + "\n");
		tmp.append("SUBDOMAIN:" + getSubDomain()+ "\n");
		tmp.append("SOURCE:" + getSourceName()+ "\n");
		
		this.commonHeader = tmp.toString();
		if (getSenderType() != null) {
			this.commonHeader +="TYPE:"+ senderType + "\n";
		}
		// Clears the flag set by close(), so append resumes after a successful re-activation.
		this.closed = false;
		super.activateOptions();
	}

	public void append(final LoggingEvent event) {

		if (this.closed) {
			return;
		}

		final byte[] body = createStompText(event);
		sendText(body);
	}

	private void sendText(final byte[] body) {
		final DatagramPacket sendPacket = new DatagramPacket(body, body.length, server, remoteServerPort);
		try {
			clientSocket.send(sendPacket);				
		} catch (Exception e) {
		    // Nothing is rethrown, so a failed send never reaches the logging caller.
		    e.printStackTrace();
		}
	}

	

	


	
	
	public String createText(final LoggingEvent event) {

		// The zeros are literal digits, so milliseconds are padded to nanosecond width, e.g.
		// ".123000000".
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS000000Z");

		final StringBuilder toSend = new StringBuilder();

		toSend.append(df.format(new Date()));
		toSend.append(" ");
		toSend.append(myhostName);
		toSend.append(" ");
		toSend.append(event.getLevel().toString());	      
		toSend.append(" ");
		toSend.append(this.commonHeader);
		toSend.append("|");	
		toSend.append("component="+event.getLoggerName());
		toSend.append("||");
		toSend.append(event.getMessage());
		
		return  toSend.toString();
	}
	
	
	public byte[] createStompText(final LoggingEvent event) {

		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS000000Z");
		
		final long ts = System.currentTimeMillis();
		
		
		final StringBuilder toSend = new StringBuilder();

		toSend.append(this.commonHeader);
		// With ts = 5123, TS is 5 seconds and TSNANOS is 123 * 1000000 = 123000000.
		toSend.append("TS:"+ ts / 1000 + "\n");
		toSend.append("LEVEL:"+ event.getLevel().toString().toUpperCase() + "\n");	      
		toSend.append("TSNANOS:"+ (ts % 1000)*1000000 + "\n");
		toSend.append("FILE:"+ event.getLoggerName() + "\n");
		toSend.append("VERSION:1.0.1" +"\n");
		toSend.append("TS2:"+  df.format(ts) + "\n");
		toSend.append("expires:"+ (ts+ttl) + "\n");
		
	
		// empty line separates the STOMP headers from the body
		toSend.append("\n");
		toSend.append(event.getMessage());

		if(event.getThrowableInformation() != null) {
			toSend.append("\n");
			toSend.append(event.getThrowableInformation().getThrowable().toString());
		}
		// The two newlines are one byte each in UTF-8, so index length-2 is the first of them.
		// Overwriting it leaves the frame ending in NUL followed by one newline.
		toSend.append("\n");
		toSend.append("\n");
		final byte[] buffer = toSend.toString().getBytes(StandardCharsets.UTF_8);
		
		// STOMP frames are terminated by a NUL byte
		buffer[buffer.length-2] = 0;
		return buffer;
	}


	public void close() {
		this.closed = true;
		clientSocket.close();
	}

	public boolean requiresLayout() {
		// The frame layout is fixed by createStompText, so no log4j layout is used.
		return false;
	}

}
