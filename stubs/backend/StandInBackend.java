// Stand-in for the SDK's backend, which is not part of this repository: a small HTTP server that answers every /sdk endpoint
// the SDK calls from its own data file (campaigns.json) and the requests, stores what is PUT to the upload URLs it
// hands out, serves the media files the data file names, answers the paths its "brokenAnswers" names with a status and a
// body that is not JSON, and prints one line per request.
// Start: mvn -q test-compile exec:java  (port 8080, or -Dexec.args=PORT)
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInBackend {
    public static class Request {
        public final String method, path, query;
        public final Map<String, List<String>> headers;
        public final JsonElement body;

        Request(String method, String path, String query, Map<String, List<String>> headers, JsonElement body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue().get(0);
            }
            return null;
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final JsonObject data;
    private final Path dir;
    private HttpServer server;
    private String base;

    public StandInBackend(Path dataFile) throws IOException {
        dir = Path.of("stubs/backend").toAbsolutePath(); // media files: stubs/backend/media, whatever the data file
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String url = new StandInBackend(Path.of("stubs/backend/campaigns.json")).start(port);
        System.out.println("stand-in backend on " + url);
    }

    /** Starts on 127.0.0.1 (port 0: any free port); returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (IOException | RuntimeException | Error e) {
                e.printStackTrace();
                throw e;
            }
        });
        server.start();
        return base;
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    /** The JSON bodies received on a path, in order. */
    public List<JsonObject> bodies(String path) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (requests) {
            for (Request r : requests) {
                if (r.path.equals(path) && r.body.isJsonObject()) out.add(r.body.getAsJsonObject());
            }
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        byte[] raw = ex.getRequestBody().readAllBytes();
        // a path that starts with a key of the data file's "brokenAnswers" is answered with its status and a body that is not JSON
        for (Map.Entry<String, JsonElement> b : (data.has("brokenAnswers") ? data.getAsJsonObject("brokenAnswers") : new JsonObject()).entrySet()) {
            if (!path.startsWith(b.getKey())) continue;
            log(new Request(method, path, query, ex.getRequestHeaders(), JsonNull.INSTANCE), "broken answer " + b.getValue());
            send(ex, b.getValue().getAsInt(), "broken".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        if (path.startsWith("/upload/")) {
            if (method.equals("PUT")) uploads.put(path.substring(8), raw);
            log(new Request(method, path, query, ex.getRequestHeaders(), JsonNull.INSTANCE), raw.length + " bytes");
            send(ex, 200, uploads.getOrDefault(path.substring(8), new byte[0]), "application/octet-stream");
            return;
        }
        if (path.startsWith("/media/")) {
            Path media = dir.resolve("media");
            Path file = media.resolve(path.substring(7)).normalize();
            log(new Request(method, path, query, ex.getRequestHeaders(), JsonNull.INSTANCE), "");
            if (!file.startsWith(media) || !Files.isRegularFile(file)) {
                send(ex, 404, new byte[0], "text/plain");
            } else {
                send(ex, 200, Files.readAllBytes(file), Files.probeContentType(file));
            }
            return;
        }
        JsonElement body = parse(new String(raw, StandardCharsets.UTF_8));
        Request request = new Request(method, path, query, ex.getRequestHeaders(), body);
        log(request, body.toString());
        JsonElement reply;
        try {
            reply = answer(request);
        } catch (RuntimeException e) {
            send(ex, 400, ("{\"status\":\"error\",\"message\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8), "application/json");
            return;
        }
        if (reply == null) {
            send(ex, 404, "{\"status\":\"error\"}".getBytes(StandardCharsets.UTF_8), "application/json");
            return;
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("statusCode", 200);
        envelope.addProperty("status", "success");
        envelope.add("data", reply);
        send(ex, 200, envelope.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private void log(Request request, String what) {
        requests.add(request);
        System.out.println("[stand-in] " + request.method + " " + request.path
                + (request.query == null ? "" : "?" + request.query) + " " + what);
    }

    /** A body sent as a JSON string (scalar converter or Gson) is parsed once more. */
    private static JsonElement parse(String text) {
        if (text.isEmpty()) return new JsonObject();
        JsonElement e = JsonParser.parseString(text);
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) e = JsonParser.parseString(e.getAsString());
        return e;
    }

    private static void send(HttpExchange ex, int code, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement answer(Request r) {
        JsonObject body = r.body.isJsonObject() ? r.body.getAsJsonObject() : new JsonObject();
        JsonObject init = data.getAsJsonObject("init");
        switch (r.path) {
            case "/sdk/init": {
                // the config the SDK already holds (oldResponseBody) is not sent again
                JsonElement config = withMediaUrls(init.deepCopy());
                boolean unchanged = body.has("oldResponseBody") && parse(str(body, "oldResponseBody")).equals(config);
                return unchanged ? new JsonObject() : config;
            }
            case "/sdk/campaign/trigger":
                return trigger(body, init);
            case "/sdk/content/resolveWidget":
                return resolveWidget(body, init);
            case "/sdk/flow/save-action":
                return nextFlow(body.has("journeyId") ? str(body, "journeyId") : null, str(body, "flowId"),
                        bool(body, "isCompleted"));
            case "/sdk/push/save-action":
                return nextFlow(null, str(body, "campaignId"), "click".equals(str(body, "actionType")));
            case "/sdk/page/get-upload-url": {
                JsonObject d = new JsonObject();
                d.addProperty("url", base + "/upload/page-" + str(body, "clientPageId") + "-" + UUID.randomUUID());
                return d;
            }
            case "/sdk/session/upload-url":
            case "/sdk/crash/upload-url": {
                String key = (r.path.contains("crash") ? "crash-" : "session-") + UUID.randomUUID();
                JsonObject d = new JsonObject();
                d.addProperty("uploadUrl", base + "/upload/" + key);
                d.addProperty("s3Key", key);
                return d;
            }
            case "/sdk/event/track":
                return updatedWidgets(body);
            case "/sdk/event/register":
            case "/sdk/attribute/register":
            case "/sdk/save-response":
            case "/sdk/page/register":
            case "/sdk/push/token/register":
            case "/sdk/push/save-permission":
            case "/sdk/page/remove-page-capture-user":
            case "/sdk/feature-flag/save-action":
            case "/sdk/session/chunk":
            case "/sdk/crash/report":
                return new JsonObject();
            default:
                return null;
        }
    }

    /** Picks the campaign, among the ids the request sends, whose trigger events hold the request's event. */
    private JsonObject trigger(JsonObject body, JsonObject init) {
        String event = str(body, "triggerEvent");
        JsonObject d = new JsonObject();
        JsonObject flow = find(init, "flows", "flowId", ids(body, "flowIds"), event);
        JsonObject study = flow == null ? find(init, "studies", "studyId", ids(body, "studyIds"), event) : null;
        JsonObject journey = flow == null && study == null ? find(init, "journeys", "journeyId", ids(body, "journeyIds"), event) : null;
        if (flow != null) {
            d.addProperty("campaignType", "FLOW");
            d.add("flowData", withMediaUrls(flow.deepCopy()));
        } else if (study != null) {
            d.addProperty("campaignType", "STUDY");
            d.add("studyData", withMediaUrls(study.deepCopy()));
        } else if (journey != null) {
            JsonObject first = flowById(journey.getAsJsonArray("flowIds").get(0).getAsString());
            first.addProperty("journeyId", str(journey, "journeyId"));
            JsonObject jd = new JsonObject();
            jd.add("nextFlow", first);
            d.addProperty("campaignType", "JOURNEY");
            d.add("journeyData", jd);
        } else if ((journey = journeyFlow(body, event)) != null) {
            JsonObject jd = new JsonObject();
            jd.add("nextFlow", journey);
            d.addProperty("campaignType", "JOURNEY");
            d.add("journeyData", jd);
        } else {
            d.addProperty("campaignType", "NONE");
        }
        return d;
    }

    /** A flow of a journey already entered (journeyFlowIds) whose trigger events hold the event. */
    private JsonObject journeyFlow(JsonObject body, String event) {
        if (!body.has("journeyFlowIds")) return null;
        for (JsonElement e : body.getAsJsonArray("journeyFlowIds")) {
            JsonObject flow = flowById(str(e.getAsJsonObject(), "flowId"));
            if (ids(flow, "triggerEvents").contains(event)) {
                flow.addProperty("journeyId", str(e.getAsJsonObject(), "journeyId"));
                return flow;
            }
        }
        return null;
    }

    private JsonObject find(JsonObject init, String list, String idKey, List<String> ids, String event) {
        if (!init.has(list)) return null;
        for (JsonElement e : withLaterFlows(init.getAsJsonArray(list), list)) {
            JsonObject c = e.getAsJsonObject();
            if (ids.contains(str(c, idKey)) && ids(c, "triggerEvents").contains(event)
                    && !(list.equals("flows") && inJourney(init, str(c, idKey)))) return c;
        }
        return null;
    }

    /** A journey's flow is given only to a user in that journey (journeyIds, journeyFlowIds), never as a lone flow. */
    private static boolean inJourney(JsonObject init, String flowId) {
        if (!init.has("journeys")) return false;
        for (JsonElement e : init.getAsJsonArray("journeys")) {
            if (ids(e.getAsJsonObject(), "flowIds").contains(flowId)) return true;
        }
        return false;
    }

    /** For each attribute that an uploaded $identify carries, the widgets the data file's "identifyWidgets" hands back. */
    private JsonObject updatedWidgets(JsonObject body) {
        JsonArray widgets = new JsonArray();
        JsonObject byAttribute = data.has("identifyWidgets") ? data.getAsJsonObject("identifyWidgets") : new JsonObject();
        for (JsonElement e : body.has("eventsData") ? body.getAsJsonArray("eventsData") : new JsonArray()) {
            JsonObject event = e.getAsJsonObject();
            if (!"$identify".equals(str(event, "eventName")) || !event.has("properties")) continue;
            for (String attribute : event.getAsJsonObject("properties").keySet()) {
                if (byAttribute.has(attribute)) widgets.addAll(withMediaUrls(byAttribute.get(attribute).deepCopy()).getAsJsonArray());
            }
        }
        JsonObject d = new JsonObject();
        d.add("updatedWidgets", widgets);
        return d;
    }

    /** The step of a widget (flowStep), or of a flow (flowSteps), that the request names; the first when it names none. */
    private JsonObject resolveWidget(JsonObject body, JsonObject init) {
        String flowId = str(body, "flowId");
        String stepId = str(body, "stepId");
        for (String list : new String[]{"widgets", "flows"}) {
            if (!init.has(list)) continue;
            for (JsonElement e : init.getAsJsonArray(list)) {
                JsonObject w = e.getAsJsonObject();
                if (!flowId.equals(str(w, "widgetId")) && !flowId.equals(str(w, "flowId"))) continue;
                JsonArray steps = w.has("flowSteps") ? w.getAsJsonArray("flowSteps").deepCopy() : new JsonArray();
                if (w.has("flowStep")) steps.add(w.get("flowStep"));
                for (JsonElement s : steps) {
                    if (stepId.isEmpty() || stepId.equals(str(s.getAsJsonObject(), "stepId"))) {
                        JsonObject d = new JsonObject();
                        d.addProperty("aborted", false);
                        d.add("stepData", withMediaUrls(s.deepCopy()));
                        return d;
                    }
                }
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("aborted", true);
        return d;
    }

    /** After a completed campaign: the next flow of its journey, else the one the data file chains to it. */
    private JsonObject nextFlow(String journeyId, String campaignId, boolean completed) {
        JsonObject d = new JsonObject();
        if (!completed) return d;
        String next = null;
        if (journeyId != null && data.getAsJsonObject("init").has("journeys")) {
            for (JsonElement e : data.getAsJsonObject("init").getAsJsonArray("journeys")) {
                List<String> flows = ids(e.getAsJsonObject(), "flowIds");
                int at = flows.indexOf(campaignId);
                if (journeyId.equals(str(e.getAsJsonObject(), "journeyId")) && at >= 0 && at + 1 < flows.size()) {
                    next = flows.get(at + 1);
                }
            }
        }
        if (next == null && data.has("chains") && data.getAsJsonObject("chains").has(campaignId)) {
            next = data.getAsJsonObject("chains").get(campaignId).getAsString();
        }
        if (next != null) {
            JsonObject flow = flowById(next);
            if (journeyId != null) flow.addProperty("journeyId", journeyId);
            d.add("nextFlow", flow);
        }
        return d;
    }

    /** Flows the SDK is not given at init ("laterFlows"), which the backend hands out in replies (a next flow). */
    private JsonArray withLaterFlows(JsonArray list, String name) {
        if (!name.equals("flows") || !data.has("laterFlows")) return list;
        JsonArray all = list.deepCopy();
        all.addAll(data.getAsJsonArray("laterFlows"));
        return all;
    }

    private JsonObject flowById(String flowId) {
        for (JsonElement e : withLaterFlows(data.getAsJsonObject("init").getAsJsonArray("flows"), "flows")) {
            if (flowId.equals(str(e.getAsJsonObject(), "flowId"))) return withMediaUrls(e.getAsJsonObject().deepCopy()).getAsJsonObject();
        }
        throw new IllegalArgumentException("no flow " + flowId);
    }

    /** "media:name" in the data file stands for this server's URL of stubs/backend/media/name. */
    private JsonElement withMediaUrls(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) m.setValue(withMediaUrls(m.getValue()));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, withMediaUrls(a.get(i)));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("media:")) {
            return new com.google.gson.JsonPrimitive(base + "/media/" + e.getAsString().substring(6));
        }
        return e;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    private static List<String> ids(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsString());
        }
        return out;
    }
}
