/*
 * Exercises the TCP switchboard over loopback sockets in three ways: through main with a temporary
 * configuration file, through an instance wired by hand with a missing script, and through a child
 * JVM whose configuration has no port. The two tests that listen use different ports, 7171 and
 * 7172.
 */
package com.renrorel.switchboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class TCPSwitchboardTest
{
	// Calls the port once the listener is up and returns the whole answer to the line.
	private static String call(int port, String line) throws Exception
	{
		// A refused connection is retried every 100 ms, up to 51 attempts or about five seconds,
		// because the listener may not have bound the port yet; other failures propagate at once.
		for (int tries=0; ; tries++)
		{
			try (Socket socket = new Socket("127.0.0.1",port))
			{
				socket.setSoTimeout(5000);
				socket.getOutputStream().write((line+"\n").getBytes());
				// readAllBytes returns only once the server closes the connection, so the result
				// is the whole reply.
				return new String(socket.getInputStream().readAllBytes());
			}
			catch (ConnectException e)
			{
				if (tries==50) throw e;
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void mainAnswersEachCall() throws Exception
	{
		// The temporary file's path is the only argument; the reply is expected to be prefixed
		// with the caller's address.
		TCPSwitchboard.main(new String[] {Files.writeString(Files.createTempFile("sb",null),"tcp.port=7171\nscript=echo.js").toString()});
		assertEquals("127.0.0.1 said: hello\n",call(7171,"hello"));
		assertEquals("127.0.0.1 said: world\n",call(7171,"world"));
	}

	@Test
	public void missingScriptClosesCallAndListenerGoesOn() throws Exception
	{
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		List<Object> engines = new ArrayList<>();
		Properties configuration = new Properties();
		configuration.setProperty("tcp.port","7172");
		configuration.setProperty("script","missing.js");
		TCPSwitchboard listener = new TCPSwitchboard();
		listener.setName("sb");
		listener.setLog(new PrintStream(log));
		listener.setParent(listener);
		listener.setConfiguration(configuration);
		// Each engine handed to the debugger is recorded, so the test can check that each call got
		// a new one.
		listener.setDebugger(engines::add);
		listener.start();
		// An empty reply means the call was closed without an answer; the second call shows the
		// listener outlives the first failure.
		assertEquals("",call(7172,"hello"));
		assertEquals("",call(7172,"hello"));
		// logmsg prefixes each line with the thread name, so sb-1 and sb-2 show each call ran in
		// its own thread.
		assertTrue(log.toString().contains("sb-1: java.io.FileNotFoundException"));
		assertTrue(log.toString().contains("sb-2: java.io.FileNotFoundException"));
		assertEquals(2,engines.size());
		assertNotSame(engines.get(0),engines.get(1));
	}

	@Test
	public void missingPortEndsTheProgram() throws Exception
	{
		// A child JVM is used because the program is expected to end with status 1, which inside
		// this JVM would end the test run; /dev/null gives a configuration with no tcp.port.
		Process process = new ProcessBuilder(System.getProperty("java.home")+"/bin/java","-cp",
			System.getProperty("java.class.path"),TCPSwitchboard.class.getName(),"/dev/null").start();
		// If the child still runs after ten seconds, exitValue throws and the test fails.
		process.waitFor(10,TimeUnit.SECONDS);
		assertEquals(1,process.exitValue());
	}
}
