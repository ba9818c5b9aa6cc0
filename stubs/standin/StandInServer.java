// Stand-in for the Google Drive v2, Gmail v1 and Dropbox v1 servers, which can't be had here: a
// small HTTPS server on this machine that answers the requests this add-on's clients send, from
// what it keeps in a folder (drive/: each file's metadata and content; gmail/<account>/: each sent
// message; dropbox/: the app folder's files). The clients reach it by JVM settings alone: a hosts
// file that points the servers' names at 127.0.0.1 and a trust store holding its certificate.
package standin;

import com.google.api.client.util.DateTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every request passes through handle, which reads and un-gzips the body and then routes paths
 * under /1/ to dropbox and all others to google. Both check the caller against sTokens, which the
 * sign-in stubs fill through grant and revoke, so a token works only while granted. A resumable
 * Drive upload lives in mUploads between its start request and its last chunk. Files and metadata
 * persist in the data folder across requests.
 */
public class StandInServer {
    /** Tokens the servers accept, each with the account it belongs to; the sign-in stand-ins grant them. */
    private static final Map<String, String> sTokens = new ConcurrentHashMap<String, String>();

    private static final Pattern QUERY_TERM = Pattern.compile(
            "(\\w+)\\s*(=|<|contains)\\s*'((?:[^'\\\\]|\\\\.)*)'|'([^']*)'\\s+in\\s+parents|trashed\\s*=\\s*(true|false)");
    private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
    private static final Pattern OAUTH_SIGNATURE = Pattern.compile("oauth_signature=\"[^&\"]*&([^\"]*)\"");

    private final File mDriveFolder;
    private final File mGmailFolder;
    private final File mDropboxFolder;
    private final Map<String, Upload> mUploads = new ConcurrentHashMap<String, Upload>();

    public static void grant(String token, String account) {
        sTokens.put(token, account);
    }

    public static void revoke(String token) {
        sTokens.remove(token);
    }

    public StandInServer(File dataFolder) {
        mDriveFolder = new File(dataFolder, "drive");
        mGmailFolder = new File(dataFolder, "gmail");
        mDropboxFolder = new File(dataFolder, "dropbox");
        mDriveFolder.mkdirs();
        mDropboxFolder.mkdirs();
    }

    /** Listens on 127.0.0.1:443 with the key in the PKCS12 key store. */
    public void start(File keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        // The JDK's own TLS, set up at once: Robolectric later puts Conscrypt first, which SunJSSE
        // can no longer start under.
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        ssl.createSSLEngine();

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body;
            try {
                body = exchange.getRequestBody().readAllBytes();
            }
            catch (IOException ex) {
                // an aborted upload
                exchange.close();
                return;
            }
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }

            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (path.startsWith("/1/")) {
                dropbox(exchange, path, query, body, authorization);
            }
            else {
                google(exchange, path, query, body, authorization);
            }
        }
        catch (Exception ex) {
            reply(exchange, 500, "{\"error\":{\"code\":500,\"message\":\"" + ex + "\"}}");
        }
    }

    private void google(HttpExchange exchange, String path, Map<String, String> query, byte[] body,
            String authorization) throws IOException {
        // Any granted token is accepted for any request, whatever scope it was issued for, whereas
        // Google's servers reject a token lacking the needed scope.
        String account = authorization == null ? null : sTokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (account == null) {
            reply(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\",\"errors\":"
                    + "[{\"domain\":\"global\",\"reason\":\"authError\",\"message\":\"Invalid Credentials\"}]}}");
            return;
        }

        String method = exchange.getRequestMethod();
        String[] segments = path.split("/");
        String json = body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8);

        if (path.equals("/gmail/v1/users/me/messages/send")) {
            String id = UUID.randomUUID().toString();
            File folder = new File(mGmailFolder, account);
            folder.mkdirs();
            String raw = JsonParser.parseString(json).getAsJsonObject().get("raw").getAsString();
            Files.write(new File(folder, id + ".eml").toPath(), Base64.getUrlDecoder().decode(raw));
            reply(exchange, 200, "{\"id\":\"" + id + "\",\"threadId\":\"" + id + "\",\"labelIds\":[\"SENT\"]}");
        }
        else if (query.containsKey("upload_id")) {
            // a resumable upload's data, in one or more chunks
            Upload upload = mUploads.get(query.get("upload_id"));
            upload.data.write(body);
            String total = exchange.getRequestHeaders().getFirst("Content-Range").replaceFirst(".*/", "");
            if (total.equals("*") || upload.data.size() < Long.parseLong(total)) {
                exchange.getResponseHeaders().add("Range", "bytes=0-" + (upload.data.size() - 1));
                reply(exchange, 308, "");
            }
            else {
                mUploads.remove(query.get("upload_id"));
                reply(exchange, 200, saveDriveFile(upload.fileId, upload.metadata, upload.data.toByteArray()).toString());
            }
        }
        else if (path.startsWith("/upload/drive/v2/files")) {
            // the start of a resumable insert (POST) or update (PUT /files/{id})
            Upload upload = new Upload();
            upload.fileId = method.equals("PUT") ? segments[5] : null;
            upload.metadata = JsonParser.parseString(json).getAsJsonObject();
            String uploadId = UUID.randomUUID().toString();
            mUploads.put(uploadId, upload);
            exchange.getResponseHeaders().add("Location",
                    "https://www.googleapis.com" + path + "?uploadType=resumable&upload_id=" + uploadId);
            reply(exchange, 200, "");
        }
        else if (path.equals("/drive/v2/files") && method.equals("GET")) {
            JsonArray items = new JsonArray();
            int maxResults = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : Integer.MAX_VALUE;
            for (File metadata : mDriveFolder.listFiles((dir, name) -> name.endsWith(".json"))) {
                JsonObject file = readJson(metadata);
                // Results past maxResults are dropped with no nextPageToken, unlike Drive v2,
                // which pages through the rest.
                if (items.size() < maxResults && matches(file, query.getOrDefault("q", ""))) {
                    items.add(file);
                }
            }
            reply(exchange, 200, "{\"kind\":\"drive#fileList\",\"items\":" + items + "}");
        }
        else if (path.equals("/drive/v2/files") && method.equals("POST")) {
            reply(exchange, 200, saveDriveFile(null, JsonParser.parseString(json).getAsJsonObject(), new byte[0]).toString());
        }
        else if (segments.length == 6 && segments[5].equals("trash")) {
            File metadata = new File(mDriveFolder, segments[4] + ".json");
            JsonObject file = readJson(metadata);
            file.getAsJsonObject("labels").addProperty("trashed", true);
            Files.write(metadata.toPath(), file.toString().getBytes(StandardCharsets.UTF_8));
            reply(exchange, 200, file.toString());
        }
        else if (segments.length == 5 && method.equals("DELETE")) {
            // Always answers 204, even for an unknown id, where Drive answers 404.
            new File(mDriveFolder, segments[4] + ".json").delete();
            new File(mDriveFolder, segments[4]).delete();
            reply(exchange, 204, "");
        }
        else {
            reply(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
        }
    }

    /** Inserts (fileId null) or updates a Drive file; a modifiedDate in the metadata is kept. */
    private JsonObject saveDriveFile(String fileId, JsonObject metadata, byte[] content) throws IOException {
        JsonObject file;
        if (fileId == null) {
            fileId = UUID.randomUUID().toString();
            file = new JsonObject();
            file.addProperty("kind", "drive#file");
            file.addProperty("id", fileId);
            file.add("labels", JsonParser.parseString("{\"trashed\":false}"));
        }
        else {
            file = readJson(new File(mDriveFolder, fileId + ".json"));
        }

        // A modifiedDate sent in the metadata overwrites the current time, whereas Drive v2 keeps
        // it only when setModifiedDate is true.
        file.addProperty("modifiedDate", new DateTime(System.currentTimeMillis()).toStringRfc3339());
        for (Map.Entry<String, JsonElement> entry : metadata.entrySet()) {
            file.add(entry.getKey(), entry.getValue());
        }
        if (!file.has("parents") || file.getAsJsonArray("parents").size() == 0) {
            file.add("parents", JsonParser.parseString("[{\"id\":\"root\"}]"));
        }
        file.addProperty("fileSize", String.valueOf(content.length));

        Files.write(new File(mDriveFolder, fileId).toPath(), content);
        Files.write(new File(mDriveFolder, fileId + ".json").toPath(), file.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The query terms DriveHelper writes, all joined by AND. */
    private static boolean matches(JsonObject file, String q) {
        Matcher term = QUERY_TERM.matcher(q);
        while (term.find()) {
            boolean match;
            if (term.group(4) != null) {
                match = false;
                for (JsonElement parent : file.getAsJsonArray("parents")) {
                    match |= parent.getAsJsonObject().get("id").getAsString().equals(term.group(4));
                }
            }
            else if (term.group(5) != null) {
                match = file.getAsJsonObject("labels").get("trashed").getAsBoolean() == Boolean.parseBoolean(term.group(5));
            }
            else {
                String value = term.group(3).replace("\\'", "'");
                String field = file.has(term.group(1)) ? file.get(term.group(1)).getAsString() : "";
                if (term.group(2).equals("contains")) {
                    match = field.contains(value);
                }
                else if (term.group(2).equals("<")) {
                    match = DateTime.parseRfc3339(field).getValue() < DateTime.parseRfc3339(value).getValue();
                }
                else {
                    match = field.equals(value);
                }
            }

            if (!match) {
                return false;
            }
        }
        return true;
    }

    private void dropbox(HttpExchange exchange, String path, Map<String, String> query, byte[] body,
            String authorization) throws IOException {
        Matcher token = OAUTH_TOKEN.matcher(authorization == null ? "" : authorization);
        Matcher signature = OAUTH_SIGNATURE.matcher(authorization == null ? "" : authorization);
        // Only the token and the token secret in the PLAINTEXT signature are checked, while
        // Dropbox also checks the app key and secret.
        String account = token.find() && signature.find() ? sTokens.get(token.group(1) + "&" + signature.group(1)) : null;
        if (account == null) {
            reply(exchange, 401, "{\"error\":\"Unauthorized\"}");
            return;
        }

        if (path.equals("/1/account/info")) {
            JsonObject info = new JsonObject();
            info.addProperty("display_name", account);
            info.addProperty("country", "");
            info.add("quota_info", new JsonObject());
            reply(exchange, 200, info.toString());
        }
        else if (path.startsWith("/1/files_put/sandbox/")) {
            File file = new File(mDropboxFolder, path.substring("/1/files_put/sandbox/".length()));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), body);
            reply(exchange, 200, dropboxEntry(file).toString());
        }
        else if (path.startsWith("/1/metadata/sandbox")) {
            File file = new File(mDropboxFolder, path.substring("/1/metadata/sandbox".length()));
            if (!file.exists()) {
                reply(exchange, 404, "{\"error\":\"Path not found\"}");
                return;
            }
            JsonObject entry = dropboxEntry(file);
            if (file.isDirectory() && "true".equals(query.get("list"))) {
                JsonArray contents = new JsonArray();
                for (File child : file.listFiles()) {
                    contents.add(dropboxEntry(child));
                }
                entry.add("contents", contents);
            }
            reply(exchange, 200, entry.toString());
        }
        else if (path.equals("/1/fileops/delete")) {
            File file = new File(mDropboxFolder, parseForm(new String(body, StandardCharsets.UTF_8)).get("path"));
            // File.delete fails on a folder that still holds files, so this answers 404, whereas
            // Dropbox deletes a folder together with its contents.
            if (!file.delete()) {
                reply(exchange, 404, "{\"error\":\"Path not found\"}");
                return;
            }
            reply(exchange, 200, "{}");
        }
        else {
            reply(exchange, 404, "{\"error\":\"Not Found\"}");
        }
    }

    private JsonObject dropboxEntry(File file) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        JsonObject entry = new JsonObject();
        entry.addProperty("path", "/" + mDropboxFolder.toPath().relativize(file.toPath()).toString().replace('\\', '/'));
        entry.addProperty("modified", format.format(new Date(file.lastModified())));
        entry.addProperty("rev", Long.toHexString(file.lastModified()));
        entry.addProperty("size", file.length() + " bytes");
        entry.addProperty("bytes", file.isDirectory() ? 0 : file.length());
        entry.addProperty("is_dir", file.isDirectory());
        entry.addProperty("is_deleted", false);
        entry.addProperty("root", "app_folder");
        return entry;
    }

    private static JsonObject readJson(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                values.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class Upload {
        String fileId;
        JsonObject metadata;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }
}
