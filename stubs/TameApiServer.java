/*
 * Stand-in for the school's timetable server, which can't be had here. It serves the made-up
 * school of a JSON data file (stubs/school.json by default) in the shapes that API.kt parses:
 *   ?key=…&pass=…&method=fields&type=teacher|student|class|room|timegrid
 *   ?key=…&pass=…&method=timetable&type=student|teacher|class|room&id=N
 *   ?key=…&pass=…&method=freerooms
 * Timetables are computed from the weekly plan for the school days of the current and the next
 * week; "f.i" is the subject's place in the data file's subject list. A missing key or pass, or
 * an unknown method, type or id, answers an HTTP error.
 * Run: java stubs/TameApiServer.java PORT [DATAFILE]   (listens on 127.0.0.1 only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class TameApiServer {
    private static Map<String, Object> data;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        data = asMap(new Json(Files.readString(Path.of(args.length > 1 ? args[1] : "stubs/school.json"))).value());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", TameApiServer::handle);
        server.start();
        System.out.println("TameApiServer listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        int status = 200;
        String body;
        try {
            if (!query.containsKey("key") || !query.containsKey("pass")) throw new HttpError(403, "key and pass needed");
            body = answer(query.getOrDefault("method", ""), query.get("type"), query.get("id"));
        } catch (HttpError e) {
            status = e.status;
            body = "{\"error\":" + quote(e.getMessage()) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String answer(String method, String type, String id) {
        switch (method) {
            case "fields":
                if (type == null) throw new HttpError(400, "type needed");
                switch (type) {
                    case "teacher": return array(list("teachers"), t -> "{\"f\":" + quote(str(t, "name")) + ",\"k\":" + quote(str(t, "kz")) + ",\"i\":" + num(t, "id") + "}");
                    case "student": return array(list("students"), s -> "{\"n\":" + quote(str(s, "name")) + ",\"i\":" + num(s, "id") + "}");
                    case "class": return array(list("classes"), c -> "{\"n\":" + quote(str(c, "name")) + ",\"i\":" + num(c, "id") + "}");
                    case "room": return array(list("rooms"), r -> "{\"r\":" + quote(str(r, "name")) + ",\"i\":" + num(r, "id") + "}");
                    case "timegrid": return array(list("timegrid"), g -> "{\"s\":" + num(g, "s") + ",\"e\":" + num(g, "e") + "}");
                    default: throw new HttpError(400, "unknown type " + type);
                }
            case "timetable":
                return timetable(type, id);
            case "freerooms":
                return freeRooms();
            default:
                throw new HttpError(400, "unknown method " + method);
        }
    }

    private static String timetable(String type, String id) {
        Map<String, Object> who = null;
        String list = type == null ? "" : Map.of("student", "students", "teacher", "teachers", "class", "classes", "room", "rooms").getOrDefault(type, "");
        if (list.isEmpty()) throw new HttpError(400, "unknown type " + type);
        for (Map<String, Object> entry : list(list)) if (String.valueOf(num(entry, "id")).equals(id)) who = entry;
        if (who == null) throw new HttpError(404, "unknown id " + id);
        List<Map<String, Object>> plan = list("plan");
        List<Map<String, Object>> grid = list("timegrid");
        Map<String, Object> versions = asMap(data.get("versions"));
        StringBuilder out = new StringBuilder("{\"v\":{\"t\":" + num(versions, "timegrid") + ",\"s\":" + num(versions, "student")
                + ",\"r\":" + num(versions, "room") + ",\"c\":" + num(versions, "class") + ",\"g\":" + num(versions, "teacher")
                + ",\"v\":" + quote(str(data, "appVersion")) + "},\"d\":{");
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        for (int day = 0; day < 14; day++) {
            LocalDate date = monday.plusDays(day);
            if (date.getDayOfWeek().getValue() > 5) continue;
            List<String> lessons = new ArrayList<>();
            for (int index = 0; index < plan.size(); index++) {
                Map<String, Object> lesson = plan.get(index);
                if (num(lesson, "day") != date.getDayOfWeek().getValue() || !concerns(lesson, type, who)) continue;
                Map<String, Object> period = grid.get(num(lesson, "period") - 1);
                Map<String, Object> subject = find("subjects", "short", str(lesson, "subject"));
                Map<String, Object> clazz = find("classes", "name", str(lesson, "class"));
                lessons.add("{\"s\":" + num(period, "s") + ",\"e\":" + num(period, "e")
                        + ",\"c\":[{\"n\":" + quote(str(clazz, "name")) + ",\"l\":" + quote(str(clazz, "long")) + "}]"
                        + ",\"r\":{\"r\":" + quote(room(lesson)) + ",\"c\":" + (lesson.containsKey("changedRoom") ? 1 : 0) + "}"
                        + ",\"f\":{\"i\":" + list("subjects").indexOf(subject) + ",\"n\":" + quote(str(subject, "short")) + ",\"l\":" + quote(str(subject, "name"))
                        + ",\"y\":" + (Boolean.TRUE.equals(lesson.get("cancelled")) ? 1 : 0) + "}"
                        + ",\"t\":{\"t\":" + quote(teacher(lesson)) + ",\"c\":" + (lesson.containsKey("changedTeacher") ? 1 : 0) + "}}");
            }
            if (out.charAt(out.length() - 1) != '{') out.append(',');
            out.append(quote(date.toString())).append(":[").append(String.join(",", lessons)).append(']');
        }
        return out.append("}}").toString();
    }

    /** The rooms in which no lesson of today's plan runs at this minute. */
    private static String freeRooms() {
        int weekday = LocalDate.now().getDayOfWeek().getValue();
        int minute = LocalTime.now().getHour() * 60 + LocalTime.now().getMinute();
        TreeSet<String> busy = new TreeSet<>();
        for (Map<String, Object> lesson : list("plan")) {
            Map<String, Object> period = list("timegrid").get(num(lesson, "period") - 1);
            if (num(lesson, "day") == weekday && num(period, "s") <= minute && minute < num(period, "e") && !Boolean.TRUE.equals(lesson.get("cancelled"))) busy.add(room(lesson));
        }
        List<Map<String, Object>> free = new ArrayList<>();
        for (Map<String, Object> room : list("rooms")) if (!busy.contains(str(room, "name"))) free.add(room);
        return array(free, r -> "{\"r\":" + quote(str(r, "name")) + ",\"i\":" + num(r, "id") + "}");
    }

    private static boolean concerns(Map<String, Object> lesson, String type, Map<String, Object> who) {
        switch (type) {
            case "student": return str(lesson, "class").equals(str(who, "class"));
            case "class": return str(lesson, "class").equals(str(who, "name"));
            case "teacher": return teacher(lesson).equals(str(who, "kz"));
            default: return room(lesson).equals(str(who, "name"));
        }
    }

    // A plan entry's "changedRoom" / "changedTeacher", where given, stands in for its usual one.
    private static String room(Map<String, Object> lesson) {
        return str(lesson, lesson.containsKey("changedRoom") ? "changedRoom" : "room");
    }

    private static String teacher(Map<String, Object> lesson) {
        return str(lesson, lesson.containsKey("changedTeacher") ? "changedTeacher" : "teacher");
    }

    private static Map<String, Object> find(String list, String key, String value) {
        for (Map<String, Object> entry : list(list)) if (str(entry, key).equals(value)) return entry;
        throw new HttpError(500, "data file: no " + list + " entry " + value);
    }

    private static List<Map<String, Object>> list(String key) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : (List<?>) data.get(key)) out.add(asMap(o));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    private static String str(Map<String, Object> m, String key) {
        return String.valueOf(m.get(key));
    }

    private static int num(Map<String, Object> m, String key) {
        return ((Number) m.get(key)).intValue();
    }

    private static String array(List<Map<String, Object>> entries, java.util.function.Function<Map<String, Object>, String> each) {
        List<String> parts = new ArrayList<>();
        for (Map<String, Object> entry : entries) parts.add(each.apply(entry));
        return "[" + String.join(",", parts) + "]";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A small reader for the data file: objects, arrays, strings, numbers, true, false, null. */
    private static class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                while (true) {
                    skip();
                    if (text.charAt(at) == '}') { at++; return map; }
                    String key = (String) value();
                    skip();
                    at++; // ':'
                    map.put(key, value());
                    skip();
                    if (text.charAt(at) == ',') at++;
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                while (true) {
                    skip();
                    if (text.charAt(at) == ']') { at++; return list; }
                    list.add(value());
                    skip();
                    if (text.charAt(at) == ',') at++;
                }
            }
            if (c == '"') {
                StringBuilder s = new StringBuilder();
                at++;
                while (text.charAt(at) != '"') {
                    char ch = text.charAt(at++);
                    s.append(ch == '\\' ? text.charAt(at++) : ch);
                }
                at++;
                return s.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            if (word.equals("true") || word.equals("false")) return Boolean.parseBoolean(word);
            if (word.equals("null")) return null;
            return Double.parseDouble(word);
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }
    }
}
