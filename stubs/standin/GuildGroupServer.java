/*
 * Constructing one changes JVM-wide state: the default HTTPS socket factory and the
 * https.proxyHost/Port properties. stop() restores the factory and clears the properties, so each
 * instance must be stopped before the next one is made.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Replacement for the guild-group server, which can't be had here: a loopback HTTPS server for the server's host,
 * with a certificate that keytool makes and that this JVM is set to trust, behind a loopback proxy that it makes
 * the JVM's HTTPS proxy, so the library's requests to bindGroupUrl reach it unchanged. It checks each request's
 * signature (MD5 of param + the library's salt), reads module, method and params from param, and answers
 * query_bind_info, get_group_relation_by_union and unbind_group_by_guild from guild bindings kept in memory,
 * loaded from a JSON file: [{"appid","guild_id","zone_id","gc","group_name","group_key","members":[openids]}].
 */
public final class GuildGroupServer implements HttpHandler
{
	private static final String SALT = "SIGN_SALT_PLACEHOLDER";
	private static final String HOST = "bindgroup.gamecenter.qq.com";
	private static SSLContext tls;

	private final JSONArray bindings;
	private final HttpsServer server;
	private final ServerSocket proxy;
	private final SSLSocketFactory previousFactory;
	private int requests;

	public GuildGroupServer(String bindingsFile) throws Exception
	{
		bindings = new JSONArray(new String(Files.readAllBytes(Paths.get(bindingsFile)), StandardCharsets.UTF_8));
		SSLContext context = tls();
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", this);
		server.start();
		proxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this::accept, "GuildGroupServer proxy");
		accept.setDaemon(true);
		accept.start();
		previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		System.setProperty("https.proxyHost", proxy.getInetAddress().getHostAddress());
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
	}

	/** One key and certificate for HOST, made once by the JDK's keytool; the context both serves and trusts it. */
	private static synchronized SSLContext tls() throws Exception
	{
		if (tls == null)
		{
			String password = "standin";
			File store = File.createTempFile("guildgroup", ".p12");
			store.delete();
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-keystore", store.getPath(), "-storepass", password, "-alias", "server", "-keyalg", "RSA", "-dname", "CN=" + HOST,
					"-ext", "SAN=dns:" + HOST, "-validity", "2").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed");
			KeyStore keys = KeyStore.getInstance(store, password.toCharArray());
			store.delete();
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			keyManagers.init(keys, password.toCharArray());
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
			trustManagers.init(keys);
			tls = SSLContext.getInstance("TLS", "SunJSSE");
			tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		}
		return tls;
	}

	private void accept()
	{
		try
		{
			while (true)
			{
				Socket client = proxy.accept();
				new Thread(() -> tunnel(client), "GuildGroupServer tunnel").start();
			}
		}
		catch (IOException closed)
		{
		}
	}

	/** Answers the client's CONNECT, then carries the bytes between it and the HTTPS server both ways. */
	private void tunnel(Socket client)
	{
		try (Socket from = client; Socket to = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort()))
		{
			InputStream in = from.getInputStream();
			// tail holds the last four bytes read, so the loop ends after the blank line that
			// closes the CONNECT headers. The requested host is ignored, and every tunnel leads to
			// this server whatever host is asked for.
			for (int tail = 0, b; tail != 0x0d0a0d0a; tail = tail << 8 | b)
				if ((b = in.read()) < 0)
					return;
			from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread up = new Thread(() ->
			{
				try
				{
					in.transferTo(to.getOutputStream());
					to.shutdownOutput();
				}
				catch (IOException closed)
				{
				}
			}, "GuildGroupServer tunnel");
			up.setDaemon(true);
			up.start();
			to.getInputStream().transferTo(from.getOutputStream());
		}
		catch (IOException closed)
		{
		}
	}

	public synchronized int requests()
	{
		return requests;
	}

	public void stop() throws IOException
	{
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
		proxy.close();
		server.stop(0);
	}

	/**
	 * Synchronized so requests and bindings change under one exchange at a time. Any exception
	 * becomes a 400 carrying the exception text, which the client sees as a failure.
	 */
	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		requests++;
		int status = 200;
		byte[] body;
		try
		{
			body = answer(query(exchange.getRequestURI().getRawQuery())).toString().getBytes(StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			status = 400;
			body = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static Map<String, String> query(String rawQuery)
	{
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery.split("&"))
		{
			int eq = pair.indexOf('=');
			query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private JSONObject answer(Map<String, String> query) throws Exception
	{
		String param = query.get("param");
		JSONObject request = new JSONObject(param).getJSONObject("key");
		JSONObject params = request.getJSONObject("param");
		String method = request.getString("method");
		JSONObject data = new JSONObject();
		int retCode = 0;
		String retMsg = "ok";

		// The signature is checked first and an unbound guild second, so an unknown method for an
		// unbound guild still gets retCode 2.
		int index = find(params);
		if (!md5(param + SALT).equalsIgnoreCase(query.get("signature")))
		{
			retCode = 1;
			retMsg = "bad signature";
		}
		else if (index < 0)
		{
			retCode = 2;
			retMsg = "no group is bound to this guild";
		}
		else if (method.equals("query_bind_info"))
		{
			JSONObject binding = bindings.getJSONObject(index);
			data.put("gc", binding.getString("gc")).put("group_name", binding.getString("group_name")).put("group_key", binding.getString("group_key"));
		}
		else if (method.equals("get_group_relation_by_union"))
		{
			JSONArray members = bindings.getJSONObject(index).getJSONArray("members");
			int relation = 0;
			for (int i = 0; i < members.length(); i++)
				if (members.getString(i).equals(query.get("openid")))
					relation = 1;
			data.put("relation", relation);
		}
		else if (method.equals("unbind_group_by_guild"))
		{
			bindings.remove(index);
		}
		else
		{
			retCode = 3;
			retMsg = "unknown method " + method;
		}

		JSONObject key = new JSONObject().put("module", request.getString("module")).put("method", method)
				.put("retCode", retCode).put("retMsg", retMsg).put("retBody", new JSONObject().put("data", data));
		return new JSONObject().put("ecode", 0).put("login_cost", 0).put("time_cost", 0).put("data", new JSONObject().put("key", key));
	}

	private int find(JSONObject params) throws JSONException
	{
		for (int i = 0; i < bindings.length(); i++)
		{
			JSONObject binding = bindings.getJSONObject(i);
			if (binding.getString("appid").equals(params.optString("appid")) && binding.getString("guild_id").equals(params.optString("guild_id"))
					&& binding.getString("zone_id").equals(params.optString("zone_id")))
				return i;
		}
		return -1;
	}

	private static String md5(String text) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
