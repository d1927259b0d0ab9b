/*
 * Sends CmwLogAppender output to a UDP socket on loopback and reads each event back as one
 * datagram of text. openReceiver gives each test a fresh receiver and its "localhost:port" server
 * name. closeReceiver resets log4j, so appenders from one test never send in the next. The tests
 * cover setup through properties and through setters, refusal of incomplete settings, the frame
 * layout, timestamps and escaping.
 */
package cern.cmw.log.sources.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CmwLogAppenderTest {

	private DatagramSocket receiver;
	private String serverName;

	@Before
	public void openReceiver() throws Exception {
		// Port 0 lets the system pick a free port, so a fixed port can never be already taken.
		receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// A missing datagram fails the test after five seconds instead of blocking forever.
		receiver.setSoTimeout(5000);
		serverName = "localhost:" + receiver.getLocalPort();
	}

	@After
	public void closeReceiver() {
		// Drops the appenders attached by the helper or by PropertyConfigurator before the socket
		// closes.
		LogManager.resetConfiguration();
		receiver.close();
	}

	private String receive() throws Exception {
		// A datagram longer than 4096 bytes would be cut short and fail the frame match.
		final DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
		receiver.receive(packet);
		// Only the received length is decoded, and as UTF-8, which the "café" message depends on.
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
	}

	/**
	 * Attaches to the root logger before setting the server name, so the refusal test can see that
	 * an incomplete appender does not stay attached.
	 */
	private CmwLogAppender appender(String domain, String subDomain, String sourceName) throws Exception {
		final CmwLogAppender appender = new CmwLogAppender();
		appender.setName("cmw");
		appender.setDomain(domain);
		appender.setSubDomain(subDomain);
		appender.setSourceName(sourceName);
		Logger.getRootLogger().addAppender(appender);
		appender.setServerName(serverName);
		return appender;
	}

	private static LoggingEvent event(String message) {
		return new LoggingEvent("test", Logger.getLogger("test"), Level.WARN, message, null);
	}

	private void assertFrame(String frame, String level, String body) throws Exception {
		// TS is read as seconds and TSNANOS as whole milliseconds padded with six zeros. The frame
		// must end in a NUL and a newline.
		final Matcher m = Pattern.compile("SEND\ndestination:/topic/CERN\\.CMW\\.LOG\\.LOGS\\.ACC\\.TEST\\.app\n"
				+ "HOST:" + Pattern.quote(InetAddress.getLocalHost().getHostName()) + "\nPROCESSNAME:\\S+\n"
				+ "PID:" + ProcessHandle.current().pid() + "\nDOMAIN:ACC\nSUBDOMAIN:TEST\nSOURCE:app\nTYPE:JAVA\n"
				+ "TS:(\\d+)\nLEVEL:" + level + "\nTSNANOS:(\\d+)000000\nFILE:test\nVERSION:1\\.0\\.1\nTS2:.+\n"
				+ "expires:(\\d+)\n\n" + body + "\0\n").matcher(frame);
		assertTrue(frame, m.matches());
		// Rebuilds the event time in milliseconds: TS:12 and TSNANOS:345000000 give 12345, so
		// expires must be 32345, twenty seconds later.
		final long ts = Long.parseLong(m.group(1)) * 1000 + Long.parseLong(m.group(2));
		assertEquals(ts + 20000, Long.parseLong(m.group(3)));
	}

	@Test
	public void configuredFromPropertiesSendsOneFramePerEvent() throws Exception {
		final Properties props = new Properties();
		props.setProperty("log4j.rootLogger", "INFO, udp");
		props.setProperty("log4j.appender.udp", CmwLogAppender.class.getName());
		props.setProperty("log4j.appender.udp.Domain", "ACC");
		props.setProperty("log4j.appender.udp.SubDomain", "TEST");
		props.setProperty("log4j.appender.udp.SourceName", "app");
		props.setProperty("log4j.appender.udp.SenderType", "java");
		props.setProperty("log4j.appender.udp.ServerName", serverName);
		PropertyConfigurator.configure(props);

		Logger.getLogger("test").info("first café");
		// The error frame must hold the message and only the exception's first line, with no stack
		// frames.
		Logger.getLogger("test").error("second", new IllegalStateException("broken"));

		assertFrame(receive(), "INFO", "first café");
		assertFrame(receive(), "ERROR", "second\njava.lang.IllegalStateException: broken");
	}

	@Test
	public void incompleteConfigurationIsRefused() throws Exception {
		// Each appender lacks one setting: a null domain, an empty subdomain or a null source
		// name.
		for (CmwLogAppender refused : new CmwLogAppender[] { appender(null, "TEST", "app"),
				appender("ACC", "", "app"), appender("ACC", "TEST", null) }) {
			assertNull(Logger.getRootLogger().getAppender("cmw"));
			// Appending through a refused appender must not throw.
			refused.doAppend(event("lost"));
		}
		appender("ACC", "TEST", "app").doAppend(event("kept"));
		// "kept" is the first datagram received, which also shows that the refused appenders sent
		// nothing.
		assertTrue(receive().endsWith("\n\nkept\0\n"));

		final PrintStream err = System.err;
		final ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// log4j reports setup errors on System.err, so it is captured here and restored in
		// finally.
		System.setErr(new PrintStream(errors, true));
		try {
			new CmwLogAppender().setServerName("localhost:port");
			// The reserved .invalid domain cannot resolve, which forces a lookup failure.
			new CmwLogAppender().setServerName("no-such-host.invalid:1234");
		} finally {
			System.setErr(err);
		}
		assertTrue(errors.toString(), errors.toString().contains("log4j:ERROR No server port given."));
		assertTrue(errors.toString(), errors.toString().contains("log4j:ERROR no-such-host.invalid"));
	}

	@Test
	public void createTextGivesLevelHeaderComponentAndMessage() throws Exception {
		final String text = appender("ACC", "TEST", "app").createText(event("hello"));
		// DOTALL lets .* cross the header lines between destination and SOURCE.
		assertTrue(text, Pattern.compile("\\S+ \\S+ WARN SEND\ndestination:/topic/CERN\\.CMW\\.LOG\\.LOGS\\.ACC\\.TEST\\.app\n"
				+ ".*SOURCE:app\n\\|component=test\\|\\|hello", Pattern.DOTALL).matcher(text).matches());
	}

	@Test
	public void replaceSpecialCharsEscapesStompWildcards() {
		// The dot, star and angle brackets become numeric character references, while the space is
		// kept.
		assertEquals("a&#46;b&#42;c&#62;d&#60;e f", CmwLogAppender.replaceSpecialChars("a.b*c>d<e f"));
	}
}
