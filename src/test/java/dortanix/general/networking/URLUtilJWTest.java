/*
 * Runs a local HTTP server on a free loopback port that records the User-Agent and X-Test headers
 * and answers hello. One test checks that URLUtilJW.openStream sends the http.agent property as
 * the User-Agent. The other checks that the connection configurer also runs for the proxy overload
 * of getURLConnection, sees the original URL and can add headers. Each test starts and stops its
 * own server and restores the configurer and http.agent.
 */
package dortanix.general.networking;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class URLUtilJWTest{
	private HttpServer server;
	private URL url;
	private String agent;
	/**
	 * These are atomic because the server's handler thread writes them and the test thread reads
	 * them.
	 */
	private final AtomicReference<String> seenAgent=new AtomicReference<>();
	private final AtomicReference<String> seenHeader=new AtomicReference<>();

	@BeforeEach
	void start() throws IOException {
		agent=System.getProperty("http.agent");
		// Port 0 lets the system pick a free port, which is read back to build url.
		server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			seenAgent.set(exchange.getRequestHeaders().getFirst("User-Agent"));
			seenHeader.set(exchange.getRequestHeaders().getFirst("X-Test"));
			byte[] body="hello".getBytes(StandardCharsets.UTF_8);
			// Sending the length tells the client to read exactly these 5 bytes.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url=new URL("http://127.0.0.1:"+server.getAddress().getPort()+"/");
	}

	@AfterEach
	void stop() {
		server.stop(0);
		// The configurer is static and would otherwise carry into later tests.
		URLUtilJW.setConnectionConfigurer(null);
		// If http.agent was unset it is cleared, because System.setProperty throws on a null
		// value.
		if(agent==null) {
			System.clearProperty("http.agent");
		} else {
			System.setProperty("http.agent", agent);
		}
	}

	@Test
	void openStreamReadsBodyWithAgent() throws IOException {
		System.setProperty("http.agent", "dortanix-test");
		try(InputStream in=URLUtilJW.openStream(url)){
			assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// The handler records the header before it replies, so the value is set once the body has
		// been read.
		assertEquals("dortanix-test", seenAgent.get());
	}

	@Test
	void configurerSetsHeaderAlsoThroughProxyOverload() throws IOException {
		AtomicReference<URL> configured=new AtomicReference<>();
		URLUtilJW.setConnectionConfigurer((orig, conn) -> {
			configured.set(orig);
			conn.setRequestProperty("X-Test", "configured");
		});
		// Proxy.NO_PROXY connects directly to the loopback server.
		URLConnection conn=URLUtilJW.getURLConnection(url, Proxy.NO_PROXY);
		try(InputStream in=conn.getInputStream()){
			assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals(url, configured.get());
		assertEquals("configured", seenHeader.get());
	}
}
