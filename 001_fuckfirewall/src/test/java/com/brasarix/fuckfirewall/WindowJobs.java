/*
 * Drives a program's main window from the test thread through its Swing components. Each touch of
 * a component runs on the event dispatch thread via onEdt, and components are found by type,
 * button text or editability through a depth-first search. The real system clipboard carries
 * ciphertext between test and window. Every window made through open is recorded and disposed
 * after each test, including the second window that the key test opens.
 */
package com.brasarix.fuckfirewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The window's jobs, run by each program against its own Main.
 */
public abstract class WindowJobs {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The desktop's real clipboard, shared with every other program, so these tests overwrite
	 * whatever it held.
	 */
	private final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	private final List<Window> windows = new ArrayList<>();
	private Window main;

	/** new Main(), then initLocation(), as main() joins them */
	protected abstract Window newMain() throws Exception;

	protected abstract String keyOf(Window main);

	@Before
	public void openMain() throws Exception {
		main = open();
	}

	@After
	public void dispose() throws Exception {
		onEdt(() -> {
			windows.forEach(Window::dispose);
			return null;
		});
	}

	@Test
	public void typingPutsCiphertextOnClipboard() throws Exception {
		onEdt(() -> {
			box(main, true).setText("你好, hello");
			return null;
		});
		// Read right after setText returns on the event thread, so the window must have placed the
		// ciphertext by then.
		String ciphertext = ClipboardUtil.getClipboardText(clipboard);
		assertNotEquals("你好, hello", ciphertext);
		assertEquals("你好, hello", Security.decryptMsg(keyOf(main), ciphertext));
	}

	@Test
	public void decryptShowsClipboardAsPlainText() throws Exception {
		ClipboardUtil.setClipboardText(clipboard, Security.encryptMsg(keyOf(main), "明天见"));
		// Pressing and reading happen in one event-thread task, so the box already holds the
		// decrypted text when read.
		assertEquals("明天见", onEdt(() -> {
			button(main, "Decrypt").doClick();
			return box(main, false).getText();
		}));
	}

	@Test
	public void clearEmptiesBothBoxes() throws Exception {
		onEdt(() -> {
			box(main, true).setText("draft");
			box(main, false).setText("read");
			button(main, "Clear").doClick();
			// A failed assertion here comes back through onEdt as an ExecutionException and still
			// fails the test.
			assertEquals("", box(main, true).getText());
			assertEquals("", box(main, false).getText());
			return null;
		});
	}

	@Test(timeout = 30000)
	public void outputSavesKeyThatInputLoads() throws Exception {
		choose(main, "Output", folder.getRoot());
		File[] saved = folder.getRoot().listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName(), saved[0].getName().matches("\\d{14}\\.PK"));
		assertEquals(keyOf(main), new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));

		Window other = open();
		// Each new window holds its own random key, so matching keys afterwards prove that Input
		// loaded the saved file.
		assertNotEquals(keyOf(main), keyOf(other));
		choose(other, "Input", saved[0]);
		assertEquals(keyOf(main), keyOf(other));
	}

	private Window open() throws Exception {
		Window window = onEdt(this::newMain);
		windows.add(window);
		return window;
	}

	/** presses the button and picks the file in the chooser it opens */
	private void choose(Window window, String button, File file) throws Exception {
		// doClick blocks while the modal chooser is open, so it is queued with invokeLater,
		// leaving the test thread free to find and approve the chooser.
		SwingUtilities.invokeLater(() -> button(window, button).doClick());
		JFileChooser shown = shown(JFileChooser.class);
		onEdt(() -> {
			shown.setSelectedFile(file);
			shown.approveSelection();
			return null;
		});
		onEdt(() -> null); // the button's action has finished
	}

	/** waits for a window to show one of these, and gives the first */
	static <T> T shown(Class<T> type) throws Exception {
		T shown = null;
		while (shown == null) {
			// Polls every 50 ms with no limit of its own; the callers' test timeouts end a wait
			// for a chooser or dialog that never shows.
			Thread.sleep(50);
			shown = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					List<T> found = find(w, type);
					// Windows disposed earlier can still be listed by getWindows, so only showing
					// ones count.
					if (w.isShowing() && !found.isEmpty()) {
						return found.get(0);
					}
				}
				return null;
			});
		}
		return shown;
	}

	static AbstractButton button(Container window, String text) {
		return find(window, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/** the lower box is the editable one */
	private static JTextArea box(Window window, boolean lower) {
		// get throws NoSuchElementException when no text area has the wanted editability.
		return find(window, JTextArea.class).stream().filter(t -> t.isEditable() == lower).findFirst().get();
	}

	/**
	 * Only descendants are tested, never root itself; the depth-first order makes the first match
	 * the earliest in component order.
	 */
	private static <T> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		// The FutureTask carries the callable's result back, and get rethrows anything it threw
		// wrapped in an ExecutionException.
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}
}
