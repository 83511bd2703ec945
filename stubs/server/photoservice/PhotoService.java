/*
 * Stand-in for the photo-hosting service's Atom API and for its OAuth sign-in page, neither of
 * which can be reached here. A small working server on 127.0.0.1 over a data folder: one folder
 * per account, one subfolder per album, image files as photos; a file named ".protected" in an
 * album folder makes that album protected. Uploads are written into the album's folder; the
 * title, access and flags that a PUT sets are kept in memory while the server runs. The sign-in
 * page is a stand-in too: it asks for no password and issues a token for the account at once.
 *
 * Run alone: java stubs/server/photoservice/PhotoService.java DATA_FOLDER [PORT]
 */
package photoservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class PhotoService {
    /** Where the sign-in page sends the browser back: the app's VIEW filter. */
    public static final String REDIRECT = "yandexphotos://auth";
    private static final String NS = "xmlns=\"http://www.w3.org/2005/Atom\" xmlns:app=\"http://www.w3.org/2007/app\" xmlns:f=\"yandex:fotki\"";
    private static final String[] LABELS = { "XXS", "XS", "S", "M", "L", "XL" };
    private static final int[] BOXES = { 75, 100, 150, 300, 500, 800 };
    private static final int PAGE = 100;

    /** Title, access and flags of one photo. */
    private static final class Meta {
        String title;
        String access = "public";
        boolean hideOriginal;
        boolean disableComments;
    }

    /** Pause after each 8 KB of an image served or an upload read, so a try can cancel mid-transfer. */
    public volatile int slowMillis;

    private final File root;
    private final HttpServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Meta> metas = new ConcurrentHashMap<>();
    private final Map<String, byte[]> scaled = new ConcurrentHashMap<>();

    public PhotoService(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PhotoService service = new PhotoService(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Photo service stand-in: " + service.usersUrl() + "  sign-in: " + service.base() + "authorize");
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The users address that the app's setting yandexphotos.api takes. */
    public String usersUrl() {
        return base() + "api/users/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            List<String> p = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    p.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
                }
            }
            String method = ex.getRequestMethod();
            int n = p.size();
            if (n == 1 && p.get(0).equals("authorize")) {
                authorize(ex);
            } else if (n >= 3 && p.get(0).equals("api") && p.get(1).equals("users")) {
                File account = new File(root, p.get(2));
                if (!account.isDirectory()) {
                    send(ex, 404, "text/plain", "No such user");
                } else if (n == 3) {
                    send(ex, 200, "application/atomsvc+xml", serviceDocument(p.get(2)));
                } else if (n == 4 && p.get(3).equals("albums")) {
                    send(ex, 200, "application/atom+xml", albumFeed(p.get(2)));
                } else if (n == 6 && p.get(3).equals("album") && p.get(5).equals("photos") && new File(account, p.get(4)).isDirectory()) {
                    File album = new File(account, p.get(4));
                    if (method.equals("POST")) {
                        if (authorized(ex, p.get(2))) {
                            // Answers 201 with the new entry but no Location header, where an Atom
                            // Publishing Protocol server must give the new member's address in
                            // Location.
                            send(ex, 201, "application/atom+xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + photoEntry(p.get(2), album, upload(ex, album), true));
                        }
                    } else if (!new File(album, ".protected").exists() || authorized(ex, p.get(2))) {
                        send(ex, 200, "application/atom+xml", photoFeed(ex, p.get(2), album));
                    }
                } else if (n == 6 && p.get(3).equals("photo") && new File(account, p.get(4) + "/" + p.get(5)).isFile()) {
                    File photo = new File(account, p.get(4) + "/" + p.get(5));
                    if (method.equals("PUT") && authorized(ex, p.get(2))) {
                        update(ex, photo);
                    }
                    if (method.equals("GET") || method.equals("PUT") && ex.getResponseCode() == -1) {
                        send(ex, 200, "application/atom+xml", photoEntry(p.get(2), photo.getParentFile(), photo, true));
                    }
                } else {
                    send(ex, 404, "text/plain", "Not found");
                }
            } else if (n == 5 && p.get(0).equals("img") && new File(root, p.get(1) + "/" + p.get(2) + "/" + p.get(3)).isFile()) {
                File photo = new File(root, p.get(1) + "/" + p.get(2) + "/" + p.get(3));
                byte[] bytes = p.get(4).equals("orig") ? Files.readAllBytes(photo.toPath()) : variant(photo, p.get(4));
                if (bytes == null) {
                    send(ex, 404, "text/plain", "Not found");
                } else {
                    ex.getResponseHeaders().set("Content-Type", mimeType(photo));
                    ex.sendResponseHeaders(200, bytes.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        for (int off = 0; off < bytes.length; off += 8192) {
                            out.write(bytes, off, Math.min(8192, bytes.length - off));
                            out.flush();
                            pause();
                        }
                    }
                }
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // The sign-in page: issues a token for the account named by state and redirects to the app.
    private void authorize(HttpExchange ex) throws IOException {
        // Reads only state from the query, takes it as the account name and always redirects to
        // the fixed REDIRECT. An OAuth 2.0 authorization endpoint instead rejects a request
        // without client_id or response_type, treats state as an opaque value it only echoes back,
        // and puts token_type beside access_token in the fragment, which this redirect leaves out.
        String state = null;
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith("state=")) {
                state = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
            }
        }
        if (state == null || !new File(root, state).isDirectory()) {
            send(ex, 404, "text/plain", "No such user");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, state);
        ex.getResponseHeaders().set("Location", REDIRECT + "#access_token=" + token + "&state=" + enc(state));
        send(ex, 302, "text/plain", "");
    }

    // No token: 401 Access denied; a token never issued here: 401 expired_token; another's: 403.
    private boolean authorized(HttpExchange ex, String owner) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("OAuth ") ? header.substring(6).trim() : "";
        String holder = tokens.get(token);
        if (token.isEmpty()) {
            // These 401 answers carry no WWW-Authenticate header, which HTTP requires with every
            // 401 response.
            send(ex, 401, "text/plain", "Access denied: no OAuth token");
        } else if (holder == null) {
            send(ex, 401, "text/plain", "expired_token");
        } else if (!holder.equals(owner)) {
            send(ex, 403, "text/plain", "Access denied");
        }
        return holder != null && holder.equals(owner);
    }

    private String serviceDocument(String account) {
        String users = usersUrl() + enc(account) + "/";
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<app:service xmlns:app=\"http://www.w3.org/2007/app\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\n<app:workspace>\n"
                + "<app:collection id=\"album-list\" href=\"" + users + "albums/\"/>\n"
                + "<app:collection id=\"photo-list\" href=\"" + users + "photos/\"/>\n"
                + "<app:collection id=\"tag-list\" href=\"" + users + "tags/\"/>\n"
                + "</app:workspace>\n</app:service>\n";
    }

    private String albumFeed(String account) {
        // The feed carries no id or updated element, though Atom requires exactly one of each in
        // every feed. The album entries below also lack updated, which Atom requires in each
        // entry.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed " + NS + ">\n<title>" + esc(account) + "</title>\n");
        for (File album : list(new File(root, account), true)) {
            String url = usersUrl() + enc(account) + "/album/" + enc(album.getName()) + "/";
            String date = date(album);
            xml.append("<entry>\n<id>urn:stand-in:album:").append(esc(account + ":" + album.getName())).append("</id>\n")
                    .append("<author><name>").append(esc(account)).append("</name></author>\n")
                    .append("<title>").append(esc(album.getName())).append("</title>\n")
                    .append(link(url, "self")).append(link(url, "edit")).append(link(url + "photos/", "photos"))
                    .append(link(url + "ymapsml/", "ymapsml")).append(link(base() + "web/" + enc(account) + "/album/" + enc(album.getName()) + "/", "alternate"))
                    .append("<published>").append(date).append("</published>\n<app:edited>").append(date).append("</app:edited>\n")
                    .append("<f:protected value=\"").append(new File(album, ".protected").exists()).append("\"/>\n")
                    .append("<f:image-count value=\"").append(list(album, false).size()).append("\"/>\n</entry>\n");
        }
        return xml.append("</feed>\n").toString();
    }

    private String photoFeed(HttpExchange ex, String account, File album) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        int page = query != null && query.startsWith("page=") ? Integer.parseInt(query.substring(5)) : 1;
        List<File> photos = list(album, false);
        String url = usersUrl() + enc(account) + "/album/" + enc(album.getName()) + "/photos/";
        // As with the album feed, this feed has no id or updated element, both of which Atom
        // requires in a feed.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed " + NS + ">\n<title>" + esc(album.getName()) + "</title>\n")
                .append(link(url + "?page=" + page, "self"))
                .append("<f:image-count value=\"").append(photos.size()).append("\"/>\n");
        if (photos.size() > page * PAGE) {
            xml.append(link(url + "?page=" + (page + 1), "next"));
        }
        for (int i = (page - 1) * PAGE; i < Math.min(photos.size(), page * PAGE); i++) {
            xml.append(photoEntry(account, album, photos.get(i), false));
        }
        return xml.append("</feed>\n").toString();
    }

    private String photoEntry(String account, File album, File photo, boolean standalone) throws IOException {
        Meta meta = meta(photo);
        String path = enc(account) + "/" + enc(album.getName()) + "/" + enc(photo.getName()) + "/";
        String edit = usersUrl() + enc(account) + "/photo/" + enc(album.getName()) + "/" + enc(photo.getName()) + "/";
        String date = date(photo);
        StringBuilder xml = new StringBuilder(standalone ? "<entry " + NS + ">\n" : "<entry>\n")
                .append("<id>urn:stand-in:photo:").append(esc(account + ":" + album.getName() + ":" + photo.getName())).append("</id>\n")
                .append("<author><name>").append(esc(account)).append("</name></author>\n")
                .append("<title>").append(esc(meta.title)).append("</title>\n")
                .append(link(edit, "self")).append(link(edit, "edit")).append(link(base() + "img/" + path + "orig", "edit-media"))
                .append(link(base() + "web/" + path, "alternate"))
                .append("<published>").append(date).append("</published>\n<app:edited>").append(date)
                .append("</app:edited>\n<updated>").append(date).append("</updated>\n")
                .append("<f:access value=\"").append(meta.access).append("\"/>\n<f:xxx value=\"false\"/>\n")
                .append("<f:hide_original value=\"").append(meta.hideOriginal).append("\"/>\n")
                .append("<f:disable_comments value=\"").append(meta.disableComments).append("\"/>\n");
        BufferedImage image = ImageIO.read(photo);
        int width = image.getWidth();
        int height = image.getHeight();
        for (int i = 0; i < BOXES.length; i++) {
            int[] size = fit(width, height, BOXES[i]);
            if (size != null) {
                xml.append(img(size[0], size[1], base() + "img/" + path + LABELS[i], LABELS[i], variant(photo, LABELS[i]).length));
            }
        }
        xml.append(img(width, height, base() + "img/" + path + "orig", "orig", photo.length()));
        return xml.append("<content src=\"").append(base()).append("img/").append(path).append("orig\" type=\"").append(mimeType(photo))
                .append("\"/>\n</entry>\n").toString();
    }

    // POST: stores the body in the album under the Slug, typed by the image's own signature.
    private File upload(HttpExchange ex, File album) throws IOException {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int read; (read = ex.getRequestBody().read(chunk)) != -1; pause()) {
            received.write(chunk, 0, read);
        }
        byte[] body = received.toByteArray();
        String slug = ex.getRequestHeaders().getFirst("Slug");
        String title = slug == null || slug.isBlank() ? "photo" : slug.trim();
        String ext = body.length > 3 && body[0] == (byte) 0x89 && body[1] == 'P' ? ".png" : body.length > 3 && body[0] == 'G' && body[1] == 'I' ? ".gif" : ".jpg";
        String name = title.replaceAll("[^A-Za-z0-9._ -]", "_");
        if (name.toLowerCase().endsWith(ext)) {
            name = name.substring(0, name.length() - ext.length());
        }
        File file = new File(album, name + ext);
        for (int i = 1; file.exists(); i++) {
            file = new File(album, name + "_" + i + ext);
        }
        Files.write(file.toPath(), body);
        meta(file).title = title;
        return file;
    }

    // PUT: applies title, access and the two flags of the entry sent.
    private void update(HttpExchange ex, File photo) throws Exception {
        Element entry = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes())).getDocumentElement();
        Meta meta = meta(photo);
        String title = text(entry, "title", null);
        if (title != null && !title.isEmpty()) {
            meta.title = title;
        }
        String access = text(entry, "f:access", "value");
        if (Arrays.asList("public", "friends", "private").contains(access)) {
            meta.access = access;
        }
        meta.hideOriginal = "true".equals(text(entry, "f:hide_original", "value"));
        meta.disableComments = "true".equals(text(entry, "f:disable_comments", "value"));
    }

    private void pause() {
        try {
            Thread.sleep(slowMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String text(Element entry, String tag, String attribute) {
        NodeList nodes = entry.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return null;
        }
        Element element = (Element) nodes.item(0);
        return attribute == null ? element.getTextContent() : element.getAttribute(attribute);
    }

    private Meta meta(File photo) {
        return metas.computeIfAbsent(photo.getAbsolutePath(), k -> {
            Meta meta = new Meta();
            String name = photo.getName();
            meta.title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
            return meta;
        });
    }

    // The image scaled to fit the variant's box, in the original's format.
    private byte[] variant(File photo, String label) throws IOException {
        int index = Arrays.asList(LABELS).indexOf(label);
        if (index < 0) {
            return null;
        }
        String key = photo.getAbsolutePath() + ":" + photo.lastModified() + ":" + label;
        byte[] cached = scaled.get(key);
        if (cached != null) {
            return cached;
        }
        BufferedImage source = ImageIO.read(photo);
        int[] size = fit(source.getWidth(), source.getHeight(), BOXES[index]);
        if (size == null) {
            return null;
        }
        boolean png = photo.getName().toLowerCase().endsWith(".png");
        BufferedImage target = new BufferedImage(size[0], size[1], png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = target.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, size[0], size[1], null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(target, png ? "png" : "jpg", out);
        scaled.put(key, out.toByteArray());
        return out.toByteArray();
    }

    // Width and height scaled to fit a square box, or null when the image already fits it.
    private static int[] fit(int width, int height, int box) {
        int longest = Math.max(width, height);
        return longest <= box ? null : new int[] { Math.max(1, width * box / longest), Math.max(1, height * box / longest) };
    }

    private static List<File> list(File folder, boolean folders) {
        List<File> result = new ArrayList<>();
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String name = f.getName().toLowerCase();
            if (!name.startsWith(".") && (folders ? f.isDirectory() : f.isFile() && name.matches(".*\\.(jpe?g|png|gif)"))) {
                result.add(f);
            }
        }
        result.sort((a, b) -> a.getName().compareTo(b.getName()));
        return result;
    }

    private static String mimeType(File photo) {
        String name = photo.getName().toLowerCase();
        return name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
    }

    private static String img(int width, int height, String href, String label, long bytes) {
        return "<f:img width=\"" + width + "\" height=\"" + height + "\" href=\"" + esc(href) + "\" size=\"" + label + "\" bytesize=\"" + bytes + "\"/>\n";
    }

    private static String link(String href, String rel) {
        return "<link href=\"" + esc(href) + "\" rel=\"" + rel + "\"/>\n";
    }

    private static String date(File f) {
        return Instant.ofEpochMilli(f.lastModified()).toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
