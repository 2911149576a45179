/*
 * Runs the WindowJobs tests on this program's Main, placed with initLocation, reading its key
 * field.
 */
package com.brasarix.fuckfirewall;

import java.awt.Window;

public class MainTest extends WindowJobs {

	@Override
	protected Window newMain() throws Exception {
		Main main = new Main();
		main.initLocation();
		return main;
	}

	@Override
	protected String keyOf(Window main) {
		return ((Main) main).key;
	}
}
