/*
 * Stand-in for the camera portal, the server that signs customers in and commands their cameras.
 * It answers the form POSTs that the app sends to /controller/Mobile.php from its own state, read at
 * start from a data file (accounts.txt beside this file) and kept in memory while it runs; a GET of
 * /stream/<device_id> answers that camera's frame size as "WIDTHxHEIGHT", which the Vitamio player
 * stand-in reads. It uses the JDK alone and listens on 127.0.0.1:
 *   java stubs/portal/Portal.java [port [data file]]
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Portal
{
	public static class Account
	{
		String username, password, customerId;
		boolean enabled;
	}

	public static class Camera
	{
		String customerId, deviceId, deviceName, modelName, modelCode, stream;
		int motionControl;
		boolean online;
		public volatile String resolution;
		public volatile int brightness, contrast, pan, tilt;
	}

	private final List<Account> accounts = new ArrayList<Account>();
	private final Map<String, Camera> cameras = new LinkedHashMap<String, Camera>();
	/** One line per request: the method and its fields, as printed. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public static void main(String[] args) throws IOException
	{
		Portal portal = new Portal(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				Paths.get(args.length > 1 ? args[1] : "stubs/portal/accounts.txt"));
		System.out.println("portal stand-in: -Donvsu.server=" + portal.url());
	}

	/** Starts on 127.0.0.1 at the port given (0 takes a free one), with the accounts and cameras of the data file. */
	public Portal(int port, Path data) throws IOException
	{
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8))
		{
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("account"))
			{
				Account a = new Account();
				a.username = f[1];
				a.password = f[2];
				a.customerId = f[3];
				a.enabled = f[4].equals("yes");
				accounts.add(a);
			}
			else if (f[0].equals("camera"))
			{
				Camera c = new Camera();
				c.customerId = f[1];
				c.deviceId = f[2];
				c.deviceName = f[3];
				c.modelName = f[4];
				c.modelCode = f[5];
				c.motionControl = Integer.parseInt(f[6]);
				c.online = f[7].equals("yes");
				c.stream = f[8];
				c.resolution = f[9];
				c.brightness = Integer.parseInt(f[10]);
				c.contrast = Integer.parseInt(f[11]);
				cameras.put(c.deviceId, c);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/controller/Mobile.php", this::handleForm);
		server.createContext("/stream/", this::handleStream);
		server.start();
	}

	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/controller/Mobile.php";
	}

	public Camera camera(String deviceId)
	{
		return cameras.get(deviceId);
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handleForm(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = new LinkedHashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		StringBuilder line = new StringBuilder();
		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				String name = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				form.put(name, value);
				line.append(name.equals("method") ? "" : " " + name + "=").append(value);
			}
		}
		String text = line.toString().trim();
		System.out.println(text);
		requests.add(text);
		String method = String.valueOf(form.get("method"));
		reply(exchange, 200, answer(method, form));
	}

	private String answer(String method, Map<String, String> form)
	{
		if (method.equals("signinLogin"))
		{
			for (Account a : accounts)
			{
				if (a.username.equals(form.get("username")) && a.password.equals(form.get("password")))
				{
					return "{\"login_valid\":true,\"login_status\":" + a.enabled + ",\"customer_id\":" + a.customerId + "}";
				}
			}
			return "{\"login_valid\":false,\"login_status\":false}";
		}
		if (method.equals("viewDevice"))
		{
			StringBuilder devices = new StringBuilder();
			for (Camera c : cameras.values())
			{
				if (c.customerId.equals(form.get("customer_id")))
				{
					devices.append(devices.length() == 0 ? "" : ",").append("{\"device_id\":\"").append(c.deviceId)
						.append("\",\"device_name\":").append(quote(c.deviceName))
						.append(",\"model_name\":").append(quote(c.modelName))
						.append(",\"model_code\":").append(quote(c.modelCode))
						.append(",\"motion_control\":").append(c.motionControl).append("}");
				}
			}
			return "{\"status\":true,\"device\":[" + devices + "]}";
		}
		// every other method is about one camera, named camera_id or device_id
		String id = form.containsKey("camera_id") ? form.get("camera_id") : form.get("device_id");
		Camera c = cameras.get(id);
		if (c == null || (form.containsKey("customer_id") && !c.customerId.equals(form.get("customer_id"))))
		{
			return "{\"status\":false}";
		}
		switch (method)
		{
		case "iscameraconnectDevice":
			return "{\"status\":true,\"isconnected\":" + (c.online ? 1 : 0) + "}";
		case "getresolutionDevice":
			return "{\"status\":true,\"resolution\":" + quote(c.resolution) + "}";
		case "editresolutionDevice":
			if (frameSize(form.get("resolution")) == null)
			{
				return "{\"status\":false}";
			}
			c.resolution = form.get("resolution");
			return "{\"status\":true}";
		case "liveDevice":
			String url = c.stream.equals("none") ? "" : url().replace("/controller/Mobile.php", "/stream/" + c.deviceId);
			return "{\"status\":true,\"url\":" + quote(url) + "}";
		case "brightnessattributeDevice":
			return "{\"status\":true,\"brightness\":" + c.brightness + "}";
		case "contrastattributeDevice":
			return "{\"status\":true,\"contrast\":" + c.contrast + "}";
		case "changebrightnessDevice":
			return setting(form, 255, v -> c.brightness = v);
		case "changecontrastDevice":
			return setting(form, 7, v -> c.contrast = v);
		case "motionDevice":
			return move(c, String.valueOf(form.get("motion_type")));
		default:
			return "{\"status\":false}";
		}
	}

	private static String setting(Map<String, String> form, int max, java.util.function.IntConsumer keep)
	{
		try
		{
			int value = Integer.parseInt(form.get("setting_value"));
			if (value < 0 || value > max)
			{
				return "{\"status\":false}";
			}
			keep.accept(value);
			return "{\"status\":true}";
		}
		catch (NumberFormatException e)
		{
			return "{\"status\":false}";
		}
	}

	private static String move(Camera c, String motionType)
	{
		if (c.motionControl != 1)
		{
			return "{\"status\":false}";
		}
		switch (motionType)
		{
		case "left": c.pan--; break;
		case "right": c.pan++; break;
		case "up": c.tilt++; break;
		case "down": c.tilt--; break;
		default: return "{\"status\":false}";
		}
		return "{\"status\":true}";
	}

	/** A camera's stream on this stand-in: its frame size at the current quality; a "dead" stream never answers. */
	private void handleStream(HttpExchange exchange) throws IOException
	{
		Camera c = cameras.get(exchange.getRequestURI().getPath().substring("/stream/".length()));
		System.out.println("GET " + exchange.getRequestURI().getPath());
		if (c == null || !c.online || !c.stream.equals("live"))
		{
			reply(exchange, 404, "no stream");
			return;
		}
		reply(exchange, 200, frameSize(c.resolution));
	}

	private static String frameSize(String resolution)
	{
		switch (String.valueOf(resolution))
		{
		case "Low": return "320x240";
		case "Medium": return "640x480";
		case "High": return "1280x720";
		default: return null;
		}
	}

	private static String quote(String s)
	{
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 && body.startsWith("{") ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
