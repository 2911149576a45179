/*
 * A small Swing window that encrypts text typed into its lower area with the current key and puts
 * the result on the system clipboard, and decrypts clipboard text into its read-only upper area.
 * The key is generated at construction and can be replaced from, or exported to, a .PK file. main
 * optionally runs the update check first, sets the look and feel, then on the event thread builds
 * the frame and calls initLocation. initLocation adds the tray icon and menu, wires every button
 * to one MyActionListener, positions the frame and adds the window, document and Escape handlers.
 * The shared state is the key field and the two text areas.
 */
package com.brasarix.fuckfirewall;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import org.jb2011.lnf.beautyeye.BeautyEyeLNFHelper;

public class Main extends JFrame{
	/**
	 * Names exported key files with fourteen digits, year through second, so two exports in the
	 * same second produce the same name.
	 */
	SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");  
	/**
	 * One listener serves the tray icon, its menu and all buttons, dispatching on the command
	 * strings set in initLocation; a renamed command must change in both places.
	 */
	class MyActionListener implements ActionListener{
		public void actionPerformed(ActionEvent e) {
			if(e.getActionCommand().equals("trayIcon")) {
				// Clearing before showing hides text left from the last use.
				clear();
				setVisible(true);
			}else if(e.getActionCommand().equals("exit")) {
				// Removing the icon first keeps it from lingering in the system tray after exit.
				tray.remove(trayIcon);
				System.exit(0);
			}else if(e.getActionCommand().equals("show")) {
				clear();
				setVisible(true);
			}else if(e.getActionCommand().equals("decrypt")) {
				decrypt();
			}else if(e.getActionCommand().equals("encrypt")) {
				encrypt();
			}
			else if(e.getActionCommand().equals("input")) {
				openKey();
			}
			else if(e.getActionCommand().equals("output")) {
				saveKey();
			}
			else if(e.getActionCommand().equals("clear")) {
				clear();
			}
		}
	}
	/**
	 * Accepts directories so the user can navigate, and files whose name ends in a dot plus one of
	 * the extensions, compared in lower case.
	 */
	class ExtensionFileFilter extends FileFilter {
		String description;
		String[] extensions;
		
		public ExtensionFileFilter(String description, String extension) {
			this(description, new String[] { extension });
		}

		public ExtensionFileFilter(String description, String[] extensions) {
			if (description == null) {
				this.description = extensions[0];
			} else {
				this.description = description;
			}
			// Cloned before lowering so the caller's array keeps its case.
			this.extensions = extensions.clone();
			toLower(this.extensions);
		}
	
		private void toLower(String[] array) {
			int n = array.length;
			for (int i = 0; i < n; i++){
				array[i] = array[i].toLowerCase();
			}
		}
	
		public String getDescription() {
			return description;
		}
	
		public boolean accept(File file) {
			if (file.isDirectory()) {
				return true;
			} else {
				String path = file.getAbsolutePath().toLowerCase();
				int n = extensions.length;
				for (int i = 0; i < n; i++) {
					String extension = extensions[i];
					// E.g. extension "pk" matches "/x/key.PK" after lowering, because the
					// character before "pk" is '.', but not "/x/keypk".
					if ((path.endsWith(extension) && (path.charAt(path.length()
							- extension.length() - 1)) == '.')) {
							return true;
					}
				}
			}
			return false;  //other files 
		}
	}

	private void openKey(){
		 FileFilter filter = 
			  new ExtensionFileFilter("Private Key", new String[] { "PK" });
		 JFileChooser dlg = new JFileChooser();
	     dlg.setDialogTitle("Open PK file");
	     dlg.setFileFilter(filter);
	     int result=dlg.showOpenDialog(this);
	   	 if(result==JFileChooser.APPROVE_OPTION){
	   		 File file = dlg.getSelectedFile();
	   		 try {
				FileInputStream in=new FileInputStream(file);
				// One read into a 4096-byte buffer; the unused tail stays zero bytes, and trim()
				// removes those along with surrounding whitespace, so the key becomes the file's
				// text.
				byte[] buffer=new byte[4096];
				in.read(buffer);
				// The loaded key replaces the current one for all later encrypt and decrypt calls.
				key=new String(buffer).trim();
				in.close();
			} catch (IOException ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this,"读取文件出错。","警告",JOptionPane.WARNING_MESSAGE);
			}
	     }
	}
	
	private void saveKey() {
		
		    JFileChooser chooser = new JFileChooser();
		    // Only a directory is chosen; the file name is generated from the timestamp.
		    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		    chooser.setDialogTitle("导出Key");
		    int result=chooser.showOpenDialog(this);
		    if(result==JFileChooser.APPROVE_OPTION){
		    	File fileIn=chooser.getSelectedFile();
		    	File keyFile=new File(fileIn,sdf.format(new Date())+".PK");
		    	// Never overwrites: the user must pick another directory or export again in a
		    	// later second.
		    	if(keyFile.exists()){
		    		JOptionPane.showMessageDialog(this,"文件已存在，请重新选择","警告",JOptionPane.WARNING_MESSAGE);
		    	}else{
		    		try {
						keyFile.createNewFile();
						OutputStream os = new FileOutputStream(keyFile);
						// getBytes uses the platform default charset, as does the String
						// constructor in openKey.
						os.write(key.getBytes());
						os.flush();
						os.close();
					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(this,"保存文件出错。","警告",JOptionPane.WARNING_MESSAGE);
					}
		    	}
		    	
		    }else if(result==JFileChooser.ERROR_OPTION){
		    	JOptionPane.showMessageDialog(this,"选择文件出错。","警告",JOptionPane.WARNING_MESSAGE);
		    }
		  
	}
	
	private MyActionListener listener = new MyActionListener();
	
	private static final long serialVersionUID = 1812528138144084177L;

	/**
	 * 系统托盘图标名称
	 */
	private static final String TRAY_ICON = "com/brasarix/fuckfirewall/security_16.png";
	
	/**
	 * 应用名称
	 */
	private static final String APPLICATION_NAME = "莫言";
	
	/**
	 * 程序版本
	 */
	public static final String LAB_COPYRIGHT = "J-201210221550";
	private JPanel belowPanel;
    private JButton btnClear;
    private JButton btnDecrypt;
    private JButton btnEncrypt;
    private JButton btnInput;
    private JButton btnOutput;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JSeparator jSeparator1;
    private JLabel labCopyright;
    private JPanel middlePanel;
    private JPanel topPanel;
    private JTextArea txtDecrypt;
    private JTextArea txtEncrypt;

    
    private MenuItem exitItem;
    private PopupMenu popup;
    private MenuItem showItem;
    private SystemTray tray;
    private TrayIcon trayIcon;

	public static void main(String[] args) {
		
		try {
			// Runs the update check only when the first argument exists and is not "skipUpdate";
			// with no arguments it is skipped. It runs on the main thread and blocks until its
			// dialog is answered, before any window is built.
			if(args!=null&&args.length>0&&!args[0].equals("skipUpdate")){
				new AutoUpdateThread().run();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//设置本属性将改变窗口边框样式定义
		try{
			// Look-and-feel failures are swallowed and the default look and feel stays.
			BeautyEyeLNFHelper.frameBorderStyle = BeautyEyeLNFHelper.FrameBorderStyle.osLookAndFeelDecorated;	
			BeautyEyeLNFHelper.launchBeautyEyeLNF();	
		}catch(Exception e){}
		UIManager.put("RootPane.setupButtonVisible", false);
		
		BeautyEyeLNFHelper.translucencyAtFrameInactive = false;
		
		// initLocation must follow the constructor, since it reads the packed size and uses the
		// buttons created in initComponents.
		EventQueue.invokeLater(new Runnable() {
			
			@Override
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
	 * Passed to Security.genRandomKey; field initializers run before the constructor body, so this
	 * is set when used, and the generated key overwrites the "KEY" value given at declaration.
	 */
	int KEY_LENGTH=1024;
	public Main() {
		initComponents();
		key=Security.genRandomKey(KEY_LENGTH);
	}
	
	/**
	 * Emptying txtEncrypt fires its document listener, so if it held text the clipboard is
	 * overwritten with the encryption of an empty string.
	 */
	public void clear() {
		txtEncrypt.setText("");
		txtDecrypt.setText("");
	}

   	public void clearD() {
   		txtDecrypt.setText("");
	}
   
   	/**
   	 * Shows Security.decryptMsg of the clipboard text in the upper area; if reading the clipboard
   	 * throws, an error text is shown and decryptMsg is not called.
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
    
    String key="KEY";
    /**
     * Runs on every edit of txtEncrypt, so after each edit the clipboard holds the encrypted form
     * of the current text.
     */
    private void encrypt() {
    	String msg=txtEncrypt.getText();
		String ret=Security.encryptMsg(key, msg);
		Clipboard sysc = Toolkit.getDefaultToolkit().getSystemClipboard();
		ClipboardUtil.setClipboardText(sysc, ret);
	}

    private void initComponents() {
        
        topPanel = new JPanel();
        jSeparator1 = new JSeparator();
        btnInput = new JButton();
        btnClear = new JButton();
        labCopyright = new JLabel();
        btnOutput = new JButton();
        middlePanel = new JPanel();
        btnDecrypt = new JButton();
        jScrollPane1 = new JScrollPane();
        txtDecrypt = new JTextArea();
        belowPanel = new JPanel();
        jScrollPane2 = new JScrollPane();
        txtEncrypt = new JTextArea();
        btnEncrypt = new JButton();

        setType(Window.Type.POPUP);

        topPanel.setPreferredSize(new Dimension(237, 101));
        // Null layout: children sit at the explicit setBounds positions below, while the
        // GroupLayout at the end fixes the panel heights at 30, 66 and 74 and the lower two widths
        // at 411.
        topPanel.setLayout(null);

        topPanel.add(jSeparator1);
        jSeparator1.setBounds(139, 15, 0, 2);

        btnInput.setText("Input");
        topPanel.add(btnInput);
        btnInput.setBounds(80, 0, 70, 30);

        btnClear.setText("Clear");        
        topPanel.add(btnClear);
        btnClear.setBounds(260, 0, 63, 30);

        // Replaced by LAB_COPYRIGHT in initLocation.
        labCopyright.setText("J-20121021");       
        topPanel.add(labCopyright);
        labCopyright.setBounds(350, 10, 60, 15);

        btnOutput.setText("Output");        
        topPanel.add(btnOutput);
        btnOutput.setBounds(170, 0, 69, 30);

        middlePanel.setMaximumSize(new Dimension(450, 80));
        middlePanel.setMinimumSize(new Dimension(450, 80));
        middlePanel.setLayout(null);

        btnDecrypt.setText("Decrypt");
        btnDecrypt.setMaximumSize(new Dimension(75, 45));
        btnDecrypt.setMinimumSize(new Dimension(75, 45));
        btnDecrypt.setPreferredSize(new Dimension(75, 45));
        middlePanel.add(btnDecrypt);
        btnDecrypt.setBounds(0, 0, 75, 66);

        // Read-only so only decrypt writes here.
        txtDecrypt.setEditable(false);
        txtDecrypt.setColumns(20);
        txtDecrypt.setRows(5);
        txtDecrypt.setMaximumSize(new Dimension(140, 100));
        txtDecrypt.setMinimumSize(new Dimension(140, 100));
        txtDecrypt.setPreferredSize(new Dimension(140, 100));
        jScrollPane1.setViewportView(txtDecrypt);

        middlePanel.add(jScrollPane1);
        jScrollPane1.setBounds(80, 0, 330, 66);

        belowPanel.setMaximumSize(new Dimension(450, 80));
        belowPanel.setMinimumSize(new Dimension(450, 80));
        belowPanel.setLayout(null);

        jScrollPane2.setMaximumSize(new Dimension(100, 100));

        txtEncrypt.setColumns(20);
        txtEncrypt.setRows(5);
        txtEncrypt.setMaximumSize(new Dimension(140, 100));
        txtEncrypt.setMinimumSize(new Dimension(140, 100));
        txtEncrypt.setPreferredSize(new Dimension(140, 100));
        jScrollPane2.setViewportView(txtEncrypt);

        belowPanel.add(jScrollPane2);
        jScrollPane2.setBounds(0, 0, 330, 70);

        btnEncrypt.setText("Encrypt");
        btnEncrypt.setMaximumSize(new Dimension(75, 45));
        btnEncrypt.setMinimumSize(new Dimension(75, 45));
        btnEncrypt.setPreferredSize(new Dimension(75, 45));
        belowPanel.add(btnEncrypt);
        btnEncrypt.setBounds(330, 0, 75, 70);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(topPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(middlePanel, GroupLayout.PREFERRED_SIZE, 411, GroupLayout.PREFERRED_SIZE)
                            .addComponent(belowPanel, GroupLayout.PREFERRED_SIZE, 411, GroupLayout.PREFERRED_SIZE))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(topPanel, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(middlePanel, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(belowPanel, GroupLayout.PREFERRED_SIZE, 74, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // pack sets the frame size that initLocation reads to place the window, so it must run
        // first.
        pack();
    }
    public void initLocation() throws AWTException{
    	// Without tray support there is no tray icon or Show/Exit menu, but the buttons and window
    	// handlers below are still wired.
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
    	    trayIcon = new TrayIcon(image, APPLICATION_NAME,popup);
    	    try {
    	        // A failed add is only logged; the listener is still attached to the icon below.
    	        tray.add(trayIcon);
    	    } catch (AWTException e) {
    	        e.printStackTrace();
    	    }
    	    trayIcon.setActionCommand("trayIcon");
    	    trayIcon.addActionListener(listener);
    	    
    	}
    	/**
    	 * 注册事件关联
    	 */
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
    	
    	// Puts the frame against the right edge, 50 pixels above the bottom of the screen; e.g. a
    	// 1920x1080 screen and a 430x200 frame give (1490, 830).
    	int screenX = Toolkit.getDefaultToolkit().getScreenSize().width;
    	int frameX = this.getSize().width;
    	int screenY = Toolkit.getDefaultToolkit().getScreenSize().height;
    	int frameY = this.getSize().height; 
    	this.setLocation(screenX - frameX,screenY-frameY-50); 
    	this.setTitle(APPLICATION_NAME);
    	labCopyright.setText(LAB_COPYRIGHT);
    	// Each time the window opens or gains focus the clipboard is decrypted into the upper
    	// area; on activation the lower text is also selected so typing replaces it.
    	this.addWindowListener(new WindowListener() {
			
			@Override
			public void windowOpened(WindowEvent e) {
				decrypt();
			}
			
			@Override
			public void windowIconified(WindowEvent e) {
			}
			
			@Override
			public void windowDeiconified(WindowEvent e) {
			}
			
			@Override
			public void windowDeactivated(WindowEvent e) {
			}
			
			@Override
			public void windowClosing(WindowEvent e) {
			}
			
			@Override
			public void windowClosed(WindowEvent e) {
			}
			
			@Override
			public void windowActivated(WindowEvent e) {
				decrypt();
				txtEncrypt.requestFocus();  
	    		txtEncrypt.selectAll();
			}
		});
    	// Each kind of document event re-encrypts, keeping the clipboard in step with the lower
    	// text area.
    	txtEncrypt.getDocument().addDocumentListener(new DocumentListener(){   
    	    public void insertUpdate(DocumentEvent e) {   
    	        encrypt();  
    	    }   
    	    public void removeUpdate(DocumentEvent e) {   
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
    	
    	// Escape clears both areas while focus is anywhere inside the window.
    	KeyStroke stroke = KeyStroke.getKeyStroke(  
    	        KeyEvent.VK_ESCAPE, 0);  
    	this.getRootPane().registerKeyboardAction(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				clear();
				
			}
		}, stroke,  
    	        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);   
    }
}
