/*
 * Serves the OAuth token steps and the status-with-media upload on a loopback port, keeping the
 * first step's callback for the authorize redirect.
 */
package twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Twitter, a sign-in service: a loopback HTTP server for twitter4j's request-token,
 * authorize, access-token and status-with-media calls. Each posted status text and photo is
 * written to the output folder.
 *
 * java stubs/twitter/TwitterStandIn.java [PORT] [OUT]
 */
public class TwitterStandIn {

	public File out;
	public int posts = 0;
	String callback = "";
	HttpServer server;

	public TwitterStandIn(int port, File out) throws IOException {
		this.out = out;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/oauth/request_token", this::requestToken);
		server.createContext("/oauth/authorize", this::authorize);
		// Hands out fixed tokens for any request, without checking the OAuth signature or verifier
		// as Twitter does.
		server.createContext("/oauth/access_token", e -> reply(e, 200, "oauth_token=access&oauth_token_secret=accesssecret&user_id=1&screen_name=standin"));
		server.createContext("/1.1/statuses/update_with_media.json", this::post);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		TwitterStandIn t = new TwitterStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
				new File(args.length > 1 ? args[1] : "twitter-out"));
		System.out.println("[twitter] listening on http://127.0.0.1:" + t.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	static void reply(HttpExchange e, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		e.sendResponseHeaders(code, b.length);
		e.getResponseBody().write(b);
		e.close();
	}

	void requestToken(HttpExchange e) throws IOException {
		// The callback comes in the Authorization header or in the form body.
		String auth = e.getRequestHeaders().getFirst("Authorization") + "&"
				+ new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("oauth_callback=\"?([^\"&,]*)").matcher(auth);
		callback = m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : "";
		reply(e, 200, "oauth_token=request&oauth_token_secret=requestsecret&oauth_callback_confirmed=true");
	}

	void authorize(HttpExchange e) throws IOException {
		// Redirects at once with a fixed verifier, where Twitter first shows a page for the user
		// to sign in and approve.
		e.getResponseHeaders().set("Location", callback + "?oauth_token=request&oauth_verifier=verified");
		reply(e, 302, "");
	}

	/** Takes the multipart post apart: the "status" text and the "media[]" photo. */
	void post(HttpExchange e) throws IOException {
		String type = e.getRequestHeaders().getFirst("Content-Type");
		byte[] body = e.getRequestBody().readAllBytes();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		int n = ++posts;
		out.mkdirs();
		for (int at = text.indexOf(boundary); at >= 0;) {
			int next = text.indexOf(boundary, at + boundary.length());
			if (next < 0)
				break;
			String part = text.substring(at + boundary.length(), next);
			int split = part.indexOf("\r\n\r\n");
			String headers = part.substring(0, split);
			String content = part.substring(split + 4, part.length() - 2);
			String name = headers.contains("name=\"media[]\"") ? "photo-" + n + ".jpg"
					: headers.contains("name=\"status\"") ? "status-" + n + ".txt" : null;
			if (name != null) {
				FileOutputStream f = new FileOutputStream(new File(out, name));
				f.write(content.getBytes(StandardCharsets.ISO_8859_1));
				f.close();
				System.out.println("[twitter] wrote " + name);
			}
			at = next;
		}
		reply(e, 200, "{\"id\":" + n + ",\"id_str\":\"" + n + "\",\"text\":\"posted\",\"created_at\":\"Wed Dec 16 12:00:00 +0000 2026\","
				+ "\"user\":{\"id\":1,\"screen_name\":\"standin\",\"created_at\":\"Wed Dec 16 12:00:00 +0000 2026\"}}");
	}
}
