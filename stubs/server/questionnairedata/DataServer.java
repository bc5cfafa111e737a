/*
 * Stands in for the app's data server (questionnaire-data.example/ciudadania/*.php), which can't be
 * had here. It answers GET and POST of version.php, estados.php and cuestionario_english.php with
 * the JSON array of the matching .json file in the data folder, read anew on each request, so that
 * an edit of version.json is a new version on the server. Other paths get 404.
 *
 * Run from the project's root (port 80 binds as root):
 *   java stubs/server/questionnairedata/DataServer.java [data folder, default stubs/data] [port, default 80]
 */
package questionnairedata;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class DataServer {

	private static final List<String> PAGES = Arrays.asList("version.php", "estados.php", "cuestionario_english.php");

	public static HttpServer start(Path data, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String page = path.substring(path.lastIndexOf('/') + 1);
			Path file = data.resolve(page.replace(".php", ".json"));
			if (!path.equals("/ciudadania/" + page) || !PAGES.contains(page) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = Files.readAllBytes(file);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=ISO-8859-1");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		Path data = Paths.get(args.length > 0 ? args[0] : "stubs/data");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		start(data, port);
		System.out.println("Data server on 127.0.0.1:" + port + ", serving " + data.toAbsolutePath());
	}
}
