package com.hp.nis.tornado.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs TornadoBoot as users do, in its own java process (main ends in System.exit), with only
 * the boot's classes on the classpath: the stand-in agent comes from the jar that the build
 * makes of stubs/, through JarClassLoader.
 */
public class TornadoBootTest {
	private static final String USAGE = "TornadoBoot [-verbosity <0..2> ] [-stop ]";
	private static final String STAND_IN = "[Tornado stand-in] ConfigPort=";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private int port;

	/**
	 * Uses the java binary of the running JVM, so the child runs on the same runtime as the tests;
	 * name picks the .out and .err files.
	 */
	private Process boot(String name, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", "target/classes", TornadoBoot.class.getName()));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectOutput(new File(tmp.getRoot(), name + ".out"))
				.redirectError(new File(tmp.getRoot(), name + ".err")).start();
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
	}

	private int exitCode(Process process) throws InterruptedException {
		assertTrue("boot did not end", process.waitFor(30, TimeUnit.SECONDS));
		return process.exitValue();
	}

	private int count(String name, String text) throws IOException {
		// With limit -1, trailing empty pieces are kept, so the number of pieces minus one counts
		// the occurrences, e.g. "aXbX" split on "X" gives 3 pieces and a count of 2.
		return read(name).split(Pattern.quote(text), -1).length - 1;
	}

	// Waits until text stands count times in the file
	private void await(String name, String text, int count) throws Exception {
		// Polls up to 150 times at 100 ms each, about 15 seconds; if the count never arrives, the
		// assertion message shows the whole file.
		for (int i = 0; i < 150 && count(name, text) < count; i++) {
			Thread.sleep(100);
		}
		assertEquals(read(name), count, count(name, text));
	}

	private String config(String... lines) throws IOException {
		// Binding port 0 lets the system choose a free port, which is kept in port and then closed
		// again so the agent can bind it.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		List<String> all = new ArrayList<String>(Arrays.asList("Verbosity=2", "ConfigPort=" + port,
				"JarLocation=" + new File("target/stubs").getAbsolutePath()));
		all.addAll(Arrays.asList(lines));
		File file = tmp.newFile("test.cfg");
		Files.write(file.toPath(), all);
		return file.getPath();
	}

	@Test
	public void usageOnHelpAndOnOptionMissingItsValue() throws Exception {
		assertEquals(2, exitCode(boot("missing", "-config")));
		assertTrue(read("missing.err").contains("-config"));
		assertTrue(read("missing.err").contains(USAGE));
		assertEquals(0, exitCode(boot("help", "-help")));
		assertTrue(read("help.err").contains(USAGE));
		assertEquals(0, exitCode(boot("question", "-?")));
		assertTrue(read("question.err").contains(USAGE));
	}

	@Test
	public void startRestartAndStop() throws Exception {
		String cfg = config();
		File ipFile = tmp.newFile("ip.txt");
		// The blank lines come first, and the test expects agent-host as the agent's hostname, so
		// the boot must pass over blank lines.
		Files.write(ipFile.toPath(), Arrays.asList("", "  ", "agent-host"));
		Process agent = boot("agent", "-config", cfg, "-ipfile", ipFile.getPath(), "-out");
		await("agent.out", STAND_IN, 1);
		assertTrue(read("agent.out").contains("Jars loaded"));
		assertTrue(read("agent.out").contains("stdout=true stderr=false hostname=agent-host"));

		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			dos.write("HOLA".getBytes(StandardCharsets.US_ASCII));
			dos.writeUTF("Login {\n}\n");
			new DataInputStream(socket.getInputStream()).readUTF();
			dos.writeUTF("Restart {\n}\n");
			await("agent.out", STAND_IN, 2);
		}

		Process stop = boot("stop", "-config", cfg, "-stop");
		assertEquals(0, exitCode(agent));
		assertEquals(0, exitCode(stop));
	}

	@Test
	public void missingConfigFileEndsWithOne() throws Exception {
		assertEquals(1, exitCode(boot("run", "-config", "none.cfg")));
		assertTrue(read("run.out").contains("Config file none.cfg not found!"));
	}

	@Test
	public void classInNoJarEndsTheBoot() throws Exception {
		Process boot = boot("run", "-config", config("Classname=com.hp.nis.tornado.agent.Missing"));
		assertEquals(0, exitCode(boot));
		assertTrue(read("run.out").contains("Class not found in jar"));
	}
}
