/*
 * Requests on any path go through handle, which passes the Content-Type and raw body to answer and
 * always replies with HTTP 200 and JSON, turning any JSONException into status_value 0. answer
 * takes the JSON from the data part of a multipart body, or the whole body otherwise, then acts on
 * _mob_command. insert and answer both synchronize on the same object, so comments and files grow
 * together and keep matching indexes.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, which can't be had here: a small in-memory HTTP server on this
 * machine for the two commands that the app posts. CommentsGetKastComments pages a kast's comments
 * newest first; CommentsInsertKastComments stores a comment and its uploaded file, if any. An
 * unknown command or a missing kastid gets status_value 0. Start it with
 * mvn -q test-compile exec:java -Dexec.mainClass=server.StubServer -Dexec.classpathScope=test -Dexec.args=8080
 */
public class StubServer implements HttpHandler {

    /** Every stored comment in the order of arrival, and the file of each (null for none). */
    public final List<JSONObject> comments = new ArrayList<>();
    public final List<byte[]> files = new ArrayList<>();
    public int requests = 0;
    final HttpServer server;

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new StubServer(Integer.parseInt(args[0]));
        System.out.println("Stub server on http://localhost:" + args[0] + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void insert(JSONObject param, String fileName, byte[] file) throws JSONException {
        comments.add(new JSONObject().put("commentid", comments.size() + 1).put("kastid", param.getLong("kastid"))
                .put("commentedby", param.opt("commentedby")).put("commenttype", param.optInt("commenttype"))
                .put("commentcontent", param.optString("commentcontent")).put("filename", fileName));
        files.add(file);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try {
            answer = answer(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes()).toString().getBytes(UTF_8);
        } catch (JSONException e) {
            answer = "{\"status_value\":0}".getBytes(UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    synchronized JSONObject answer(String type, byte[] body) throws JSONException {
        requests++;
        String json = new String(body, UTF_8), fileName = "";
        byte[] file = null;
        if (type != null && type.startsWith("multipart/form-data")) {
            // Each part: headers, a blank line, the content and CRLF before the next boundary.
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String headers = part.substring(0, split);
                byte[] content = part.substring(split + 4, part.length() - 2).getBytes(ISO_8859_1);
                if (headers.contains("name=\"file\"")) {
                    file = content;
                    fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                } else if (headers.contains("name=\"data\"")) {
                    json = new String(content, UTF_8);
                }
            }
        }
        JSONObject request = new JSONObject(json), param = request.optJSONObject("MobParam");
        JSONObject answer = new JSONObject().put("status_value", 0);
        if (param == null || !param.has("kastid")) return answer;
        if (request.optString("_mob_command").equals("CommentsInsertKastComments")) {
            insert(param, fileName, file);
            return answer.put("status_value", 1);
        }
        if (!request.optString("_mob_command").equals("CommentsGetKastComments")) return answer;
        List<JSONObject> ofKast = new ArrayList<>();
        for (int i = comments.size() - 1; i >= 0; i--) {
            if (comments.get(i).getLong("kastid") == param.getLong("kastid")) ofKast.add(comments.get(i));
        }
        int pageSize = param.optInt("pagesize", 10), from = param.optInt("pageno") * pageSize;
        JSONArray data = new JSONArray();
        for (int i = from; i < Math.min(ofKast.size(), from + pageSize); i++) data.put(ofKast.get(i));
        return answer.put("status_value", 1).put("totalRecords", ofKast.size()).put("data", data);
    }
}
