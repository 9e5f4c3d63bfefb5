// Stand-in for VK's API and sign-in servers, which can't be reached from here: an HTTP server on
// 127.0.0.1 that holds the small social network in network.json beside this file, and what calls
// add to it. It answers the methods that the plug-in and the VK SDK call, in VK's JSON shapes.
package com.vk.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps every change in memory only. Each new instance starts again from network.json, so the
 * posts, photos, requests and tokens of one test never reach the next. It serves plain HTTP on a
 * random loopback port, where VK serves HTTPS.
 */
public class VKServer {

	public final JSONObject data;
	public final JSONArray posts = new JSONArray(), photos = new JSONArray(), requests = new JSONArray();
	private final Map<String, Integer> tokens = new HashMap<>();
	private final Map<String, JSONObject> uploads = new HashMap<>();
	private final HttpServer http;
	public final String address;

	public VKServer() throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/com/vk/api/network.json")), StandardCharsets.UTF_8));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
		address = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Signs a user in: the token that the VK app hands back to the SDK. */
	public synchronized String issueToken(int userId) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, userId);
		return token;
	}

	private static class ApiError extends Exception {
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		Object answer;
		try {
			synchronized (this) {
				answer = path.equals("/upload") ? upload(exchange.getRequestURI().getQuery(), body)
						: call(path.substring("/method/".length()), form(new String(body, StandardCharsets.ISO_8859_1)));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private static Map<String, String> form(String body) {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private JSONObject call(String method, Map<String, String> params) throws JSONException {
		JSONObject answer = new JSONObject();
		try {
			// Only checks that the token is known. Unlike VK, it applies no permission scopes to
			// any method.
			Integer me = tokens.get(params.get("access_token"));
			if (me == null)
				throw new ApiError(5, "User authorization failed: invalid access_token");
			answer.put("response", respond(method, me, params));
		} catch (ApiError | NumberFormatException e) {
			JSONArray echo = new JSONArray().put(new JSONObject().put("key", "method").put("value", method));
			for (Map.Entry<String, String> param : params.entrySet())
				if (!param.getKey().equals("access_token"))
					echo.put(new JSONObject().put("key", param.getKey()).put("value", param.getValue()));
			answer.put("error", new JSONObject()
					.put("error_code", e instanceof ApiError ? ((ApiError) e).code : 100)
					.put("error_msg", e instanceof ApiError ? e.getMessage() : "One of the parameters specified was missing or invalid")
					.put("request_params", echo));
		}
		return answer;
	}

	private Object respond(String method, int me, Map<String, String> p) throws ApiError, JSONException {
		String fields = p.get("fields");
		switch (method) {
		case "stats.trackVisitor":
			return 1;
		case "users.get": {
			JSONArray users = new JSONArray();
			for (String id : p.getOrDefault("user_ids", String.valueOf(me)).split(","))
				users.put(profile(user(id.trim()), fields));
			return users;
		}
		case "friends.get":
			return page(friends(me), p, fields != null);
		case "friends.getAppUsers":
			return new JSONArray(friends(me, true));
		case "apps.getFriendsList": {
			String type = p.getOrDefault("type", "invite");
			if (!type.equals("invite") && !type.equals("request"))
				throw new ApiError(100, "One of the parameters specified was missing or invalid: type");
			return page(friends(me, type.equals("request")), p, "1".equals(p.get("extended")));
		}
		case "wall.post": {
			int owner = p.containsKey("owner_id") ? user(p.get("owner_id")).getInt("id") : me;
			if (owner != me && !friends(me).contains(owner))
				throw new ApiError(214, "Access to adding post denied");
			int id = posts.length() + 1;
			posts.put(new JSONObject().put("id", id).put("owner_id", owner).put("from_id", me)
					.put("message", p.getOrDefault("message", "")).put("attachments", p.getOrDefault("attachments", "")));
			return new JSONObject().put("post_id", id);
		}
		case "photos.getWallUploadServer":
			return new JSONObject().put("upload_url", address + "/upload?user=" + me).put("album_id", -14).put("user_id", me);
		case "photos.saveWallPhoto": {
			JSONObject upload = uploads.get(p.get("photo"));
			if (upload == null || upload.getInt("owner_id") != me || !upload.getString("hash").equals(p.get("hash")))
				throw new ApiError(100, "One of the parameters specified was missing or invalid: photo is undefined");
			uploads.remove(p.get("photo"));
			upload.remove("hash");
			photos.put(upload.put("id", photos.length() + 1).put("album_id", -14));
			return new JSONArray().put(upload);
		}
		case "apps.sendRequest": {
			int to = user(p.get("user_id")).getInt("id");
			int id = requests.length() + 1;
			requests.put(new JSONObject().put("id", id).put("from_id", me).put("user_id", to).put("text", p.get("text"))
					.put("type", p.get("type")).put("name", p.get("name")).put("key", p.get("key")));
			return id;
		}
		case "apps.deleteAppRequests":
			for (int i = requests.length() - 1; i >= 0; i--)
				if (requests.getJSONObject(i).getInt("user_id") == me)
					requests.remove(i);
			return 1;
		case "apps.firstRun":
			if (!String.valueOf(data.getInt("app_id")).equals(p.get("api_id")))
				throw new ApiError(100, "One of the parameters specified was missing or invalid: api_id is invalid");
			if (!usesApp(me))
				data.getJSONArray("app_users").put(me);
			return 1;
		case "groups.join": {
			JSONObject group = data.getJSONObject("groups").optJSONObject(String.valueOf(p.get("group_id")));
			if (group == null)
				throw new ApiError(100, "One of the parameters specified was missing or invalid: group_id is undefined");
			if (!has(group.getJSONArray("members"), me))
				group.getJSONArray("members").put(me);
			return 1;
		}
		default:
			throw new ApiError(3, "Unknown method passed");
		}
	}

	/** The upload server behind upload_url: keeps the posted image until photos.saveWallPhoto. */
	private JSONObject upload(String query, byte[] body) throws JSONException, IOException {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf("\r\n\r\n") + 4, end = text.lastIndexOf("\r\n--");
		BufferedImage image = start < 4 || end < start ? null : ImageIO.read(new ByteArrayInputStream(body, start, end - start));
		if (image == null)
			return new JSONObject().put("error", "ERR_UPLOAD_BAD_IMAGE_SIZE: not an image");
		String key = UUID.randomUUID().toString(), hash = UUID.randomUUID().toString();
		uploads.put(key, new JSONObject().put("owner_id", Integer.parseInt(form(query).get("user")))
				.put("width", image.getWidth()).put("height", image.getHeight()).put("hash", hash));
		return new JSONObject().put("server", 1).put("photo", key).put("hash", hash);
	}

	private JSONObject user(String id) throws ApiError, JSONException {
		if (id == null)
			throw new ApiError(100, "One of the parameters specified was missing or invalid: user_id is undefined");
		JSONObject user = data.getJSONObject("users").optJSONObject(String.valueOf(Integer.parseInt(id)));
		if (user == null)
			throw new ApiError(113, "Invalid user id");
		return user.put("id", Integer.parseInt(id));
	}

	private List<Integer> friends(int id) throws JSONException {
		List<Integer> list = new ArrayList<>();
		JSONArray ids = data.getJSONObject("friends").getJSONArray(String.valueOf(id));
		for (int i = 0; i < ids.length(); i++)
			list.add(ids.getInt(i));
		return list;
	}

	/** The friends who use the app, or those who don't. */
	private List<Integer> friends(int id, boolean usingApp) throws JSONException {
		List<Integer> list = new ArrayList<>();
		for (int friend : friends(id))
			if (usesApp(friend) == usingApp)
				list.add(friend);
		return list;
	}

	private boolean usesApp(int id) throws JSONException {
		return has(data.getJSONArray("app_users"), id);
	}

	private static boolean has(JSONArray ids, int id) throws JSONException {
		for (int i = 0; i < ids.length(); i++)
			if (ids.getInt(i) == id)
				return true;
		return false;
	}

	private JSONObject profile(JSONObject user, String fields) throws JSONException {
		JSONObject profile = new JSONObject().put("id", user.get("id"))
				.put("first_name", user.get("first_name")).put("last_name", user.get("last_name"));
		for (String field : fields == null ? new String[0] : fields.split(","))
			if (user.has(field.trim()))
				profile.put(field.trim(), user.get(field.trim()));
		return profile;
	}

	/** One page of a list of users by count and offset; a count of 0 or none gives the rest. */
	private JSONObject page(List<Integer> ids, Map<String, String> p, boolean profiles) throws ApiError, JSONException {
		int offset = Math.min(Integer.parseInt(p.getOrDefault("offset", "0")), ids.size());
		int count = Integer.parseInt(p.getOrDefault("count", "0"));
		JSONArray items = new JSONArray();
		for (int id : ids.subList(offset, count > 0 ? Math.min(offset + count, ids.size()) : ids.size()))
			items.put(profiles ? profile(user(String.valueOf(id)), p.get("fields")) : id);
		return new JSONObject().put("count", ids.size()).put("items", items);
	}
}
