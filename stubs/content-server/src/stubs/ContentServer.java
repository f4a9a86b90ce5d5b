/*
 * Stand-in for the radio app's content server, which can't be had: a small HTTP server (the JDK's
 * com.sun.net.httpserver and Jackson) that answers the paths API asks for from its own data files
 * in stubs/content-server/data. Programme guides and tracks follow the clock, weather and traffic
 * are looked up by city, term or coordinates, podcast items are paged, every stream address
 * serves a short generated audio clip (a WAV tone) and every image address a plain square. Run:
 * see README.md.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ContentServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final int PAGE_SIZE = 3;
    private static final double NEAR_KM = 50;

    private final HttpServer server;
    private final JsonNode stations, news, weather, traffic;

    public ContentServer(int port, File data) throws IOException {
        stations = JSON.readTree(new File(data, "stations.json"));
        news = JSON.readTree(new File(data, "news.json"));
        weather = JSON.readTree(new File(data, "weather.json"));
        traffic = JSON.readTree(new File(data, "traffic.json"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::api);
        server.createContext("/stream/", this::stream);
        server.createContext("/images/", this::image);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        ContentServer server = new ContentServer(port, new File(args.length > 1 ? args[1] : "stubs/content-server/data"));
        server.start();
        System.out.println("content server on " + server.base());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address that API takes as its base. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    private void api(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonNode answer;
        if (path[0].equals("stations") && path.length >= 3) {
            answer = station(stations.get(path[1]), path, query);
        } else if (path[0].equals("news")) {
            answer = path.length > 1 && path[1].equals("current") ? news.get("current") : news.get("news");
        } else if (path[0].equals("weather")) {
            answer = weather(query);
        } else if (path[0].equals("traffic")) {
            answer = traffic(query);
        } else {
            answer = null;
        }
        if (answer == null) {
            send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else {
            String text = JSON.writeValueAsString(answer).replace("${server}", "http://127.0.0.1:" + server.getAddress().getPort());
            send(exchange, 200, "application/json", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonNode station(JsonNode station, String[] path, Map<String, String> query) {
        if (station == null) {
            return null;
        }
        switch (path[2]) {
            case "livestream":
                return station.get("liveStream");
            case "podcasts":
                return path.length > 3 ? podcast(station, path[3], query) : podcasts(station);
            case "epg":
                return epg(station);
            case "tracks":
                return tracks(station);
            case "contacts":
                return station.get("contacts");
            default:
                return null;
        }
    }

    private static JsonNode podcasts(JsonNode station) {
        ArrayNode list = JSON.createArrayNode();
        for (JsonNode podcast : station.get("podcasts")) {
            list.add(((ObjectNode) podcast.deepCopy()).without("podcastItems"));
        }
        return JSON.createObjectNode().set("podcasts", list);
    }

    /** One page of items, PAGE_SIZE a page, page 1 first; without a page, all items. */
    private static JsonNode podcast(JsonNode station, String id, Map<String, String> query) {
        for (JsonNode podcast : station.get("podcasts")) {
            if (podcast.get("id").asText().equals(id)) {
                JsonNode all = podcast.get("podcastItems");
                int page = Integer.parseInt(query.getOrDefault("page", "1"));
                int size = query.containsKey("page") ? PAGE_SIZE : all.size();
                ArrayNode items = JSON.createArrayNode();
                for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
                    items.add(all.get(i));
                }
                ObjectNode result = podcast.deepCopy();
                result.set("podcastItems", items);
                return result;
            }
        }
        return null;
    }

    /** Today's programmes: the station's list repeated from midnight to midnight. */
    private static JsonNode epg(JsonNode station) {
        ArrayNode programs = JSON.createArrayNode();
        LocalDateTime start = LocalDate.now().atStartOfDay();
        LocalDateTime end = start.plusDays(1);
        for (int i = 0; start.isBefore(end); i++) {
            JsonNode program = station.get("programs").get(i % station.get("programs").size());
            LocalDateTime next = start.plusMinutes(program.get("minutes").asInt());
            ObjectNode copy = program.deepCopy();
            copy.remove("minutes");
            programs.add(copy.put("start", TIME.format(start)).put("end", TIME.format(next)));
            start = next;
        }
        return JSON.createObjectNode().set("programs", programs);
    }

    /** The track before, at and after now, of the station's playlist played round from midnight. */
    private static JsonNode tracks(JsonNode station) {
        JsonNode playlist = station.get("playlist");
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime start = LocalDate.now().atStartOfDay();
        int i = 0;
        while (!start.plusSeconds(seconds(playlist.get(i % playlist.size()))).isAfter(now)) {
            start = start.plusSeconds(seconds(playlist.get(i % playlist.size())));
            i++;
        }
        ArrayNode tracks = JSON.createArrayNode();
        JsonNode previous = playlist.get((i + playlist.size() - 1) % playlist.size());
        tracks.add(track(previous, "old", start.minusSeconds(seconds(previous))));
        JsonNode current = playlist.get(i % playlist.size());
        tracks.add(track(current, "now", start));
        tracks.add(track(playlist.get((i + 1) % playlist.size()), "next", start.plusSeconds(seconds(current))));
        return JSON.createObjectNode().set("tracks", tracks);
    }

    /** A track's length, given in milliseconds. */
    private static long seconds(JsonNode track) {
        return track.get("length").asLong() / 1000;
    }

    private static JsonNode track(JsonNode track, String state, LocalDateTime time) {
        return ((ObjectNode) track.deepCopy()).put("state", state).put("time", TIME.format(time));
    }

    /** By city name, or the city nearest to lat/lon, or the first city; none for an unknown city. */
    private JsonNode weather(Map<String, String> query) {
        JsonNode found = weather.get(0);
        if (query.containsKey("city")) {
            found = null;
            for (JsonNode city : weather) {
                if (city.get("city").asText().equalsIgnoreCase(query.get("city").trim())) {
                    found = city;
                }
            }
        } else if (query.containsKey("lat")) {
            for (JsonNode city : weather) {
                if (distance(city, query) < distance(found, query)) {
                    found = city;
                }
            }
        }
        ObjectNode result = JSON.createObjectNode();
        result.putObject("addressDetails").put("city", found == null ? query.get("city") : found.get("city").asText());
        result.set("weatherInfos", found == null ? JSON.createArrayNode() : found.get("days"));
        return result;
    }

    /** The reports whose text holds the term, or those near lat/lon, or all. */
    private JsonNode traffic(Map<String, String> query) {
        ArrayNode infos = JSON.createArrayNode();
        for (JsonNode info : traffic) {
            boolean matches = query.containsKey("search")
                ? info.get("text").asText().toLowerCase().contains(query.get("search").toLowerCase())
                : !query.containsKey("lat") || distance(info, query) <= NEAR_KM;
            if (matches) {
                infos.add(info);
            }
        }
        return JSON.createObjectNode().set("trafficInfos", infos);
    }

    private static double distance(JsonNode place, Map<String, String> query) {
        double lat1 = Math.toRadians(place.get("lat").asDouble()), lat2 = Math.toRadians(Double.parseDouble(query.get("lat")));
        double dLon = Math.toRadians(place.get("lon").asDouble() - Double.parseDouble(query.get("lon")));
        return 6371 * Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon)));
    }

    /** One second of a 440 Hz tone, 8 kHz 16-bit mono WAV. */
    private void stream(HttpExchange exchange) throws IOException {
        int rate = 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + rate * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + rate * 2).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes()).putInt(rate * 2);
        for (int i = 0; i < rate; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        send(exchange, 200, "audio/wav", wav.array());
    }

    /** A 64 pixel square in a colour made from the image's name. */
    private void image(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(exchange.getRequestURI().getPath().hashCode() | 0x404040));
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
