/*
 * Puts text on and takes text from whichever clipboard the caller passes, always as the plain
 * string flavor.
 */
package com.brasarix.fuckfirewall;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

public class ClipboardUtil {

	/**
	 * 剪贴板中没有文本时抛出异常
	 */
	public static String getClipboardText(Clipboard clipboard) throws Exception {
		return (String) clipboard.getData(DataFlavor.stringFlavor);
	}

	public static void setClipboardText(Clipboard clipboard, String text) {
		// The null owner means nothing is notified when other content later replaces this text.
		clipboard.setContents(new StringSelection(text), null);
	}
}
