/*
 * Stand-in for the update server the programs name: serves the files of one folder over HTTP on a
 * loopback port, the update info at /moyanupdate.html and the jars under /resources/. The programs
 * reach it with their own URLs through the JVM's proxy settings (-Dhttp.proxyHost, -Dhttp.proxyPort).
 *
 * java -cp stubs/target/stubs-1.0.jar stubs.UpdateServer <folder> [port]
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("serving " + new File(args[0]).getAbsolutePath() + " on 127.0.0.1:" + server.getAddress().getPort());
	}
}
