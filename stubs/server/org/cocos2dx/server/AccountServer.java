// Stand-in for the game's own account and pay server: a small HTTP server on 127.0.0.1 that keeps
// everything in memory. Run it by itself with `mvn exec:java -Dexec.args=PORT`; the tests start it in-process.
package org.cocos2dx.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountServer {

	static class Acc {
		String gameid, bindacc, pass, excode;
	}

	private final HttpServer http;
	private final Map<String, Long> vdids = new HashMap<>();         // a device's values -> vdid
	private final Map<String, Long> guids = new HashMap<>();         // the guid of each init -> vdid
	private final Map<Long, List<Acc>> histories = new HashMap<>();  // vdid -> its accounts, most recent first
	private final Map<String, Acc> accounts = new HashMap<>();       // gameid -> account
	private final Map<String, Acc> names = new HashMap<>();          // bound name, or pluginId:platacc -> account
	public final List<JSONObject> orders = new CopyOnWriteArrayList<>();
	private int nextGameId = 100001;

	public AccountServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("account server stand-in on http://127.0.0.1:" + server.port());
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		JSONObject out;
		try {
			Map<String, String> q = new HashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			for(String kv : raw == null ? new String[0] : raw.split("&")) {
				int eq = kv.indexOf('=');
				if(eq > 0) {
					q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			out = answer(ex.getRequestURI().getPath(), q, body);
		} catch(Exception e) {
			out = fail(0, e.toString());
		}
		byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		try(OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private JSONObject answer(String path, Map<String, String> q, String body) throws JSONException {
		if(path.equals("/initsdk")) {
			return init(q);
		}
		if(path.equals("/GenOrderId")) {
			JSONObject order = new JSONObject(body);
			if(!guids.containsKey(order.optString("guid"))) {
				return fail(2008, "unknown guid");
			}
			order.put("orderId", "ord" + (orders.size() + 1));
			orders.add(order);
			return new JSONObject(order.toString()).put("ret", 1);
		}
		Long vdid = guids.get(q.get("guid"));
		if(vdid == null) {
			return fail(2008, "unknown guid");
		}
		List<Acc> history = histories.computeIfAbsent(vdid, k -> new ArrayList<>());
		Acc acc = accounts.get(q.get("gameid"));
		String name = q.get("bindacc");
		switch(path) {
		case "/login_D2eam":
			if("1".equals(q.get("logintype"))) {
				boolean isNew = acc == null || !acc.bindacc.equals("null") || !history.contains(acc);
				return login(history, isNew ? newAcc("null") : acc, isNew);
			}
			acc = names.get(name);
			if("1".equals(q.get("reg"))) {
				if(acc != null) {
					return fail(0, "account " + name + " is taken");
				}
				acc = newAcc(name);
				acc.pass = q.get("bindpass");
				names.put(name, acc);
				return login(history, acc, true);
			}
			if(acc == null) {
				return fail(0, "no account " + name);
			}
			if(!acc.pass.equals(q.get("bindpass"))) {
				return fail(0, "wrong password");
			}
			return login(history, acc, false);
		case "/bindAcc":
			if(acc == null || !history.contains(acc) || !acc.bindacc.equals("null")) {
				return fail(0, "no guest account to bind");
			}
			if(names.containsKey(name)) {
				return fail(0, "account " + name + " is taken");
			}
			acc.bindacc = name;
			acc.pass = q.get("bindpass");
			names.put(name, acc);
			return new JSONObject().put("ret", 1);
		case "/del_GameID":
			return history.remove(acc) ? new JSONObject().put("ret", 1) : fail(0, "no such account on this device");
		}
		if(path.startsWith("/login_")) {
			String key = path.substring(7) + ":" + q.get("platacc");
			acc = names.get(key);
			if("1".equals(q.get("check"))) {
				return acc != null && acc.excode.equals(q.get("excode")) ? new JSONObject().put("ret", 1) : fail(0, "channel sign-in not valid");
			}
			boolean isNew = acc == null;
			if(isNew) {
				acc = newAcc(q.get("platacc"));
				names.put(key, acc);
			}
			acc.excode = q.get("excode");
			return login(history, acc, isNew);
		}
		return fail(0, "unknown request " + path);
	}

	private JSONObject init(Map<String, String> q) throws JSONException {
		String device = String.join("|", q.get("imei"), q.get("devidshort"), q.get("androidid"), q.get("wlanmac"), q.get("btmac"));
		if(!vdids.containsKey(device)) {
			vdids.put(device, 1000L + vdids.size());
		}
		long vdid = vdids.get(device);
		String guid = UUID.randomUUID().toString();
		guids.put(guid, vdid);
		JSONArray list = new JSONArray();
		for(Acc acc : histories.computeIfAbsent(vdid, k -> new ArrayList<>())) {
			list.put(new JSONObject().put("gameid", acc.gameid).put("bindacc", acc.bindacc));
		}
		return new JSONObject().put("ret", 1).put("vdid", vdid).put("guid", guid)
				.put("payurl", "http://127.0.0.1:" + port()).put("acclist", list);
	}

	private Acc newAcc(String bindacc) {
		Acc acc = new Acc();
		acc.gameid = String.valueOf(nextGameId++);
		acc.bindacc = bindacc;
		accounts.put(acc.gameid, acc);
		return acc;
	}

	private JSONObject login(List<Acc> history, Acc acc, boolean isNew) throws JSONException {
		history.remove(acc);
		history.add(0, acc);
		return new JSONObject().put("ret", 1).put("gameid", acc.gameid).put("bindacc", acc.bindacc)
				.put("balanceid", Integer.parseInt(acc.gameid) % 4 + 1)
				.put("token", UUID.randomUUID().toString()).put("new", isNew ? 1 : 0);
	}

	private static JSONObject fail(int ret, String errinfo) {
		try {
			return new JSONObject().put("ret", ret).put("errinfo", errinfo);
		} catch(JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
