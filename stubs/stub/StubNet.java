// Transport of the backend stand-in (see StubServer): the HTTPS listener on 127.0.0.1:443 and the
// push socket on 127.0.0.1:9501. Bound once per JVM. It holds no shop state: every HTTP request is
// handed to the dispatcher that the most recent StubServer.start()/reset() registered (an object of
// a java.* type, so it works across class loaders), and pushes come back through "stub.sock".
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class StubNet {
	static final String DISPATCH = "stub.dispatch";
	static final String SOCK = "stub.sock";
	static final String CONFIRM = "{\"state\":200,\"type\":\"confirm\"}";
	private static final String STOP = new String("stop");
	private static final List<Conn> CONNS = new CopyOnWriteArrayList<>();

	private StubNet() {
	}

	/** A push connection: a writer thread drains the queue, a reader thread parses the client's stream. */
	private static final class Conn {
		final Socket socket;
		final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
		volatile String waiterId;
		volatile String shopId;
		volatile String ret = "all";
		volatile boolean connected;
		volatile boolean dead;

		Conn(Socket socket) {
			this.socket = socket;
		}
	}

	/** Binds both ports, from a daemon thread so that the listener threads are daemons too. */
	static void bind() throws Exception {
		Throwable[] failure = new Throwable[1];
		Thread t = daemon(() -> {
			try {
				bindNow();
			} catch (Throwable e) {
				failure[0] = e;
			}
		}, "stub-bind");
		t.start();
		t.join();
		if (failure[0] != null) {
			throw new Exception("binding 443/9501 failed", failure[0]);
		}
	}

	private static void bindNow() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		String ksPath = System.getProperty("stub.keystore", "target/stub-tls.p12");
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ksPath)) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		ServerSocket push = new ServerSocket();
		push.setReuseAddress(true);
		push.bind(new InetSocketAddress(local, 9501), 50);

		HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "stub-http")));
		https.createContext("/", ex -> {
			try {
				byte[] body = ex.getRequestBody().readAllBytes();
				String query = ex.getRequestURI().getRawQuery();
				String[] req = {ex.getRequestMethod(), ex.getRequestURI().getRawPath(), query == null ? "" : query,
						new String(body, StandardCharsets.UTF_8)};
				String answer;
				try {
					answer = dispatcher().apply(req);
				} catch (RuntimeException e) {
					answer = "{\"state\":500,\"message\":\"stub error\"}";
				}
				byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				ex.sendResponseHeaders(200, bytes.length);
				ex.getResponseBody().write(bytes);
			} finally {
				ex.close();
			}
		});
		https.start();

		daemon(() -> accept(push), "stub-push-accept").start();
		daemon(StubNet::heartbeats, "stub-push-heartbeat").start();
		Function<String[], Object> sock = StubNet::sock;
		System.getProperties().put(SOCK, sock);
	}

	@SuppressWarnings("unchecked")
	private static Function<String[], String> dispatcher() {
		return (Function<String[], String>) System.getProperties().get(DISPATCH);
	}

	/** {"count"} gives the live connections that sent "connected"; {"push", line, shop_id, table waiter_id} pushes a line. */
	private static Object sock(String[] a) {
		int n = 0;
		for (Conn c : CONNS) {
			if (c.dead || !c.connected) {
				continue;
			}
			if ("push".equals(a[0])) {
				if (!a[2].equals(c.shopId) || ("my".equals(c.ret) && !a[3].equals(c.waiterId))) {
					continue;
				}
				c.out.offer(a[1] + "\n");
			}
			n++;
		}
		return n;
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	private static void accept(ServerSocket server) {
		while (true) {
			try {
				Socket s = server.accept();
				s.setTcpNoDelay(true);
				s.setKeepAlive(true);
				Conn c = new Conn(s);
				c.out.offer(CONFIRM + "\n");
				CONNS.add(c);
				daemon(() -> write(c), "stub-push-write").start();
				daemon(() -> read(c), "stub-push-read").start();
			} catch (Exception e) {
				// keep accepting
			}
		}
	}

	private static void heartbeats() {
		while (true) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				return;
			}
			for (Conn c : CONNS) {
				c.out.offer("heartbeat\n");
			}
		}
	}

	private static void drop(Conn c) {
		if (c.dead) {
			return;
		}
		c.dead = true;
		CONNS.remove(c);
		c.out.offer(STOP);
		try {
			c.socket.close();
		} catch (Exception e) {
			// already gone
		}
	}

	private static void write(Conn c) {
		try {
			OutputStream out = c.socket.getOutputStream();
			while (!c.dead) {
				String line = c.out.take();
				if (line == STOP) {
					break;
				}
				out.write(line.getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
		} catch (Exception e) {
			// dead connection
		}
		drop(c);
	}

	/** Splits the undelimited client stream into JSON objects (brace matching) and "heartbeat" tokens. */
	private static void read(Conn c) {
		try {
			InputStream in = c.socket.getInputStream();
			StringBuilder buf = new StringBuilder();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0) {
				buf.append(new String(b, 0, n, StandardCharsets.ISO_8859_1));
				int i = 0;
				while (i < buf.length()) {
					char ch = buf.charAt(i);
					if (ch == '{') {
						int end = closing(buf, i);
						if (end < 0) {
							break;
						}
						message(c, new String(buf.substring(i, end + 1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
						i = end + 1;
					} else if (ch == 'h') {
						int len = Math.min(9, buf.length() - i);
						boolean prefix = "heartbeat".startsWith(buf.substring(i, i + len));
						if (prefix && len < 9) {
							break;
						}
						i += prefix ? 9 : 1;
					} else {
						i++;
					}
				}
				buf.delete(0, i);
			}
		} catch (Exception e) {
			// dead connection
		}
		drop(c);
	}

	private static int closing(CharSequence s, int from) {
		int depth = 0;
		boolean str = false;
		for (int i = from; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (str) {
				if (ch == '\\') {
					i++;
				} else if (ch == '"') {
					str = false;
				}
			} else if (ch == '"') {
				str = true;
			} else if (ch == '{') {
				depth++;
			} else if (ch == '}' && --depth == 0) {
				return i;
			}
		}
		return -1;
	}

	private static void message(Conn c, String text) {
		try {
			JsonObject o = JsonParser.parseString(text).getAsJsonObject();
			if (!"connected".equals(str(o, "op"))) {
				return;
			}
			c.waiterId = str(o, "waiter_id");
			c.shopId = str(o, "shop_id");
			String ret = str(o, "return");
			c.ret = ret == null ? "all" : ret;
			c.connected = true;
		} catch (RuntimeException e) {
			// not JSON: ignored
		}
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}
}
