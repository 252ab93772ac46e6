package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * Stands in for the app's web backend: a small HTTP server on the loopback address answering every
 * endpoint the app calls (under mobile/, plus getregions.php and getcategories.php at the root)
 * and serving the pictures it names. State lives in memory per instance.
 */
public class BackendServer {
    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;
    private final Feeds feeds;

    private BackendServer(int port) throws Exception {
        store = new Store();
        feeds = new Feeds(store);
        executor = Executors.newCachedThreadPool();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server with fresh state from the seed on 127.0.0.1:port. */
    public static BackendServer start(int port) throws Exception {
        return new BackendServer(port);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * What the server recorded, oldest first, one line each: "<kind> name=value ..." with the
     * request's parameters decoded, kind one of activation, uuid, gcm, call, directions,
     * maplocation, checkin, favchannels, all.
     */
    public List<String> log() {
        synchronized (store) {
            return Collections.unmodifiableList(new ArrayList<String>(store.log));
        }
    }

    public static void main(String[] args) throws Exception {
        start(8765);
        System.out.println("Backend stand-in listening on port 8765");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = new LinkedHashMap<String, String>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            Multipart form = new Multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
            q.putAll(form.fields);
            String host = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");

            Object answer = answer(path, q, form, host);
            byte[] bytes = answer instanceof byte[] ? (byte[])answer : String.valueOf(answer == null ? "Not found" : answer).getBytes(StandardCharsets.UTF_8);
            String type = answer instanceof String || answer == null ? "text/plain; charset=utf-8" : "application/json; charset=utf-8";
            if (answer instanceof byte[])
                type = bytes.length > 0 && bytes[0] == (byte)0x89 ? "image/png" : "image/jpeg";
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        }
        ex.close();
    }

    private static int num(Map<String, String> q, String key, int def) {
        try {
            return Integer.parseInt(q.get(key).trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static double[] point(Map<String, String> q, String lat, String lon) {
        try {
            return new double[] {Double.parseDouble(q.get(lat)), Double.parseDouble(q.get(lon))};
        } catch (Exception e) {
            return null;
        }
    }

    private static String decoded(Map<String, String> q, String key) throws Exception {
        return q.containsKey(key) ? URLDecoder.decode(q.get(key), "UTF-8") : null;
    }

    private void record(String kind, Map<String, String> q) {
        StringBuilder sb = new StringBuilder(kind);
        for (Map.Entry<String, String> e : q.entrySet())
            if (!e.getKey().equals("ver") && !e.getKey().equals("action"))
                sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
        store.log(sb.toString());
    }

    /** The answer: a String is sent as text, a JSONObject/JSONArray as JSON, bytes as an image, null as 404. */
    private Object answer(String path, Map<String, String> q, Multipart form, String host) throws Exception {
        String action = q.containsKey("action") ? q.get("action") : "";
        String ac = q.containsKey("a") ? q.get("a") : q.get("acode");
        int page = num(q, "p", 1), cat = num(q, "catid", 0);
        Store.Place place = store.placeById.get(num(q, "entryid", -1));
        Store.User me = store.userOf(ac);
        switch (path) {
            case "getregions.php":
                return new org.json.JSONArray(store.regions.values());
            case "getcategories.php":
                return new org.json.JSONArray(store.categories.values());
            case "mobile/browsebycategorymobile.php":
                return store.search(page, cat, null, p -> true, point(q, "lat", "lon"), false);
            case "mobile/browsecategorymobilenear.php": {
                if (q.containsKey("lat1")) {
                    double[] a = point(q, "lat1", "lon1"), b = point(q, "lat2", "lon2");
                    Predicate<Store.Place> box = p -> p.lat >= Math.min(a[0], b[0]) && p.lat <= Math.max(a[0], b[0])
                            && p.lon >= Math.min(a[1], b[1]) && p.lon <= Math.max(a[1], b[1]);
                    return store.search(page, cat, null, box, point(q, "lat", "lon"), true);
                }
                return store.search(page, cat, null, q.containsKey("r") ? store.inRegion(q.get("r")) : p -> true, null, true);
            }
            case "mobile/searchmobile.php": {
                Predicate<Store.Place> area = q.containsKey("cityid") ? store.inRegion(num(q, "cityid", 0))
                        : q.containsKey("r") ? store.inRegion(q.get("r")) : p -> true;
                return store.search(page, cat, q.containsKey("forceregion") ? null : q.get("q"), area, null, true);
            }
            case "mobile/all.php": {
                if (q.containsKey("uuid") && q.get("uuid").length() > 0)
                    record("all", q);
                JSONObject o = new JSONObject();
                o.put("MOVIES", feeds.movies());
                o.put("EVENTS", feeds.events());
                o.put("NEWS", feeds.news());
                o.put("GAS", feeds.gas());
                return o;
            }
            case "mobile/moviesaccess.php":
                if (action.equals("likemovie"))
                    return new JSONObject().put("status", store.like("movie:" + num(q, "movieid", -1) + ":" + ac) ? "OK" : "OK, liked before");
                return feeds.movies();
            case "mobile/eventsaccess.php":
                if (action.equals("likeevent"))
                    return new JSONObject().put("status", store.like("event:" + num(q, "eventid", -1) + ":" + ac) ? "OK" : "OK, liked before");
                return feeds.events();
            case "mobile/newsaccess.php":
                return feeds.news();
            case "mobile/gaspriceprediction.php":
                return feeds.gas();
            case "mobile/epgaccess.php":
                if (action.equals("setfavchannels")) {
                    record("favchannels", q);
                    return feeds.programmes(q.containsKey("channels") ? q.get("channels") : "");
                }
                return feeds.channels();
            case "mobile/dealsmobile.php":
                return feeds.deals(me);
            case "mobile/featureditems.php":
                return feeds.featured(host, point(q, "lat", "lon"));
            case "mobile/androidwidget.php":
                return feeds.widget(host);
            case "mobile/getuserprofile.php": {
                Store.User u = store.users.get(num(q, "userid", -1));
                if (action.equals("bookmarks"))
                    return new JSONObject().put("bookmarks", store.bookmarkList(u == null ? -1 : u.id));
                if (u == null)
                    return new JSONObject().put("error", "unknown user");
                JSONObject[] parts = store.profileParts(u);
                JSONObject o = new JSONObject().put("user", parts[0]).put("rank", parts[1]);
                for (String k : new String[] {"reviews", "photos", "bookmarks"})
                    o.put(k, parts[2].get(k));
                return o;
            }
            case "mobile/businessownerlist.php":
                return store.ownedList(num(q, "userid", -1));
            case "mobile/placedetailmobile.php":
                return place(action, q, place, me, form);
            case "mobile/logactions.php":
                record(action, q);
                return new JSONObject().put("status", "OK");
            case "mobile/submitreviewmobile.php": {
                place = store.placeById.get(num(q, "e", -1));
                if (me == null || place == null)
                    return new JSONObject().put("status", me == null ? "ERROR: not signed in" : "ERROR: unknown place");
                String text = q.containsKey("r") ? q.get("r") : "";
                Store.Review r = store.review(me, place, Math.max(0, Math.min(5, num(q, "s", 0))), q.get("n"), text);
                return new JSONObject().put("status", "OK").put("reviewid", r.id);
            }
            case "mobile/activation.php":
                record("activation", q);
                return "ActivationStatus:1";
            case "mobile/setuniqueidentifier.php":
                record("uuid", q);
                store.bind(q.get("acode"), num(q, "uid", -1));
                return "OK";
            case "mobile/updategcmcode.php":
                record("gcm", q);
                return "OK";
            case "mobile/registermobile.php":
                return register(q, form, ac);
            case "mobile/signinmobile.php":
                return signIn(q, ac, host);
            default:
                return image(path);
        }
    }

    /** placedetailmobile.php: details, branches, check-in, bookmarks, ownership and photo upload. */
    private Object place(String action, Map<String, String> q, Store.Place place, Store.User me, Multipart form) throws Exception {
        if (place == null)
            return new JSONObject().put("errcode", 1).put("error", "unknown place");
        switch (action) {
            case "getentry": {
                int page = num(q, "reviewpagenumber", 1);
                if (page <= 1)
                    return store.details(place, q.get("a"));
                return new JSONObject().put("reviews", store.reviewPage(place, page));
            }
            case "getbranches":
                return store.branchesOf(place);
            case "checkin":
                store.checkIn(me == null ? 0 : me.id, place.id);
                record("checkin", q);
                return new JSONObject().put("status", "OK");
            case "uploadimage": {
                byte[] data = form.files.get("image");
                if (data == null)
                    return new JSONObject().put("status", "ERROR: no image");
                return new JSONObject().put("status", "OK").put("picurl", store.addPhoto(me, place, data).thumb);
            }
            default:
                break;
        }
        if (me == null)
            return new JSONObject().put("errcode", 2).put("error", "not signed in");
        synchronized (store) {
            if (action.equals("addfav"))
                store.bookmarksOf(me.id).add(place.id);
            else if (action.equals("removefav"))
                store.bookmarksOf(me.id).remove(place.id);
            else if (action.equals("ownpage") && !store.owners.containsKey(place.id))
                store.owners.put(place.id, new int[] {me.id, 1});
            else if (action.equals("unownpage") && store.owners.containsKey(place.id) && store.owners.get(place.id)[0] == me.id)
                store.owners.remove(place.id);
            else
                return new JSONObject().put("errcode", 3).put("error", "refused");
        }
        return new JSONObject().put("errcode", 0);
    }

    /** registermobile.php: register (new e-mail) or updateprofile (id); answers the subscriber id. */
    private String register(Map<String, String> q, Multipart form, String ac) throws Exception {
        Store.User u;
        synchronized (store) {
            if (q.get("action").equals("register")) {
                if (store.findUser(q.get("email"), null) != null)
                    return "Error: e-mail already registered";
                u = store.newUser(q.get("email"));
            } else {
                u = store.users.get(num(q, "id", -1));
                if (u == null)
                    return "Error: unknown subscriber";
                if (q.containsKey("email") && q.get("email").length() > 0)
                    u.email = q.get("email");
            }
            if (q.containsKey("firstname"))
                u.first = decoded(q, "firstname");
            if (q.containsKey("lastname"))
                u.last = decoded(q, "lastname");
            if (q.containsKey("phone"))
                u.phone = decoded(q, "phone");
            if (q.containsKey("password") && q.get("password").length() > 0)
                u.password = q.get("password");
            if (q.containsKey("gender"))
                u.gender = q.get("gender").toLowerCase().startsWith("m") || q.get("gender").equals("1") ? 1 : 0;
            if (num(q, "birthdate", -1) != -1)
                u.birth = Store.birthFromSeconds(q.get("birthdate"));
            if (form.files.containsKey("image"))
                u.picture = store.saveFile("img/members/u" + u.id + "_", form.files.get("image"));
        }
        store.bind(ac, u.id);
        return String.valueOf(u.id);
    }

    /** signinmobile.php: login by e-mail and password or by Facebook id ("<id>^..."), getprofile (JSON). */
    private Object signIn(Map<String, String> q, String ac, String host) throws Exception {
        Store.User u;
        if (q.get("action").equals("getprofile")) {
            u = store.users.get(num(q, "id", -1));
            if (u == null)
                return new JSONObject().put("error", "unknown subscriber");
            store.bind(ac, u.id);
            return store.loginProfile(u, host);
        }
        String fbid = q.get("fbID");
        synchronized (store) {
            if (fbid == null) {
                u = store.findUser(q.get("email"), null);
                if (u == null || !u.password.equals(q.get("password")))
                    return "Error: wrong e-mail or password";
            } else {
                // A Facebook id seen before signs in its user; a new one is linked to the account
                // with that e-mail, or a new account is made from the Facebook profile.
                u = store.findUser(null, fbid);
                if (u == null) {
                    u = store.findUser(q.get("email"), null);
                    if (u == null) {
                        u = store.newUser(q.get("email"));
                        u.first = q.containsKey("firstname") ? q.get("firstname") : "";
                        u.last = q.containsKey("lastname") ? q.get("lastname") : "";
                        u.gender = q.containsKey("gender") && q.get("gender").toLowerCase().startsWith("m") ? 1 : 0;
                        if (num(q, "birthdate", -1) != -1)
                            u.birth = Store.birthFromSeconds(q.get("birthdate"));
                    }
                    u.fbid = fbid;
                }
            }
        }
        store.bind(ac, u.id);
        return u.id + "^" + (fbid == null ? u.email : fbid);
    }

    /** A stored upload, else one of the placeholder pictures chosen by the file name. */
    private Object image(String path) {
        synchronized (store) {
            if (store.files.containsKey(path))
                return store.files.get(path);
        }
        String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
        if (!name.matches(".+\\.(png|jpg|jpeg|gif)"))
            return null;
        try {
            InputStream in = BackendServer.class.getResourceAsStream("/backend/img/p" + ((name.hashCode() & 0x7fffffff) % 5) + ".png");
            return in.readAllBytes();
        } catch (Exception e) {
            return null;
        }
    }
}
