/*
 * Stand-in for the job-market server (the "API" that data/API.java calls), for tests and local runs.
 * Written from the app's callers: the requests of data/API.java and the answers its data/*Result
 * parsers read. Its data is a plain file (stubs/server/jobmarket.txt, format at its top), read again
 * whenever it changes; registrations, searches and subscriptions are kept in memory.
 * Start: main(port [data file]) or, from tests, start(port) / stop(). Binds 127.0.0.1 only.
 */
package de.quatetra.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class JobMarketServer {

	public static final int DEFAULT_PORT = 18765;
	/** Ads per result page. */
	public static final int PAGE_SIZE = 10;
	/** Path part of the base URL; methods are at API_PATH + "/" + method. */
	public static final String API_PATH = "/api";
	public static final String DEFAULT_DATA = "stubs/server/jobmarket.txt";

	private static final Pattern AD_PATH = Pattern.compile("^/ads/([^/]+)/([^/.]+)");
	private static JobMarketServer running;

	/** Starts the server on 127.0.0.1 (port 0 = any free port) with the data file of system property jobmarket.data or DEFAULT_DATA; returns the port. */
	public static int start(int port) throws IOException {
		return start(port, new File(System.getProperty("jobmarket.data", DEFAULT_DATA)));
	}

	public static synchronized int start(int port, File data) throws IOException {
		stop();
		JobMarketServer s = new JobMarketServer(data);
		s.loadIfChanged();
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		running = s;
		return s.http.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (running != null) {
			running.http.stop(0);
			running = null;
		}
	}

	/** Port of the running server, -1 if none. */
	public static synchronized int port() {
		return running == null ? -1 : running.http.getAddress().getPort();
	}

	/** Arguments: [port [data file]]; the port may also come from system property jobmarket.port. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("jobmarket.port", DEFAULT_PORT);
		File data = args.length > 1 ? new File(args[1]) : new File(System.getProperty("jobmarket.data", DEFAULT_DATA));
		int p = start(port, data);
		System.out.println("job-market stand-in at http://127.0.0.1:" + p + API_PATH + " with data " + data.getAbsolutePath());
	}

	static class Cat {
		String id, name;
		int ordinal;
		Cat parent;
		List<Cat> children = new ArrayList<>();
	}

	static class Place {
		String id, zip, name, region;
	}

	static class Ad {
		String id, br, area, place, company, title;
		boolean active;
		/** publish time; shown: the later of it and the time the ad was first read (0 for the first read) */
		long pub, shown;
		List<String> cats = new ArrayList<>();
		List<String> ct = new ArrayList<>();
	}

	static class Market {
		String id, name, apiKey;
		byte[] secret;
		List<Cat> tops = new ArrayList<>();
		Map<String, Cat> cats = new LinkedHashMap<>();
		Map<String, String> areas = new LinkedHashMap<>();
		Map<String, Place> places = new LinkedHashMap<>();
		List<Ad> ads = new ArrayList<>();
	}

	static class Search {
		String id, market, what, whatId, where, whereId, expansion = "";
		Set<String> cats = new HashSet<>();
		List<String> globalIds;
	}

	static class Reg {
		String token;
		/** subscribed search id -> time of its last fetch (ms) */
		Map<String, Long> subs = new LinkedHashMap<>();
	}

	static class Refused extends Exception {
		private static final long serialVersionUID = 1L;

		final int code;

		Refused(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final File dataFile;
	private HttpServer http;
	private long dataStamp = -1, dataSize = -1;
	private String user, password, currentVersion;
	private Map<String, String> versions;
	private Map<String, Market> markets;
	/** market/ad id -> when the ad was first read (0 for the ads of the first read) */
	private final Map<String, Long> firstSeen = new HashMap<>();
	private final Map<String, Reg> regs = new HashMap<>();
	private final Map<String, Search> searches = new HashMap<>();
	private long nextSearchId = 1;

	private JobMarketServer(File dataFile) {
		this.dataFile = dataFile;
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String body, type = "application/xml; charset=UTF-8";
		String path = ex.getRequestURI().getRawPath();
		try {
			synchronized (this) {
				loadIfChanged();
				if (!"GET".equals(ex.getRequestMethod()))
					throw new Refused(405, "GET only");
				if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
					ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"jobmarket\"");
					throw new Refused(401, "authorization required");
				}
				String host = ex.getRequestHeaders().getFirst("Host");
				if (host == null)
					host = "127.0.0.1:" + http.getAddress().getPort();
				if (path.startsWith("/ads/")) {
					body = adPage(path);
					type = "text/html; charset=UTF-8";
				} else {
					body = api(path, ex.getRequestURI().getRawQuery(), host);
				}
			}
		} catch (Refused r) {
			code = r.code;
			body = r.getMessage() + "\n";
			type = "text/plain; charset=UTF-8";
		} catch (IllegalArgumentException e) {
			code = 400;
			body = e + "\n";
			type = "text/plain; charset=UTF-8";
		} catch (Exception e) {
			code = 500;
			body = e + "\n";
			type = "text/plain; charset=UTF-8";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
		System.out.println(ex.getRequestMethod() + " " + path + " " + code);
	}

	private boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic "))
			return false;
		String given = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		return given.equals(user + ":" + password);
	}

	private String api(String path, String rawQuery, String host) throws Refused, IOException {
		if (!path.startsWith(API_PATH + "/"))
			throw new Refused(404, "not found");
		String method = path.substring(API_PATH.length() + 1);
		// values as they came on the wire (still URL-encoded): the signature covers these
		Map<String, String> raw = new TreeMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int i = pair.indexOf('=');
				if (pair.length() > 0)
					raw.put(i < 0 ? pair : pair.substring(0, i), i < 0 ? "" : pair.substring(i + 1));
			}
		}
		Map<String, String> q = new HashMap<>();
		for (Map.Entry<String, String> e : raw.entrySet())
			q.put(e.getKey(), URLDecoder.decode(e.getValue(), "UTF-8"));

		if (method.equals("checkVersion")) {
			String v = q.get("version");
			String status = v == null || v.isEmpty() ? "PARAMETER_INVALID" : versions.getOrDefault(v, "VERSION_UNKNOWN");
			return xml("checkVersion", "<status>" + status + "</status><currentVersion>" + esc(currentVersion) + "</currentVersion>");
		}
		Market m = markets.get(String.valueOf(q.get("jw_jobmarket")));
		if (m == null || !m.apiKey.equals(q.get("apiKey")))
			throw new Refused(403, "unknown market or wrong apiKey");
		if (!sign(m.secret, path, raw).equals(raw.get("signature")))
			throw new Refused(403, "bad signature");
		Reg reg = q.get("jwUID") == null ? null : regs.get(m.id + "/" + q.get("jwUID"));

		switch (method) {
		case "register":
			return register(m, reg, q);
		case "meta":
			return meta(m, reg);
		case "result":
			return result(m, reg, q, host);
		case "ping":
			StringBuilder b = new StringBuilder();
			for (String id : q.getOrDefault("ads", "").split(",")) {
				Ad a = ad(m, id.trim());
				if (id.trim().length() > 0)
					b.append("<ad").append(attr("id", id.trim())).append(attr("active", String.valueOf(a != null && a.active))).append("/>");
			}
			return xml("ping", b.toString());
		case "areaLive":
			return areaLive(m, q);
		case "locationLive":
			return locationLive(m, q);
		case "subscribeSearch":
			return xml("subscribeSearch", "<status>" + subscribe(m, reg, q.get("jw_search_id")) + "</status>");
		case "unsubscribeSearch":
			String status = reg == null ? "REGISTRATION_UNKNOWN"
					: reg.subs.remove(String.valueOf(q.get("jw_subscribed_search"))) == null ? "SEARCH_UNKNOWN" : "UNSUBSCRIBED";
			return xml("unsubscribeSearch", "<status>" + status + "</status>");
		default:
			throw new Refused(404, "unknown method " + method);
		}
	}

	/** As API.signRequest/createSignedURI: HMAC-SHA1 over path?k=v&... (sorted, raw values, no signature), URL-safe Base64 up to the first '='. */
	static String sign(byte[] key, String path, Map<String, String> raw) {
		StringBuilder b = new StringBuilder(path).append('?');
		String delimiter = "";
		for (Map.Entry<String, String> e : new TreeMap<>(raw).entrySet()) {
			if (!e.getKey().equals("signature")) {
				b.append(delimiter).append(e.getKey()).append('=').append(e.getValue());
				delimiter = "&";
			}
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			String s = Base64.getUrlEncoder().encodeToString(mac.doFinal(b.toString().getBytes(StandardCharsets.UTF_8)));
			int i = s.indexOf('=');
			return i < 0 ? s : s.substring(0, i);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String register(Market m, Reg reg, Map<String, String> q) {
		String uid = q.get("jwUID"), token = q.get("jw_registration_token"), status;
		if (q.get("jw_device_type") == null) {
			status = "IGNORED";
			uid = "";
		} else if (uid == null) {
			uid = UUID.randomUUID().toString().replace("-", "");
			Reg r = new Reg();
			r.token = token;
			regs.put(m.id + "/" + uid, r);
			status = "NEW";
		} else if (reg != null) {
			if (token != null)
				reg.token = token;
			status = "UPDATE";
		} else {
			status = "FAILED";
			uid = "";
		}
		return xml("register", "<status>" + status + "</status><uniqueId>" + esc(uid) + "</uniqueId>");
	}

	private String meta(Market m, Reg reg) {
		StringBuilder b = new StringBuilder("<categories>");
		for (Cat c : m.tops)
			catXml(b, c, "c");
		b.append("</categories><reg>");
		if (reg != null) {
			for (Map.Entry<String, Long> s : reg.subs.entrySet()) {
				Search search = searches.get(s.getKey());
				int count = search == null ? 0 : find(m, search, s.getValue(), 0).size();
				b.append("<s").append(attr("id", s.getKey())).append(attr("c", String.valueOf(count))).append("/>");
			}
		}
		return xml("meta", b.append("</reg>").toString());
	}

	private void catXml(StringBuilder b, Cat c, String tag) {
		b.append('<').append(tag).append(attr("id", c.id)).append(attr("o", String.valueOf(c.ordinal))).append(attr("n", c.name)).append('>');
		for (Cat child : c.children)
			catXml(b, child, "s");
		b.append("</").append(tag).append('>');
	}

	private String result(Market m, Reg reg, Map<String, String> q, String host) {
		Search s;
		long newSince = -1, from = 0;
		boolean fetchNew = false;
		String givenId = q.containsKey("jw_subscribed_search") ? q.get("jw_subscribed_search") : q.get("jw_search_id");
		if (q.containsKey("jw_piid_list")) {
			s = new Search();
			s.globalIds = new ArrayList<>();
			for (String id : q.get("jw_piid_list").split(","))
				s.globalIds.add(id.trim());
			store(m, s);
		} else if (givenId != null) {
			s = searches.get(givenId);
			if (s != null && !s.market.equals(m.id))
				s = null;
			if (s == null) {
				s = new Search();
				s.id = givenId;
				s.globalIds = new ArrayList<>(); // unknown search: finds nothing
			} else if (q.containsKey("jw_subscribed_search")) {
				Long lastFetch = reg == null ? null : reg.subs.get(s.id);
				fetchNew = lastFetch != null && "1".equals(q.get("jw_fetch_new"));
				if (fetchNew)
					newSince = lastFetch;
				if (q.get("jw_publish_from") != null)
					from = time(q.get("jw_publish_from"), "yyyy-MM-dd HH:mm:ss");
			}
		} else {
			s = new Search();
			s.what = q.get("jw_jobname");
			s.whatId = q.get("jw_jobname_id");
			s.where = q.get("jw_jobort");
			s.whereId = q.get("jw_jobort_id");
			if (q.get("jw_categories") != null) {
				for (String c : q.get("jw_categories").split(","))
					s.cats.add(c.trim());
			}
			s.market = m.id;
			if ((s.where != null || s.whereId != null) && find(m, s, -1, 0).isEmpty()) {
				String place = s.where != null ? s.where : m.places.containsKey(s.whereId) ? m.places.get(s.whereId).name : s.whereId;
				s.where = null;
				s.whereId = null;
				if (find(m, s, -1, 0).isEmpty()) {
					s.where = q.get("jw_jobort");
					s.whereId = q.get("jw_jobort_id");
				} else {
					s.expansion = "Keine Treffer in " + place + ", Treffer aus allen Orten";
				}
			}
			store(m, s);
		}
		List<Ad> ads = find(m, s, newSince, from);
		if (fetchNew)
			reg.subs.put(s.id, System.currentTimeMillis());

		int start = Math.max(0, Integer.parseInt(q.getOrDefault("jw_start_count", "0")));
		int pc = (ads.size() + PAGE_SIZE - 1) / PAGE_SIZE, cp = Math.min(start / PAGE_SIZE, pc);
		StringBuilder b = new StringBuilder("<ads").append(attr("urlPart", "http://" + host + "/ads/" + m.id + "/")).append('>');
		SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
		for (Ad a : ads.subList(Math.min(cp * PAGE_SIZE, ads.size()), Math.min(cp * PAGE_SIZE + PAGE_SIZE, ads.size()))) {
			Place p = m.places.get(a.place);
			b.append("<ad").append(attr("id", a.id)).append(attr("br", a.br)).append(attr("t", a.title)).append(attr("co", a.company))
					.append(attr("p", a.id + ".html")).append(attr("date", day.format(a.pub))).append(attr("loc", p == null ? "" : p.name)).append('>');
			for (String ct : a.ct)
				b.append("<ct>").append(esc(ct)).append("</ct>");
			b.append("</ad>");
		}
		b.append("</ads><pager").append(attr("cp", String.valueOf(cp))).append(attr("pc", String.valueOf(pc)))
				.append(attr("ps", String.valueOf(PAGE_SIZE))).append("/>");
		b.append("<search").append(attr("id", s.id)).append("/><expansionText>").append(esc(s.expansion)).append("</expansionText>");
		return xml("result", b.toString());
	}

	private void store(Market m, Search s) {
		s.market = m.id;
		s.id = String.valueOf(nextSearchId++);
		searches.put(s.id, s);
	}

	/** Active ads of the search, newest first; only those new after newSince (if >= 0) and not before from. */
	private List<Ad> find(Market m, Search s, long newSince, long from) {
		List<Ad> result = new ArrayList<>();
		for (Ad a : m.ads) {
			if (a.active && a.shown > newSince && a.shown >= from && matches(m, s, a))
				result.add(a);
		}
		return result;
	}

	private boolean matches(Market m, Search s, Ad a) {
		if (s.globalIds != null)
			return s.globalIds.contains(a.br);
		String area = m.areas.getOrDefault(a.area, "");
		Place p = m.places.get(a.place);
		if (s.what != null && !contains(a.title, s.what) && !contains(area, s.what))
			return false;
		if (s.whatId != null && !s.whatId.equals(a.area))
			return false;
		if (s.whereId != null && !s.whereId.equals(a.place))
			return false;
		if (s.where != null && (p == null || !contains(p.name, s.where) && !p.zip.startsWith(s.where.trim())))
			return false;
		// each category group with a selection needs one of the ad's categories or their parents selected
		Set<Cat> needed = new HashSet<>(), met = new HashSet<>();
		for (String id : s.cats) {
			if (m.cats.containsKey(id))
				needed.add(top(m.cats.get(id)));
		}
		for (String id : a.cats) {
			for (Cat c = m.cats.get(id); c != null; c = c.parent) {
				if (s.cats.contains(c.id))
					met.add(top(c));
			}
		}
		return met.containsAll(needed);
	}

	private static Cat top(Cat c) {
		while (c.parent != null)
			c = c.parent;
		return c;
	}

	private static boolean contains(String text, String part) {
		return text.toLowerCase(Locale.GERMAN).contains(part.trim().toLowerCase(Locale.GERMAN));
	}

	private String subscribe(Market m, Reg reg, String searchId) {
		Search s = searchId == null ? null : searches.get(searchId);
		if (reg == null)
			return "REGISTRATION_UNKNOWN";
		if (s == null || !s.market.equals(m.id))
			return "SEARCH_UNKNOWN";
		if (reg.token == null || reg.token.isEmpty())
			return "REGISTRATION_TOKEN_NEEDED";
		if (reg.subs.containsKey(s.id))
			return "ALREADY_SUBSCRIBED";
		reg.subs.put(s.id, System.currentTimeMillis());
		return "SUBSCRIBED";
	}

	private String areaLive(Market m, Map<String, String> q) {
		String text = q.getOrDefault("text", "");
		int max = Integer.parseInt(q.getOrDefault("jw_result_count", "1000"));
		StringBuilder b = new StringBuilder();
		int n = 0;
		for (Map.Entry<String, String> e : m.areas.entrySet()) {
			if (n < max && contains(e.getValue(), text)) {
				b.append("<p").append(attr("id", e.getKey())).append(attr("t", e.getValue())).append("/>");
				n++;
			}
		}
		n = 0;
		for (Cat c : m.cats.values()) {
			if (n < max && contains(c.name, text)) {
				b.append("<c").append(attr("id", c.id)).append(attr("t", c.name)).append("/>");
				n++;
			}
		}
		return xml("areaLive", b.toString());
	}

	private String locationLive(Market m, Map<String, String> q) {
		String text = q.getOrDefault("text", "").trim().toLowerCase(Locale.GERMAN);
		int max = Integer.parseInt(q.getOrDefault("jw_result_count", "1000"));
		StringBuilder b = new StringBuilder();
		int n = 0;
		for (Place p : m.places.values()) {
			if (n < max && (p.name.toLowerCase(Locale.GERMAN).startsWith(text) || p.zip.startsWith(text))) {
				b.append("<e").append(attr("id", p.id)).append(attr("zip", p.zip)).append(attr("name", p.name)).append(attr("reg", "Bundesland"))
						.append(attr("r", p.region)).append(attr("c", "Deutschland")).append("/>");
				n++;
			}
		}
		return xml("locationLive", b.toString());
	}

	private String adPage(String path) throws Refused {
		Matcher mt = AD_PATH.matcher(path);
		Market m = mt.find() ? markets.get(mt.group(1)) : null;
		Ad a = m == null ? null : ad(m, mt.group(2));
		if (a == null)
			throw new Refused(404, "no such ad");
		Place p = m.places.get(a.place);
		StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(esc(a.title))
				.append("</title></head><body>\n<h1>").append(esc(a.title)).append("</h1>\n<p>").append(esc(a.company));
		if (p != null)
			b.append(" &ndash; ").append(esc(p.zip + " " + p.name + " (" + p.region + ")"));
		b.append("</p>\n<p>Ver&ouml;ffentlicht am ").append(new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(a.pub)).append("</p>\n");
		for (String ct : a.ct)
			b.append("<p>").append(esc(ct)).append("</p>\n");
		if (!a.active)
			b.append("<p><b>Diese Anzeige ist nicht mehr aktiv.</b></p>\n");
		return b.append("</body></html>\n").toString();
	}

	private static Ad ad(Market m, String id) {
		for (Ad a : m.ads) {
			if (a.id.equals(id))
				return a;
		}
		return null;
	}

	private static String xml(String root, String inner) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">" + inner + "</" + root + ">\n";
	}

	private static String attr(String name, String value) {
		return " " + name + "=\"" + esc(value) + "\"";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static long time(String text, String format) {
		try {
			return new SimpleDateFormat(format, Locale.GERMANY).parse(text.trim()).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("bad time '" + text + "'");
		}
	}

	/** Reads the data file again when its time or size changed; a faulty file keeps the data read before. */
	private void loadIfChanged() throws IOException {
		long stamp = dataFile.lastModified(), size = dataFile.length();
		if (stamp == dataStamp && size == dataSize)
			return;
		String newUser = null, newPassword = null, current = null;
		Map<String, String> newVersions = new HashMap<>();
		Map<String, Market> newMarkets = new LinkedHashMap<>();
		Market m = null;
		Ad ad = null;
		int lineNo = 0;
		try {
			for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
				lineNo++;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] f = line.split("\\|", -1);
				switch (f[0]) {
				case "auth":
					newUser = f[1];
					newPassword = f[2];
					break;
				case "version":
					newVersions.put(f[1], f[2]);
					break;
				case "current":
					current = f[1];
					break;
				case "market":
					m = new Market();
					m.id = f[1];
					m.name = f[2];
					m.apiKey = f[3];
					m.secret = Base64.getDecoder().decode(f[4]);
					newMarkets.put(m.id, m);
					break;
				case "cat":
					Cat c = new Cat();
					c.id = f[1];
					c.parent = m.cats.get(f[2]);
					c.ordinal = Integer.parseInt(f[3]);
					c.name = f[4];
					if (c.parent != null)
						c.parent.children.add(c);
					else if (f[2].equals("-"))
						m.tops.add(c);
					else
						throw new IllegalArgumentException("unknown parent " + f[2]);
					m.cats.put(c.id, c);
					break;
				case "area":
					m.areas.put(f[1], f[2]);
					break;
				case "place":
					Place p = new Place();
					p.id = f[1];
					p.zip = f[2];
					p.name = f[3];
					p.region = f[4];
					m.places.put(p.id, p);
					break;
				case "ad":
					ad = new Ad();
					ad.id = f[1];
					ad.br = f[2];
					ad.active = f[3].equals("y");
					ad.pub = time(f[4], "yyyy-MM-dd HH:mm");
					ad.area = f[5];
					ad.place = f[6];
					for (String id : f[7].split(",")) {
						if (id.trim().length() > 0)
							ad.cats.add(id.trim());
					}
					ad.company = f[8];
					ad.title = f[9];
					m.ads.add(ad);
					break;
				case "ct":
					if (f[1].trim().length() > 0)
						ad.ct.add(f[1].trim());
					break;
				default:
					throw new IllegalArgumentException("unknown line type " + f[0]);
				}
			}
		} catch (RuntimeException e) {
			String message = dataFile + " line " + lineNo + ": " + e;
			if (markets == null)
				throw new IOException(message, e);
			System.out.println("data not read again, " + message);
			return;
		}
		long now = markets == null ? 0 : System.currentTimeMillis();
		for (Market nm : newMarkets.values()) {
			for (Ad a : nm.ads)
				a.shown = Math.max(a.pub, firstSeen.computeIfAbsent(nm.id + "/" + a.id, k -> now));
			nm.ads.sort((a, b) -> a.shown != b.shown ? Long.compare(b.shown, a.shown) : a.id.compareTo(b.id));
		}
		user = newUser;
		password = newPassword;
		currentVersion = current;
		versions = newVersions;
		markets = newMarkets;
		dataStamp = stamp;
		dataSize = size;
	}
}
