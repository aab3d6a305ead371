/*
 * STAND-IN for the auction site (ebay.de / ebay.com hosts) and the update server
 * (updates.example), which can't be reached from here. It is not part of the program.
 *
 * Run from the project folder: java stubs/AuctionSite.java [data file]
 * It serves HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (needs the right to bind them),
 * making its TLS key at first start in stubs/stub.jks. Point the program at it with
 *   -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/stub.jks
 *
 * Its state (accounts, items, latest version) is read from the data file (default
 * stubs/site-data.txt); page and field names come from the program's own settings files
 * in src/main/resources/com/resources, which are the contract between the two.
 */

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Serves one shared, in-memory auction state over both HTTP and HTTPS. The constructor loads page
 * and field names from four properties files, then reads accounts, a byte-packed version number
 * and timed items from a pipe-separated data file. Both servers send every request to the
 * synchronized handle method, so sessions, prices and bids change one request at a time. handle
 * picks a page by host, by path, and by the MfcISAPICommand field or else the first query token,
 * and it finds the signed-in account through the session cookie that signIn sets. Bidding takes
 * two requests: a MakeBid review, then a MakeBidConfirm that applies a maximum-bid rule with a
 * fixed step. Prices are kept in cents and shown with a comma decimal, and the TLS key store is
 * made with keytool on first start and reused afterwards.
 */
public class AuctionSite {

  static final String SETTINGS = "src/main/resources/com/resources/";
  static final String KEY_STORE = "stubs/stub.jks";
  static final String HTTPS_HOST = "signin.ebay.de";
  static final char[] STORE_PASS = "changeit".toCharArray();
  /** a bid raises the price to the lower maximum plus this many cents */
  static final int STEP = 50;

  static class Item {
    String id, symbol, title, bidder;
    int price, bids, hiddenMax;
    long end;
    Set<String> bidders = new HashSet<>();
  }

  final Map<String, String> accounts = new HashMap<>();
  final Map<String, Item> items = new LinkedHashMap<>();
  final Map<String, String> sessions = new HashMap<>();
  int version;
  final Properties names = new Properties();

  public static void main(String[] args) throws Exception {
    AuctionSite site = new AuctionSite(args.length > 0 ? args[0] : "stubs/site-data.txt");
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
    http.createContext("/", site::handle);
    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
    https.createContext("/", site::handle);
    http.start();
    https.start();
    System.out.println("auction site stand-in serving on 127.0.0.1:80 and :443");
  }

  AuctionSite(String dataFile) throws IOException {
    for (String ini : new String[] {"ebayConnector.ini", "BidAgent.ini", "SearchResult.ini", "EbayDESearchResult.ini"}) {
      try (FileInputStream in = new FileInputStream(SETTINGS + ini)) {
        names.load(in);
      }
    }
    long start = System.currentTimeMillis();
    for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
      String[] f = line.split("\\s*\\|\\s*");
      if (f[0].equals("account")) {
        accounts.put(f[1], f[2]);
      } else if (f[0].equals("version")) {
        for (String part : f[1].split("\\.")) {
          version = (version << 8) | Integer.parseInt(part);
        }
        version <<= 8 * (4 - f[1].split("\\.").length);
      } else if (f[0].equals("item")) {
        Item item = new Item();
        item.id = f[1];
        item.symbol = f[2].equals("EUR") ? "EUR\u00a0" : f[2];
        item.price = cents(f[3]);
        item.bidder = f[4].equals("-") ? null : f[4];
        item.bids = Integer.parseInt(f[5]);
        item.end = start + Long.parseLong(f[6]) * 1000;
        item.hiddenMax = f[7].equals("-") ? item.price : cents(f[7]);
        item.title = f[8];
        items.put(item.id, item);
      }
    }
  }

  static SSLContext sslContext() throws Exception {
    if (!new File(KEY_STORE).exists()) {
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
          "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=" + HTTPS_HOST, "-ext", "SAN=dns:" + HTTPS_HOST, "-keystore", KEY_STORE,
          "-storetype", "JKS", "-storepass", new String(STORE_PASS), "-keypass", new String(STORE_PASS))
          .inheritIO().start();
      if (keytool.waitFor() != 0) {
        throw new IOException("keytool failed");
      }
    }
    KeyStore keys = KeyStore.getInstance("JKS");
    try (FileInputStream in = new FileInputStream(KEY_STORE)) {
      keys.load(in, STORE_PASS);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, STORE_PASS);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(factory.getKeyManagers(), null, null);
    return context;
  }

  static int cents(String amount) {
    String[] parts = amount.trim().split("[,.]");
    return Integer.parseInt(parts[0]) * 100 + (parts.length > 1 ? Integer.parseInt((parts[1] + "0").substring(0, 2)) : 0);
  }

  static String amount(int cents) {
    return cents / 100 + "," + (cents % 100 < 10 ? "0" : "") + cents % 100;
  }

  /** Fields of the request: the query string, then a form body, whatever the method. */
  static Map<String, String> fields(HttpExchange ex) throws IOException {
    Map<String, String> fields = new LinkedHashMap<>();
    String query = ex.getRequestURI().getRawQuery();
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
      if (part.length() > 0) {
        int eq = part.indexOf('=');
        fields.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.ISO_8859_1),
            eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.ISO_8859_1));
      }
    }
    return fields;
  }

  synchronized void handle(HttpExchange ex) throws IOException {
    try {
      Map<String, String> fields = fields(ex);
      String host = ex.getRequestHeaders().getFirst("Host").split(":")[0];
      String path = ex.getRequestURI().getPath();
      String query = ex.getRequestURI().getRawQuery();
      String command = fields.containsKey("MfcISAPICommand") ? fields.get("MfcISAPICommand")
          : query == null ? "" : query.split("&")[0];
      String account = sessions.get(cookie(ex));
      String page;
      if (host.equals("updates.example")) {
        page = version + "\n";
      } else if (path.equals("/SignOutConfirm.html") || command.equals("SignOut")) {
        // the sign-out action ends the session of the cookie sent; the confirm page only says so
        if (command.equals("SignOut")) {
          sessions.remove(cookie(ex));
        }
        page = page(names.getProperty("pn_sign_out_confirm"), "Signed out", "<p>You are signed out.</p>");
      } else if (command.equals("SignIn")) {
        page = signInPage();
      } else if (command.equals("SignInWelcome")) {
        page = signIn(ex, fields.get(names.getProperty("userid")), fields.get(names.getProperty("pass")));
      } else if (command.equals("TimeShow")) {
        page = timePage();
      } else if (command.equals("ViewItem") && items.containsKey(fields.get("item"))) {
        page = itemPage(items.get(fields.get("item")), account);
      } else if (command.startsWith("MakeBid") && items.containsKey(fields.get("item"))) {
        page = bid(items.get(fields.get("item")), account, fields.get(names.getProperty("maxbid")),
            command.equals("MakeBidConfirm"));
      } else if (path.equals("/ws/search/SaleSearch")) {
        page = searchPage(fields.get(names.getProperty("search_query")),
            Integer.parseInt(fields.get(names.getProperty("results_per_page"))));
      } else if (path.equals("/")) {
        page = frontPage();
      } else {
        send(ex, 404, page("NotFound", "Not found", "<p>No such page.</p>"));
        return;
      }
      send(ex, 200, page);
    } catch (RuntimeException e) {
      e.printStackTrace();
      send(ex, 500, page("Error", "Error", "<p>" + e + "</p>"));
    }
  }

  static String cookie(HttpExchange ex) {
    String header = ex.getRequestHeaders().getFirst("Cookie");
    if (header != null) {
      for (String pair : header.split(";\\s*")) {
        if (pair.startsWith("session=")) {
          return pair.substring("session=".length());
        }
      }
    }
    return null;
  }

  static void send(HttpExchange ex, int status, String page) throws IOException {
    byte[] bytes = page.getBytes(StandardCharsets.ISO_8859_1);
    ex.getResponseHeaders().set("Content-Type", "text/html; charset=ISO-8859-1");
    ex.sendResponseHeaders(status, bytes.length);
    ex.getResponseBody().write(bytes);
    ex.close();
  }

  /** A page whose name the program reads from its "var pageName" line. */
  static String page(String pageName, String title, String body) {
    return "<html><head><title>" + title + "</title>\n<script>\nvar pageName = \"" + pageName
        + "\";\n</script></head><body>\n" + body + "\n</body></html>\n";
  }

  String signInPage() {
    return page(names.getProperty("pn_sign_in"), "Sign in",
        "<form name=\"SignInForm\" method=\"post\" action=\"https://" + HTTPS_HOST + "/ws/eBayISAPI.dll\" >\n"
        + "<input type=\"hidden\" name=\"MfcISAPICommand\" value=\"SignInWelcome\" >\n"
        + "User: <input type=\"text\" name=\"" + names.getProperty("userid") + "\" value=\"\" >\n"
        + "Password: <input type=\"password\" name=\"" + names.getProperty("pass") + "\" value=\"\" >\n"
        + "<input type=\"submit\" value=\"Sign in\" >\n</form>");
  }

  String signIn(HttpExchange ex, String user, String password) {
    if (user == null || password == null || !password.equals(accounts.get(user))) {
      return signInPage();
    }
    String session = UUID.randomUUID().toString();
    sessions.put(session, user);
    ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; path=/");
    return page(names.getProperty("pn_sign_in_confirm"), "Welcome", "<p>Welcome, " + user + ".</p>");
  }

  static String timePage() {
    SimpleDateFormat format = new SimpleDateFormat("E, MMM dd, yyyy kk:mm:ss z", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
    String now = format.format(new Date());
    return page("TimeShow", "Official time", "<p>Time is now: <b>" + now + "</b></p>\n"
        + "<p>eBay.com (eBay-Zeit)</B><BR><font size=\"2\">" + now + "</font></p>");
  }

  String itemPage(Item item, String viewer) {
    boolean running = System.currentTimeMillis() < item.end;
    String pageName = !running ? "ViewItemEnded"
        : item.bidder != null && item.bidder.equals(viewer) ? names.getProperty("pn_view_item_hb")
        : item.bidders.contains(viewer) ? names.getProperty("pn_view_item_ob")
        : item.bids > 0 ? names.getProperty("pn_view_item_an") : names.getProperty("pn_view_item_ans");
    SimpleDateFormat expires = new SimpleDateFormat("E, dd MMM yyyy, kk:mm:ss z", Locale.UK);
    expires.setTimeZone(TimeZone.getTimeZone("CET"));
    return page(pageName, "eBay: (" + item.id + ") - " + item.title, "<h1>" + item.title + "</h1>\n"
        + "<table><tr><td>" + (running ? "Current bid:" : "Sold for:") + "</td><td><b>" + item.symbol
        + amount(item.price) + "</b></td></tr>\n"
        + "<tr><td>History:</td><td>" + item.bids + " " + names.getProperty("bids") + "</td></tr>\n"
        + (item.bidder == null ? "" : "<tr><td>High bidder:</td><td><a href=\"http://cgi.ebay.de/ws/"
            + "eBayISAPI.dll?ViewUser&userid=" + item.bidder + "\">" + item.bidder + "</a></td></tr>\n")
        + "</table>\n"
        + (running ? "<form name=\"bid\" method=\"post\" action=\"http://offer.ebay.de/ws/eBayISAPI.dll\" >\n"
            + "<input type=\"hidden\" name=\"MfcISAPICommand\" value=\"MakeBid\" >\n"
            + "<input type=\"hidden\" name=\"item\" value=\"" + item.id + "\" >\n"
            + "Your maximum bid: <input type=\"text\" name=\"" + names.getProperty("maxbid") + "\" value=\"\" >\n"
            + "<input type=\"submit\" value=\"Bid\" >\n</form>" : "<p>This auction has ended.</p>"))
        .replace("<head>", "<head>\n<meta http-equiv=\"Expires\" content=\"" + expires.format(new Date(item.end)) + "\" >");
  }

  /** Step one reviews the bid and answers with the confirm form; step two records it. */
  String bid(Item item, String account, String maxBid, boolean confirm) {
    if (account == null) {
      return signInPage();
    }
    if (System.currentTimeMillis() >= item.end) {
      return page("BidErrorEnded", "Auction ended", "<p>This auction has ended.</p>");
    }
    int max = cents(maxBid);
    if (max <= item.price) {
      return page(names.getProperty("pn_bid_err_minbid"), "Bid too low",
          "<p>Your bid must be above " + item.symbol + amount(item.price) + ".</p>");
    }
    if (!confirm) {
      return page(names.getProperty("pn_bid_confirm"), "Review your bid",
          "<p>Your maximum bid: " + item.symbol + amount(max) + "</p>\n"
          + "<form name=\"confirm\" method=\"post\" action=\"http://offer.ebay.de/ws/eBayISAPI.dll\" >\n"
          + "<input type=\"hidden\" name=\"MfcISAPICommand\" value=\"MakeBidConfirm\" >\n"
          + "<input type=\"hidden\" name=\"item\" value=\"" + item.id + "\" >\n"
          + "<input type=\"hidden\" name=\"" + names.getProperty("maxbid") + "\" value=\"" + amount(max) + "\" >\n"
          + "<input type=\"submit\" value=\"Confirm bid\" >\n</form>");
    }
    boolean rebid = item.bidders.contains(account);
    item.bidders.add(account);
    if (account.equals(item.bidder)) {
      item.hiddenMax = Math.max(item.hiddenMax, max);
    } else {
      item.bids++;
      if (item.bidder == null || max > item.hiddenMax) {
        item.price = item.bidder == null ? item.price : Math.min(max, item.hiddenMax + STEP);
        item.bidder = account;
        item.hiddenMax = max;
      } else {
        item.price = Math.min(item.hiddenMax, max + STEP);
        return page(names.getProperty(rebid ? "pn_accept_bid_outbid_rebid" : "pn_accept_bid_outbid"),
            "Outbid", "<p>Another bidder's maximum is higher. Price: " + amount(item.price) + "</p>");
      }
    }
    return page(names.getProperty("pn_accept_bid_hb"), "High bidder",
        "<p>You are the high bidder. Price: " + amount(item.price) + "</p>");
  }

  String searchPage(String words, int perPage) {
    List<Item> found = new ArrayList<>();
    for (Item item : items.values()) {
      boolean all = true;
      for (String word : words.toLowerCase().split("[+ ]+")) {
        all &= item.title.toLowerCase().contains(word);
      }
      if (all) {
        found.add(item);
      }
    }
    StringBuilder rows = new StringBuilder();
    for (Item item : found.subList(0, Math.min(perPage, found.size()))) {
      long left = Math.max(0, item.end - System.currentTimeMillis()) / 1000;
      rows.append("<tr><td><img src=\"http://search.ebay.de/img/").append(item.id).append(".gif\" ></td>")
          .append("<td><a href=\"").append(itemUrl(item)).append("\">").append(item.title).append("</a></td>")
          .append("<td>").append(item.symbol).append("<b>").append(amount(item.price)).append("</b></td>")
          .append("<td>").append(item.bids).append("</td>")
          .append("<td>").append(left / 60).append(" ").append(names.getProperty("minutes")).append(" ")
          .append(left % 60).append(" ").append(names.getProperty("seconds")).append("</td></tr>\n");
    }
    return page(names.getProperty("pn_search"), "Search: " + words,
        "<script>\nvar " + names.getProperty("search_res_total") + " = " + found.size() + ";\nvar "
        + names.getProperty("page_absolute") + " = 1;\n</script>\n"
        + "<table class=\"results\" >\n<tr><th>Picture</th><th>Title</th><th>Price</th><th>Bids</th>"
        + "<th>Time left</th></tr>\n" + rows + "</table>");
  }

  static String itemUrl(Item item) {
    String site = item.symbol.startsWith("US") ? "ebay.com" : item.symbol.startsWith("\u00a3") ? "ebay.co.uk" : "ebay.de";
    return "http://cgi." + site + "/ws/eBayISAPI.dll?ViewItem&amp;item=" + item.id;
  }

  String frontPage() {
    StringBuilder links = new StringBuilder("<ul>\n");
    for (Item item : items.values()) {
      links.append("<li><a href=\"").append(itemUrl(item)).append("\">").append(item.title).append("</a></li>\n");
    }
    return page("Home", "Auction site stand-in", "<h1>Auction site stand-in</h1>\n" + links + "</ul>");
  }
}
