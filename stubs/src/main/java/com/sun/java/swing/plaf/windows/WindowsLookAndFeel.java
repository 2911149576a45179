/*
 * Stand-in for the Windows JDK's com.sun.java.swing.plaf.windows.WindowsLookAndFeel, which this JDK
 * lacks. BeautyEye's Windows look extends it, and BeautyEyeLNFHelper links against that look, so
 * without the class it cannot load. Off Windows BeautyEye picks its cross-platform look and never
 * builds this one.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicLookAndFeel;

public abstract class WindowsLookAndFeel extends BasicLookAndFeel {
}
