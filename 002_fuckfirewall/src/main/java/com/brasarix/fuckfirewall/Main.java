/*
 * A Swing dialog for encrypting and decrypting short text through the system clipboard, with a
 * system tray icon and key file import and export. main runs an update check, sets the look and
 * feel, then builds the dialog on the event thread, calling initLocation before showing it. Typing
 * in the lower text area encrypts it with the current key and puts the result on the clipboard.
 * Activating the window decrypts the clipboard into the upper area. One shared key field feeds
 * both directions and is replaced by a random key at construction or by a loaded key file.
 */
package com.brasarix.fuckfirewall;

import java.awt.AWTException;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import org.jb2011.lnf.beautyeye.BeautyEyeLNFHelper;

public class Main extends JDialog {
    private static final String APPLICATION_NAME = "莫言";
    private static final long serialVersionUID = 1812528138144084177L;
    private static final String TRAY_ICON = "com/brasarix/fuckfirewall/security_16.png";
    public static final String LAB_COPYRIGHT = "2012.10.24";
    private static String resourcesURL = "http://updates.example/resources/";
    private static String updateInfoURL = "http://updates.example/moyanupdate.html";

    /**
     * Entry point; the update check, look and feel setup and the deferred window creation happen
     * in that order, and an exception from the update check is printed but does not stop startup.
     */
    public static void main(String args[]) {
    	// the update check is skipped when started with "skipUpdate"
    	try {
			if (args == null || args.length == 0 || !args[0].equals("skipUpdate")) {
				// run() is called directly, so the check finishes on the calling thread before any
				// user interface is created; LAB_COPYRIGHT is passed as its version value.
				new AutoUpdateThread(LAB_COPYRIGHT,
						resourcesURL, updateInfoURL).run();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
        // Any failure while installing the BeautyEye look and feel is swallowed, leaving the
        // default look and feel in place.
        try {
            BeautyEyeLNFHelper.frameBorderStyle = BeautyEyeLNFHelper.FrameBorderStyle.osLookAndFeelDecorated;
            BeautyEyeLNFHelper.launchBeautyEyeLNF();
        } catch (Exception e) {
        }
        // These settings are applied after the look and feel is launched, so they are set on the
        // installed BeautyEye configuration.
        UIManager.put("RootPane.setupButtonVisible", false);
        BeautyEyeLNFHelper.translucencyAtFrameInactive = false;
        // Creating and showing the dialog on the event dispatch thread keeps all Swing work on
        // that thread; initLocation must run before setVisible because it attaches every button
        // and window listener.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                Main m = new Main();

				try {
					m.initLocation();
				} catch (AWTException e) {
					e.printStackTrace();
				}

                m.setVisible(true);
            }
        });
    }

    /**
     * Single dispatcher for the tray icon, tray menu and the five buttons, chosen by the action
     * command string that initLocation assigns to each source.
     */
    class MyActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Clearing before showing means the window activation that follows refills the decrypt
            // area from the clipboard and leaves the input area empty.
            if (e.getActionCommand().equals("trayIcon")) {
                clear();
                setVisible(true);
            } else if (e.getActionCommand().equals("exit")) {
                // The tray icon is removed before exiting so it does not linger in the tray; this
                // command only comes from the tray menu, which exists only when the tray was set
                // up.
                SystemTray.getSystemTray().remove(trayIcon);
                System.exit(0);
            } else if (e.getActionCommand().equals("show")) {
                clear();
                setVisible(true);
            } else if (e.getActionCommand().equals("decrypt")) {
                decrypt();
            } else if (e.getActionCommand().equals("encrypt")) {
                encrypt();
            } else if (e.getActionCommand().equals("input")) {
                openKey();
            } else if (e.getActionCommand().equals("output")) {
                saveKey();
            } else if (e.getActionCommand().equals("clear")) {
                clear();
            }
        }
    }

    /**
     * The one key passed to both encryptMsg and decryptMsg; the constructor replaces this
     * placeholder, and Input and Output load it from or write it to a file.
     */
    String key = "KEY";
    int KEY_LENGTH = 1024;

    /**
     * Components must exist before initLocation wires them; a new random key of KEY_LENGTH is made
     * for every launch unless a key file is loaded later.
     */
    public Main() {
        initComponents();
        key = Security.genRandomKey(KEY_LENGTH);
    }

    /**
     * When the input area held text, emptying it fires the document listener, so encrypt runs on
     * the empty string and overwrites the clipboard.
     */
    public void clear() {
    	txtEncrypt.setText("");
    	txtDecrypt.setText("");
    }
    
    public void clearD() {
        txtDecrypt.setText("");
    }


    /**
     * Reads the clipboard text and shows the result of decryptMsg with the current key; if reading
     * the clipboard throws, an error message is shown in the decrypt area and decryptMsg is not
     * called.
     */
    private void decrypt() {
        Clipboard sysc = Toolkit.getDefaultToolkit().getSystemClipboard();
        String encryptResultStr = null;
		try {
			encryptResultStr = ClipboardUtil.getClipboardText(sysc);
		} catch (Exception e) {
			txtDecrypt.setText("获取剪贴板错误。");
			return;
		}
        txtDecrypt.setText(Security.decryptMsg(key, encryptResultStr));
    }
    
    /**
     * Encrypts the whole input area with the current key and replaces the clipboard contents with
     * the result; it runs on every edit via the document listener.
     */
    private void encrypt() {
        String msg = txtEncrypt.getText();
        String ret = Security.encryptMsg(key, msg);
        Clipboard sysc = Toolkit.getDefaultToolkit().getSystemClipboard();
        ClipboardUtil.setClipboardText(sysc, ret);
    }

    private java.awt.PopupMenu popup;
    private java.awt.MenuItem showItem;
    private java.awt.MenuItem exitItem;
    private java.awt.TrayIcon trayIcon;
    private java.awt.SystemTray tray;

    private javax.swing.JPanel belowPanel;
    private javax.swing.JButton btnClear;

    private javax.swing.JButton btnDecrypt;
    private javax.swing.JButton btnEncrypt;
    private javax.swing.JButton btnInput;
    private javax.swing.JButton btnOutput;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JLabel labCopyright;
    private javax.swing.JPanel middlePanel;
    private javax.swing.JPanel topPanel;
    private javax.swing.JTextArea txtDecrypt;
    private javax.swing.JTextArea txtEncrypt;

    /**
     * Used by saveKey to name exported key files with a fourteen digit timestamp down to the
     * second.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    private MyActionListener listener = new MyActionListener();

    /**
     * Builds the widgets only; no listeners, action commands or window position are set here,
     * which is left to initLocation.
     */
    private void initComponents() {

        topPanel = new javax.swing.JPanel();
        jSeparator1 = new javax.swing.JSeparator();
        btnInput = new javax.swing.JButton();
        btnClear = new javax.swing.JButton();
        labCopyright = new javax.swing.JLabel();
        btnOutput = new javax.swing.JButton();
        middlePanel = new javax.swing.JPanel();
        btnDecrypt = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        txtDecrypt = new javax.swing.JTextArea();
        belowPanel = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        txtEncrypt = new javax.swing.JTextArea();
        btnEncrypt = new javax.swing.JButton();

        setType(java.awt.Window.Type.NORMAL);

        topPanel.setPreferredSize(new java.awt.Dimension(237, 101));
        // Each panel uses absolute positioning, so every child's setBounds call is what places it;
        // moving a widget means editing those numbers.
        topPanel.setLayout(null);
        topPanel.add(jSeparator1);
        jSeparator1.setBounds(139, 15, 0, 2);

        btnInput.setText("Input");
        topPanel.add(btnInput);
        btnInput.setBounds(10, 0, 70, 30);

        btnClear.setText("Clear");
        topPanel.add(btnClear);
        btnClear.setBounds(230, 0, 63, 30);

        // This text is overwritten with LAB_COPYRIGHT in initLocation.
        labCopyright.setText("J-201210211600");
        topPanel.add(labCopyright);
        labCopyright.setBounds(320, 10, 90, 15);

        btnOutput.setText("Output");
        topPanel.add(btnOutput);
        btnOutput.setBounds(120, 0, 69, 30);

        middlePanel.setMaximumSize(new java.awt.Dimension(450, 80));
        middlePanel.setMinimumSize(new java.awt.Dimension(450, 80));
        middlePanel.setLayout(null);

        btnDecrypt.setText("Decrypt");
        btnDecrypt.setMaximumSize(new java.awt.Dimension(75, 45));
        btnDecrypt.setMinimumSize(new java.awt.Dimension(75, 45));
        btnDecrypt.setPreferredSize(new java.awt.Dimension(75, 45));
        middlePanel.add(btnDecrypt);
        btnDecrypt.setBounds(0, 0, 75, 66);

        // The decrypt area is output only; its contents come from decrypt.
        txtDecrypt.setEditable(false);
        txtDecrypt.setColumns(20);
        txtDecrypt.setRows(5);
        txtDecrypt.setMaximumSize(new java.awt.Dimension(140, 100));
        txtDecrypt.setMinimumSize(new java.awt.Dimension(140, 100));
        txtDecrypt.setPreferredSize(new java.awt.Dimension(140, 100));
        jScrollPane1.setViewportView(txtDecrypt);
        middlePanel.add(jScrollPane1);
        jScrollPane1.setBounds(80, 0, 330, 66);

        belowPanel.setMaximumSize(new java.awt.Dimension(450, 80));
        belowPanel.setMinimumSize(new java.awt.Dimension(450, 80));
        belowPanel.setLayout(null);

        jScrollPane2.setMaximumSize(new java.awt.Dimension(100, 100));

        txtEncrypt.setColumns(20);
        txtEncrypt.setRows(5);
        txtEncrypt.setMaximumSize(new java.awt.Dimension(140, 100));
        txtEncrypt.setMinimumSize(new java.awt.Dimension(140, 100));
        txtEncrypt.setPreferredSize(new java.awt.Dimension(140, 100));
        jScrollPane2.setViewportView(txtEncrypt);
        belowPanel.add(jScrollPane2);
        jScrollPane2.setBounds(0, 0, 330, 70);

        btnEncrypt.setText("Encrypt");
        btnEncrypt.setMaximumSize(new java.awt.Dimension(75, 45));
        btnEncrypt.setMinimumSize(new java.awt.Dimension(75, 45));
        btnEncrypt.setPreferredSize(new java.awt.Dimension(75, 45));
        belowPanel.add(btnEncrypt);
        btnEncrypt.setBounds(330, 0, 75, 70);

        // The outer layout fixes the middle and lower panels to 411 pixels wide and stacks the
        // three panels at heights of 30, 66 and 74 pixels.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(topPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(middlePanel, javax.swing.GroupLayout.PREFERRED_SIZE, 411, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(belowPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 411, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                .addGap(0, 0, Short.MAX_VALUE)))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(topPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(middlePanel, javax.swing.GroupLayout.PREFERRED_SIZE, 66, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(belowPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 74, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // pack sizes the dialog from the layout; initLocation reads that size to position the
        // window, so pack must run first.
        this.pack();
    }

    /**
     * Second half of setup, called once after construction: optional tray icon, action commands
     * for every button, window position, title, window and document listeners, line wrapping and
     * the Escape binding.
     */
    public void initLocation() throws java.awt.AWTException {
        // Without tray support no tray icon or menu is made, so tray and trayIcon stay null, but
        // the buttons are still wired below.
        if (SystemTray.isSupported()) {

            tray = SystemTray.getSystemTray();
            Image image = Toolkit.getDefaultToolkit().getImage(this.getClass().getClassLoader().getResource(TRAY_ICON));

            popup = new PopupMenu();
            showItem = new MenuItem("Show");
            showItem.setActionCommand("show");
            showItem.addActionListener(listener);
            exitItem = new MenuItem("Exit");
            exitItem.setActionCommand("exit");
            exitItem.addActionListener(listener);

            popup.add(showItem);
            popup.addSeparator();
            popup.add(exitItem);

            trayIcon = new TrayIcon(image, APPLICATION_NAME, popup);
            // A failure to add the icon is only printed; the icon's listener is still attached, it
            // just never fires.
            try {
                tray.add(trayIcon);
            } catch (AWTException e) {
                e.printStackTrace();
            }
            trayIcon.setActionCommand("trayIcon");
            trayIcon.addActionListener(listener);

        }
        // Each button's action command must match a string tested in MyActionListener, or its
        // click is ignored.
        btnDecrypt.addActionListener(listener);
        btnDecrypt.setActionCommand("decrypt");
        btnEncrypt.addActionListener(listener);
        btnEncrypt.setActionCommand("encrypt");
        btnInput.addActionListener(listener);
        btnInput.setActionCommand("input");
        btnOutput.addActionListener(listener);
        btnOutput.setActionCommand("output");
        btnClear.addActionListener(listener);
        btnClear.setActionCommand("clear");

        // place the dialog in the lower right corner of the screen
        int screenX = Toolkit.getDefaultToolkit().getScreenSize().width;
        int frameX = getSize().width;

        int screenY = Toolkit.getDefaultToolkit().getScreenSize().height;
        int frameY = getSize().height;
        // Puts the window flush with the right edge and 50 pixels above the bottom; for a 1920 by
        // 1080 screen and a 431 by 220 window the location is (1489, 810).
        setLocation(screenX - frameX, screenY - frameY - 50);
        setTitle(APPLICATION_NAME);
        labCopyright.setText(LAB_COPYRIGHT);

        // Removes the look and feel title bar and border decoration from the dialog.
        getRootPane().setWindowDecorationStyle(javax.swing.JRootPane.NONE);

        // Only activation and opening do anything; the other window events are empty.
        addWindowListener(new java.awt.event.WindowListener() {
            public void windowDeactivated(java.awt.event.WindowEvent e) {
            }

            public void windowDeiconified(java.awt.event.WindowEvent e) {
            }

            // Each time the window gains focus the clipboard is decrypted again, and the input
            // text is selected so typing replaces it.
            public void windowActivated(java.awt.event.WindowEvent e) {
                decrypt();
                txtEncrypt.requestFocus();
                txtEncrypt.selectAll();
            }

            public void windowClosed(java.awt.event.WindowEvent e) {
            }

            public void windowOpened(java.awt.event.WindowEvent e) {
                decrypt();
            }

            public void windowClosing(java.awt.event.WindowEvent e) {
            }

            public void windowIconified(java.awt.event.WindowEvent e) {
            }
        });

        // Every insertion, removal or attribute change in the input area re-encrypts the whole
        // text, so the clipboard always holds the ciphertext of the current input.
        txtEncrypt.getDocument().addDocumentListener(new DocumentListener() {
            public void removeUpdate(DocumentEvent e) {
                encrypt();
            }

            public void insertUpdate(DocumentEvent e) {
                encrypt();
            }

            public void changedUpdate(DocumentEvent e) {
                encrypt();
            }
        });

        txtEncrypt.setWrapStyleWord(true);
        txtEncrypt.setLineWrap(true);
        txtDecrypt.setWrapStyleWord(true);
        txtDecrypt.setLineWrap(true);

       // Escape clears both text areas whenever focus is anywhere inside the dialog.
       KeyStroke stroke = KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0);
       getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clear();
			}
		},stroke,javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Lets the user pick a file, filtered to the PK extension, and makes its contents the current
     * key; cancelling leaves the key unchanged.
     */
    private void openKey() {
        javax.swing.filechooser.FileFilter filter1 = new ExtensionFileFilter(
                "Private Key", new String[]{"PK"});

        javax.swing.JFileChooser dlg = new javax.swing.JFileChooser();
        dlg.setDialogTitle("Open PK file");
        dlg.setFileFilter(filter1);

        int result = dlg.showOpenDialog(this);

        if (result == javax.swing.JFileChooser.APPROVE_OPTION) {
            File file = dlg.getSelectedFile();
            try {
                java.io.FileInputStream fd = new java.io.FileInputStream(file);
                // A single read call fills at most 4096 bytes of the buffer.
                byte[] b = new byte[4096];

                fd.read(b);

                // The buffer is decoded with the platform charset; trim removes the unfilled zero
                // bytes at the end of the buffer along with surrounding whitespace.
                key = new String(b).trim();
                fd.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                // On a read error a warning is shown and the key keeps its previous value.
                JOptionPane.showMessageDialog(this, "读取文件出错。", "警告", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Writes the current key into a new timestamp-named PK file inside a folder the user picks.
     */
    private void saveKey() {
        javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
        // Only folders can be selected, so the chosen file is the directory that will hold the new
        // key file.
        chooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("导出Key");
        int result = chooser.showOpenDialog(this);
        if (result == javax.swing.JFileChooser.APPROVE_OPTION) {
            File fileIn = chooser.getSelectedFile();
            // The name is the fourteen digit timestamp plus .PK, so two exports to the same folder
            // within one second produce the same name.
            File keyFile = new File(fileIn, sdf.format(new java.util.Date())
                    + ".PK");
            // An existing file is never overwritten; the user is warned and nothing is written.
            if (keyFile.exists()) {
            	JOptionPane.showMessageDialog(this, "文件已存在，请重新选择", "警告", JOptionPane.WARNING_MESSAGE);
            } else {
                try {
                    keyFile.createNewFile();
                    OutputStream os = new java.io.FileOutputStream(keyFile);
                    // The key is encoded with the platform charset, matching how openKey decodes
                    // it.
                    os.write(key.getBytes());
                    os.flush();
                    os.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(this, "保存文件出错。", "警告", JOptionPane.WARNING_MESSAGE);
                }

            }
        } else if (result == JFileChooser.ERROR_OPTION) {
            JOptionPane.showMessageDialog(this, "选择文件出错。", "警告", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * File chooser filter that matches by file extension, ignoring case.
     */
    class ExtensionFileFilter extends FileFilter {
        String description;
        String extensions[];

        public ExtensionFileFilter(String description, String extension)
        {
            this(description, new String[]{extension});
        }

        /**
         * When description is null the first extension becomes the description, so extensions must
         * then have at least one element.
         */
        public ExtensionFileFilter(String description, String extensions[])
        {
            if (description == null)
            {
                this.description = extensions[0];
            } else
            {
                this.description = description;
            }
            // The array is cloned before being lowercased so the caller's array is left unchanged.
            this.extensions = extensions.clone();
            toLower(this.extensions);

        }

        /**
         * Directories are always accepted so the user can browse into them; files pass only if the
         * path ends with one of the extensions.
         */
        public boolean accept(File file)
        {
            if (file.isDirectory()) {
                return true;
            } else
            {
                String path = file.getAbsolutePath().toLowerCase();
                for (int i = 0, n = extensions.length; i < n; i++)
                {
                    String extension = extensions[i];
                    // The character before the extension must be a dot, so with extension pk the
                    // path key.pk is accepted but keyapk is not.
                    if (path.endsWith(extension)
                            && (path.charAt(path.length()
                            - extension.length() - 1)) == '.') {
                        return true;
                    }
                }
            }
            return false;
        }

        public String getDescription()
        {
            return description;
        }

        /**
         * Lowercases in place, which is why the constructor passes the cloned array.
         */
        private void toLower(String array[])
        {
            for (int i = 0, n = array.length; i < n; i++)
            {
                array[i] = array[i].toLowerCase();
            }
        }
    }

}
