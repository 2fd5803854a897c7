/*
 * Stand-in for the app's Parse server. The hosted Parse backend the app was written against can't be
 * had here, so this small JDK-only HTTP server answers the REST calls that the app's Parse Android
 * SDK 1.13.1 makes (server URL http://127.0.0.1:PORT/parse/): class queries, object creation,
 * file upload/download and the "viewCounter" cloud function. Everything is kept in memory; the
 * initial objects come from a seed JSON file and media files from the "media" folder beside it.
 */
package com.rensazo.redub.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ParseServer {
	private static final DateTimeFormatter ISO =
			DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RND = new SecureRandom();

	private final Map<String, List<Map<String, Object>>> classes = new HashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final HttpServer http;
	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	private final File mediaDir;

	/** Thrown inside request handling; turned into a Parse error response {"code":N,"error":msg}. */
	static class ParseError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status, code;
		ParseError(int status, int code, String msg) { super(msg); this.status = status; this.code = code; }
	}

	private ParseServer(int port, File seedFile) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mediaDir = seedFile == null ? null : new File(seedFile.getAbsoluteFile().getParentFile(), "media");
		if (seedFile != null) loadSeed(seedFile);
		http.createContext("/parse/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public static ParseServer start(int port, File seedFile) throws IOException { return new ParseServer(port, seedFile); }

	public void stop() { http.stop(0); pool.shutdownNow(); }

	private String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/parse/"; }

	/** The stored objects of a class: a copied list holding the live object maps. */
	public List<Map<String, Object>> objects(String className) {
		synchronized (classes) { return new ArrayList<>(classes.getOrDefault(className, List.of())); }
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1337;
		File seed = new File(args.length > 1 ? args[1] : "stubs/parse-server/seed.json");
		ParseServer s = start(port, seed.isFile() ? seed : null);
		System.out.println("Parse stand-in listening on " + s.baseUrl());
	}

	// ---- seed ----

	@SuppressWarnings("unchecked")
	private void loadSeed(File seedFile) throws IOException {
		Map<String, Object> seed = (Map<String, Object>) Json.parse(Files.readString(seedFile.toPath()));
		String now = ISO.format(Instant.now());
		for (Map.Entry<String, Object> e : seed.entrySet()) {
			List<Map<String, Object>> list = new ArrayList<>();
			for (Object o : (List<Object>) e.getValue()) {
				Map<String, Object> obj = new LinkedHashMap<>((Map<String, Object>) o);
				obj.replaceAll((k, v) -> v instanceof String && ((String) v).startsWith("media/")
						? baseUrl() + "files/" + ((String) v).substring(6) : v);
				obj.putIfAbsent("objectId", newId());
				obj.putIfAbsent("createdAt", now);
				obj.putIfAbsent("updatedAt", obj.get("createdAt"));
				list.add(obj);
			}
			classes.put(e.getKey(), list);
		}
	}

	// ---- HTTP dispatch ----

	private void handle(HttpExchange ex) throws IOException {
		// Request headers are never read here, so calls without the application id or REST key
		// headers still succeed, whereas Parse Server refuses them with 403 unauthorized.
		try {
			String[] parts = ex.getRequestURI().getPath().substring("/parse/".length()).split("/");
			String method = ex.getRequestMethod();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (parts[0].equals("files") && parts.length == 2) {
				if (method.equals("POST")) upload(ex, parts[1], body); else download(ex, parts[1]);
				return;
			}
			Map<String, Object> in = new LinkedHashMap<>();
			String raw = new String(body, StandardCharsets.UTF_8).trim();
			if (!raw.isEmpty()) {
				Object o;
				try { o = Json.parse(raw); } catch (RuntimeException e) { throw new ParseError(400, 107, "invalid JSON"); }
				if (!(o instanceof Map)) throw new ParseError(400, 107, "invalid JSON");
				in.putAll(asMap(o));
			}
			Object m = in.remove("_method");
			if (m instanceof String) method = ((String) m).toUpperCase();
			Object result = route(method, parts, in, ex);
			sendJson(ex, method.equals("POST") && !parts[0].equals("functions") ? 201 : 200, result);
		} catch (ParseError e) {
			sendJson(ex, e.status, error(e.code, e.getMessage()));
		} catch (Exception e) {
			System.err.println("Parse stand-in: " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e);
			sendJson(ex, 500, error(1, "internal server error: " + e));
		} finally {
			ex.close();
		}
	}

	/**
	 * Only class queries, object creation and cloud functions are routed; fetching, updating or
	 * deleting a single object at classes/Name/id (GET, PUT, DELETE), batch calls and user
	 * endpoints, which Parse Server serves, all get 404 with code 119 here.
	 */
	private Object route(String method, String[] p, Map<String, Object> in, HttpExchange ex) {
		if (p[0].equals("classes") && p.length == 2) {
			if (method.equals("GET")) return find(p[1], in);
			if (method.equals("POST")) return create(p[1], in);
		} else if (p[0].equals("functions") && p.length == 2 && method.equals("POST")) {
			return function(p[1], in);
		}
		throw new ParseError(404, 119, "unsupported: " + method + " " + ex.getRequestURI().getPath());
	}

	// ---- objects ----

	private Map<String, Object> create(String cls, Map<String, Object> in) {
		String now = ISO.format(Instant.now());
		Map<String, Object> obj = new LinkedHashMap<>(in);
		obj.put("objectId", newId());
		obj.put("createdAt", now);
		obj.put("updatedAt", now);
		synchronized (classes) { classes.computeIfAbsent(cls, k -> new ArrayList<>()).add(obj); }
		return Map.of("objectId", obj.get("objectId"), "createdAt", now);
	}

	private Map<String, Object> get(String cls, String id) {
		synchronized (classes) {
			for (Map<String, Object> o : classes.getOrDefault(cls, List.of()))
				if (id.equals(o.get("objectId"))) return o;
		}
		throw new ParseError(404, 101, "object not found");
	}

	private Map<String, Object> find(String cls, Map<String, Object> in) {
		Object w = in.get("where");
		Map<String, Object> where;
		try { where = w == null ? Map.of() : asMap(w instanceof String ? Json.parse((String) w) : w); }
		catch (RuntimeException e) { throw new ParseError(400, 102, "invalid where"); }
		List<Map<String, Object>> res = new ArrayList<>();
		synchronized (classes) {
			for (Map<String, Object> o : classes.getOrDefault(cls, List.of())) if (matches(o, where)) res.add(new LinkedHashMap<>(o));
		}
		if (in.get("order") != null) {
			Comparator<Map<String, Object>> cmp = null;
			for (String key : in.get("order").toString().split(",")) {
				key = key.trim();
				boolean desc = key.startsWith("-");
				String f = desc ? key.substring(1) : key;
				Comparator<Map<String, Object>> c = (a, b) -> compare(a.get(f), b.get(f));
				if (desc) c = c.reversed();
				cmp = cmp == null ? c : cmp.thenComparing(c);
			}
			if (cmp != null) res.sort(cmp);
		}
		// Only where, order and limit are applied; skip, count, keys and include are ignored here,
		// while Parse Server honours them.
		int limit;
		try { limit = in.get("limit") == null ? 100 : Integer.parseInt(in.get("limit").toString()); }
		catch (NumberFormatException e) { throw new ParseError(400, 102, "invalid limit"); }
		return Map.of("results", res.subList(0, Math.min(res.size(), Math.max(limit, 0))));
	}

	private boolean matches(Map<String, Object> o, Map<String, Object> where) {
		for (Map.Entry<String, Object> c : where.entrySet()) {
			Object actual = o.get(c.getKey()), cond = c.getValue();
			boolean isOps = cond instanceof Map && !asMap(cond).isEmpty()
					&& asMap(cond).keySet().stream().allMatch(k -> k.startsWith("$"));
			if (!isOps) { if (!same(actual, cond)) return false; continue; }
			for (Map.Entry<String, Object> op : asMap(cond).entrySet()) {
				Object v = op.getValue();
				// Only $ne is understood here; other operators that Parse Server accepts, such as
				// $lt, $gt, $in or $exists, end the query with error 102.
				if (!op.getKey().equals("$ne")) throw new ParseError(400, 102, "unsupported query operator " + op.getKey());
				if (same(actual, v)) return false;
			}
		}
		return true;
	}

	/** Equality with numbers compared by value; a missing value equals nothing but null. */
	private static boolean same(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		return Objects.equals(a, b);
	}

	/** Order: missing/null first, then numbers by value, others (ISO dates too) by their text. */
	private static int compare(Object a, Object b) {
		if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	// ---- cloud functions ----

	private Object function(String name, Map<String, Object> in) {
		if (!name.equals("viewCounter")) throw new ParseError(400, 141, "Invalid function: \"" + name + "\"");
		Map<String, Object> clip = get("Clip", String.valueOf(in.get("id")));
		long n;
		synchronized (classes) {
			n = (clip.get("viewCounter") instanceof Number ? ((Number) clip.get("viewCounter")).longValue() : 0) + 1;
			clip.put("viewCounter", n);
			clip.put("updatedAt", ISO.format(Instant.now()));
		}
		return Map.of("result", n);
	}

	// ---- files ----

	private void upload(HttpExchange ex, String name, byte[] body) throws IOException {
		String stored = newId().toLowerCase() + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		files.put(stored, body);
		sendJson(ex, 201, Map.of("name", stored, "url", baseUrl() + "files/" + stored));
	}

	private void download(HttpExchange ex, String name) throws IOException {
		byte[] data = files.get(name);
		if (data == null && mediaDir != null && !name.contains("..") && !name.contains("/")) {
			File f = new File(mediaDir, name);
			if (f.isFile()) data = Files.readAllBytes(f.toPath());
		}
		if (data == null) { sendJson(ex, 404, error(404, "file not found")); return; }
		// No Content-Type header is set on downloads here, whereas Parse Server sends one with the
		// file.
		ex.sendResponseHeaders(200, data.length);   // the Content-Length MediaLoader shows progress from
		try (OutputStream os = ex.getResponseBody()) { os.write(data); }
	}

	// ---- helpers ----

	private static Map<String, Object> error(int code, String msg) { return Map.of("code", code, "error", msg); }

	private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
		byte[] b = Json.write(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(b); }
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> asMap(Object o) {
		if (!(o instanceof Map)) throw new ParseError(400, 107, "expected a JSON object");
		return (Map<String, Object>) o;
	}

	private static String newId() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 10; i++) sb.append(ALNUM.charAt(RND.nextInt(ALNUM.length())));
		return sb.toString();
	}

	/** Minimal JSON reader/writer: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
	static final class Json {
		private final String s;
		private int i;
		private Json(String s) { this.s = s; }

		static Object parse(String text) {
			Json j = new Json(text);
			Object v = j.value();
			j.ws();
			if (j.i != text.length()) throw j.fail();
			return v;
		}

		private RuntimeException fail() { return new IllegalArgumentException("bad JSON at " + i); }
		private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
		private char peek() { ws(); if (i >= s.length()) throw fail(); return s.charAt(i); }
		private void expect(char c) { if (peek() != c) throw fail(); i++; }

		private Object value() {
			char c = peek();
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				if (peek() == '}') { i++; return m; }
				do { String k = string(); expect(':'); m.put(k, value()); } while (more('}'));
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				if (peek() == ']') { i++; return l; }
				do l.add(value()); while (more(']'));
				return l;
			}
			if (c == '"') return string();
			for (String w : new String[]{"true", "false", "null"})
				if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : w.equals("true"); }
			int st = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String num = s.substring(st, i);
			try {
				return num.matches("-?\\d{1,18}") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
			} catch (NumberFormatException e) { throw fail(); }
		}

		private boolean more(char close) {
			char c = peek();
			i++;
			if (c == ',') return true;
			if (c == close) return false;
			throw fail();
		}

		private String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				if (i >= s.length()) throw fail();
				char c = s.charAt(i++);
				if (c == '"') return sb.toString();
				if (c != '\\') { sb.append(c); continue; }
				if (i >= s.length()) throw fail();
				char e = s.charAt(i++);
				int k = "nrtbf".indexOf(e);
				if (k >= 0) sb.append("\n\r\t\b\f".charAt(k));
				else if (e != 'u') sb.append(e);
				else if (i + 4 > s.length()) throw fail();
				else { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
			}
		}

		static String write(Object v) { StringBuilder sb = new StringBuilder(); write(v, sb); return sb.toString(); }

		private static void write(Object v, StringBuilder sb) {
			if (v == null || v instanceof Boolean || v instanceof Number) sb.append(v);
			else if (v instanceof Map) {
				sb.append('{');
				String sep = "";
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					sb.append(sep); sep = ",";
					write(String.valueOf(e.getKey()), sb); sb.append(':'); write(e.getValue(), sb);
				}
				sb.append('}');
			} else if (v instanceof Collection) {
				sb.append('[');
				String sep = "";
				for (Object o : (Collection<?>) v) { sb.append(sep); sep = ","; write(o, sb); }
				sb.append(']');
			} else {
				sb.append('"');
				for (char c : v.toString().toCharArray()) {
					if (c == '"' || c == '\\') sb.append('\\').append(c);
					else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
				}
				sb.append('"');
			}
		}
	}
}
