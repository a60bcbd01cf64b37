/*
 * Stand-in for the servers that can't be had here: the game server's /gcm/register.php and the
 * X-aid tracking server's check (path ending p.php) and charge (path ending add.php) endpoints.
 * One small HTTP server on the JDK's com.sun.net.httpserver, on loopback. The hosts in the code
 * stay: a run points http.proxyHost/http.proxyPort at this server (proxyHere), which then sees
 * absolute URLs and routes them by path. Each request is printed and kept for a caller to read.
 */
package jp.ne.obbelor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StandInServer {

	/** 受け取ったリクエスト */
	public static class Request {
		public final String method;
		public final String path;
		public final String query;
		public final String userAgent;
		public final String body;

		Request(String method, String path, String query, String userAgent, String body){
			this.method = method;
			this.path = path;
			this.query = query;
			this.userAgent = userAgent;
			this.body = body;
		}

		@Override
		public String toString(){
			return method + " " + path + (query == null ? "" : "?" + query)
					+ "\n  User-Agent: " + userAgent + (body.isEmpty() ? "" : "\n  body: " + body);
		}
	}

	private final HttpServer server;
	private final BlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();

	public StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** http.proxyHost/http.proxyPort をこのサーバーに向ける */
	public void proxyHere(){
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	/** path で終わるリクエストを待つ(10秒で null) */
	public Request await(String path) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		for(long left = 10000; left > 0; left = end - System.currentTimeMillis()){
			Request r = requests.poll(left, TimeUnit.MILLISECONDS);
			if(r != null && r.path.endsWith(path)){
				return r;
			}
		}
		return null;
	}

	public void stop(){
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		String body = new String(in.readAllBytes(), "UTF-8");
		String path = ex.getRequestURI().getPath();
		Request r = new Request(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
				ex.getRequestHeaders().getFirst("User-Agent"), body);
		System.out.println("[stand-in] " + r);
		requests.add(r);

		int code = 404;
		if(path.endsWith("p.php") || path.endsWith("add.php") || path.equals("/gcm/register.php")){
			code = 200;
		}
		byte[] answer = (code == 200 ? "OK" : "Not Found").getBytes("UTF-8");
		ex.sendResponseHeaders(code, answer.length);
		ex.getResponseBody().write(answer);
		ex.close();
	}
}
