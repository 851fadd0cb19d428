// Stands in for the servers the app talks to, which cannot be had here: the app's catalogue/content/ad/RSS backend
// (catalogue XML, covers, book zips, the ad unit's JSON metadata and banners zip, an RSS 2.0 feed, plain pages and
// media for page links), the licence server behind logins (it always refuses) and the newsletter collector.
// It serves only loopback, http://127.0.0.1:18765 , and builds what it serves from the sample files under
// stubs/server/data (one folder books/<ID>/ per product: product.properties, cover.jpg and the book folder <ID>/).
// Tests call start()/stop() and read what was posted with getPosted(path); a person runs main().
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StubServer {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = 18765;
	public static final String BASE_URL = "http://" + HOST + ":" + PORT;

	/** the reply of the licence server: API.login reads it as a LoginResponse; code 0 would mean success */
	public static final String LOGIN_REFUSAL = "<error><message code=\"403\" content=\"Login details wrong\"/></error>";

	private static final Pattern BOOK_ID = Pattern.compile("[a-z0-9_]+");
	private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.-]*");
	private static final Pattern COVER = Pattern.compile("/covers/([a-z0-9_]+)\\.jpg");
	private static final Pattern BOOK_ZIP = Pattern.compile("/books/([a-z0-9_]+)\\.zip");
	private static final Pattern PAGE = Pattern.compile("/pages/([A-Za-z0-9_-]+\\.html)");
	private static final Pattern MEDIA = Pattern.compile("/media/([A-Za-z0-9_][A-Za-z0-9_.-]*)");
	private static final Pattern SHOP = Pattern.compile("/shop/q/([0-9]+)");

	private static HttpServer server;
	private static ExecutorService executor;
	private static File dataDir;
	private static final Map<String, List<String>> posted = new LinkedHashMap<String, List<String>>();
	private static final Map<String, byte[]> zips = new HashMap<String, byte[]>();

	private StubServer() {
	}

	/**
	 * Starts the server on 127.0.0.1:18765 unless it is already running.
	 * The sample data is taken from the system property stubserver.data, else from stubs/server/data
	 * under the working directory or one of its parents.
	 * @return the running server
	 */
	public static synchronized HttpServer start() {
		if (server != null)
			return server;
		if (dataDir == null)
			dataDir = findDataDir();
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), PORT), 0);
			executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "StubServer");
				t.setDaemon(true);
				return t;
			});
			s.setExecutor(executor);
			s.createContext("/", StubServer::handle);
			// the server's dispatcher thread takes the daemon flag of the thread that starts it: a daemon, so that
			// a test run that never calls stop() can still end
			Thread starter = new Thread(s::start, "StubServer-start");
			starter.setDaemon(true);
			starter.start();
			starter.join();
			server = s;
		} catch (IOException e) {
			throw new UncheckedIOException("StubServer can't listen on " + BASE_URL, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("StubServer start interrupted", e);
		}
		return server;
	}

	/** Stops the server if it runs; what was posted is kept until clearPosted(). */
	public static synchronized void stop() {
		if (server == null)
			return;
		server.stop(0);
		executor.shutdownNow();
		server = null;
		executor = null;
	}

	/** @return the folder the sample data is read from */
	public static synchronized File getDataDir() {
		if (dataDir == null)
			dataDir = findDataDir();
		return dataDir;
	}

	/** @return the bodies posted to this path (e.g. "/login", "/newsletter/collect_mails.php"), oldest first */
	public static List<String> getPosted(String path) {
		synchronized (posted) {
			List<String> bodies = posted.get(path);
			return bodies == null ? new ArrayList<String>() : new ArrayList<String>(bodies);
		}
	}

	/** Forgets everything that was posted. */
	public static void clearPosted() {
		synchronized (posted) {
			posted.clear();
		}
	}

	/** Decodes a posted application/x-www-form-urlencoded body into its fields, in order. */
	public static Map<String, String> parseForm(String body) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(decode(name), decode(value));
		}
		return fields;
	}

	public static void main(String[] args) {
		if (args.length > 0)
			dataDir = new File(args[0]);
		start();
		System.out.println("StubServer serves " + getDataDir() + " on " + BASE_URL + "/catalog.xml (Ctrl-C stops it)");
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			stop();
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static File findDataDir() {
		String prop = System.getProperty("stubserver.data");
		if (prop != null)
			return new File(prop).getAbsoluteFile();
		for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File data = new File(dir, "stubs/server/data");
			if (data.isDirectory())
				return data;
		}
		throw new IllegalStateException("StubServer: no stubs/server/data above " + System.getProperty("user.dir")
				+ " (set -Dstubserver.data)");
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			if ("POST".equals(method)) {
				String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
				synchronized (posted) {
					List<String> bodies = posted.get(path);
					if (bodies == null) {
						bodies = new ArrayList<String>();
						posted.put(path, bodies);
					}
					bodies.add(body);
				}
				if (path.equals("/login"))
					send(ex, 200, "text/xml; charset=UTF-8", LOGIN_REFUSAL.getBytes(StandardCharsets.UTF_8));
				else if (path.endsWith("collect_mails.php") || path.endsWith("device_token.php"))
					send(ex, 200, "text/plain; charset=UTF-8", "OK".getBytes(StandardCharsets.UTF_8));
				else
					notFound(ex);
			} else if ("GET".equals(method)) {
				get(ex, path);
			} else {
				notFound(ex);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void get(HttpExchange ex, String path) throws IOException {
		File data = getDataDir();
		Matcher m;
		if (path.equals("/catalog.xml")) {
			send(ex, 200, "text/xml; charset=UTF-8", catalogue().getBytes(StandardCharsets.UTF_8));
		} else if ((m = COVER.matcher(path)).matches()) {
			sendFile(ex, new File(data, "books/" + m.group(1) + "/cover.jpg"));
		} else if ((m = BOOK_ZIP.matcher(path)).matches()) {
			String id = m.group(1);
			File folder = new File(data, "books/" + id + "/" + id);
			if (folder.isDirectory())
				send(ex, 200, "application/zip", zip("book:" + id, folder, id + "/"));
			else
				notFound(ex);
		} else if (path.equals("/ads/adunit.json")) {
			sendFile(ex, new File(data, "ads/adunit.json"));
		} else if (path.equals("/ads/adBanners.zip")) {
			send(ex, 200, "application/zip", zip("ads", new File(data, "ads/banners"), ""));
		} else if (path.equals("/rss.xml")) {
			sendFile(ex, new File(data, "rss.xml"));
		} else if ((m = PAGE.matcher(path)).matches()) {
			sendFile(ex, new File(data, "pages/" + m.group(1)));
		} else if ((m = MEDIA.matcher(path)).matches()) {
			sendFile(ex, new File(data, "media/" + m.group(1)));
		} else if ((m = SHOP.matcher(path)).matches()) {
			String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Article " + m.group(1) + "</title></head>"
					+ "<body><h1 id=\"title\">Article " + m.group(1) + "</h1><p>ASMC online shop (stand-in page).</p></body></html>\n";
			send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
		} else {
			notFound(ex);
		}
	}

	/** One line per product, every tag of a product on its line: the app's cache joins lines without "\n". */
	private static String catalogue() throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package><Store>\n");
		File[] books = new File(getDataDir(), "books").listFiles();
		Arrays.sort(books);
		for (File book : books) {
			String id = book.getName();
			File propsFile = new File(book, "product.properties");
			if (!BOOK_ID.matcher(id).matches() || !propsFile.isFile())
				continue;
			Properties p = new Properties();
			try (Reader r = new InputStreamReader(new FileInputStream(propsFile), StandardCharsets.UTF_8)) {
				p.load(r);
			}
			xml.append("<product ID=\"").append(id).append("\">");
			xml.append("<image><loc>").append(BASE_URL).append("/covers/").append(id).append(".jpg</loc></image>");
			element(xml, "ref", p.getProperty("ref"));
			element(xml, "desc", p.getProperty("desc"));
			element(xml, "pub_date", p.getProperty("pub_date"));
			xml.append("<free content=\"").append(escape(p.getProperty("free", "NO"))).append("\"/>");
			element(xml, "price", p.getProperty("price"));
			element(xml, "category", p.getProperty("category"));
			element(xml, "language", p.getProperty("language"));
			element(xml, "videourl", p.getProperty("videourl"));
			for (String link : new String[] { "htmlurl", "pdfurl" })
				element(xml, link, p.getProperty(link) == null ? null : BASE_URL + p.getProperty(link));
			String zipUrl = BASE_URL + "/books/" + id + ".zip";
			element(xml, "loc", zipUrl);
			element(xml, "locandroid", zipUrl);
			xml.append("</product>\n");
		}
		xml.append("</Store></package>\n");
		return xml.toString();
	}

	private static void element(StringBuilder xml, String tag, String value) {
		if (value != null)
			xml.append('<').append(tag).append('>').append(escape(value)).append("</").append(tag).append('>');
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Zips the folder's content under the prefix (built once, then kept). */
	private static byte[] zip(String key, File folder, String prefix) throws IOException {
		synchronized (zips) {
			byte[] bytes = zips.get(key);
			if (bytes == null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try (ZipOutputStream zos = new ZipOutputStream(bos)) {
					if (!prefix.isEmpty()) {
						zos.putNextEntry(new ZipEntry(prefix));
						zos.closeEntry();
					}
					addToZip(zos, folder, prefix);
				}
				bytes = bos.toByteArray();
				zips.put(key, bytes);
			}
			return bytes;
		}
	}

	private static void addToZip(ZipOutputStream zos, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				zos.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
				zos.closeEntry();
				addToZip(zos, f, prefix + f.getName() + "/");
			} else {
				zos.putNextEntry(new ZipEntry(prefix + f.getName()));
				zos.write(Files.readAllBytes(f.toPath()));
				zos.closeEntry();
			}
		}
	}

	private static void sendFile(HttpExchange ex, File f) throws IOException {
		if (!f.isFile() || !FILE_NAME.matcher(f.getName()).matches()) {
			notFound(ex);
			return;
		}
		send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
		case "xml":
			return "text/xml; charset=UTF-8";
		case "json":
			return "application/json; charset=UTF-8";
		case "html":
			return "text/html; charset=UTF-8";
		case "jpg":
			return "image/jpeg";
		case "pdf":
			return "application/pdf";
		case "mp3":
			return "audio/mpeg";
		case "mp4":
			return "video/mp4";
		case "zip":
			return "application/zip";
		default:
			return "application/octet-stream";
		}
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	/** Always with Content-Length (the app's downloader needs it). */
	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}
}
