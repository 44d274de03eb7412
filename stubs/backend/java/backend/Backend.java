package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

/**
 * A stand-in for the app's backend (no such server can be had), on the JDK's own HTTP server.
 * HTTPS on 443 serves the endpoints of comm/Server.java under any path ending in the endpoint's
 * file name, the uploaded files under /files/, and the terms and privacy pages. Plain HTTP on 80
 * is the crash-report receiver (any path, parameter "report") and the control calls only tests
 * (and Prosody's mod_foochat) use, under /control/:
 * sms?number= (the last code or PIN "sent" to a number), mo?number=&shortcode= (an SMS from the
 * phone to an operator's or a room's short code; answers the PIN sent back), pay?number= (marks
 * that number's charges paid), mark?number=&state=banned|unsubscribed|no-credit|(empty clears),
 * expire?number= (drops its sessions: the next call answers errorcode 20), state?user= (for
 * Prosody), adduser?number=&nickname=&gender=&birthdate=&region= (a registered user with its
 * XMPP account; answers user_id and user_pw), upgrade?latest=&force=, crashes (the reports).
 * Stores live in memory; countries, regions, operators, rooms and the upgrade settings come from
 * stubs/backend/data.json, the pages from terms.html and privacy.html beside it.
 */
public class Backend {
	static final String HOME = System.getProperty("backend.home", "stubs/backend");
	static final String KEYSTORE = System.getProperty("backend.keystore", "target/backend/server.p12");
	static final File FILES = new File(System.getProperty("backend.files", "target/backend/files"));
	static final String FILES_URL = "https://dardashaupload.foochat.example/files/";
	static final int PAGE = 10;

	static class User {
		String msisdn, local, pw, nickname = "", gender = "", region = "", birthdate = "", avatar = "", thumb = "",
				iso = "", state = "", pushtoken = "";
		boolean registered;
		Set<String> rooms = ConcurrentHashMap.newKeySet();
	}

	static class Charge {
		String msisdn, room, pin;
		boolean paid;
	}

	static class Req {
		Map<String, String> p = new LinkedHashMap<String, String>();
		byte[] file;

		String get(String key) {
			String v = p.get(key);
			return v == null ? "" : v;
		}
	}

	final JsonObject data;
	final JsonObject xmpp;
	final String domain;
	final Map<String, User> users = new ConcurrentHashMap<String, User>();
	final Map<String, String[]> registrations = new ConcurrentHashMap<String, String[]>();
	final Map<String, String[]> sessions = new ConcurrentHashMap<String, String[]>();
	final Map<String, String> sms = new ConcurrentHashMap<String, String>();
	final List<Charge> charges = new CopyOnWriteArrayList<Charge>();
	final List<String> crashes = new CopyOnWriteArrayList<String>();
	final Set<String> admins = ConcurrentHashMap.newKeySet();

	Backend() throws IOException {
		data = JsonParser.parseString(read(HOME + "/data.json")).getAsJsonObject();
		xmpp = data.getAsJsonObject("xmpp");
		domain = xmpp.get("domain").getAsString();
		FILES.mkdirs();
	}

	/**
	 * Starts the stand-in unless something already serves port 443 on this machine (this or
	 * another in-process instance, in any class loader, or a separate process). Its threads are
	 * daemons, so a test JVM still ends.
	 */
	public static void start() throws Exception {
		if (System.getProperty("backend.started") != null || served(443))
			return;
		final Exception[] failure = new Exception[1];
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					new Backend().serve();
				} catch (BindException e) {
					// another process took the ports meanwhile
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		t.join();
		if (failure[0] != null)
			throw failure[0];
	}

	public static void main(String[] args) throws Exception {
		new Backend().serve();
	}

	static boolean served(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	void serve() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpServer plain = HttpServer.create(new InetSocketAddress(80), 50);
		HttpsServer secure;
		try {
			secure = HttpsServer.create(new InetSocketAddress(443), 50);
		} catch (IOException e) {
			plain.stop(0);
			throw e;
		}
		secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { plain, secure }) {
			final boolean isPlain = s == plain;
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread th = new Thread(r, "backend");
				th.setDaemon(true);
				return th;
			}));
			s.createContext("/", ex -> {
				try {
					handle(ex, isPlain);
				} catch (Throwable e) {
					e.printStackTrace();
					send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				}
			});
			s.start();
		}
		System.setProperty("backend.started", "true");
		log("serving on 443 and 80");
	}

	void handle(HttpExchange ex, boolean plain) throws Exception {
		String path = ex.getRequestURI().getPath();
		Req r = parse(ex);
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (plain) {
			if (path.startsWith("/control/"))
				send(ex, 200, "text/plain", control(name, r).getBytes(StandardCharsets.UTF_8));
			else {
				if (r.p.containsKey("report"))
					crashes.add(r.get("report"));
				send(ex, 200, "text/plain", "OK".getBytes());
			}
		} else if (path.startsWith("/files/")) {
			File f = new File(FILES, name);
			if (name.contains("..") || !f.isFile())
				send(ex, 404, "text/plain", "not found".getBytes());
			else
				send(ex, 200, name.endsWith(".mp4") ? "video/mp4" : "image/jpeg", Files.readAllBytes(f.toPath()));
		} else if (name.endsWith(".html")) {
			File f = new File(HOME, name.startsWith("privacy") ? "privacy.html" : "terms.html");
			send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(f.toPath()));
		} else {
			JsonObject o = api(name, r);
			log(name + " " + r.p + " -> " + o);
			send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The endpoints, by file name. */
	JsonObject api(String name, Req r) throws Exception {
		String lang = r.get("language").equals("en") ? "en" : "ar";
		switch (name) {
		case "getoperatorinfo.php": {
			JsonObject o = ok();
			o.add("operatorinfo", operator("mccmnc", r.get("operator")));
			return o;
		}
		case "getservertimestamp.php": {
			JsonObject o = ok();
			o.addProperty("timestamp", System.currentTimeMillis());
			return o;
		}
		case "getupgradeinfo.php": {
			JsonObject u = data.getAsJsonObject("upgrade"), o = ok(), up = new JsonObject();
			up.addProperty("upgradeavailable", older(r.get("appversion"), u.get("latest").getAsString()) ? 1 : 0);
			up.addProperty("forceupgrade", older(r.get("appversion"), u.get("force").getAsString()) ? 1 : 0);
			up.addProperty("versiontitle", u.get("title").getAsString());
			up.addProperty("versionmessage", u.get("message").getAsString());
			up.addProperty("versionlink", u.get("link").getAsString());
			o.add("update", up);
			return o;
		}
		case "getcountrycodes.php": {
			JsonObject o = ok();
			o.add("countries", data.get("countries"));
			return o;
		}
		case "getcountryregions.php": {
			JsonArray list = new JsonArray();
			JsonElement regions = data.getAsJsonObject("regions").get(r.get("countryiso").toUpperCase());
			if (regions != null)
				for (JsonElement e : regions.getAsJsonArray()) {
					JsonObject reg = new JsonObject();
					reg.addProperty("id", e.getAsJsonObject().get("id").getAsString());
					reg.addProperty("name", e.getAsJsonObject().get(lang).getAsString());
					list.add(reg);
				}
			JsonObject o = ok();
			o.add("regions", list);
			return o;
		}
		case "getbillinginfo.php": {
			JsonObject op = operator("operatorid", r.get("operator")), o = ok(), b = new JsonObject();
			b.add("renewmodel", op.get("renewmodel"));
			b.add("roombillingmodel", op.get("roombillingmodel"));
			o.add("billinginfo", b);
			return o;
		}
		case "device.php": {
			JsonObject o = ok(), d = new JsonObject();
			d.addProperty("deviceid", "dev" + random(10));
			o.add("device", d);
			return o;
		}
		case "userregister.php": {
			String msisdn = international(r.get("countrycode"), r.get("mobilenumber"));
			if (msisdn.length() < 8)
				return fail("Please enter a valid mobile number.");
			for (JsonElement e : data.getAsJsonArray("operators")) {
				JsonObject op = e.getAsJsonObject();
				for (JsonElement prefix : op.getAsJsonArray("prefixes"))
					if (msisdn.startsWith(prefix.getAsString()) && !op.get("operatorid").getAsString().equals(r.get("operator"))) {
						JsonObject o = ok();
						o.addProperty("redirect", "true");
						o.add("operatorinfo", op);
						return o;
					}
			}
			String id = random(12), code = digits(4);
			registrations.put(id, new String[] { msisdn, code, iso(r.get("countrycode")) });
			sms(msisdn, code, "Your activation code is " + code);
			JsonObject o = ok(), reg = new JsonObject();
			reg.addProperty("askforcode", "1");
			reg.addProperty("registration_request", id);
			reg.addProperty("code", "");
			reg.addProperty("internationalnumber", msisdn);
			o.add("registration", reg);
			return o;
		}
		case "userverify.php": {
			String[] reg = registrations.get(r.get("registrationid"));
			if (reg == null || !reg[1].equals(r.get("activationcode")))
				return fail("The code you entered is wrong.");
			registrations.remove(r.get("registrationid"));
			User u = user(reg[0]);
			if (u.iso.isEmpty())
				u.iso = reg[2];
			return signedIn(u, lang);
		}
		case "userverifymt.php": {
			Charge c = byPin(r.get("activationcode"), null);
			if (c == null)
				return fail("The PIN you entered is wrong.");
			if (!c.paid)
				return fail("Your operator could not charge the subscription. Please check your credit and try again.");
			charges.remove(c);
			User u = user(c.msisdn);
			if (!u.state.equals("banned"))
				u.state = "";
			return signedIn(u, lang);
		}
		case "userlogin.php": {
			User u = byJid(r.get("userjid"));
			if (u == null || !u.pw.equals(r.get("password")))
				return fail("Wrong user name or password.");
			JsonObject o = ok();
			o.add("session", session(u));
			return o;
		}
		case "getuniqueusername.php": {
			boolean taken = taken(r.get("nickname"), r.get("mobilenumber"));
			JsonObject o = taken ? reply("success", "Nickname taken", "This nickname is already in use. Please choose another.", "") : ok();
			o.addProperty("unavailable", taken ? "1" : "0");
			return o;
		}
		case "userrenewsubscription.php":
		case "userrenewroomsubscription.php": {
			String msisdn = international(r.get("countrycode"), r.get("mobilenumber"));
			charge(msisdn, name.contains("room") ? r.get("roomid") : null);
			return ok();
		}
		}
		// the rest need the session
		User me;
		if (name.equals("usernewaccount.php")) {
			String[] s = sessions.get(r.get("sessionid"));
			me = s != null && md5(s[1]).equals(r.get("secret")) ? users.get(s[2]) : null;
		} else {
			String[] s = sessions.get(r.get("session"));
			me = s != null && s[1].equals(r.get("sessionsecret")) ? users.get(s[2]) : null;
		}
		if (me == null)
			return reply("error", "Session expired", "Please sign in again.", "20");
		switch (name) {
		case "usernewaccount.php": {
			if (!me.local.equals(r.get("username")) || !me.pw.equals(r.get("password")))
				return fail("The account does not match the verified number.");
			if (taken(r.get("nickname"), me.msisdn))
				return fail("This nickname is taken.");
			profile(me, r, "birthday");
			if (!me.registered && !createAccount(me.local, me.pw))
				return fail("The chat account could not be created. Please try again.");
			me.registered = true;
			return ok();
		}
		case "updateprofile.php":
			profile(me, r, "birthdate");
			return ok();
		case "registerpush.php":
			me.pushtoken = r.get("pushtoken");
			return ok();
		case "getnumberinfo.php":
		case "getuserprofile.php": {
			User u = name.equals("getuserprofile.php") ? byJid(r.get("userjid"))
					: users.get(international(r.get("countrycode"), r.get("phone")));
			JsonObject o = ok();
			o.addProperty("userfound", u != null && u.registered ? "1" : "0");
			if (u != null && u.registered)
				o.add("userinfo", json(u, false, false, lang));
			return o;
		}
		case "profilesearch.php":
		case "profilesearchpaginated.php": {
			List<User> found = new ArrayList<User>();
			int from = number(r.get("agefrom"), 0), to = number(r.get("ageto"), 200);
			for (User u : users.values())
				if (u.registered && u != me && (r.get("gender").isEmpty() || r.get("gender").equalsIgnoreCase("All")
						|| r.get("gender").equalsIgnoreCase(u.gender)) && age(u) >= from && age(u) <= to
						&& (r.get("region").isEmpty() || r.get("region").equals("-1") || r.get("region").equals(u.region))
						&& (r.get("countryiso").isEmpty() || r.get("countryiso").equalsIgnoreCase(u.iso)))
					found.add(u);
			found.sort(Comparator.comparing((User u) -> u.nickname.toLowerCase()).thenComparing(u -> u.local));
			int page = number(r.get("searchindex"), 0);
			JsonArray results = new JsonArray();
			for (int i = page * PAGE; i < Math.min(found.size(), (page + 1) * PAGE); i++)
				results.add(json(found.get(i), false, true, lang));
			JsonObject o = ok();
			o.add("results", results);
			return o;
		}
		case "getblockedusers.php": {
			JsonArray results = new JsonArray();
			for (String jid : blocked(me)) {
				User u = byJid(jid);
				if (u != null)
					results.add(json(u, false, true, lang));
			}
			JsonObject o = ok();
			o.addProperty("resultscount", results.size());
			if (results.size() > 0)
				o.add("results", results);
			return o;
		}
		case "getrooms.php": {
			JsonArray groups = new JsonArray();
			for (JsonElement e : data.getAsJsonArray("rooms")) {
				JsonObject room = e.getAsJsonObject(), g = new JsonObject(), cat = category(room.get("category").getAsString());
				String admin = room.get("admin").getAsString();
				if (admins.add(admin))
					createAccount(admin, room.get("adminpw").getAsString());
				g.addProperty("roomid", roomJid(room));
				g.addProperty("subscribed", me.rooms.contains(roomJid(room)) ? "1" : "0");
				g.addProperty("room_name", room.get(lang).getAsString());
				g.addProperty("user_id", admin + "@" + domain);
				g.add("color", cat.get("color"));
				g.add("categoryid", cat.get("id"));
				g.add("categoryname", cat.get(lang));
				g.add("message", room.get("message"));
				g.add("shortcode", room.get("shortcode"));
				g.addProperty("avatarurl", "");
				groups.add(g);
			}
			JsonObject o = ok();
			o.add("groups", groups);
			return o;
		}
		case "userverifyroommt.php": {
			Charge c = byPin(r.get("activationcode"), r.get("roomid"));
			if (c == null)
				return fail("The PIN you entered is wrong.");
			if (!c.paid)
				return fail("Your operator could not charge the room subscription. Please check your credit and try again.");
			charges.remove(c);
			me.rooms.add(c.room);
			return ok();
		}
		case "uploadfile.php":
		case "uploadvideo.php": {
			if (r.file == null)
				return fail("No file was uploaded.");
			boolean video = name.equals("uploadvideo.php");
			String id = random(16);
			Files.write(new File(FILES, id + (video ? ".mp4" : ".jpg")).toPath(), r.file);
			BufferedImage image = video ? null : ImageIO.read(new ByteArrayInputStream(r.file));
			int w = image == null ? 120 : Math.min(120, image.getWidth()), h = image == null ? 90 : Math.max(1, image.getHeight() * w / image.getWidth());
			BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = thumb.createGraphics();
			g.setColor(Color.DARK_GRAY);
			g.fillRect(0, 0, w, h);
			if (image != null)
				g.drawImage(image, 0, 0, w, h, null);
			g.dispose();
			ImageIO.write(thumb, "jpg", new File(FILES, id + "_t.jpg"));
			JsonObject o = ok(), info = new JsonObject();
			info.addProperty("link", FILES_URL + id + (video ? ".mp4" : ".jpg"));
			info.addProperty("thumblink", FILES_URL + id + "_t.jpg");
			o.add("imageinfo", info);
			return o;
		}
		}
		return fail("Unknown request " + name);
	}

	/** The calls only tests and Prosody make. */
	String control(String op, Req r) throws Exception {
		String number = r.get("number").replaceAll("[^0-9]", "");
		switch (op) {
		case "sms":
			return sms.getOrDefault(number, "");
		case "mo": {
			String shortcode = r.get("shortcode");
			for (JsonElement e : data.getAsJsonArray("operators"))
				if (e.getAsJsonObject().get("shortcode").getAsString().equals(shortcode))
					return charge(number, null).pin;
			for (JsonElement e : data.getAsJsonArray("rooms"))
				if (e.getAsJsonObject().get("shortcode").getAsString().equals(shortcode))
					return charge(number, roomJid(e.getAsJsonObject())).pin;
			return "";
		}
		case "pay": {
			int n = 0;
			for (Charge c : charges)
				if (c.msisdn.equals(number) && !c.paid) {
					c.paid = true;
					n++;
				}
			return String.valueOf(n);
		}
		case "mark":
			user(number).state = r.get("state");
			return "OK";
		case "expire":
			sessions.values().removeIf(s -> s[2].equals(number));
			return "OK";
		case "state": {
			User u = byJid(r.get("user"));
			return u == null ? "" : u.state;
		}
		case "adduser": {
			User u = user(number);
			u.iso = iso(number);
			profile(u, r, "birthdate");
			if (!u.registered && !createAccount(u.local, u.pw))
				return "";
			u.registered = true;
			JsonObject o = new JsonObject();
			o.addProperty("user_id", u.local + "@" + domain);
			o.addProperty("user_pw", u.pw);
			return o.toString();
		}
		case "upgrade":
			data.getAsJsonObject("upgrade").addProperty("latest", r.get("latest"));
			data.getAsJsonObject("upgrade").addProperty("force", r.get("force"));
			return "OK";
		case "crashes": {
			JsonArray list = new JsonArray();
			for (String c : crashes)
				try {
					list.add(JsonParser.parseString(c));
				} catch (RuntimeException e) {
					list.add(c);
				}
			return list.toString();
		}
		}
		return "unknown control " + op;
	}

	// ---- stores

	/** The user of a number, made (with its XMPP name and password, not yet registered) on first use. */
	User user(String msisdn) {
		return users.computeIfAbsent(msisdn, n -> {
			User u = new User();
			u.msisdn = n;
			u.local = "u" + random(10);
			u.pw = random(12);
			return u;
		});
	}

	User byJid(String jid) {
		String local = jid.split("@")[0].toLowerCase();
		for (User u : users.values())
			if (u.local.equals(local))
				return u;
		return null;
	}

	boolean taken(String nickname, String msisdn) {
		for (User u : users.values())
			if (u.registered && u.nickname.equalsIgnoreCase(nickname) && !u.msisdn.equals(msisdn.replaceAll("[^0-9]", "")))
				return true;
		return false;
	}

	void profile(User u, Req r, String birthdateKey) {
		if (r.p.containsKey("nickname"))
			u.nickname = r.get("nickname");
		if (r.p.containsKey("gender"))
			u.gender = r.get("gender");
		if (r.p.containsKey("region"))
			u.region = r.get("region");
		if (r.p.containsKey(birthdateKey))
			u.birthdate = r.get(birthdateKey);
		if (r.p.containsKey("avatarurl"))
			u.avatar = r.get("avatarurl");
		if (r.p.containsKey("avatarthumburl"))
			u.thumb = r.get("avatarthumburl");
	}

	JsonObject signedIn(User u, String lang) {
		JsonObject o = ok();
		o.add("user", json(u, true, false, lang));
		o.add("session", session(u));
		return o;
	}

	JsonObject session(User u) {
		String[] s = { random(16), random(24), u.msisdn };
		sessions.put(s[0], s);
		JsonObject o = new JsonObject();
		o.addProperty("id", s[0]);
		o.addProperty("userid", s[2]);
		o.addProperty("secret", s[1]);
		return o;
	}

	/** A new unpaid charge (a room's, or the subscription's when room is null), its PIN sent by SMS. */
	Charge charge(String msisdn, String room) {
		Charge c = new Charge();
		c.msisdn = msisdn;
		c.room = room;
		c.pin = digits(5);
		charges.add(c);
		sms(msisdn, c.pin, "Your PIN is " + c.pin);
		return c;
	}

	Charge byPin(String pin, String room) {
		for (Charge c : charges)
			if (c.pin.equals(pin) && (room == null ? c.room == null : room.equals(c.room)))
				return c;
		return null;
	}

	void sms(String msisdn, String code, String text) {
		sms.put(msisdn, code);
		log("SMS to " + msisdn + ": " + text);
	}

	JsonObject json(User u, boolean own, boolean withAge, String lang) {
		JsonObject o = new JsonObject();
		o.addProperty("user_id", u.local + "@" + domain);
		if (own) {
			o.addProperty("user_pw", u.pw);
			o.addProperty("useridhaf", u.msisdn);
		}
		o.addProperty("registered", u.registered ? "1" : "0");
		o.addProperty("username", u.nickname);
		o.addProperty("gender", u.gender);
		o.addProperty("region", u.region);
		o.addProperty("regionname", regionName(u.region, lang));
		if (withAge)
			o.addProperty("age", String.valueOf(age(u)));
		else
			o.addProperty("birthdate", u.birthdate);
		o.addProperty("avatarurl", u.avatar);
		o.addProperty("avatarthumburl", u.thumb);
		o.addProperty("uid", u.local);
		return o;
	}

	// ---- data

	JsonObject operator(String key, String value) {
		for (JsonElement e : data.getAsJsonArray("operators"))
			if (e.getAsJsonObject().get(key).getAsString().equals(value))
				return e.getAsJsonObject();
		return data.getAsJsonObject("defaultoperator");
	}

	String iso(String number) {
		for (JsonElement e : data.getAsJsonArray("countries"))
			if (number.startsWith(e.getAsJsonObject().get("code").getAsString()))
				return e.getAsJsonObject().get("iso").getAsString();
		return "";
	}

	String regionName(String id, String lang) {
		for (Map.Entry<String, JsonElement> country : data.getAsJsonObject("regions").entrySet())
			for (JsonElement e : country.getValue().getAsJsonArray())
				if (e.getAsJsonObject().get("id").getAsString().equals(id))
					return e.getAsJsonObject().get(lang).getAsString();
		return "";
	}

	JsonObject category(String id) {
		for (JsonElement e : data.getAsJsonArray("categories"))
			if (e.getAsJsonObject().get("id").getAsString().equals(id))
				return e.getAsJsonObject();
		throw new IllegalStateException("no category " + id);
	}

	String roomJid(JsonObject room) {
		return room.get("room").getAsString() + "@" + xmpp.get("muc").getAsString();
	}

	// ---- XMPP (Prosody)

	XMPPTCPConnection connect() throws Exception {
		ConnectionConfiguration c = new ConnectionConfiguration(xmpp.get("host").getAsString(), xmpp.get("port").getAsInt(), domain);
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		c.setSendPresence(false);
		c.setRosterLoadedAtLogin(false);
		XMPPTCPConnection x = new XMPPTCPConnection(c);
		x.connect();
		return x;
	}

	/** In-band registration; an account that already exists counts as made. */
	boolean createAccount(String local, String pw) {
		XMPPTCPConnection x = null;
		try {
			x = connect();
			AccountManager.getInstance(x).createAccount(local, pw);
			return true;
		} catch (Exception e) {
			log("XMPP account " + local + ": " + e);
			return String.valueOf(e).contains("conflict");
		} finally {
			disconnect(x);
		}
	}

	/** The JIDs the user's privacy list "blockedusers" denies, read by logging in as the user. */
	Set<String> blocked(User u) {
		Set<String> jids = new HashSet<String>();
		XMPPTCPConnection x = null;
		try {
			x = connect();
			x.login(u.local, u.pw, "backend");
			for (PrivacyItem item : PrivacyListManager.getInstanceFor(x).getPrivacyList("blockedusers").getItems())
				if (!item.isAllow() && item.getType() == PrivacyItem.Type.jid)
					jids.add(item.getValue());
		} catch (Exception e) {
			log("privacy list of " + u.local + ": " + e);
		} finally {
			disconnect(x);
		}
		return jids;
	}

	static void disconnect(XMPPTCPConnection x) {
		try {
			if (x != null)
				x.disconnect();
		} catch (Exception e) {
			// gone already
		}
	}

	// ---- HTTP

	static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		form(r, ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (type.startsWith("multipart/") && boundary.find()) {
			String all = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + boundary.group(1);
			int pos = all.indexOf(delim);
			while (pos >= 0 && !all.startsWith("--", pos + delim.length())) {
				int start = pos + delim.length() + 2, end = all.indexOf("\r\n" + delim, start), split = all.indexOf("\r\n\r\n", start);
				if (end < 0 || split < 0)
					break;
				String head = all.substring(start, split);
				byte[] value = Arrays.copyOfRange(body, split + 4, end);
				Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
				if (head.contains("filename="))
					r.file = value;
				else if (name.find())
					r.p.put(name.group(1), new String(value, StandardCharsets.UTF_8));
				pos = end + 2;
			}
		} else
			form(r, new String(body, StandardCharsets.UTF_8));
		return r;
	}

	/** Form pairs; a repeated name keeps its last value. */
	static void form(Req r, String s) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			r.p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	static JsonObject reply(String status, String title, String message, String code) {
		JsonObject r = new JsonObject(), o = new JsonObject();
		r.addProperty("status", status);
		r.addProperty("show", message.isEmpty() ? "false" : "true");
		r.addProperty("messagetitle", title);
		r.addProperty("message", message);
		r.addProperty("errorcode", code);
		o.add("response", r);
		return o;
	}

	static JsonObject ok() {
		return reply("success", "", "", "");
	}

	static JsonObject fail(String message) {
		return reply("error", "Error", message, "1");
	}

	// ---- small things

	/** The number with its country code, from a typed local number (leading zeros dropped) or a full one. */
	static String international(String countrycode, String typed) {
		String digits = typed.replaceAll("[^0-9]", ""), cc = countrycode.replaceAll("[^0-9]", "");
		if (typed.trim().startsWith("+") || digits.startsWith(cc))
			return digits;
		if (digits.startsWith("00"))
			return digits.substring(2);
		return cc + digits.replaceFirst("^0+", "");
	}

	static int age(User u) {
		try {
			String[] d = u.birthdate.split("-");
			return Period.between(LocalDate.of(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2])), LocalDate.now()).getYears();
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** Whether dotted version a is older than b. */
	static boolean older(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? number(x[i], 0) : 0, q = i < y.length ? number(y[i], 0) : 0;
			if (p != q)
				return p < q;
		}
		return false;
	}

	static int number(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	static String random(int n) {
		StringBuilder b = new StringBuilder();
		while (b.length() < n)
			b.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(ThreadLocalRandom.current().nextInt(36)));
		return b.toString();
	}

	static String digits(int n) {
		StringBuilder b = new StringBuilder();
		while (b.length() < n)
			b.append(ThreadLocalRandom.current().nextInt(10));
		return b.toString();
	}

	static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			b.append(String.format("%02x", x));
		return b.toString();
	}

	static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	static void log(String s) {
		System.out.println("[backend] " + s);
	}

	// ---- for tests: the control calls, over HTTP so they reach whichever instance serves

	/** Calls /control/{op} with the given name/value pairs and answers the body. */
	public static String control(String op, String... pairs) throws IOException {
		StringBuilder q = new StringBuilder();
		for (int i = 0; i + 1 < pairs.length; i += 2)
			q.append(i == 0 ? "?" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		try (InputStream in = URI.create("http://localhost/control/" + op + q).toURL().openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
