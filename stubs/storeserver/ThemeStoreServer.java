/*
 * Replacement for the theme store's web server, which can't be had. A JDK HttpServer on
 * localhost:8387 that works from the data folder stubs/storeserver/data: the catalogue (artists,
 * bundles, themes, challenges), sessions with single-use nonces, receipt checks against the
 * billing stand-in's signature, download URLs, theme archives zipped on request from
 * data/themes/<identifier>/, placeholder PNG images, referral codes and their counts, and promo
 * codes. Start it with ThemeStoreServer.start() (idempotent); stop() takes it down.
 */
package storeserver;

import com.android.vending.billing.InAppBillingStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Serves every request from one handler on the JDK server's threads. Image and file paths are
 * answered outside the class lock, while JSON routes run under it, because sessions, download
 * tokens and referral counts are plain HashMaps shared between threads. A purchase goes through
 * /session, then /validate with that nonce and a signed receipt, then /download or
 * /bundle_download with the nonce /validate returned; each of the last two steps uses up the nonce
 * it is given. All state is kept in memory, and the catalogue file is read once and cached.
 */
public class ThemeStoreServer {

	public static final int PORT = 8387;
	private static final String BASE_URL = "http://localhost:" + PORT + "/";
	private static final File DATA = new File("stubs/storeserver/data");
	private static final SecureRandom RANDOM = new SecureRandom();

	private static HttpServer sServer;
	private static JSONObject sData;
	private static final Map<String, Integer> sReferralCounts = new HashMap<String, Integer>();
	/**
	 * session[1] is replaced by useSession on each use, and session[2] stays null until /validate
	 * accepts a receipt, which both download routes require.
	 */
	private static final Map<String, String[]> sSessions = new HashMap<String, String[]>(); // token -> {productId, nonce, validated sku}
	private static final Map<String, String> sDownloads = new HashMap<String, String>(); // token -> product identifier

	public static synchronized void start() {
		if (sServer != null) {
			return;
		}
		try {
			data();
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
			server.createContext("/", ThemeStoreServer::handle);
			server.start();
			sServer = server;
		} catch (IOException e) {
			throw new IllegalStateException("Theme store server could not start on port " + PORT, e);
		}
	}

	public static void stop() {
		// The lock is let go before stopping: stop waits for requests in flight, whose handlers take it.
		HttpServer server;
		synchronized (ThemeStoreServer.class) {
			server = sServer;
			sServer = null;
		}
		if (server != null) {
			server.stop(0);
		}
	}

	/** The data folder's entry for a theme or bundle identifier (name, price, ...), or null. */
	public static synchronized JSONObject item(String identifier) {
		for (String list : new String[] { "products", "bundles" }) {
			JSONArray items = data().optJSONArray(list);
			for (int i = 0; i < items.length(); i++) {
				if (items.optJSONObject(i).optString("identifier").equals(identifier)) {
					return items.optJSONObject(i);
				}
			}
		}
		return null;
	}

	private static synchronized JSONObject data() {
		if (sData == null) {
			try {
				sData = new JSONObject(new String(Files.readAllBytes(new File(DATA, "catalogue.json").toPath()), "UTF-8"));
				JSONObject referrals = sData.getJSONObject("referral_codes");
				for (java.util.Iterator<String> codes = referrals.keys(); codes.hasNext();) {
					String code = codes.next();
					sReferralCounts.put(code, referrals.getInt(code));
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return sData;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/images/") && path.endsWith(".png")) {
				send(exchange, 200, "image/png", png(path.substring(8, path.length() - 4)));
				return;
			}
			if (path.startsWith("/files/")) {
				String identifier;
				synchronized (ThemeStoreServer.class) {
					// The token is removed on its first use, so each download URL serves the
					// archive once; a second request for it gets 404.
					identifier = sDownloads.remove(path.substring(7));
				}
				if (identifier == null) {
					send(exchange, 404, "text/plain", "no such download".getBytes("UTF-8"));
				} else {
					send(exchange, 200, "application/zip", zip(identifier));
				}
				return;
			}
			Map<String, String> params = params(exchange);
			JSONObject answer;
			synchronized (ThemeStoreServer.class) {
				answer = answer(path, params);
			}
			send(exchange, answer == null ? 404 : 200, "application/json", (answer == null ? "{}" : answer.toString()).getBytes("UTF-8"));
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private static JSONObject answer(String path, Map<String, String> params) throws Exception {
		switch (path) {
			case "/catalogue":
				return catalogue().put("success", true);
			case "/free_download": {
				JSONObject product = product(params.get("product_id"));
				if (product == null || !product.getBoolean("free")) {
					return failure("not a free product");
				}
				return downloadFor(product);
			}
			case "/session": {
				if (product(params.get("product_id")) == null) {
					return failure("unknown product");
				}
				String token = token();
				sSessions.put(token, new String[] { params.get("product_id"), token(), null });
				return session(token);
			}
			case "/validate": {
				String[] session = useSession(params);
				if (session == null) {
					return failure("invalid session or nonce");
				}
				String sku = checkReceipt(params.get("receipt_data"), params.get("signature"));
				if (sku == null) {
					return failure("receipt rejected");
				}
				session[2] = sku;
				return session(params.get("session_token"));
			}
			case "/download":
			case "/bundle_download": {
				String[] session = useSession(params);
				if (session == null || session[2] == null) {
					return failure("no validated purchase for this session");
				}
				JSONObject product = product(session[0]);
				// A single purchase covers only the product whose identifier equals the validated
				// SKU; a bundle purchase covers the session's product only if the request names
				// the same product_id and the bundle's product_ids list its numeric id.
				if (path.equals("/download") && session[2].equals(product.getString("identifier"))) {
					return downloadFor(product);
				}
				if (path.equals("/bundle_download") && session[0].equals(params.get("product_id"))
						&& bundleHolds(session[2], product.getInt("id"))) {
					return downloadFor(product);
				}
				return failure("purchase does not cover this product");
			}
			case "/referral/create": {
				String code;
				do {
					// Six-digit codes, zero-padded (42 becomes 000042), drawn again until one is
					// unused.
					code = String.format("%06d", RANDOM.nextInt(1000000));
				} while (sReferralCounts.containsKey(code));
				sReferralCounts.put(code, 0);
				return new JSONObject().put("success", true).put("code", code);
			}
			case "/referral/increment":
			case "/referral/count": {
				String code = params.get("code");
				Integer count = sReferralCounts.get(code);
				if (count == null) {
					return failure("referral_error");
				}
				if (path.equals("/referral/increment")) {
					sReferralCounts.put(code, ++count);
				}
				return new JSONObject().put("success", true).put("code", code).put("count", count);
			}
			case "/promo": {
				JSONArray identifiers = data().getJSONObject("promo_codes").optJSONArray(String.valueOf(params.get("code")).toUpperCase());
				if (identifiers == null) {
					return failure("promo_error");
				}
				return new JSONObject().put("success", true).put("product_identifiers", identifiers);
			}
			default:
				return null;
		}
	}

	private static JSONObject failure(String error) throws JSONException {
		return new JSONObject().put("success", false).put("error", error);
	}

	private static String token() {
		return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
	}

	private static JSONObject session(String token) throws JSONException {
		return new JSONObject().put("success", true).put("session_token", token).put("nonce", sSessions.get(token)[1]);
	}

	/** The session named in the request if its nonce is the current one; the nonce is then used up. */
	private static String[] useSession(Map<String, String> params) {
		String[] session = sSessions.get(params.get("session_token"));
		if (session == null || !session[1].equals(params.get("nonce"))) {
			return null;
		}
		session[1] = token();
		return session;
	}

	/** The SKU of a receipt signed by the billing service for this app and not refunded, else null. */
	private static String checkReceipt(String receiptData, String signature) throws Exception {
		if (receiptData == null || signature == null) {
			return null;
		}
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(InAppBillingStandIn.publicKey());
		verifier.update(receiptData.getBytes("UTF-8"));
		try {
			if (!verifier.verify(Base64.getDecoder().decode(signature))) {
				return null;
			}
		} catch (IllegalArgumentException e) {
			return null;
		} catch (java.security.SignatureException e) {
			return null;
		}
		JSONObject receipt = new JSONObject(receiptData);
		if (receipt.optInt("purchaseState", -1) != 0 || item(receipt.optString("productId")) == null) {
			return null;
		}
		return receipt.getString("productId");
	}

	private static boolean bundleHolds(String bundleIdentifier, int productId) {
		JSONObject bundle = item(bundleIdentifier);
		JSONArray ids = bundle == null ? null : bundle.optJSONArray("product_ids");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			if (ids.optInt(i) == productId) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject downloadFor(JSONObject product) throws JSONException {
		String token = token();
		sDownloads.put(token, product.getString("identifier"));
		return new JSONObject().put("success", true).put("download_url", BASE_URL + "files/" + token);
	}

	private static JSONObject product(String id) {
		JSONArray products = data().optJSONArray("products");
		for (int i = 0; i < products.length(); i++) {
			if (String.valueOf(products.optJSONObject(i).optInt("id")).equals(id)) {
				return products.optJSONObject(i);
			}
		}
		return null;
	}

	/** The catalogue as the app reads it: cross references and image URLs filled in from the data. */
	private static JSONObject catalogue() throws JSONException {
		JSONArray products = new JSONArray(data().getJSONArray("products").toString());
		JSONArray bundles = new JSONArray(data().getJSONArray("bundles").toString());
		JSONArray owners = new JSONArray(data().getJSONArray("owners").toString());
		for (int i = 0; i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			String id = product.getString("identifier");
			product.put("thumbnail_url", BASE_URL + "images/" + id + "_thumb.png");
			product.put("featured_thumbnail_url", BASE_URL + "images/" + id + "_featured.png");
			JSONArray images = new JSONArray();
			for (int n = 1; n <= 5; n++) {
				images.put(BASE_URL + "images/" + id + "_" + n + ".png");
			}
			product.put("images", images);
			product.put("bundle_ids", bundlesHolding(bundles, product.getInt("id")));
		}
		for (int i = 0; i < bundles.length(); i++) {
			JSONObject bundle = bundles.getJSONObject(i);
			bundle.put("background_image_url", BASE_URL + "images/" + bundle.getString("identifier") + "_background.png");
			bundle.put("featured_image_url", BASE_URL + "images/" + bundle.getString("identifier") + "_featured.png");
		}
		for (int i = 0; i < owners.length(); i++) {
			JSONObject owner = owners.getJSONObject(i);
			owner.put("thumbnail_url", BASE_URL + "images/owner_" + owner.getInt("id") + ".png");
			owner.put("product_ids", idsOwnedBy(products, owner.getInt("id")));
			owner.put("bundle_ids", idsOwnedBy(bundles, owner.getInt("id")));
		}
		return new JSONObject().put("products", products).put("bundles", bundles).put("owners", owners)
				.put("challenges", data().getJSONArray("challenges"));
	}

	private static JSONArray bundlesHolding(JSONArray bundles, int productId) throws JSONException {
		JSONArray ids = new JSONArray();
		for (int i = 0; i < bundles.length(); i++) {
			if (bundleHolds(bundles.getJSONObject(i).getString("identifier"), productId)) {
				ids.put(bundles.getJSONObject(i).getInt("id"));
			}
		}
		return ids;
	}

	private static JSONArray idsOwnedBy(JSONArray items, int ownerId) throws JSONException {
		JSONArray ids = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).optInt("owner_id", -1) == ownerId) {
				ids.put(items.getJSONObject(i).getInt("id"));
			}
		}
		return ids;
	}

	/** The theme's folder zipped, with its thumbnail drawn as the app's "themeicon.jpg". */
	private static byte[] zip(String identifier) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			File[] files = new File(DATA, "themes/" + identifier).listFiles();
			for (File file : files == null ? new File[0] : files) {
				zip.putNextEntry(new ZipEntry(file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
			zip.putNextEntry(new ZipEntry("themeicon.jpg"));
			zip.write(png(identifier + "_thumb"));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	/** A solid placeholder, its colour taken from the name. */
	private static byte[] png(String name) throws IOException {
		BufferedImage image = new BufferedImage(96, 144, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		try (InputStream in = exchange.getRequestBody()) {
			String body = new String(in.readAllBytes(), "UTF-8");
			query = (query == null ? "" : query + "&") + body;
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
