/*
 * Checks a remote descriptor page for a newer build, downloads the jar it names, writes it into
 * the working directory and offers to relaunch from it. run drives the sequence: it shows a blank
 * frame, calls getUpdateInfo, passes the result to getXiheJarFromServer, and hands the bytes to
 * autoUpdate to be saved. The finally block disposes the frame and shows a dialog whose buttons
 * depend on whether a jar was written. A Yes answer calls reStartXihetool. The local version,
 * descriptor URL and resources base URL are instance fields, taken from defaults or from the
 * three-argument constructor.
 */
package com.brasarix.fuckfirewall;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class AutoUpdateThread extends Thread{ 
	
	/**
	 * Calls run directly, not start, so the whole check and its dialog finish on the calling
	 * thread.
	 */
	public static void main(String[] arg) {
		 try {
			new AutoUpdateThread().run();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	@Override
	public void run() {
		UpdateJFrame uj = null;
		String message = null;
		String title = null;
		info ins = null;
		boolean updated = false;
         byte[] buffer;
		try{
			uj = new UpdateJFrame();
			uj.setLocationRelativeTo(null); 
			uj.setResizable(false);
			uj.setVisible(true);
		
		    // A null buffer means there was no descriptor, the version was unchanged, or the body
		    // came back short, and all of these take the failure message; any exception goes to
		    // the catch below.
		    ins = getUpdateInfo();
		    buffer = getXiheJarFromServer(ins);
		    if(buffer==null){
		    	message = "更新失败";
		    	title = "Error";
		    }
		    else{
		    	autoUpdate(buffer,ins.savename);
		    	updated = true;
		    	message = "更新成功！ 重新启动？";
		    	title = "Message";
		    }
		}
		catch(Exception e){
			message = "更新失败！原因："+e.getMessage();
			title = "Error";
			e.printStackTrace();
		}
		finally{

			// The frame is disposed before the result dialog, on both the success path and the
			// exception path.
			if (uj != null) {
				uj.dispose();
			}
			// Yes/No buttons appear only after a jar was written, so the restart branch runs only
			// when updated is true, which also means ins is non-null.
			int i = JOptionPane.showConfirmDialog(null, message,title,  updated ? JOptionPane.YES_NO_OPTION : JOptionPane.DEFAULT_OPTION,   JOptionPane.INFORMATION_MESSAGE, null);     
		    if (i == JOptionPane.YES_OPTION && updated) {  
		    	reStartXihetool(ins.savename,ins.mainclass);
		    }  
		}
	}
	
	private String xiheportalURL="http://www.update-host.example/moyanupdate.html";
	private String resourcesURL="http://www.update-host.example/resources/";
	/**
	 * The local version that getXiheJarFromServer compares, by exact string equality, with the
	 * remote version field.
	 */
	private String version=Main.LAB_COPYRIGHT;
	
	public AutoUpdateThread() {
	}
	
	public AutoUpdateThread(String version, String resourcesURL, String updateInfoURL) {
		this.version = version;
		this.resourcesURL = resourcesURL;
		this.xiheportalURL = updateInfoURL;
	}
	
	class UpdateJFrame extends JFrame {
		private static final long serialVersionUID = 8239870428773916562L;
		/**
		 * This is the default constructor
		 */
		UpdateJFrame() {
			super();
			setSize(200, 100);
			setTitle ("检测更新");
		}
	}
	
	public void reStartXihetool(String savefileName,String mainClass) {
		try {
			String basepath = new File("").getAbsolutePath();
			// Starts a second JVM ("java" resolved from the PATH) with the saved jar as its only
			// classpath entry and the descriptor's main class; "skipUpdate" makes Main.main skip
			// the update check in that process.
			Runtime.getRuntime().exec(new String[] {"java", "-cp", basepath+"/"+savefileName, mainClass, "skipUpdate"}); 
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "重新启动失败！原因："+e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}          
	}
	
	/**
	 * Fetches the descriptor and parses it into an info; returns null for a non-2xx response or
	 * when fewer bytes arrive than Content-Length announced.
	 */
	public info getUpdateInfo() throws Exception{
        //1.获取网络连接
		URL target = new URL(xiheportalURL);
		HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("GET");
        //设置http头的属性
        conn.setRequestProperty("Content-Type", "text/html");
        conn.setRequestProperty("Accept", "text/html");
        //设置超时时间信息
        conn.setConnectTimeout(6000);
        conn.setReadTimeout(6000);
        //2.建立连接
        conn.connect();
        //3.判断http相应代码是否合法
        int code = conn.getResponseCode();
        boolean success = (code>= 200 && code < 300);
        byte[] buffer = null;
        String infoText = null;
        info result = null;
        if (success) {
            InputStream in = conn.getInputStream();//4.获取inputstream
            //5.获取返回字节流的长度
            int size = conn.getContentLength();
            // Without a Content-Length (size -1) the stream is read whole and curr is set to its
            // length, so the loop and short-read check are skipped; otherwise the loop fills
            // exactly size bytes.
            buffer = size < 0 ? in.readAllBytes() : new byte[size];
            int read = 0;
            int curr = size < 0 ? buffer.length : 0;
            //6.读取流的内容
            while(curr < size) {
                read = in.read(buffer, curr, (size - curr));
                if (read <= 0) {
                    break;
                }
                curr += read;
            }
            in.close();
            if (curr < size) {
                return result;
            }
            //7.返回构建好的对象
            infoText = new String(buffer);
            result = new info();
            // Expects five comma-separated key:value pairs in fixed order, e.g.
            // name:A,version:V2,filename:a.jar,savename:b.jar,mainclass:p.M; only the text between
            // the first and second colon is kept, and a missing pair or colon throws
            // ArrayIndexOutOfBoundsException, which run reports.
            String ss[] = infoText.split(",");
          result.name = ss[0].split(":")[1];
          result.version = ss[1].split(":")[1];
          result.filename = ss[2].split(":")[1];
          result.savename = ss[3].split(":")[1];
          result.mainclass=ss[4].split(":")[1];
            return result;
        }else{
        	return result;
        }
	}
	
	class info {
		String name;
		String version;
		String filename;
		String savename;
		String mainclass;
	}
	
	public byte[] getXiheJarFromServer(info ins) throws Exception{
		// Any difference from the local version counts as an update; versions are not ordered.
		if(ins==null||ins.version.equals(version)) {
			return null;
		}
        
		String targetUrl = resourcesURL+ins.filename;
		
		//1.获取网络连接
		URL target = new URL(targetUrl);
		HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("GET");
        //设置http头的属性
        conn.setRequestProperty("Content-Type", "application/java-archive");
        //设置超时时间信息
        conn.setConnectTimeout(6000);
        conn.setReadTimeout(6000);
        //2.建立连接
        conn.connect();
        //3.判断http相应代码是否合法
        int code = conn.getResponseCode();
        boolean success = (code>= 200 && code < 300);
        byte[] buffer = null;
        if (success) {
            InputStream in = conn.getInputStream();//4.获取inputstream
            //5.获取返回字节流的长度
            int size = conn.getContentLength();
            System.out.println("size:"+size);
            // Same length handling as getUpdateInfo; a truncated body yields null.
            buffer = size < 0 ? in.readAllBytes() : new byte[size];
            int read = 0;
            int curr = size < 0 ? buffer.length : 0;
            //6.读取流的内容
            while(curr < size) {
                read = in.read(buffer, curr, (size - curr));
                if (read <= 0) {
                    break;
                }
                curr += read;
            }
            in.close();
            //7.返回构建好的对象
            return curr < size ? null : buffer;
        }else{
        	return buffer;
        }
	}
	
	public void autoUpdate(byte[] buffer,String saveFilename) throws Exception{
		String basepath = new File("").getAbsolutePath();
		String newfilepath = basepath+"/"+saveFilename;
		System.out.println("newfilepath:"+newfilepath);
		File newfile = new File(newfilepath);
		// Writes into the working directory under the descriptor's savename, replacing any file of
		// that name.
		OutputStream ops = new BufferedOutputStream(new FileOutputStream(newfile));
		ops.write(buffer);
		ops.close();
	}
	
}
