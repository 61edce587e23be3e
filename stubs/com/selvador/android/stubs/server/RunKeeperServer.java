// Stand-in for the RunKeeper service: its sign-in (runkeeper.com /apps/authorize and /apps/token, plus
// the profile and elite pages the app links to) and its API on api.runkeeper.com (/profile, /team,
// /fitnessActivities, /records). A small working server on 127.0.0.1 port 443 (https) with its own
// account, keeping what is uploaded in memory.
package com.selvador.android.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RunKeeperServer {
	public static final String SITE_HOST = "runkeeper.com";
	public static final String API_HOST = "api.runkeeper.com";
	/** The keystore keytool makes at build time (pom.xml), and its password. */
	public static final String KEYSTORE = System.getProperty("stub.server.keystore", "target/stub-server.p12");
	public static final String PASSWORD = System.getProperty("stub.server.password", "stubpass");

	/** The account every sign-in gets: name, profile page and street team. */
	public static final String USER_NAME = "Sam Stride";
	public static final String USER_PROFILE = "https://" + SITE_HOST + "/user/samstride";
	public static final String[][] TEAM = { { "1001", "Alex Pace", "alexpace" }, { "1002", "Jo Trail", "jotrail" } };

	private static RunKeeperServer running;
	private final HttpsServer server;
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final List<String> activities = new ArrayList<String>();

	private RunKeeperServer() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server once; later calls return the running one. */
	public static synchronized RunKeeperServer start() throws Exception {
		if (running == null)
			running = new RunKeeperServer();
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			running = null;
		}
	}

	/** The activity JSON bodies uploaded so far; /fitnessActivities/N is the N-th (from 1). */
	public synchronized List<String> getActivities() {
		return new ArrayList<String>(activities);
	}

	/** Signs its account in as authorize and token would, for tests that start connected: a new token. */
	public String signIn() {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.add(token);
		return token;
	}

	private void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
		String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
		if (host.equals(SITE_HOST)) {
			if (route.equals("GET /apps/authorize"))
				authorize(ex);
			else if (route.equals("POST /apps/token"))
				token(ex);
			else if (route.equals("GET /elite") || route.startsWith("GET /user/"))
				send(ex, 200, "text/html", "<html><body><h1>" + ex.getRequestURI().getPath() + "</h1></body></html>");
			else
				send(ex, 404, "text/plain", "Not found");
		} else if (host.equals(API_HOST)) {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7)))
				send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
			else if (route.equals("GET /profile"))
				send(ex, 200, "application/vnd.com.runkeeper.Profile+json", profile());
			else if (route.equals("GET /team"))
				send(ex, 200, "application/vnd.com.runkeeper.TeamFeed+json", team());
			else if (route.equals("GET /records"))
				send(ex, 200, "application/vnd.com.runkeeper.Records+json", records());
			else if (route.equals("POST /fitnessActivities"))
				upload(ex);
			else
				send(ex, 404, "text/plain", "Not found");
		} else {
			send(ex, 404, "text/plain", "Not found");
		}
	}

	private void authorize(HttpExchange ex) throws IOException {
		Map<String, String> q = WeatherServer.query(ex.getRequestURI().getRawQuery());
		String redirect = q.get("redirect_uri");
		if (!"code".equals(q.get("response_type")) || q.get("client_id") == null || redirect == null) {
			send(ex, 400, "text/plain", "Bad authorize request");
			return;
		}
		String code = UUID.randomUUID().toString().replace("-", "");
		codes.put(code, redirect);
		// "http://localhost" becomes "http://localhost/?code=...": code last, as the app reads it.
		String base = redirect.matches("https?://[^/?#]+") ? redirect + "/" : redirect;
		ex.getResponseHeaders().set("Location", base + (base.contains("?") ? "&" : "?") + "code=" + code);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private void token(HttpExchange ex) throws IOException {
		Map<String, String> form = WeatherServer.query(body(ex));
		String code = form.get("code");
		String redirect = code == null ? null : codes.get(code);
		if (!"authorization_code".equals(form.get("grant_type")) || form.get("client_id") == null
				|| form.get("client_secret") == null || redirect == null || !redirect.equals(form.get("redirect_uri"))) {
			send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			return;
		}
		// A code is good for one exchange.
		codes.remove(code);
		send(ex, 200, "application/json", "{\"access_token\":\"" + signIn() + "\",\"token_type\":\"Bearer\"}");
	}

	private static String profile() {
		// Every value is a string, elite included.
		return "{\"name\":\"" + USER_NAME + "\",\"elite\":\"false\",\"profile\":\"" + USER_PROFILE
				+ "\",\"birthday\":\"Sat, 1 Jan 1983 00:00:00\",\"location\":\"London, UK\",\"gender\":\"F\"}";
	}

	private static String team() {
		StringBuilder json = new StringBuilder("{\"size\":" + TEAM.length + ",\"items\":[");
		for (int i = 0; i < TEAM.length; i++)
			json.append(i > 0 ? "," : "").append("{\"userID\":").append(TEAM[i][0]).append(",\"name\":\"")
					.append(TEAM[i][1]).append("\",\"url\":\"/team/").append(TEAM[i][0]).append("\",\"profile\":\"https://")
					.append(SITE_HOST).append("/user/").append(TEAM[i][2]).append("\"}");
		return json.append("]}").toString();
	}

	private void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = body(ex).trim();
		if (!"application/vnd.com.runkeeper.NewFitnessActivity+json".equals(type)) {
			send(ex, 415, "text/plain", "Unsupported media type");
		} else if (!body.startsWith("{") || topLevel(body, "type") == null) {
			send(ex, 400, "text/plain", "Not an activity");
		} else {
			int n;
			synchronized (this) {
				activities.add(body);
				n = activities.size();
			}
			ex.getResponseHeaders().set("Location", "/fitnessActivities/" + n);
			send(ex, 201, "text/plain", "");
		}
	}

	/** Per activity type: how many activities were stored and their total distance in metres. */
	private synchronized String records() {
		Map<String, double[]> totals = new LinkedHashMap<String, double[]>();
		for (String activity : activities) {
			double[] t = totals.computeIfAbsent(topLevel(activity, "type"), k -> new double[2]);
			t[0]++;
			String distance = topLevel(activity, "total_distance");
			try {
				t[1] += Double.parseDouble(distance);
			} catch (RuntimeException e) {
				// no distance, or not a number: counts as none
			}
		}
		StringBuilder json = new StringBuilder("[");
		for (Map.Entry<String, double[]> e : totals.entrySet())
			json.append(json.length() > 1 ? "," : "").append("{\"activity_type\":\"").append(e.getKey())
					.append("\",\"stats\":[{\"stat_type\":\"ACTIVITIES\",\"value\":").append((int) e.getValue()[0])
					.append("},{\"stat_type\":\"OVERALL\",\"value\":").append(e.getValue()[1]).append("}]}");
		return json.append("]").toString();
	}

	/** The string value of a top-level key of a JSON object, or null (nested objects and arrays are skipped). */
	static String topLevel(String json, String key) {
		StringBuilder top = new StringBuilder();
		int depth = 0;
		boolean inString = false;
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			if (inString && c == '\\') {
				if (depth == 1)
					top.append(c).append(json.charAt(i + 1));
				i++;
				continue;
			}
			if (c == '"')
				inString = !inString;
			else if (!inString && (c == '{' || c == '['))
				depth++;
			else if (!inString && (c == '}' || c == ']'))
				depth--;
			else if (depth == 1)
				top.append(c);
			if (depth == 1 && c == '"')
				top.append(c);
		}
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(top);
		return m.find() ? m.group(1) : null;
	}

	private static String body(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		WeatherServer.send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}
}
