// Stands in for the backend's database: the tables of stubs/server/data.json, held in memory and
// changed by the endpoints' writes and by position reports while the server runs.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records are the seed's JSON objects (string fields). Seed times are relative, so the data stays
 * valid: "now-20m" is twenty minutes before loading, "-1 07:02:00" is yesterday at 07:02.
 */
final class Store {

    /** One position report of a device. */
    static final class Fix {
        final long time;
        final double lat;
        final double lng;
        final double speed;
        final String acc;

        Fix(long time, double lat, double lng, double speed, String acc) {
            this.time = time;
            this.lat = lat;
            this.lng = lng;
            this.speed = speed;
            this.acc = acc;
        }
    }

    final ZoneId zone = ZoneId.systemDefault();
    private final long loaded = System.currentTimeMillis() / 1000 * 1000; // whole seconds, as the app sends times
    private final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
    private final Map<String, List<Fix>> tracks = new HashMap<>();

    Store(File data) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        Iterator<String> names = seed.keys();
        while (names.hasNext()) {
            String name = names.next();
            if (name.startsWith("_")) {
                continue;
            }
            JSONArray rows = seed.getJSONArray(name);
            if (name.equals("tracks")) {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject t = rows.getJSONObject(i);
                    JSONArray fixes = t.getJSONArray("fixes");
                    for (int k = 0; k < fixes.length(); k++) {
                        JSONArray f = fixes.getJSONArray(k);
                        report(t.getString("imei"), new Fix(time(f.getString(0)), f.getDouble(1), f.getDouble(2),
                                f.getDouble(3), f.getString(4)));
                    }
                }
                continue;
            }
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                list.add(rows.getJSONObject(i));
            }
            tables.put(name, list);
        }
        for (JSONObject ts : all("tripsheets")) {
            ts.put("date", LocalDate.now(zone).plusDays(ts.getInt("day")).toString());
            JSONObject trip = get("trips", ts.getString("trip"));
            ts.put("vehicle", trip.getString("vehicle"));
            ts.put("driver", trip.getString("driver"));
            if (!ts.has("reached")) {
                ts.put("reached", new JSONArray());
            }
            for (String at : new String[]{"started", "ended"}) {
                if (ts.has(at)) {
                    ts.put(at, time(ts.getString(at)));
                }
            }
        }
        for (JSONObject run : all("unscheduled")) {
            run.put("from", time(run.getString("from")));
            run.put("to", time(run.getString("to")));
        }
    }

    /** Epoch millis of a seed time: "now-20m", or "<day offset> HH:mm:ss". */
    long time(String rel) {
        if (rel.startsWith("now")) {
            return loaded - (rel.length() > 3 ? Long.parseLong(rel.substring(4, rel.length() - 1)) * 60000L : 0);
        }
        String[] p = rel.split(" ");
        return LocalDate.now(zone).plusDays(Integer.parseInt(p[0])).atTime(LocalTime.parse(p[1]))
                .atZone(zone).toInstant().toEpochMilli();
    }

    List<JSONObject> all(String table) {
        List<JSONObject> rows = tables.get(table);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(table, rows);
        }
        return rows;
    }

    JSONObject get(String table, String id) {
        for (JSONObject row : all(table)) {
            if (row.optString("id").equals(id)) {
                return row;
            }
        }
        return null;
    }

    /** Rows of the table whose field equals value (case-insensitive). */
    List<JSONObject> where(String table, String field, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : all(table)) {
            if (row.optString(field).equalsIgnoreCase(value)) {
                found.add(row);
            }
        }
        return found;
    }

    JSONObject first(String table, String field, String value) {
        List<JSONObject> rows = where(table, field, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Adds the row under the next free numeric id of its table. */
    JSONObject insert(String table, JSONObject row) throws JSONException {
        long max = 0;
        for (JSONObject r : all(table)) {
            try {
                max = Math.max(max, Long.parseLong(r.optString("id")));
            } catch (NumberFormatException ignored) {
                // ids that are not numbers take no part in numbering
            }
        }
        row.put("id", String.valueOf(max + 1));
        all(table).add(row);
        return row;
    }

    void report(String imei, Fix fix) {
        List<Fix> track = tracks.get(imei);
        if (track == null) {
            track = new ArrayList<>();
            tracks.put(imei, track);
        }
        int i = track.size();
        while (i > 0 && track.get(i - 1).time > fix.time) {
            i--;
        }
        track.add(i, fix);
    }

    /** The device's last report, or null. */
    Fix last(String imei) {
        List<Fix> track = tracks.get(imei);
        return track == null || track.isEmpty() ? null : track.get(track.size() - 1);
    }

    /** The device's reports from..to (inclusive), in time order. */
    List<Fix> track(String imei, long from, long to) {
        List<Fix> found = new ArrayList<>();
        List<Fix> track = tracks.get(imei);
        if (track != null) {
            for (Fix f : track) {
                if (f.time >= from && f.time <= to) {
                    found.add(f);
                }
            }
        }
        return found;
    }
}
