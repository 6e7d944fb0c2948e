// Stand-in for the fleet's API server, which cannot be had. It serves every call of
// com.obvalin.retrofit2.ApiInterface on 127.0.0.1 at a free port (okhttp's MockWebServer with a
// Dispatcher), keeps its state in memory, seeded from backend.json, and computes every reply from
// the request and that state. Tests and the start use it; the app reaches it only through Config's
// MANUAL server setting.
package com.obvalin.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The backend stand-in: start() it, point the app at url(), shutdown() when done. The read
 * accessors at the end let tests look at the state the app's requests produced.
 */
public class BackendServer {

    private static final int SUCCESS = 200, SHOW_ERROR = 201, INVALID_TOKEN = 101, TASK_DELETED = 501,
            PARAMETER_MISSING = 100, REQUEST_ERROR = 400;
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** The calls about one task (they need its job_id), and the fields other calls cannot do without. */
    private static final Set<String> TASK_CALLS = new HashSet<>(Arrays.asList("change_job_status", "get_task_file",
            "add_task_details", "update_custom_fields", "update_task_detail", "delete_task_detail", "update_offline_data",
            "update_table_fields", "upload_user_rating", "fetch_job_report"));
    private static final Map<String, List<String>> REQUIRED = new HashMap<>();

    static {
        REQUIRED.put("fleet_login", Arrays.asList("email", "password"));
        REQUIRED.put("submit_signup_template", Arrays.asList("template_id", "data"));
        REQUIRED.put("change_job_status", Arrays.asList("job_status"));
        REQUIRED.put("update_custom_fields", Arrays.asList("custom_field_label"));
        REQUIRED.put("update_table_fields", Arrays.asList("custom_field_label", "data"));
        REQUIRED.put("update_offline_data", Arrays.asList("data"));
        REQUIRED.put("upload_user_rating", Arrays.asList("rating"));
        REQUIRED.put("delete_task_detail", Arrays.asList("id"));
    }

    private final MockWebServer server = new MockWebServer();
    private final JsonObject fleet;
    private final JsonArray agents;
    private final JsonArray tasks;
    private final Map<String, JsonObject> sessions = new HashMap<>();            // token -> agent
    private final Map<String, MultipartForm.Upload> files = new HashMap<>();     // name -> file
    private final Map<String, String> taskFiles = new HashMap<>();               // job -> file name
    private final Map<String, List<double[]>> trails = new HashMap<>();          // job -> {time, lat, lng}
    private final Map<String, List<Map<String, String>>> requests = new HashMap<>();
    private int lastId = 1000;

    public BackendServer() {
        Reader reader = new InputStreamReader(BackendServer.class.getResourceAsStream("/backend.json"), StandardCharsets.UTF_8);
        JsonObject seed = new Gson().fromJson(reader, JsonObject.class);
        fleet = seed.getAsJsonObject("fleet");
        agents = seed.getAsJsonArray("agents");
        tasks = seed.getAsJsonArray("tasks");
        for (Map.Entry<String, JsonElement> entry : seed.getAsJsonObject("task_files").entrySet()) {
            JsonObject file = entry.getValue().getAsJsonObject();
            files.put(string(file, "name"), new MultipartForm.Upload(string(file, "name"), string(file, "content_type"),
                    string(file, "content").getBytes(StandardCharsets.UTF_8)));
            taskFiles.put(entry.getKey(), string(file, "name"));
        }
    }

    public BackendServer start() throws IOException {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (BackendServer.this) {
                    return handle(request);
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return this;
    }

    /** The base URL, ending with "/" (MockWebServer's own url() would name the host "localhost"). */
    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    private MockResponse handle(RecordedRequest request) {
        String path = request.getPath().substring(1);
        if ("GET".equals(request.getMethod()) && path.startsWith("files/")) {
            MultipartForm.Upload file = files.get(path.substring("files/".length()));
            return file == null ? new MockResponse().setResponseCode(404)
                    : new MockResponse().setHeader("Content-Type", file.contentType).setBody(new Buffer().write(file.bytes));
        }
        MultipartForm form = new MultipartForm(request);
        requests.computeIfAbsent(path, key -> new ArrayList<>()).add(form.fields);
        JsonObject reply;
        JsonObject agent = sessions.get(form.get("access_token"));
        List<String> missing = new ArrayList<>(REQUIRED.getOrDefault(path, new ArrayList<>()));
        if (TASK_CALLS.contains(path)) {
            missing.add("job_id");
        }
        missing.removeAll(form.fields.keySet());
        if (agent == null && !path.equals("fleet_login")) {
            reply = reply(INVALID_TOKEN, "Your session has expired. Please sign in again.", null);
        } else if (!missing.isEmpty()) {
            reply = reply(PARAMETER_MISSING, "Missing " + missing + ".", null);
        } else if (path.equals("fleet_login")) {
            reply = login(form);
        } else {
            try {
                reply = call(path, agent, form);
            } catch (RuntimeException e) { // a value that does not parse
                reply = reply(REQUEST_ERROR, "The request could not be read.", null);
            }
        }
        if (reply == null) {
            return new MockResponse().setResponseCode(404);
        }
        if (form.get("app_id") != null) {
            reply.addProperty("app_id", form.get("app_id"));
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString());
    }

    /** The calls that need a signed-in agent; null for an unknown path. */
    private JsonObject call(String path, JsonObject agent, MultipartForm form) {
        switch (path) {
            case "fleet_logout":
                sessions.remove(form.get("access_token"));
                return reply(SUCCESS, "Logged out.", null);
            case "view_tasks":
                JsonArray agentTasks = new JsonArray();
                for (JsonElement jobId : agent.getAsJsonArray("job_ids")) {
                    agentTasks.add(findTask(jobId.getAsString()).deepCopy());
                }
                return reply(SUCCESS, "Tasks fetched.", agentTasks);
            case "get_support_email":
                JsonObject email = new JsonObject();
                email.addProperty("support_email", string(fleet, "support_email"));
                return reply(SUCCESS, "Support email.", email);
            case "submit_signup_template":
                return submitSignup(agent, form);
            default:
                if (!TASK_CALLS.contains(path)) {
                    return null;
                }
                JsonObject task = agentTask(agent, form.get("job_id"));
                if (task == null) {
                    JsonObject removed = new JsonObject();
                    removed.addProperty("job_removed", true);
                    return reply(TASK_DELETED, "This task has been deleted.", removed);
                }
                return taskCall(path, task, form);
        }
    }

    /** The calls about one of the agent's tasks. */
    private JsonObject taskCall(String path, JsonObject task, MultipartForm form) {
        String jobId = string(task, "job_id");
        switch (path) {
            case "change_job_status":
                changeStatus(task, Integer.parseInt(form.get("job_status")), form.get("lat"), form.get("lng"), System.currentTimeMillis());
                return reply(SUCCESS, "Status changed.", task.deepCopy());
            case "get_task_file":
                return taskFiles.containsKey(jobId) ? reply(SUCCESS, "Task file.", new Gson().toJsonTree(fileUrl(taskFiles.get(jobId))))
                        : reply(SHOW_ERROR, "This task has no file.", null);
            case "update_custom_fields":
                return updateCustomField(task, form);
            case "update_table_fields":
                JsonObject table = field(task, form.get("custom_field_label"));
                if (table == null) {
                    return reply(SHOW_ERROR, "No such field.", null);
                }
                setTable(table, "", "", form.get("data"));
                return reply(SUCCESS, "Table updated.", null);
            case "update_offline_data":
                return applyOfflineData(task, new Gson().fromJson(form.get("data"), JsonObject.class));
            case "upload_user_rating":
                task.addProperty("customer_rating", Float.parseFloat(form.get("rating")));
                task.addProperty("customer_comment", form.get("comment"));
                return reply(SUCCESS, "Rating saved.", null);
            case "fetch_job_report":
                return reply(SUCCESS, "Report.", report(jobId));
            case "delete_task_detail":
                JsonObject deleted = history(task, form.get("id"));
                if (deleted != null) {
                    task.getAsJsonArray("task_history").remove(deleted);
                }
                return reply(SUCCESS, "Deleted.", insertedId(form.get("id")));
            default: // add_task_details, update_task_detail: an image entry of the task's history
                MultipartForm.Upload file = form.file();
                if (file == null) {
                    return reply(PARAMETER_MISSING, "The image is missing.", null);
                }
                JsonObject entry = form.get("id") != null ? history(task, form.get("id")) : null;
                if (entry == null) {
                    entry = new JsonObject();
                    entry.addProperty("id", String.valueOf(++lastId));
                    task.getAsJsonArray("task_history").add(entry);
                }
                entry.addProperty("type", form.get("type"));
                entry.addProperty("description", store(file));
                entry.addProperty("latitude", form.get("lat"));
                entry.addProperty("longitude", form.get("lng"));
                entry.addProperty("creation_datetime", new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date()));
                return reply(SUCCESS, "Saved.", insertedId(string(entry, "id")));
        }
    }

    private JsonObject login(MultipartForm form) {
        for (JsonElement element : agents) {
            JsonObject agent = element.getAsJsonObject();
            if (string(agent, "email").equalsIgnoreCase(String.valueOf(form.get("email")))) {
                if (!string(agent, "password").equals(form.get("password"))) {
                    break;
                }
                String token = UUID.randomUUID().toString();
                sessions.put(token, agent);
                JsonObject fleetInfo = fleet.getAsJsonObject("settings").deepCopy();
                fleetInfo.addProperty("fleet_id", string(agent, "fleet_id"));
                JsonObject data = new JsonObject();
                data.addProperty("access_token", token);
                data.add("fleet_info", new JsonArray());
                data.getAsJsonArray("fleet_info").add(fleetInfo);
                if (!agent.get("verified").getAsBoolean()) {
                    data.add("signup_template_data", agent.get("signup_template_data").deepCopy());
                }
                return reply(SUCCESS, "Signed in.", data);
            }
        }
        return reply(SHOW_ERROR, "The email or password is wrong.", null);
    }

    /** Stores the agent's answers to the signup template and marks the agent verified. */
    private JsonObject submitSignup(JsonObject agent, MultipartForm form) {
        JsonObject template = agent.getAsJsonObject("signup_template_data");
        if (template == null || !string(template, "template_id").equals(form.get("template_id"))) {
            return reply(SHOW_ERROR, "This signup template is not awaited.", null);
        }
        JsonObject values = new JsonObject();
        for (JsonElement answer : new Gson().fromJson(form.get("data"), JsonArray.class)) {
            JsonElement value = answer.getAsJsonObject().get("data");
            values.addProperty(string(answer.getAsJsonObject(), "label"), value == null || value.isJsonNull() ? "" : value.getAsString());
        }
        for (JsonElement field : template.getAsJsonArray("fields")) {
            String value = string(values, string(field.getAsJsonObject(), "label"));
            if (field.getAsJsonObject().get("required").getAsBoolean()
                    && (value == null || value.isEmpty() || value.equals("false") || value.equals("[]"))) {
                return reply(SHOW_ERROR, "Please fill " + string(field.getAsJsonObject(), "label") + ".", null);
            }
        }
        agent.add("signup_values", values);
        agent.addProperty("verified", true);
        return reply(SUCCESS, "Your details were submitted.", null);
    }

    /**
     * A file part is stored and added to the field (a list for Image and Document, the value for
     * Audio) and its URL answered; status "delete" removes the value given in data; any other
     * request sets data as the agent's value.
     */
    private JsonObject updateCustomField(JsonObject task, MultipartForm form) {
        JsonObject field = field(task, form.get("custom_field_label"));
        if (field == null) {
            return reply(SHOW_ERROR, "No such field.", null);
        }
        String type = string(field, "data_type");
        MultipartForm.Upload file = form.file();
        if (file != null) {
            String url = store(file);
            String caption = form.get("caption");
            if (type.equals("Audio")) {
                field.addProperty("fleet_data", url);
            } else {
                JsonArray urls = urls(field);
                urls.add(url);
                field.addProperty("fleet_data", urls.toString());
            }
            if (caption != null && !caption.isEmpty()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("image_url", url);
                entry.addProperty("caption_data", caption);
                if (!field.has("caption")) {
                    field.add("caption", new JsonArray());
                }
                field.getAsJsonArray("caption").add(entry);
            }
            return reply(SUCCESS, "Uploaded.", new Gson().toJsonTree(url));
        }
        if (form.get("data") == null) {
            return reply(PARAMETER_MISSING, "The value is missing.", null);
        }
        if ("delete".equals(form.get("status"))) {
            JsonArray urls = urls(field);
            urls.remove(new Gson().toJsonTree(form.get("data")));
            field.addProperty("fleet_data", type.equals("Audio") || urls.size() == 0 ? "" : urls.toString());
            if (field.has("caption")) {
                for (JsonElement caption : field.getAsJsonArray("caption").deepCopy()) {
                    if (form.get("data").equals(string(caption.getAsJsonObject(), "image_url"))) {
                        field.getAsJsonArray("caption").remove(caption);
                    }
                }
            }
            return reply(SUCCESS, "Deleted.", null);
        }
        field.addProperty("fleet_data", form.get("data"));
        return reply(SUCCESS, "Updated.", null);
    }

    /** Applies an offline batch (statuses, custom_field, tb_custom_field) in the order it holds. */
    private JsonObject applyOfflineData(JsonObject task, JsonObject data) {
        for (JsonElement element : array(data, "statuses")) {
            JsonObject status = element.getAsJsonObject();
            changeStatus(task, status.get("job_status").getAsInt(), string(status, "latitude"), string(status, "longitude"),
                    parseTime(string(status, "timestamp")));
        }
        for (JsonElement element : array(data, "custom_field")) {
            JsonObject value = element.getAsJsonObject();
            JsonObject field = field(task, string(value, "custom_field_label"));
            if (field != null) {
                field.addProperty("fleet_data", string(value, "data"));
            }
        }
        for (JsonElement element : array(data, "tb_custom_field")) {
            JsonObject cell = element.getAsJsonObject();
            JsonObject field = field(task, string(cell, "custom_field_label"));
            if (field != null) {
                setTable(field, string(cell, "row"), string(cell, "col"), string(cell, "data"));
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("job_id", string(task, "job_id"));
        return reply(SUCCESS, "Offline data saved.", reply);
    }

    /** An empty column replaces the whole body with data (a JSON array of rows); else one cell's value. */
    private void setTable(JsonObject field, String row, String col, String data) {
        String current = string(field, "fleet_data");
        JsonObject table = new Gson().fromJson(current == null || current.isEmpty() ? string(field, "data") : current, JsonObject.class);
        if (col == null || col.isEmpty()) {
            table.add("body", new Gson().fromJson(data, JsonArray.class));
        } else {
            table.getAsJsonArray("body").get(Integer.parseInt(row)).getAsJsonArray().get(Integer.parseInt(col))
                    .getAsJsonObject().addProperty("val", data);
        }
        field.addProperty("fleet_data", table.toString());
    }

    private void changeStatus(JsonObject task, int status, String lat, String lng, long time) {
        task.addProperty("job_status", status);
        double[] point = {time, Double.NaN, Double.NaN};
        try {
            point[1] = Double.parseDouble(lat);
            point[2] = Double.parseDouble(lng);
        } catch (NullPointerException | NumberFormatException e) {
            point[1] = Double.NaN; // a status sent without a position counts for the time only
        }
        trails.computeIfAbsent(string(task, "job_id"), key -> new ArrayList<>()).add(point);
    }

    /**
     * The distance along the positions sent with the task's status changes, the time from the
     * first change to the last, and the fleet's earning and pricing formulas applied to both.
     */
    private JsonObject report(String jobId) {
        List<double[]> trail = trails.getOrDefault(jobId, new ArrayList<>());
        double km = 0;
        double[] previous = null;
        for (double[] point : trail) {
            if (!Double.isNaN(point[1])) {
                if (previous != null) {
                    km += haversineKm(previous[1], previous[2], point[1], point[2]);
                }
                previous = point;
            }
        }
        long minutes = trail.size() < 2 ? 0 : Math.round((trail.get(trail.size() - 1)[0] - trail.get(0)[0]) / 60000);
        JsonObject report = new JsonObject();
        report.addProperty("total_distance", String.format(Locale.US, "%.2f km", km));
        report.addProperty("total_duration", minutes + " min");
        report.add("formula_fields", formula(fleet.getAsJsonArray("earning_formula"), km, minutes));
        report.add("customer_formula_fields", formula(fleet.getAsJsonArray("pricing_formula"), km, minutes));
        return report;
    }

    /** Each line is base + per_km * km + per_minute * minutes; a "Total" line ends the list. */
    private static JsonArray formula(JsonArray lines, double km, long minutes) {
        JsonArray fields = new JsonArray();
        double total = 0;
        for (JsonElement element : lines) {
            JsonObject line = element.getAsJsonObject();
            double amount = number(line, "base") + number(line, "per_km") * km + number(line, "per_minute") * minutes;
            total += amount;
            fields.add(formulaField(string(line, "display_name"), amount));
        }
        fields.add(formulaField("Total", total));
        return fields;
    }

    private static JsonObject formulaField(String name, double amount) {
        JsonObject field = new JsonObject();
        field.addProperty("display_name", name);
        field.addProperty("value", String.format(Locale.US, "%.2f", amount));
        return field;
    }

    private static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private String store(MultipartForm.Upload upload) {
        String name = (++lastId) + "_" + upload.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(name, new MultipartForm.Upload(name,
                upload.contentType == null ? "application/octet-stream" : upload.contentType, upload.bytes));
        return fileUrl(name);
    }

    private String fileUrl(String name) {
        return url() + "files/" + name;
    }

    /** The field's current list of URLs (its fleet_data, else its data), empty when it has none. */
    private static JsonArray urls(JsonObject field) {
        String value = string(field, "fleet_data");
        if (value == null || value.isEmpty() || value.equals("[]")) {
            value = string(field, "data");
        }
        if (value == null || value.isEmpty()) {
            return new JsonArray();
        }
        if (!value.startsWith("[")) {
            JsonArray single = new JsonArray();
            single.add(value);
            return single;
        }
        return new Gson().fromJson(value, JsonArray.class);
    }

    private JsonObject agentTask(JsonObject agent, String jobId) {
        for (JsonElement id : agent.getAsJsonArray("job_ids")) {
            if (id.getAsString().equals(jobId)) {
                return findTask(jobId);
            }
        }
        return null;
    }

    private JsonObject findTask(String jobId) {
        for (JsonElement task : tasks) {
            if (string(task.getAsJsonObject(), "job_id").equals(jobId)) {
                return task.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject field(JsonObject task, String label) {
        for (JsonElement field : task.getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            if (string(field.getAsJsonObject(), "label").equals(label)) {
                return field.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject history(JsonObject task, String id) {
        for (JsonElement entry : task.getAsJsonArray("task_history")) {
            if (string(entry.getAsJsonObject(), "id").equals(id)) {
                return entry.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject insertedId(String id) {
        JsonObject data = new JsonObject();
        data.addProperty("inserted_id", id);
        return data;
    }

    private static JsonObject reply(int status, String message, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    private static long parseTime(String timestamp) {
        try {
            return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(timestamp).getTime();
        } catch (NullPointerException | ParseException e) {
            return System.currentTimeMillis();
        }
    }

    private static JsonArray array(JsonObject object, String key) {
        return object.has(key) ? object.getAsJsonArray(key) : new JsonArray();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static double number(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsDouble() : 0;
    }

    // Read accessors for tests.

    /** A copy of the task as the server holds it now, or null. */
    public synchronized JsonObject getTask(String jobId) {
        JsonObject task = findTask(jobId);
        return task == null ? null : task.deepCopy();
    }

    /** The values the agent submitted with the signup template (label -> value), or null. */
    public synchronized JsonObject getSignupValues(String email) {
        for (JsonElement agent : agents) {
            if (string(agent.getAsJsonObject(), "email").equalsIgnoreCase(email)) {
                JsonElement values = agent.getAsJsonObject().get("signup_values");
                return values == null ? null : values.getAsJsonObject().deepCopy();
            }
        }
        return null;
    }

    /** How many requests came to the path (e.g. "view_tasks"). */
    public synchronized int requestCount(String path) {
        return requests.getOrDefault(path, new ArrayList<>()).size();
    }

    /** The text fields of the last request to the path, or null. */
    public synchronized Map<String, String> lastRequest(String path) {
        List<Map<String, String>> list = requests.get(path);
        return list == null ? null : new HashMap<>(list.get(list.size() - 1));
    }
}
