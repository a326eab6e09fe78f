/*
 * Stand-in for the purchase server, on this machine only: GET /?p=PRODUCT answers the buy info,
 * one line "country;price;SMS number" per country, and GET /?p=PRODUCT&c=CODE answers whether
 * the payment for that licence code was made: always 0, unpaid. Usage: BillingServer PORT
 */
package billing;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BillingServer implements HttpHandler {
	static final String BUY_INFO = "United Kingdom;1.50 GBP;80160\nDeutschland;1.99 EUR;44160\n"
			+ "France;2.49 EUR;81160\n";

	public static HttpServer start(int port, BillingServer handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new BillingServer());
		System.out.println("billing stand-in on port " + args[0]);
	}

	/** The answer to a payment check for code: "1" paid, "0" not. */
	protected String paid(String code) {
		return "0";
	}

	public void handle(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getQuery();
		String code = null;
		if (query != null && query.indexOf("c=") >= 0)
			code = query.substring(query.indexOf("c=") + 2);
		byte[] body = (code == null ? BUY_INFO : paid(code)).getBytes("UTF-8");
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
