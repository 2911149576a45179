/*
 * Tests AutoUpdateThread against a loopback HTTP server that is started for each test on a free
 * port and serves a temporary folder. Through serve, each test writes a jar and an info line
 * naming a version. The tests then check four things: a newer version is fetched and saved byte
 * for byte; the updater's own version, absent info or a cut-short download gives null; and the
 * restart question can be answered No while the thread runs by itself.
 */
package com.brasarix.fuckfirewall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.UpdateServer;

public class AutoUpdateThreadTest {
	/**
	 * Also written as savename in the info line, so autoUpdate receives this path from the parsed
	 * info, relative to the working directory.
	 */
	private static final String SAVENAME = "target/moyan-updated.jar";

	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	private HttpServer server;
	private AutoUpdateThread updater;

	@Before
	public void startServer() throws Exception {
		server = UpdateServer.start(served.getRoot(), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		updater = new AutoUpdateThread("2012.10.24", base + "/resources/", base + "/moyanupdate.html");
		// Cleared before each test so the final readback sees only what autoUpdate wrote this
		// time.
		new File(SAVENAME).delete();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void newerVersionIsDownloadedAndSaved() throws Exception {
		byte[] jar = serve("2012.10.25");
		AutoUpdateThread.info ins = updater.getUpdateInfo();
		byte[] buffer = updater.getXiheJarFromServer(ins);
		assertArrayEquals(jar, buffer);
		updater.autoUpdate(buffer, ins.savename);
		assertArrayEquals(jar, Files.readAllBytes(new File(SAVENAME).toPath()));
	}

	@Test
	public void ownVersionIsNotDownloaded() throws Exception {
		serve("2012.10.24");
		assertNull(updater.getXiheJarFromServer(updater.getUpdateInfo()));
	}

	@Test
	public void missingUpdateInfoIsNotDownloaded() throws Exception {
		assertNull(updater.getXiheJarFromServer(updater.getUpdateInfo()));
	}

	@Test
	public void cutDownloadIsNotSaved() throws Exception {
		serve("2012.10.25");
		// HttpServer picks the longest matching context, so this path beats the folder-serving
		// "/". It promises 100 bytes, sends 10 and closes, so the download ends short.
		server.createContext("/resources/moyan-2012.10.25.jar", exchange -> {
			exchange.sendResponseHeaders(200, 100);
			exchange.getResponseBody().write(new byte[10]);
			exchange.close();
		});
		assertNull(updater.getXiheJarFromServer(updater.getUpdateInfo()));
	}

	/**
	 * The timeout bounds WindowJobs.shown, which polls without limit until the dialog appears.
	 */
	@Test(timeout = 30000)
	public void restartAfterUpdateCanBeDeclined() throws Exception {
		serve("2012.10.25");
		updater.start();
		JOptionPane asked = WindowJobs.shown(JOptionPane.class);
		WindowJobs.onEdt(() -> {
			// The No label comes from UIManager, so the lookup matches whatever text the current
			// look gives the option pane.
			WindowJobs.button(asked, UIManager.getString("OptionPane.noButtonText")).doClick();
			return null;
		});
		updater.join();
	}

	private byte[] serve(String version) throws Exception {
		byte[] jar = ("jar of " + version).getBytes(StandardCharsets.UTF_8);
		// TemporaryFolder refuses to create an existing folder, so each test calls serve at most
		// once.
		served.newFolder("resources");
		Files.write(served.newFile("resources/moyan-" + version + ".jar").toPath(), jar);
		// Comma-separated key:value pairs; as the tests show, the version decides whether anything
		// is downloaded.
		Files.write(served.newFile("moyanupdate.html").toPath(), ("name:莫言,version:" + version + ",filename:moyan-" + version
				+ ".jar,savename:" + SAVENAME + ",mainclass:com.brasarix.fuckfirewall.Main").getBytes(StandardCharsets.UTF_8));
		return jar;
	}
}
