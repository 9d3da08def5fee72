/*
 * Stand-in for the Google Drive v3 REST server (https://www.googleapis.com/drive/v3/), which cannot
 * be reached here. It keeps "My Drive" in a folder of this machine: Drive folders are directories,
 * files are files (a backup lands in <folder>/CarCosts_<ms>/db/gdrive.db and .../photos/), and the
 * Drive metadata (ids, parents, MIME types, times) is kept in .drive-index.json in that folder.
 * It answers the requests the Drive Java client sends for files.create (metadata only, and with
 * content as a resumable upload), files.update (resumable upload of new content), files.list
 * (q with '<id>' in parents, name=, mimeType=, trashed=, joined by "and"; fields; spaces) and
 * files.get (metadata, alt=media). Requests without a Bearer token are refused.
 *
 * Start:  java -cp <app class path> localdrive.LocalDriveServer <port> <folder>
 * and point the app at it with -Dcarcosts.drive.url=http://127.0.0.1:<port>/
 */
package localdrive;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class LocalDriveServer {
    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    private static final String INDEX_NAME = ".drive-index.json";
    private static final String FILE_FIELDS = "kind,id,name,mimeType";
    private static final String LIST_FIELDS = "kind,incompleteSearch,files(" + FILE_FIELDS + ")";
    private static final String LITERAL = "'((?:[^'\\\\]|\\\\.)*)'";
    private static final Pattern TERM = Pattern.compile("\\s*(?:" + LITERAL + "\\s+in\\s+parents"
            + "|(name|mimeType)\\s*(!=|=)\\s*" + LITERAL + "|trashed\\s*=\\s*(true|false))\\s*");
    private static final Pattern AND = Pattern.compile("and\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final HttpServer server;
    private final File folder;
    private final Map<String, Entry> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private String rootId;

    /** One Drive file or folder; path is relative to the served folder ("" for My Drive). */
    private static class Entry {
        String id, name, mimeType, createdTime, modifiedTime, path;
        List<String> parents = new ArrayList<>();
    }

    private static class Index {
        String rootId;
        List<Entry> files;
    }

    /** A resumable upload in progress: a new file (fileId null) or new content for fileId. */
    private static class Upload {
        String fileId, fields, contentType;
        JsonObject metadata;
        File temp;
        long received;
    }

    private static class DriveError extends Exception {
        final int code;

        DriveError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private LocalDriveServer(int port, File folder) throws IOException {
        this.folder = folder.getAbsoluteFile();
        if (!this.folder.isDirectory() && !this.folder.mkdirs())
            throw new IOException("Cannot create folder " + this.folder);
        loadIndex();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Serves folder on 127.0.0.1:port (0 picks a free port) until stop() is called. */
    public static LocalDriveServer start(int port, File folder) throws IOException {
        LocalDriveServer s = new LocalDriveServer(port, folder);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: LocalDriveServer <port> <folder>");
            System.exit(2);
        }
        LocalDriveServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Drive stand-in at " + s.getRootUrl() + " keeping its files in " + s.folder);
    }

    /** The value for the app's setting carcosts.drive.url. */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /* --------------- requests ------------------------ */

    private void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (this) {
                route(ex);
            }
        } catch (DriveError e) {
            sendError(ex, e.code, e.getMessage());
        } catch (Exception e) {
            sendError(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException, DriveError {
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = override != null ? override : ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any Bearer token with at least one character after the prefix is accepted here; Drive
        // checks the OAuth token and answers 401 for one it does not know.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7)
            throw new DriveError(401, "Request is missing required authentication credential.");

        String fileId = idAfter(path, "/drive/v3/files");
        if (fileId == null)
            fileId = idAfter(path, "/download/drive/v3/files");
        String uploadId = idAfter(path, "/upload/drive/v3/files");
        if ("".equals(fileId) && method.equals("GET")) {
            // Every match comes back in one response with no nextPageToken; pageSize, pageToken,
            // orderBy and spaces are ignored. Drive pages its results instead, 100 per page by
            // default.
            sendJson(ex, 200, select(list(query.get("q")), fieldsOr(query, LIST_FIELDS)));
        } else if ("".equals(fileId) && method.equals("POST")) {
            Entry e = create(readJson(ex), null);
            sendJson(ex, 200, select(json(e), fieldsOr(query, FILE_FIELDS)));
        } else if (fileId != null && method.equals("GET")) {
            Entry e = find(fileId);
            if ("media".equals(query.get("alt")))
                sendContent(ex, e);
            else
                sendJson(ex, 200, select(json(e), fieldsOr(query, FILE_FIELDS)));
        } else if (uploadId != null && query.containsKey("upload_id") && method.equals("PUT")) {
            receiveContent(ex, query.get("upload_id"));
        } else if (uploadId != null && "resumable".equals(query.get("uploadType"))
                && (uploadId.isEmpty() ? method.equals("POST") : method.equals("PATCH"))) {
            startUpload(ex, uploadId.isEmpty() ? null : uploadId, query);
        } else {
            // Other calls that Drive supports get 404 here, such as files.delete, files.copy or a
            // PATCH of metadata alone without an upload.
            throw new DriveError(404, "Not found: " + method + " " + path);
        }
    }

    /** "" for base itself, the decoded id for base/<id>, null for any other path. */
    private static String idAfter(String path, String base) {
        if (path.equals(base))
            return "";
        if (path.startsWith(base + "/") && path.indexOf('/', base.length() + 1) < 0)
            return decode(path.substring(base.length() + 1));
        return null;
    }

    private void startUpload(HttpExchange ex, String fileId, Map<String, String> query) throws IOException, DriveError {
        Upload u = new Upload();
        if (fileId != null)
            u.fileId = find(fileId).id;
        u.metadata = readJson(ex);
        u.fields = query.get("fields");
        u.contentType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
        String id = newId();
        u.temp = new File(folder, ".upload-" + id);
        Files.write(u.temp.toPath(), new byte[0]);
        uploads.put(id, u);
        ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host")
                + ex.getRequestURI().getRawPath() + "?uploadType=resumable&upload_id=" + id);
        ex.sendResponseHeaders(200, -1);
    }

    /** One PUT of a resumable upload, Content-Range "bytes <first>-<last>/<total>" (or no bytes). */
    private void receiveContent(HttpExchange ex, String id) throws IOException, DriveError {
        Upload u = uploads.get(id);
        if (u == null)
            throw new DriveError(404, "Upload not found: " + id);
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        byte[] data = readBody(ex);
        Matcher m = RANGE.matcher(range == null ? "bytes */" + data.length : range);
        if (!m.matches())
            throw new DriveError(400, "Invalid Content-Range: " + range);
        if (m.group(1) != null) {
            long start = Long.parseLong(m.group(1));
            if (start > u.received)
                throw new DriveError(400, "Upload misses bytes " + u.received + "-" + (start - 1));
            try (RandomAccessFile raf = new RandomAccessFile(u.temp, "rw")) {
                raf.seek(start);
                raf.write(data);
                raf.setLength(start + data.length);
            }
            u.received = start + data.length;
        }
        if (!m.group(3).equals("*") && u.received >= Long.parseLong(m.group(3))) {
            uploads.remove(id);
            Entry e = u.fileId == null ? create(u.metadata, u.contentType) : files.get(u.fileId);
            // Only name and mimeType from the update's metadata are applied. The addParents and
            // removeParents query parameters, which Drive uses to move a file, are ignored.
            if (u.fileId != null) {
                if (u.metadata.has("name"))
                    e.name = u.metadata.get("name").getAsString();
                if (u.metadata.has("mimeType"))
                    e.mimeType = u.metadata.get("mimeType").getAsString();
            }
            if (FOLDER_MIME.equals(e.mimeType))
                throw new DriveError(400, "A folder cannot have content.");
            Files.move(u.temp.toPath(), fileOf(e).toPath(), StandardCopyOption.REPLACE_EXISTING);
            e.modifiedTime = now();
            saveIndex();
            sendJson(ex, 200, select(json(e), u.fields != null ? u.fields : FILE_FIELDS));
        } else {
            // 308: the client sends the next chunk, starting after the range received so far
            if (u.received > 0)
                ex.getResponseHeaders().set("Range", "bytes=0-" + (u.received - 1));
            ex.sendResponseHeaders(308, -1);
        }
    }

    /* --------------- files ------------------------ */

    private Entry find(String id) throws DriveError {
        Entry e = files.get(id.equals("root") ? rootId : id);
        if (e == null)
            throw new DriveError(404, "File not found: " + id + ".");
        return e;
    }

    private File fileOf(Entry e) {
        return e.path.isEmpty() ? folder : new File(folder, e.path);
    }

    /** Creates a file (empty) or a folder from its metadata; parents[0] defaults to My Drive. */
    private Entry create(JsonObject meta, String contentType) throws IOException, DriveError {
        Entry parent = find(rootId);
        if (meta.has("parents") && meta.getAsJsonArray("parents").size() > 0)
            parent = find(meta.getAsJsonArray("parents").get(0).getAsString());
        if (!FOLDER_MIME.equals(parent.mimeType))
            throw new DriveError(400, "The parent " + parent.id + " is not a folder.");
        Entry e = new Entry();
        e.id = newId();
        e.name = meta.has("name") ? meta.get("name").getAsString() : "Untitled";
        e.mimeType = meta.has("mimeType") ? meta.get("mimeType").getAsString()
                : contentType != null ? contentType : "application/octet-stream";
        e.parents.add(parent.id);
        // Drive allows equal names in one folder; on disk a second one gets its id in front.
        String diskName = e.name.replace('/', '_').replace('\\', '_');
        if (diskName.matches("\\.*"))
            diskName = "_" + diskName;
        File f = new File(fileOf(parent), diskName);
        if (f.exists())
            f = new File(fileOf(parent), e.id + "_" + diskName);
        if (FOLDER_MIME.equals(e.mimeType) ? !f.mkdir() : !f.createNewFile())
            throw new IOException("Cannot create " + f);
        e.path = folder.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        e.createdTime = e.modifiedTime = now();
        files.put(e.id, e);
        saveIndex();
        return e;
    }

    /** files.list: every file (not My Drive itself) that matches all terms of q. */
    private JsonObject list(String q) throws DriveError {
        List<Predicate<Entry>> terms = parseQ(q == null ? "" : q);
        JsonArray found = new JsonArray();
        for (Entry e : files.values()) {
            boolean match = !e.parents.isEmpty();
            for (Predicate<Entry> t : terms)
                match = match && t.test(e);
            if (match)
                found.add(json(e));
        }
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#fileList");
        o.addProperty("incompleteSearch", false);
        o.add("files", found);
        return o;
    }

    private List<Predicate<Entry>> parseQ(String q) throws DriveError {
        List<Predicate<Entry>> terms = new ArrayList<>();
        int pos = 0;
        // Only the listed term forms are parsed, joined by "and". Drive's query language also
        // accepts or, not, contains, parentheses and other fields such as modifiedTime, but any of
        // these gives 400 here.
        while (!q.isBlank() && pos < q.length()) {
            Matcher m = TERM.matcher(q).region(pos, q.length());
            if (!m.lookingAt())
                throw new DriveError(400, "Invalid Value: q=" + q);
            if (m.group(1) != null) {
                String parent = unescape(m.group(1));
                String parentId = parent.equals("root") ? rootId : parent;
                terms.add(e -> e.parents.contains(parentId));
            } else if (m.group(2) != null) {
                boolean isName = m.group(2).equals("name");
                boolean equal = m.group(3).equals("=");
                String value = unescape(m.group(4));
                terms.add(e -> value.equals(isName ? e.name : e.mimeType) == equal);
            } else {
                // nothing is ever trashed here
                boolean trashed = Boolean.parseBoolean(m.group(5));
                terms.add(e -> !trashed);
            }
            pos = m.end();
            if (pos < q.length()) {
                Matcher a = AND.matcher(q).region(pos, q.length());
                if (!a.lookingAt())
                    throw new DriveError(400, "Invalid Value: q=" + q);
                pos = a.end();
            }
        }
        return terms;
    }

    /**
     * Only these properties exist. Fields that Drive returns when asked for them, such as owners,
     * webViewLink or md5Checksum, are absent here even when named in fields.
     */
    private JsonObject json(Entry e) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", e.id);
        o.addProperty("name", e.name);
        o.addProperty("mimeType", e.mimeType);
        o.add("parents", gson.toJsonTree(e.parents));
        o.addProperty("createdTime", e.createdTime);
        o.addProperty("modifiedTime", e.modifiedTime);
        o.addProperty("trashed", false);
        if (!FOLDER_MIME.equals(e.mimeType))
            o.addProperty("size", String.valueOf(fileOf(e).length()));
        return o;
    }

    /** Keeps the parts of a JSON value that a Drive "fields" mask such as "files(id,name)" names. */
    private static JsonElement select(JsonElement value, String fields) {
        if (value.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement el : value.getAsJsonArray())
                out.add(select(el, fields));
            return out;
        }
        if (!value.isJsonObject() || fields.trim().equals("*"))
            return value;
        JsonObject in = value.getAsJsonObject();
        JsonObject out = new JsonObject();
        int depth = 0, start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            if (c == '(')
                depth++;
            else if (c == ')')
                depth--;
            else if (c == ',' && depth == 0) {
                String part = fields.substring(start, i).trim();
                int p = part.indexOf('(');
                String key = p < 0 ? part : part.substring(0, p).trim();
                // A key that the value lacks is dropped without error, while Drive answers 400 to
                // a fields mask that names an unknown field.
                if (in.has(key))
                    out.add(key, p < 0 ? in.get(key) : select(in.get(key), part.substring(p + 1, part.lastIndexOf(')'))));
                start = i + 1;
            }
        }
        return out;
    }

    /* --------------- index and I/O ------------------------ */

    private void loadIndex() throws IOException {
        File index = new File(folder, INDEX_NAME);
        if (index.exists()) {
            Index ix = gson.fromJson(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8), Index.class);
            rootId = ix.rootId;
            for (Entry e : ix.files)
                files.put(e.id, e);
        } else {
            Entry root = new Entry();
            root.id = rootId = newId();
            root.name = "My Drive";
            root.mimeType = FOLDER_MIME;
            root.path = "";
            root.createdTime = root.modifiedTime = now();
            files.put(root.id, root);
            saveIndex();
        }
    }

    private void saveIndex() throws IOException {
        Index ix = new Index();
        ix.rootId = rootId;
        ix.files = new ArrayList<>(files.values());
        File tmp = new File(folder, INDEX_NAME + ".tmp");
        Files.write(tmp.toPath(), gson.toJson(ix).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), new File(folder, INDEX_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static String fieldsOr(Map<String, String> query, String fields) {
        return query.containsKey("fields") ? query.get("fields") : fields;
    }

    private static String unescape(String literal) {
        return literal.replaceAll("\\\\(.)", "$1");
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0)
                    query.put(decode(pair), "");
                else
                    query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        return query;
    }

    /** The request body; the client sends JSON metadata gzip-compressed. */
    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        try (InputStream body = in) {
            return body.readAllBytes();
        }
    }

    private static JsonObject readJson(HttpExchange ex) throws IOException, DriveError {
        String body = new String(readBody(ex), StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.isBlank() || type == null || !type.startsWith("application/json"))
            return new JsonObject();
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new DriveError(400, "Invalid JSON: " + e.getMessage());
        }
    }

    private void sendContent(HttpExchange ex, Entry e) throws IOException, DriveError {
        if (FOLDER_MIME.equals(e.mimeType))
            throw new DriveError(403, "Only files with binary content can be downloaded.");
        File f = fileOf(e);
        ex.getResponseHeaders().set("Content-Type", e.mimeType);
        ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f.toPath(), out);
        }
    }

    private void sendJson(HttpExchange ex, int code, JsonElement body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The error body holds only code and message; Drive's error body also carries an errors list
     * with domain and reason entries.
     */
    private void sendError(HttpExchange ex, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", error);
        sendJson(ex, code, o);
    }
}
