/*
 * Stand-in for the station platform's server, which cannot be reached from here: a small HTTP
 * server that answers every endpoint template of src/main/res/values/endpoints.xml from the data
 * set in stubs/server/data. Each answer is computed from the request: the configuration document
 * (MAMS) names this same server, as the request reached it, as every host; feed families hold the
 * requested station codes; favourites, artist favourites and thumbs are kept per device; clip
 * streams, calendars, schedules and pre-rolls are the requested station's; events are recorded in
 * a log that tests read. Device sign-in, push registration and the account pages stand in for the
 * sign-in services: the calls answer success and the pages hand back to the app through the
 * "clip-api:" links the app's web views read. It also serves the RSS documents the data names, one
 * placeholder image for every image URL and a few seconds of silence for every audio URL.
 *
 * Start it from the repository root:  java stubs/server/StationServer.java [port [data folder]]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StationServer {

    /** One request as the server received it: method, path (no leading "/"), decoded query, body. */
    public static final class Entry {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;

        Entry(String method, String path, Map<String, String> query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private static final int PAGE_SIZE = 5;
    private static final int SILENCE_SECONDS = 10;
    private static final DateTimeFormatter CALENDAR_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    private static final DateTimeFormatter SCHEDULE_TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
    private static final String[] FINDABLE_FIELDS = {"feed_code", "name", "call_sign", "category", "format", "frequency",
            "frequency_band", "market", "tile_url", "layout", "theme_color", "theme_background_color", "sponsored_page_url",
            "sponsored_page_time"};
    private static final String[] FAVORITE_FIELDS = {"feed_code", "name", "tile_url", "small_logo_url", "layout", "theme_color",
            "theme_background_color", "sponsored_page_url", "sponsored_page_time"};
    // Keys of a station record that only this server uses to compute its answers.
    private static final String[] SERVER_FIELDS = {"clips", "shows", "preroll", "podcast_shows", "default_favorite", "time_zone"};

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final File mData;
    private final List<Entry> mLog = Collections.synchronizedList(new ArrayList<Entry>());
    private final Map<String, Set<String>> mFavorites = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> mArtistFavorites = new ConcurrentHashMap<>();
    private final Map<String, String> mThumbs = new ConcurrentHashMap<>();
    private final Map<String, String> mSettings = new ConcurrentHashMap<>();

    private StationServer(int port, File data) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Starts a server on this machine's loopback; port 0 takes a free port. */
    public static StationServer start(int port) throws IOException {
        return start(port, new File("stubs/server/data"));
    }

    public static StationServer start(int port, File data) throws IOException {
        return new StationServer(port, data);
    }

    public static void main(String[] args) throws IOException {
        StationServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println(server.getURL());
    }

    /** The base URL to store as the app's server URL setting. */
    public String getURL() {
        return "http://localhost:" + mServer.getAddress().getPort();
    }

    /** Every request received so far, oldest first. */
    public List<Entry> log() {
        synchronized (mLog) {
            return new ArrayList<>(mLog);
        }
    }

    /**
     * Sets one field of the configuration document (MAMS) this server hands out from now on, as
     * the platform's console does: the value is JSON, and "{{base}}" in it names this server.
     */
    public void setSetting(String key, String json) {
        mSettings.put(key, json);
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] answer;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath().substring(1);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = arguments(exchange.getRequestURI().getRawQuery());
            mLog.add(new Entry(method, path, query, body));
            // Forms post their fields in the body; they count as arguments like the query's.
            if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
                query.putAll(arguments(body));
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + mServer.getAddress().getPort());
            String[] parts = path.split("/");
            for (int i = 0; i < parts.length; i++) parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
            Object result = answer(method, parts, query, base);
            if (result instanceof byte[]) {
                answer = (byte[]) result;
                type = parts[0].equals("images") ? "image/png" : "audio/wav";
            } else if (result instanceof Page) {
                answer = ((Page) result).mText.getBytes(StandardCharsets.UTF_8);
                type = ((Page) result).mType;
            } else if (result != null) {
                answer = Json.write(result).getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                answer = "{}".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            status = 500;
            answer = String.valueOf(ex).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type + (type.startsWith("text") || type.endsWith("json") ? "; charset=utf-8" : ""));
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** A text answer other than JSON: a web page or an RSS document. */
    private static final class Page {
        final String mType;
        final String mText;

        Page(String type, String text) {
            mType = type;
            mText = text;
        }
    }

    /** Routes a request by its path; null answers 404. */
    private Object answer(String method, String[] parts, Map<String, String> query, String base) throws IOException {
        String device = query.getOrDefault("device_id", "");
        String part1 = parts.length > 1 ? parts[1] : "";
        String part2 = parts.length > 2 ? parts[2] : "";
        switch (parts[0]) {
            case "applications":
                return part2.equals("settings") ? mams(part1, query, base) : podcastGuide(base);
            case "feeds":
                return feedFamily(part1, base);
            case "devices":
                // Device sign-in and push registration always succeed.
                return part1.equals("configure") ? Map.of("server_url", base, "device_id", device) : Map.of();
            case "favorites":
                return favorites(method, part1, device, base);
            case "personalities":
                return calendar(station(part1, base));
            case "stations":
                return stationAnswer(part2, part1, query, device, base);
            case "artists":
                return artistFavorite(method, part1, device, base);
            case "clips":
                return clips(part1, part2, query, device, base);
            case "events":
                // The request is already in the log; nothing else is done with it.
                return Map.of();
            case "accounts":
                return account(part1, query, base);
            case "pages":
                // Pages also take what the app posts to them: the talk-back page its recordings, the
                // clip page (the web container) the photos, videos and recordings sent from it.
                return method.equals("POST") ? Map.of("id", UUID.randomUUID().toString()) : page(part1, Map.of("base", base));
            case "privacy_policy.html":
                return page("privacy_policy", Map.of("base", base));
            case "rss":
                boolean known = part1.matches("[\\w-]+\\.xml") && new File(mData, "rss/" + part1).isFile();
                return known ? new Page("application/rss+xml", read("rss/" + part1, base)) : null;
            case "images":
                return Files.readAllBytes(new File(mData, "image.png").toPath());
            case "media":
                return silence();
            default:
                return null;
        }
    }

    private Object mams(String appKey, Map<String, String> query, String base) throws IOException {
        String text = read("mams.json", base).replace("{{app_key}}", URLEncoder.encode(appKey, StandardCharsets.UTF_8));
        Map<String, Object> mams = Json.map(Json.parse(text));
        mams.put("app_key", appKey);
        // The features named are those the app asked for that this platform offers.
        List<Object> offered = Json.list(mams.get("supported_features"));
        List<Object> features = new ArrayList<>();
        for (String feature : query.getOrDefault("supported_features", "").split(",")) {
            if (offered.contains(feature)) features.add(feature);
        }
        mams.put("supported_features", features);
        List<Object> findable = new ArrayList<>();
        List<Object> supported = new ArrayList<>();
        for (Map<String, Object> station : stations(base)) {
            findable.add(pick(station, FINDABLE_FIELDS));
            supported.add(station.get("feed_code"));
        }
        mams.put("findable_feeds", findable);
        mams.put("supported_feeds", supported);
        for (Map.Entry<String, String> setting : mSettings.entrySet()) {
            mams.put(setting.getKey(), Json.parse(setting.getValue().replace("{{base}}", base)));
        }
        return mams;
    }

    private Object podcastGuide(String base) throws IOException {
        List<Object> guide = new ArrayList<>();
        for (Map<String, Object> station : stations(base)) {
            if (!station.containsKey("podcast_shows")) continue;
            Map<String, Object> entry = pick(station, new String[] {"name", "feed_code", "call_sign", "format", "market", "category"});
            entry.put("podcasts", station.get("podcast_shows"));
            guide.add(entry);
        }
        return guide;
    }

    /** The feeds of the requested codes, in their order; station and artist codes alike. */
    private Object feedFamily(String codes, String base) throws IOException {
        List<Object> family = new ArrayList<>();
        for (String code : codes.split(",")) {
            Map<String, Object> station = station(code, base);
            if (station != null) {
                Map<String, Object> feed = new LinkedHashMap<>(station);
                for (String key : SERVER_FIELDS) feed.remove(key);
                Map<String, Object> podcasts = new LinkedHashMap<>();
                for (Object show : Json.list(station.get("podcast_shows"))) {
                    podcasts.put(Json.text(show, "title"), Json.text(show, "episodes_url"));
                }
                feed.put("podcasts", podcasts);
                family.add(feed);
            } else if (artist(code, base) != null) {
                family.add(artist(code, base));
            }
        }
        return family;
    }

    private Object favorites(String method, String code, String device, String base) throws IOException {
        Set<String> favorites = mFavorites.computeIfAbsent(device, key -> {
            // A device starts with the stations the data marks as default favourites.
            Set<String> codes = Collections.synchronizedSet(new LinkedHashSet<String>());
            try {
                for (Map<String, Object> station : stations(base)) {
                    if (Json.text(station, "default_favorite").equals("true")) codes.add(Json.text(station, "feed_code"));
                }
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            return codes;
        });
        if (method.equals("GET") && code.equals("findable")) {
            List<Object> findable = new ArrayList<>();
            for (Map<String, Object> station : stations(base)) findable.add(pick(station, FINDABLE_FIELDS));
            return findable;
        }
        if (method.equals("GET")) {
            List<Object> list = new ArrayList<>();
            for (String favorite : new ArrayList<>(favorites)) {
                if (station(favorite, base) != null) list.add(favorite(station(favorite, base)));
            }
            return list;
        }
        Map<String, Object> station = station(code, base);
        if (station == null) return null;
        if (method.equals("DELETE")) {
            favorites.remove(code);
            return Map.of();
        }
        favorites.add(code);
        return favorite(station);
    }

    /** A favourite station's record: the station and what it plays now. */
    private static Map<String, Object> favorite(Map<String, Object> station) {
        Map<String, Object> favorite = pick(station, FAVORITE_FIELDS);
        favorite.put("station_code", station.get("feed_code"));
        favorite.put("locked", "false");
        for (Object clip : Json.list(station.get("clips"))) {
            if (!Json.text(clip, "now_playing").equals("true")) continue;
            Map<String, Object> nowPlaying = new LinkedHashMap<>();
            nowPlaying.put("thumbnail-image", Json.text(clip, "thumbnail-image"));
            nowPlaying.put("clip-title", Json.text(clip, "clip-title"));
            nowPlaying.put("clip-subtitle", Json.text(clip, "clip-subtitle"));
            nowPlaying.put("background_color", Json.text(station, "theme_color"));
            nowPlaying.put("text_color", "#FFFFFFFF");
            nowPlaying.put("radio-station", Json.text(station, "name"));
            favorite.put("now_playing", nowPlaying);
            break;
        }
        return favorite;
    }

    private Object stationAnswer(String what, String code, Map<String, String> query, String device, String base) throws IOException {
        Map<String, Object> station = station(code, base);
        switch (what) {
            case "stream":
                // An artist's stream holds that artist's clips from every station.
                List<Object> chits = new ArrayList<>();
                for (Map<String, Object> clip : clips(base)) {
                    boolean wanted = Json.text(clip, station != null ? "feed-code" : "associated_artist_id").equals(code);
                    if (wanted && (!"true".equals(query.get("only_now_playing")) || Json.text(clip, "now_playing").equals("true"))) chits.add(clip);
                }
                return station == null && chits.isEmpty() ? null : Map.of("chits", chits);
            case "schedule":
                return station == null ? null : schedule(station);
            case "preroll":
                if (station == null) return null;
                Map<String, Object> preroll = new LinkedHashMap<>(Json.map(station.getOrDefault("preroll", Map.of())));
                if (!preroll.isEmpty()) preroll.put("feed_code", code);
                return preroll;
            case "artists":
                return station == null ? null : artists(station, device, base);
            default:
                return null;
        }
    }

    /** The artists a station plays, flagged now playing and favourite for the device. */
    private Object artists(Map<String, Object> station, String device, String base) throws IOException {
        Map<String, Object> artists = new LinkedHashMap<>();
        for (Object clip : Json.list(station.get("clips"))) {
            String code = Json.text(clip, "associated_artist_id");
            Map<String, Object> artist = artist(code, base);
            if (artist == null) continue;
            Map<String, Object> entry = Json.map(artists.computeIfAbsent(code, key -> new LinkedHashMap<>(artist)));
            if (Json.text(clip, "now_playing").equals("true")) entry.put("now_playing", "true");
            entry.putIfAbsent("now_playing", "false");
            entry.put("favorite", String.valueOf(mArtistFavorites.getOrDefault(device, Set.of()).contains(code)));
            entry.put("on-click-custom-url", "clip-api:open-feed/" + code + "?feed_type=ARTIST&title="
                    + URLEncoder.encode(Json.text(artist, "name"), StandardCharsets.UTF_8));
        }
        return new ArrayList<>(artists.values());
    }

    private Object artistFavorite(String method, String code, String device, String base) throws IOException {
        if (artist(code, base) == null) return null;
        Set<String> favorites = mArtistFavorites.computeIfAbsent(device, key -> Collections.synchronizedSet(new LinkedHashSet<String>()));
        if (method.equals("DELETE")) favorites.remove(code);
        else favorites.add(code);
        return Map.of();
    }

    private Object clips(String id, String what, Map<String, String> query, String device, String base) throws IOException {
        List<Map<String, Object>> clips = clips(base);
        if (id.isEmpty()) {
            // Pages of every station's clips, "0" first; the featured items stay on their stations.
            List<Object> page = new ArrayList<>();
            clips.removeIf(clip -> Json.text(clip, "featured").equals("true"));
            int first = Integer.parseInt(query.getOrDefault("page", "0")) * PAGE_SIZE;
            for (int i = first; i < Math.min(first + PAGE_SIZE, clips.size()); i++) page.add(clips.get(i));
            return Map.of("chits", page);
        }
        Map<String, Object> clip = null;
        for (Map<String, Object> candidate : clips) if (Json.text(candidate, "clip-id").equals(id)) clip = candidate;
        if (clip == null) return null;
        switch (what) {
            case "materialize":
                List<Object> chits = new ArrayList<>(List.of(clip));
                for (String entourage : query.getOrDefault("entourage", "").split(",")) {
                    for (Map<String, Object> candidate : clips) {
                        if (!entourage.isEmpty() && Json.text(candidate, "clip-id").equals(entourage)) chits.add(candidate);
                    }
                }
                return Map.of("chits", chits);
            case "stream":
                // A clip the data gives "sample_seconds" may only be heard for that long.
                String sample = Json.text(clip, "sample_seconds");
                return Map.of("url", Json.text(clip, "inline-play-url"), "track_access_sample_only", String.valueOf(!sample.isEmpty()),
                        "duration", sample.isEmpty() ? String.valueOf(SILENCE_SECONDS) : sample);
            case "thumbs":
                mThumbs.put(device + "/" + id, query.getOrDefault("thumb_state", ""));
                return Map.of("thumb_state", mThumbs.get(device + "/" + id));
            default:
                return null;
        }
    }

    /** The personality calendar: a station's shows, whether each is on now, and their times this week. */
    private static Object calendar(Map<String, Object> station) {
        if (station == null) return null;
        ZoneId zone = ZoneId.of(Json.text(station, "time_zone"));
        ZonedDateTime now = ZonedDateTime.now(zone);
        Map<String, Object> stations = new LinkedHashMap<>();
        Map<String, Object> schedule = new LinkedHashMap<>();
        for (Object show : Json.list(station.get("shows"))) {
            boolean occurring = false;
            Map<String, Object> days = new LinkedHashMap<>();
            for (int day = 0; day < 7; day++) {
                LocalDate date = now.toLocalDate().plusDays(day);
                if (!Json.list(Json.map(show).get("days")).contains(date.getDayOfWeek().name())) continue;
                ZonedDateTime start = date.atTime(LocalTime.parse(Json.text(show, "start"))).atZone(zone);
                ZonedDateTime end = date.atTime(LocalTime.parse(Json.text(show, "end"))).atZone(zone);
                occurring |= !now.isBefore(start) && now.isBefore(end);
                days.put(date.toString(), List.of(Map.of("start_time", start.format(CALENDAR_TIME), "end_time", end.format(CALENDAR_TIME))));
            }
            String code = Json.text(show, "feed_code");
            stations.put(code, Map.of("feed_name", Json.text(show, "name"), "feed_small_logo_url", Json.text(show, "image_url"),
                    "occurring", String.valueOf(occurring)));
            schedule.put(code, days);
        }
        return Map.of("stations", stations, "schedule", schedule);
    }

    /** The on-air schedule: one page per day from today, each with that day's shows by start time. */
    private static Object schedule(Map<String, Object> station) {
        LocalDate today = LocalDate.now(ZoneId.of(Json.text(station, "time_zone")));
        List<Object> days = new ArrayList<>();
        for (int day = 0; day < 7; day++) {
            DayOfWeek weekday = today.plusDays(day).getDayOfWeek();
            List<Map<String, Object>> shows = new ArrayList<>();
            for (Object show : Json.list(station.get("shows"))) {
                if (Json.list(Json.map(show).get("days")).contains(weekday.name())) shows.add(Json.map(show));
            }
            shows.sort((a, b) -> LocalTime.parse(Json.text(a, "start")).compareTo(LocalTime.parse(Json.text(b, "start"))));
            List<Object> entries = new ArrayList<>();
            for (Map<String, Object> show : shows) {
                entries.add(Map.of("title", Json.text(show, "name"), "image_url", Json.text(show, "image_url"),
                        "start_time", LocalTime.parse(Json.text(show, "start")).format(SCHEDULE_TIME),
                        "end_time", LocalTime.parse(Json.text(show, "end")).format(SCHEDULE_TIME)));
            }
            days.add(Map.of("day", weekday.getDisplayName(TextStyle.FULL, Locale.US), "shows", entries));
        }
        return Map.of("days", days);
    }

    private Object account(String page, Map<String, String> query, String base) throws IOException {
        Map<String, String> values = new LinkedHashMap<>(query);
        values.put("base", base);
        if (page.equals("session")) {
            // Any name and password sign in; the page hands the new token back to the app.
            String username = query.getOrDefault("username", "");
            values.put("login", "clip-api:login?username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
                    + "&app_key=" + URLEncoder.encode(query.getOrDefault("app_key", ""), StandardCharsets.UTF_8)
                    + "&facebook_user=false&authentication_token=" + UUID.randomUUID());
        }
        return page(page, values);
    }

    private Object page(String name, Map<String, String> values) throws IOException {
        if (!name.matches("[a-z_]+") || !new File(mData, "pages/" + name + ".html").isFile()) return null;
        String text = read("pages/" + name + ".html", values.get("base"));
        for (Map.Entry<String, String> value : values.entrySet()) {
            String escaped = value.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
            text = text.replace("{{" + value.getKey() + "}}", escaped);
        }
        return new Page("text/html", text.replaceAll("\\{\\{[a-z_]+\\}\\}", ""));
    }

    /** Mono 8 kHz 8-bit WAV silence: the audio behind every media URL of the data. */
    private static byte[] silence() {
        int samples = 8000 * SILENCE_SECONDS;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        while (wav.hasRemaining()) wav.put((byte) 128);
        return wav.array();
    }

    private String read(String name, String base) throws IOException {
        return new String(Files.readAllBytes(new File(mData, name).toPath()), StandardCharsets.UTF_8).replace("{{base}}", base);
    }

    private List<Map<String, Object>> stations(String base) throws IOException {
        List<Map<String, Object>> stations = new ArrayList<>();
        for (Object station : Json.list(Json.parse(read("stations.json", base)))) stations.add(Json.map(station));
        return stations;
    }

    private Map<String, Object> station(String code, String base) throws IOException {
        for (Map<String, Object> station : stations(base)) if (Json.text(station, "feed_code").equals(code)) return station;
        return null;
    }

    private Map<String, Object> artist(String code, String base) throws IOException {
        for (Object artist : Json.list(Json.parse(read("artists.json", base)))) {
            if (Json.text(artist, "feed_code").equals(code)) return Json.map(artist);
        }
        return null;
    }

    /** Every station's clips, each marked with its station's code and name. */
    private List<Map<String, Object>> clips(String base) throws IOException {
        List<Map<String, Object>> clips = new ArrayList<>();
        for (Map<String, Object> station : stations(base)) {
            for (Object clip : Json.list(station.get("clips"))) {
                Map<String, Object> chit = new LinkedHashMap<>(Json.map(clip));
                chit.put("feed-code", station.get("feed_code"));
                chit.put("radio-station", station.get("name"));
                clips.add(chit);
            }
        }
        return clips;
    }

    private static Map<String, Object> pick(Map<String, Object> from, String[] keys) {
        Map<String, Object> picked = new LinkedHashMap<>();
        for (String key : keys) if (from.containsKey(key)) picked.put(key, from.get(key));
        return picked;
    }

    private static Map<String, String> arguments(String raw) {
        Map<String, String> arguments = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return arguments;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            arguments.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return arguments;
    }

    /** Just enough JSON for the data set: objects keep their order, numbers stay as they are written. */
    private static final class Json {
        private final String mText;
        private int mAt;

        private Json(String text) {
            mText = text;
        }

        static Object parse(String text) {
            return new Json(text).value();
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> map(Object value) {
            return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
        }

        @SuppressWarnings("unchecked")
        static List<Object> list(Object value) {
            return value instanceof List ? (List<Object>) value : new ArrayList<Object>();
        }

        static String text(Object object, String key) {
            Object value = map(object).get(key);
            return value == null ? "" : value instanceof String ? (String) value : write(value);
        }

        private char skip() {
            while (Character.isWhitespace(mText.charAt(mAt))) mAt++;
            return mText.charAt(mAt);
        }

        private boolean more(char close) {
            char next = skip();
            mAt++;
            if (next == close) return false;
            if (next != ',') throw new IllegalArgumentException("JSON: ',' or '" + close + "' expected at " + (mAt - 1));
            return true;
        }

        private Object value() {
            char first = skip();
            if (first == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                mAt++;
                if (skip() == '}') {
                    mAt++;
                    return map;
                }
                do {
                    skip();
                    String key = string();
                    if (skip() != ':') throw new IllegalArgumentException("JSON: ':' expected at " + mAt);
                    mAt++;
                    map.put(key, value());
                } while (more('}'));
                return map;
            }
            if (first == '[') {
                List<Object> list = new ArrayList<>();
                mAt++;
                if (skip() == ']') {
                    mAt++;
                    return list;
                }
                do list.add(value()); while (more(']'));
                return list;
            }
            if (first == '"') return string();
            int start = mAt;
            while (mAt < mText.length() && ",]} \t\r\n".indexOf(mText.charAt(mAt)) < 0) mAt++;
            String literal = mText.substring(start, mAt);
            if (literal.equals("true") || literal.equals("false")) return Boolean.valueOf(literal);
            if (literal.equals("null")) return null;
            return new java.math.BigDecimal(literal);
        }

        private String string() {
            StringBuilder text = new StringBuilder();
            mAt++;
            for (char c = mText.charAt(mAt++); c != '"'; c = mText.charAt(mAt++)) {
                if (c != '\\') {
                    text.append(c);
                    continue;
                }
                char escaped = mText.charAt(mAt++);
                switch (escaped) {
                    case 'n': text.append('\n'); break;
                    case 't': text.append('\t'); break;
                    case 'r': text.append('\r'); break;
                    case 'b': text.append('\b'); break;
                    case 'f': text.append('\f'); break;
                    case 'u': text.append((char) Integer.parseInt(mText.substring(mAt, mAt + 4), 16)); mAt += 4; break;
                    default: text.append(escaped);
                }
            }
            return text.toString();
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(out, value);
            return out.toString();
        }

        private static void write(StringBuilder out, Object value) {
            if (value instanceof Map || value instanceof List) {
                boolean object = value instanceof Map;
                out.append(object ? '{' : '[');
                String separator = "";
                for (Object item : object ? ((Map<?, ?>) value).entrySet() : (List<?>) value) {
                    out.append(separator);
                    separator = ",";
                    if (object) {
                        quote(out, String.valueOf(((Map.Entry<?, ?>) item).getKey()));
                        out.append(':');
                        item = ((Map.Entry<?, ?>) item).getValue();
                    }
                    write(out, item);
                }
                out.append(object ? '}' : ']');
            } else if (value instanceof String) {
                quote(out, (String) value);
            } else {
                out.append(value);
            }
        }

        private static void quote(StringBuilder out, String text) {
            out.append('"');
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c == '\n') out.append("\\n");
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
    }
}
