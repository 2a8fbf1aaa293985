package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

/**
 * Stand-in for the app's book server (http://books.example/android/v5_0/*.ashx), which cannot be had.
 * JDK only. Run from the project root: {@code java stubs/server/BookServer.java} (binds 127.0.0.1:80),
 * or call {@link #start(int)} from a test. Every answer is computed at request time from the catalogue
 * file, stubs/server/catalogue.txt (relative to the working directory; override with the system
 * property bookserver.catalogue), whose top comment describes its format.
 *
 * JSON endpoints (all under /android/v5_0/, UTF-8, Content-Type application/json; charset=utf-8):
 *   list_json.ashx?categoryId=&page=     top-level books of a category, ten a page, page 1 first
 *   childbooks_json.ashx?bookid=         child books of a book (all in one page)
 *   search_json.ashx?keyword=[&categoryid=]  books (top-level and child) whose name holds keyword
 *   recommand_json.ashx                  books marked recommended
 *   top10_json.ashx                      the ten books with the most hits, most first
 *   content_json.ashx?bookid= | ?bookname=   page picture URLs of a book (child BookIDs for a book with children)
 *   comiclist_json.ashx?[type=]&page=    comics (of a type, or all), ten a page; page is a block index
 *                                        counting from 0: page 0 = items 1-10, page 1 = items 11-20, ...
 * Picture endpoints (solid-colour PNGs, colour derived from what the picture is):
 *   cover.ashx?bookid=ID                          book cover, 240x320
 *   pic.ashx?bookid=ID&page=N[&width=&height=&quality=]   book page N (1-based), default 480x800
 *   comicpic.ashx?id=ImageID[&cover=1]            comic image at its catalogue size, or its cover 200 wide
 * Unknown endpoint, category, book, page or comic: 404. Missing or non-numeric parameter, list page below 1,
 * comic page below 0, picture size outside 1..4096: 400. Methods other than GET/HEAD: 405. Bad catalogue: 500.
 */
public class BookServer {
    static final String BASE = "http://books.example/android/v5_0/";
    static final String PREFIX = "/android/v5_0/";
    static final int PAGE_SIZE = 10;

    public static void main(String[] args) throws IOException {
        start(80);
        System.out.println("BookServer listening on 127.0.0.1:80, catalogue " + cataloguePath());
    }

    public static HttpServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", BookServer::handle);
        server.start();
        return server;
    }

    static String cataloguePath() {
        return System.getProperty("bookserver.catalogue", "stubs/server/catalogue.txt");
    }

    // ---- catalogue ----

    record Book(String id, String name, String category, String author, int hits, int pages,
                String addTime, boolean recommended, String parent) {}
    record Comic(String id, String type, String title, int width, int height) {}

    static final class Catalogue {
        final Map<String, String> categories = new LinkedHashMap<>();
        final List<Book> books = new ArrayList<>();
        final List<Comic> comics = new ArrayList<>();

        static Catalogue load() throws IOException {
            Catalogue c = new Catalogue();
            for (String line : Files.readAllLines(Paths.get(cataloguePath()), StandardCharsets.UTF_8)) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|");
                switch (f[0]) {
                    case "C" -> c.categories.put(f[1], f[2]);
                    case "B" -> c.books.add(new Book(f[1], f[2], f[3], f[4], Integer.parseInt(f[5]),
                            Integer.parseInt(f[6]), f[7], f[8].equals("Y"), f[9].equals("-") ? null : f[9]));
                    case "M" -> c.comics.add(new Comic(f[1], f[2], f[3], Integer.parseInt(f[4]), Integer.parseInt(f[5])));
                    default -> throw new IOException("bad catalogue line: " + line);
                }
            }
            return c;
        }

        List<Book> children(Book b) {
            return books.stream().filter(x -> b.id().equals(x.parent())).collect(Collectors.toList());
        }

        boolean hasChildren(Book b) { return books.stream().anyMatch(x -> b.id().equals(x.parent())); }

        int pages(Book b) { return hasChildren(b) ? children(b).size() : b.pages(); }

        Book find(Predicate<Book> p) {
            return books.stream().filter(p).findFirst().orElseThrow(() -> new HttpError(404, "no such book"));
        }
    }

    // ---- request handling ----

    static final class HttpError extends RuntimeException {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            try {
                String method = ex.getRequestMethod();
                if (!method.equals("GET") && !method.equals("HEAD")) throw new HttpError(405, "method not allowed");
                String path = ex.getRequestURI().getPath();
                if (!path.startsWith(PREFIX)) throw new HttpError(404, "not found");
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                Catalogue c = Catalogue.load();
                String endpoint = path.substring(PREFIX.length());
                switch (endpoint) {
                    case "cover.ashx", "pic.ashx", "comicpic.ashx" -> send(ex, 200, "image/png", picture(c, endpoint, q));
                    default -> send(ex, 200, "application/json; charset=utf-8",
                            json(c, endpoint, q).getBytes(StandardCharsets.UTF_8));
                }
            } catch (HttpError e) {
                send(ex, e.status, "text/plain; charset=utf-8", (e.status + " " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain; charset=utf-8", ("500 " + e + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** Query values, percent-encoded UTF-8. */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                q.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new HttpError(400, "bad query encoding");
            }
        }
        return q;
    }

    static String need(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null || v.isEmpty()) throw new HttpError(400, "missing parameter " + key);
        return v;
    }

    static int number(Map<String, String> q, String key, Integer dflt) {
        if (dflt != null && (q.get(key) == null || q.get(key).isEmpty())) return dflt;
        try {
            return Integer.parseInt(need(q, key));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "parameter " + key + " is not a number");
        }
    }

    // ---- JSON ----

    static String json(Catalogue c, String endpoint, Map<String, String> q) {
        switch (endpoint) {
            case "list_json.ashx": {
                String cat = need(q, "categoryId");
                int page = number(q, "page", null);
                if (page < 1) throw new HttpError(400, "page counts from 1");
                if (!c.categories.containsKey(cat)) throw new HttpError(404, "no such category");
                List<Book> all = c.books.stream().filter(b -> b.parent() == null && b.category().equals(cat)).toList();
                return paged(all, (page - 1) * PAGE_SIZE, b -> book(c, b, false, true));
            }
            case "childbooks_json.ashx": {
                String id = need(q, "bookid");
                Book parent = c.find(b -> b.id().equalsIgnoreCase(id));
                return paged(c.children(parent), 0, b -> book(c, b, true, false));
            }
            case "search_json.ashx": {
                if (!q.containsKey("keyword")) throw new HttpError(400, "missing parameter keyword");
                String kw = q.get("keyword"), cat = q.getOrDefault("categoryid", "");
                List<Book> hits = c.books.stream()
                        .filter(b -> b.name().contains(kw) && (cat.isEmpty() || b.category().equals(cat))).toList();
                return paged(hits, 0, b -> book(c, b, true, true));
            }
            case "recommand_json.ashx":
                return paged(c.books.stream().filter(Book::recommended).toList(), 0, b -> book(c, b, false, true));
            case "top10_json.ashx":
                return paged(c.books.stream().sorted(Comparator.comparingInt(Book::hits).reversed()).limit(10).toList(),
                        0, b -> book(c, b, false, true));
            case "content_json.ashx": {
                String id = q.getOrDefault("bookid", ""), name = id.isEmpty() ? need(q, "bookname") : null;
                Book b = c.find(x -> id.isEmpty() ? x.name().equals(name) : x.id().equalsIgnoreCase(id));
                List<String> items = new ArrayList<>();
                if (c.hasChildren(b)) c.children(b).forEach(x -> items.add(x.id()));
                else for (int p = 1; p <= b.pages(); p++) items.add(BASE + "pic.ashx?bookid=" + b.id() + "&page=" + p);
                return "{\"BookID\":" + str(b.id()) + ",\"BookName\":" + str(b.name()) + ",\"CoverPic\":" + str(cover(b))
                        + ",\"Author\":" + str(b.author()) + ",\"items\":["
                        + items.stream().map(BookServer::str).collect(Collectors.joining(",")) + "]}";
            }
            case "comiclist_json.ashx": {
                String type = q.getOrDefault("type", "");
                int page = number(q, "page", null);
                if (page < 0) throw new HttpError(400, "page counts from 0");
                List<Comic> all = c.comics.stream().filter(m -> type.isEmpty() || m.type().equals(type)).toList();
                // Page p is the p-th block of ten counting from 0 (the app asks page 0 first, then 1, 2...).
                return paged(all, page * PAGE_SIZE, m -> "{\"ImageID\":" + str(m.id()) + ",\"Title\":" + str(m.title())
                        + ",\"Width\":" + m.width() + ",\"Height\":" + m.height()
                        + ",\"CoverPic\":" + str(BASE + "comicpic.ashx?id=" + enc(m.id()) + "&cover=1")
                        + ",\"Image\":" + str(BASE + "comicpic.ashx?id=" + enc(m.id())) + "}");
            }
            default:
                throw new HttpError(404, "no such endpoint");
        }
    }

    /** {pagecount, recordcount, items}: items are up to ten of all, starting at index 'from'. */
    static <T> String paged(List<T> all, int from, Function<T, String> item) {
        int pageCount = (all.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        List<String> items = all.stream().skip(from).limit(PAGE_SIZE).map(item).toList();
        return "{\"pagecount\":" + pageCount + ",\"recordcount\":" + all.size()
                + ",\"items\":[" + String.join(",", items) + "]}";
    }

    static String book(Catalogue c, Book b, boolean withCategory, boolean withHasChild) {
        StringBuilder s = new StringBuilder("{");
        if (withCategory) s.append("\"Category\":{\"CategoryCode\":").append(str(b.category()))
                .append(",\"CategoryName\":").append(str(c.categories.getOrDefault(b.category(), b.category()))).append("},");
        s.append("\"BookID\":").append(str(b.id())).append(",\"BookName\":").append(str(b.name()))
                .append(",\"CoverPic\":").append(str(cover(b)));
        if (withHasChild) s.append(",\"HasChildBook\":").append(c.hasChildren(b));
        return s.append(",\"Hits\":").append(b.hits()).append(",\"Pages\":").append(c.pages(b))
                .append(",\"AddTime\":").append(str(b.addTime())).append("}").toString();
    }

    static String cover(Book b) { return BASE + "cover.ashx?bookid=" + b.id(); }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static String str(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                default -> {
                    if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
                    else out.append(ch);
                }
            }
        }
        return out.append('"').toString();
    }

    // ---- pictures ----

    static byte[] picture(Catalogue c, String endpoint, Map<String, String> q) throws IOException {
        String key;
        int w, h;
        switch (endpoint) {
            case "cover.ashx" -> {
                String id = need(q, "bookid");
                Book b = c.find(x -> x.id().equalsIgnoreCase(id));
                key = "cover:" + b.id(); w = 240; h = 320;
            }
            case "pic.ashx" -> {
                String id = need(q, "bookid");
                int page = number(q, "page", null);
                w = number(q, "width", 480);
                h = number(q, "height", 800);
                Book b = c.find(x -> x.id().equalsIgnoreCase(id));
                if (c.hasChildren(b) || page < 1 || page > b.pages()) throw new HttpError(404, "no such page");
                key = "page:" + b.id() + ":" + page;
            }
            default -> {
                String id = need(q, "id");
                Comic m = c.comics.stream().filter(x -> x.id().equals(id)).findFirst()
                        .orElseThrow(() -> new HttpError(404, "no such comic"));
                boolean isCover = "1".equals(q.get("cover"));
                w = isCover ? 200 : m.width();
                h = isCover ? Math.max(1, m.height() * 200 / m.width()) : m.height();
                key = (isCover ? "comiccover:" : "comic:") + m.id();
            }
        }
        if (w < 1 || h < 1 || w > 4096 || h > 4096) throw new HttpError(400, "width/height out of range");
        return png(w, h, colour(key));
    }

    /** A colour spread over the hue circle by a hash of what the picture shows. */
    static Color colour(String key) {
        int hash = key.hashCode() * 0x9E3779B1;
        float hue = (hash >>> 8) / (float) (1 << 24);
        return Color.getHSBColor(hue, 0.55f + (hash & 0x3F) / 256f, 0.85f);
    }

    static byte[] png(int w, int h, Color colour) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
