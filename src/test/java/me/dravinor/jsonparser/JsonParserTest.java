/*
 * Checks end to end that JsonParser reads a URL from standard input, fetches operator data over
 * HTTPS and writes both output.json and Operators.php. The test makes a self-signed key pair,
 * serves a stub file from a local HTTPS server that trusts it, and runs main with the URL fed in
 * as input. It then compares the JSON file by structure and the PHP file exactly.
 */
package me.dravinor.jsonparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class JsonParserTest {
	@Test
	public void writesOutputJsonAndPhpFromServedOperators() throws Exception {
		File store = new File("target/test.p12");
		// Removes any keystore left by an earlier run, since keytool will not generate a key pair
		// under an alias that already exists.
		store.delete();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start().waitFor();
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance(store, pass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		// The same keystore serves as the server's key and the client's trust store, so its
		// self-signed certificate is accepted on both sides.
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Makes HttpsURLConnection instances that use the default socket factory trust the local
		// server.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

		byte[] body = Files.readAllBytes(Path.of("stubs/operators.json"));
		// Port 0 lets the system choose a free port, which is read back when the URL is built.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			// The trailing newline ends the URL just as a typed entry would.
			String url = "https://localhost:" + server.getAddress().getPort() + "/operators.json\n";
			System.setIn(new ByteArrayInputStream(url.getBytes()));
			JsonParser.main(new String[0]);
		} finally {
			// Stopping in finally frees the port even when main throws.
			server.stop(0);
		}

		String json = Files.readString(Path.of("output.json"));
		// rook has no uniqueStatistic, so no stats key
		JSONObject expected = new JSONObject("""
				{"ash": {"id": "ash", "category": "atk", "index": "2:1", "stats": {"pvp": "s1", "pve": "s2"},
				"images": {"figure": {"x": 1}, "mask": "ash's.png", "badge": "a.png"}},
				"rook": {"id": "rook", "category": "def", "index": "3:1",
				"images": {"figure": ["r.png", "r2.png"], "mask": "C:\\\\r.png", "badge": "b.png"}}}""");
		// similar compares values regardless of key order, and the actual JSON becomes the failure
		// message.
		assertTrue(json, expected.similar(new JSONObject(json)));

		String php = Files.readString(Path.of("Operators.php"));
		// Each backslash is doubled: the JSON text C:\\r becomes C:\\\\r, and ash's becomes
		// ash\'s.
		assertTrue(php, php.contains("ash\\'s") && php.contains("C:\\\\\\\\r"));
		// Backslashes are escaped before quotes, so the backslash added before each quote is not
		// doubled again.
		assertEquals("<?php\r\n\r\n$operators = json_decode('" + json.replace("\\", "\\\\")
				.replace("'", "\\'") + "',true);\r\n\r\n?>", php);
	}
}
