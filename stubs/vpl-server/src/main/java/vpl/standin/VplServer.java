package vpl.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;

/**
 * Stand-in for the Moodle VPL web service (the real platform can't be had here). A small HTTP
 * server on 127.0.0.1 answering GET/POST "?wstoken=T&wsfunction=F&id=N&moodlewsrestformat=json"
 * from a data file of tokens (the lab ids each may use) and labs (name, intro, maxfiles, required
 * files, checks). It keeps the files saved and the evaluation of each token and lab in memory.
 * Any other request (such as a connectivity check sent through it as a proxy, whose target may be a
 * bare "http://host") gets a plain "OK"; this is why it reads HTTP/1.1 from a plain socket.
 */
public class VplServer {
	private static final Pattern FILE_PARAM = Pattern.compile("files\\[(\\d+)\\]\\[(name|data)\\]");

	private final JsonObject tokens;
	private final JsonObject labs;
	private final Map<String, JsonArray> saved = new HashMap<>();
	private final Map<String, JsonObject> results = new HashMap<>();
	private ServerSocket server;

	public VplServer(InputStream data) {
		try (JsonReader reader = Json.createReader(data)) {
			JsonObject root = reader.readObject();
			tokens = root.getJsonObject("tokens");
			labs = root.getJsonObject("labs");
		}
	}

	/** Starts on 127.0.0.1 at the port (0: a free one) and returns the port. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					serve(socket);
				} catch (IOException | RuntimeException e) {
					if (!server.isClosed())
						e.printStackTrace();
				}
			}
		}, "VPL stand-in");
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve(Socket socket) throws IOException {
		InputStream in = new BufferedInputStream(socket.getInputStream());
		String target = line(in).split(" ")[1];
		int length = 0;
		for (String header = line(in); !header.isEmpty(); header = line(in))
			if (header.toLowerCase(Locale.ROOT).startsWith("content-length:"))
				length = Integer.parseInt(header.substring(15).trim());
		int query = target.indexOf('?');
		Map<String, String> params = parse(query < 0 ? null : target.substring(query + 1));
		params.putAll(parse(new String(in.readNBytes(length), StandardCharsets.UTF_8)));
		String function = params.get("wsfunction");
		String answer = function == null ? "OK" : answer(function, params);
		System.out.println("VPL stand-in: " + function + " id=" + params.get("id"));
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
			if (b != '\r')
				line.write(b);
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private synchronized String answer(String function, Map<String, String> params) {
		String token = params.getOrDefault("wstoken", "");
		String id = params.getOrDefault("id", "");
		if (!tokens.containsKey(token))
			return error("moodle_exception", "invalidtoken", "Invalid token - token not found");
		JsonObject lab = labs.getJsonObject(id);
		if (lab == null)
			return error("moodle_exception", "invalidcoursemodule", "Invalid course module ID");
		if (!tokens.getJsonArray(token).getValuesAs(JsonNumber.class).stream().anyMatch(n -> id.equals(n.toString())))
			return error("required_capability_exception", "nopermissions",
					"Sorry, but you do not currently have permissions to do that (mod/vpl:view).");
		String key = token + "/" + id;
		switch (function) {
		case "mod_vpl_info":
			return Json.createObjectBuilder().add("name", lab.getString("name")).add("intro", lab.getString("intro"))
					.add("maxfiles", lab.getInt("maxfiles")).add("reqfiles", lab.getJsonArray("reqfiles")).build()
					.toString();
		case "mod_vpl_open":
			return Json.createObjectBuilder().add("files", files(key, lab)).build().toString();
		case "mod_vpl_save":
			saved.put(key, savedFiles(params));
			return "null";
		case "mod_vpl_evaluate":
			results.put(key, evaluate(files(key, lab), lab.getJsonArray("checks")));
			return "null";
		case "mod_vpl_get_result":
			JsonObject result = results.get(key);
			return result != null ? result.toString()
					: Json.createObjectBuilder().add("compilation", "").add("evaluation", "").add("grade", "").build()
							.toString();
		default:
			return error("invalid_parameter_exception", "invalidparameter", "Unknown function " + function);
		}
	}

	/** The files last saved, or the required files before any save. */
	private JsonArray files(String key, JsonObject lab) {
		return saved.getOrDefault(key, lab.getJsonArray("reqfiles"));
	}

	private static JsonArray savedFiles(Map<String, String> params) {
		Map<Integer, String[]> files = new TreeMap<>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			Matcher m = FILE_PARAM.matcher(param.getKey());
			if (m.matches())
				files.computeIfAbsent(Integer.valueOf(m.group(1)), i -> new String[2])[m.group(2).equals("name") ? 0 : 1] = param.getValue();
		}
		JsonArrayBuilder list = Json.createArrayBuilder();
		for (String[] file : files.values())
			list.add(Json.createObjectBuilder().add("name", file[0]).add("data", file[1] == null ? "" : file[1]));
		return list.build();
	}

	/**
	 * One "-Test name" line per check, followed by an "Incorrect" line when the file does not hold
	 * the text; the grade is out of 10. No checks give an empty evaluation and grade.
	 */
	private static JsonObject evaluate(JsonArray files, JsonArray checks) {
		StringBuilder evaluation = new StringBuilder();
		int passed = 0;
		for (JsonObject check : checks.getValuesAs(JsonObject.class)) {
			String file = check.getString("file");
			String text = check.getString("contains");
			boolean ok = files.getValuesAs(JsonObject.class).stream()
					.anyMatch(f -> f.getString("name").equals(file) && f.getString("data").contains(text));
			evaluation.append("-Test ").append(check.getString("name")).append('\n');
			if (ok)
				passed++;
			else
				evaluation.append("Incorrect: ").append(file).append(" should contain \"").append(text).append("\"\n");
		}
		String grade = checks.isEmpty() ? ""
				: String.format(Locale.ROOT, "Proposed grade: %.2f / 10", 10.0 * passed / checks.size());
		return Json.createObjectBuilder().add("compilation", "").add("evaluation", evaluation.toString())
				.add("grade", grade).build();
	}

	private static String error(String exception, String errorcode, String message) {
		return Json.createObjectBuilder().add("exception", exception).add("errorcode", errorcode)
				.add("message", message).build().toString();
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> params = new HashMap<>();
		if (form == null || form.isEmpty())
			return params;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	/** Usage: VplServer PORT DATA_FILE */
	public static void main(String[] args) throws IOException, InterruptedException {
		try (InputStream data = new FileInputStream(args[1])) {
			int port = new VplServer(data).start(Integer.parseInt(args[0]));
			System.out.println("VPL stand-in listening on http://127.0.0.1:" + port + "/webservice/rest/server.php");
		}
		// The server's thread is a daemon, so the program waits here until it is stopped.
		Thread.currentThread().join();
	}
}
