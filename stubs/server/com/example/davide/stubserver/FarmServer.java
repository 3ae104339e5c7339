/*
 * Stand-in for the farming REST server and the raster image server that the app calls, which
 * can't be had here. It answers every request the app sends from its own data file (farm.json,
 * in stubs/data), computing each answer from the request; what the data doesn't hold answers 404.
 * The app keeps its URLs: point the JVM's http.proxyHost/http.proxyPort at this server.
 * Start it alone with: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=com.example.davide.stubserver.FarmServer -Dexec.args=8089
 */
package com.example.davide.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * handle routes each request by path prefix: trap photos, JSON answers from answer(), or raster
 * images. Every answer is computed from the parsed farm.json, which nothing changes after the
 * constructor.
 */
public class FarmServer {
    /**
     * Requests send dates as day/month/year, while the data file stores ISO dates, which
     * LocalDate.parse reads by default.
     */
    private static final DateTimeFormatter DT_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final CRSFactory CRS = new CRSFactory();
    /**
     * Converts WGS84 longitude and latitude (x is longitude) into UTM zone 32N metres for the
     * point statistics.
     */
    private static final CoordinateTransform TO_UTM_32N = new CoordinateTransformFactory()
            .createTransform(CRS.createFromParameters("EPSG:4326", "+proj=longlat +datum=WGS84 +no_defs"),
                    CRS.createFromParameters("EPSG:32632", "+proj=utm +zone=32 +datum=WGS84 +units=m +no_defs"));

    private final HttpServer server;
    private final JSONObject data;

    private FarmServer(int port) throws IOException, JSONException {
        // farm.json has to sit at the root of the classpath; without it the stream is null and
        // construction fails.
        try (InputStream in = FarmServer.class.getResourceAsStream("/farm.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Binds to loopback only; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        // Started here, so start() returns a server that already accepts requests.
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
    public static FarmServer start(int port) throws IOException, JSONException {
        return new FarmServer(port);
    }

    public int getPort() {
        // The port actually bound, which differs from the argument when that was 0.
        return server.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 closes the server without waiting for exchanges in progress.
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        // Uses port 8089 when no argument is given; an argument that isn't a number throws
        // NumberFormatException.
        FarmServer farmServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in server on 127.0.0.1:" + farmServer.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            // Query and form body are merged into one map, with a body value overriding a query
            // value of the same name; an empty body adds nothing.
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // The last path segment, for example "img_pg.php" for "/raster/img_pg.php".
            String name = path.substring(path.lastIndexOf('/') + 1);
            // Trap photos live under /morefarming/, so this prefix has to be tested before the
            // general one.
            if (path.startsWith("/morefarming/img/trappole/")) {
                trapPhoto(exchange, name);
            } else if (path.startsWith("/morefarming/")) {
                String json = answer(path.substring("/morefarming/".length()), params);
                send(exchange, json == null ? null : json.getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (path.startsWith("/raster/")) {
                raster(exchange, name, params);
            } else {
                send(exchange, null, null);
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, null, null);
        }
    }

    /**
     * The path is relative to /morefarming/; any other script answers null, which send turns into
     * 404.
     */
    private String answer(String path, Map<String, String> params) throws JSONException {
        switch (path) {
            case "ajax/loadSelOptions.php":
                return availableDates();
            case "vect_pg.php":
                return vectors(params);
            case "trap_pg.php":
                return traps(params);
            case "trap_details.php":
                return trapDetails(params);
            case "ndvi_single_pixel.php":
                return ndviSinglePixel(params);
            default:
                return null;
        }
    }

    private String availableDates() throws JSONException {
        JSONArray dates = data.getJSONArray("dates");
        JSONArray out = new JSONArray();
        for (int i = 0; i < dates.length(); i++) {
            JSONArray box = dates.getJSONObject(i).getJSONArray("box");
            // Each date goes out with its image box as [xmin, ymin, xmax, ymax] under the key
            // names the app reads.
            out.put(new JSONObject().put("0", dates.getJSONObject(i).getString("date"))
                    .put("st_xmin4326", box.getDouble(0)).put("st_ymin4326", box.getDouble(1))
                    .put("st_xmax4326", box.getDouble(2)).put("st_ymax4326", box.getDouble(3)));
        }
        return new JSONObject().put("availableDates", out).toString();
    }

    /** Outlines of the layer named by vect whose extent meets the requested box. */
    private String vectors(Map<String, String> params) throws JSONException {
        // An unknown layer name, or any epsg other than 4326, answers 404.
        JSONArray layer = data.optJSONArray(params.get("vect"));
        if (layer == null || !"4326".equals(params.get("epsg")))
            return null;
        double[] box = box(params);
        JSONArray features = new JSONArray();
        for (int i = 0; i < layer.length(); i++) {
            JSONObject item = layer.getJSONObject(i);
            JSONArray ring = item.getJSONArray("ring");
            // Tests the ring's bounding box rather than the polygon, so a parcel is returned when
            // its extent touches the box even if its outline doesn't.
            if (meets(extent(ring), box)) {
                features.put(new JSONObject()
                        .put("type", "Feature")
                        .put("geometry", new JSONObject().put("type", "Polygon").put("coordinates", new JSONArray().put(ring)))
                        .put("properties", new JSONObject().put("gid", item.getInt("gid")).put("name", item.getString("name"))));
            }
        }
        return new JSONObject().put("type", "FeatureCollection").put("features", features).toString();
    }

    /** Traps in the requested box that have caught something up to dt_date. */
    private String traps(Map<String, String> params) throws JSONException {
        double[] box = box(params);
        LocalDate date = LocalDate.parse(params.get("dt_date"), DT_DATE);
        JSONArray traps = data.getJSONArray("traps");
        JSONArray features = new JSONArray();
        for (int i = 0; i < traps.length(); i++) {
            JSONObject trap = traps.getJSONObject(i);
            JSONArray point = trap.getJSONArray("point");
            // The point becomes a zero-size box so that meets can test it; a point on the box's
            // border counts as inside.
            double[] at = {point.getDouble(0), point.getDouble(1), point.getDouble(0), point.getDouble(1)};
            // A trap is listed only when at least one of its catches falls on or before the date.
            if (meets(at, box) && catchesUpTo(trap, date).length() > 0) {
                features.put(new JSONObject()
                        .put("type", "Feature")
                        .put("geometry", new JSONObject().put("type", "Point").put("coordinates", point))
                        .put("properties", new JSONObject().put("tid", trap.getInt("tid"))));
            }
        }
        return new JSONObject().put("type", "FeatureCollection").put("features", features).toString();
    }

    private String trapDetails(Map<String, String> params) throws JSONException {
        // A missing or non-numeric tid throws, giving 404; an unknown tid gives null and also 404.
        JSONObject trap = find(data.getJSONArray("traps"), "tid", Integer.parseInt(params.get("tid")));
        return trap == null ? null : catchesUpTo(trap, LocalDate.parse(params.get("dt_date"), DT_DATE)).toString();
    }

    private JSONArray catchesUpTo(JSONObject trap, LocalDate date) throws JSONException {
        JSONArray catches = trap.getJSONArray("catches");
        JSONArray out = new JSONArray();
        for (int i = 0; i < catches.length(); i++) {
            JSONObject c = catches.getJSONObject(i);
            // A catch dated exactly on the limit is kept, since only later dates are skipped.
            if (!LocalDate.parse(c.getString("date")).isAfter(date))
                out.put(c);
        }
        return out;
    }

    /**
     * The parcel holding the point, with its province, municipality, crop and NDVI by date. The
     * crop NDVI is the parcel's mean at the latest date; the point's NDVI varies across the parcel
     * from west to east around that mean.
     */
    private String ndviSinglePixel(Map<String, String> params) throws JSONException {
        // Only WGS84 coordinates are accepted; anything else gives 404, as does a point outside
        // every parcel.
        if (!"4326".equals(params.get("epsg")))
            return null;
        double x = Double.parseDouble(params.get("coord_x"));
        double y = Double.parseDouble(params.get("coord_y"));
        JSONObject parcel = holding(data.getJSONArray("agrea"), x, y);
        if (parcel == null)
            return null;
        JSONObject province = holding(data.getJSONArray("prov"), x, y);
        // Province and municipality are optional; a point in none of them gives an empty name
        // instead of 404.
        JSONObject municipality = holding(data.getJSONArray("com"), x, y);
        JSONArray ndvi = parcel.getJSONArray("ndvi");
        JSONArray dates = data.getJSONArray("dates");
        StringBuilder byDate = new StringBuilder("[");
        for (int i = 0; i < ndvi.length(); i++) {
            // NDVI values are matched to dates by index, each paired with its date's day of year;
            // an NDVI list longer than the dates list makes getJSONObject throw, giving 404.
            int day = LocalDate.parse(dates.getJSONObject(i).getString("date")).getDayOfYear();
            byDate.append(i == 0 ? "" : ",").append("[").append(day).append(",").append(ndvi.getDouble(i)).append("]");
        }
        // An empty NDVI list gives index -1, which throws and answers 404.
        double mean = ndvi.getDouble(ndvi.length() - 1);
        double[] extent = extent(parcel.getJSONArray("ring"));
        // The point runs from mean − 0.05 at the parcel's western edge to mean + 0.05 at its
        // eastern edge; with a mean of 0.72, a point a quarter of the way across gives 0.72 + 0.1
        // × (0.25 − 0.5) = 0.695.
        double point = mean + 0.1 * ((x - extent[0]) / (extent[2] - extent[0]) - 0.5);

        ProjCoordinate utm = TO_UTM_32N.transform(new ProjCoordinate(x, y), new ProjCoordinate());

        // Locale.ROOT keeps a dot as the decimal separator whatever the JVM's default locale;
        // ndvi_crop_date goes out as a string that holds a JSON array, not as an array.
        return new JSONObject()
                .put("crop", parcel.getString("crop"))
                .put("nome_pro", province == null ? "" : province.getString("name"))
                .put("nome_com", municipality == null ? "" : municipality.getString("name"))
                .put("ndvi_crop", String.format(java.util.Locale.ROOT, "%.3f", mean))
                .put("coord_x_32632", utm.x)
                .put("coord_y_32632", utm.y)
                .put("ndvi_point", String.format(java.util.Locale.ROOT, "%.3f", point))
                .put("ndvi_crop_date", byDate.append("]").toString())
                .toString();
    }

    /** A JPEG for a photo named by one of the catches, its colour taken from the name. */
    private void trapPhoto(HttpExchange exchange, String filename) throws IOException, JSONException {
        JSONArray traps = data.getJSONArray("traps");
        for (int i = 0; i < traps.length(); i++) {
            // Any trap's catch naming this file is enough.
            if (find(traps.getJSONObject(i).getJSONArray("catches"), "filename", filename) != null) {
                // The colour is the low 24 bits of the name's hash, so a given name always gets
                // the same colour.
                send(exchange, image(320, 240, new Color(filename.hashCode() & 0xFFFFFF), "jpg"), "image/jpeg");
                return;
            }
        }
        send(exchange, null, null);
    }

    /**
     * A plain PNG for the requested box, sized to it at the requested zoom, its colour telling
     * the layers apart. The date must be available and its image box must meet the request.
     */
    private void raster(HttpExchange exchange, String name, Map<String, String> params) throws IOException, JSONException {
        // An unknown script gives a null colour and a 404, though a bad date or box still throws
        // first and reaches the same 404 through handle.
        Color colour = name.equals("img_pg.php") ? new Color(0x8D6E63)
                : name.equals("img_pg_ndvi.php") ? new Color(0x43A047)
                : name.equals("img_pg_spectral.php") ? new Color(0x8E24AA) : null;
        // Converted to ISO form so that find can match the data file's date strings.
        String date = LocalDate.parse(params.get("dt_date"), DT_DATE).toString();
        JSONObject available = find(data.getJSONArray("dates"), "date", date);
        double[] box = box(params);
        if (colour == null || available == null || !meets(extent(available.getJSONArray("box")), box)) {
            send(exchange, null, null);
            return;
        }
        // Pixels per degree of longitude at the map zoom (the request's zoom is the map's less 3).
        double scale = 256 * Math.pow(2, Integer.parseInt(params.get("zoom")) + 3) / 360;
        // Clamped to 1 to 1024 pixels; a box with no width or a reversed one gives 1.
        int width = (int) Math.max(1, Math.min(1024, (box[2] - box[0]) * scale));
        int height = (int) Math.max(1, Math.min(1024, (box[3] - box[1]) * scale));
        send(exchange, image(width, height, colour, "png"), "image/png");
    }

    private static byte[] image(int width, int height, Color colour, String format) throws IOException {
        // An RGB image with no alpha channel, which ImageIO's JPEG writer can encode as well as
        // its PNG writer.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** The requested box as [xmin, ymin, xmax, ymax], from its top-left and bottom-right corners. */
    private static double[] box(Map<String, String> params) {
        // The top-left corner holds the northern latitude, so y_tl is ymax and y_br is ymin; a
        // missing corner makes parseDouble throw, giving 404.
        return new double[]{Double.parseDouble(params.get("x_tl")), Double.parseDouble(params.get("y_br")),
                Double.parseDouble(params.get("x_br")), Double.parseDouble(params.get("y_tl"))};
    }

    /** [xmin, ymin, xmax, ymax] of a ring of [x, y] points, or of a box given as such. */
    private static double[] extent(JSONArray ring) throws JSONException {
        // A box is a flat array of four numbers, while a ring's first element is itself an array.
        if (ring.optJSONArray(0) == null)
            return new double[]{ring.getDouble(0), ring.getDouble(1), ring.getDouble(2), ring.getDouble(3)};
        // Starting at the extreme values means the first point sets all four bounds.
        double[] e = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < ring.length(); i++) {
            double x = ring.getJSONArray(i).getDouble(0), y = ring.getJSONArray(i).getDouble(1);
            e = new double[]{Math.min(e[0], x), Math.min(e[1], y), Math.max(e[2], x), Math.max(e[3], y)};
        }
        return e;
    }

    private static boolean meets(double[] a, double[] b) {
        // Closed intervals, so boxes that only touch still meet: [0,0,1,1] and [1,1,2,2] share one
        // corner.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** The first item whose ring holds the point (ray casting; a point on the west or south edge is inside). */
    private static JSONObject holding(JSONArray items, double x, double y) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONArray ring = items.getJSONObject(i).getJSONArray("ring");
            boolean inside = false;
            for (int j = 0, k = ring.length() - 1; j < ring.length(); k = j++) {
                double xj = ring.getJSONArray(j).getDouble(0), yj = ring.getJSONArray(j).getDouble(1);
                double xk = ring.getJSONArray(k).getDouble(0), yk = ring.getJSONArray(k).getDouble(1);
                // Counts the edges from k to j that cross the horizontal line through the point to
                // the east of it; an odd count means inside. The unequal-sides test skips
                // horizontal edges, which avoids a division by zero. For the unit square and point
                // (0, 0.5), only the east edge crosses at x = 1 > 0, so the point is inside; at
                // (1, 0.5) no crossing lies strictly east, so it is outside.
                if ((yj > y) != (yk > y) && x < (xk - xj) * (y - yj) / (yk - yj) + xj)
                    inside = !inside;
            }
            if (inside)
                return items.getJSONObject(i);
        }
        return null;
    }

    /**
     * Compares string forms and returns the first match, or null when there is none.
     */
    private static JSONObject find(JSONArray items, String key, Object value) throws JSONException {
        for (int i = 0; i < items.length(); i++)
            if (String.valueOf(value).equals(items.getJSONObject(i).getString(key)))
                return items.getJSONObject(i);
        return null;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null)
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs with no '=' or an empty name are skipped; a repeated name keeps its last
                // value, and URLDecoder turns '+' into a space.
                if (eq > 0)
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return params;
    }

    private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        if (body == null) {
            // A length of -1 sends the 404 with no body; close below ends the exchange in both
            // branches.
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
