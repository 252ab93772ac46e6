package backend;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the app's web backend: the data behind the answers. It starts from seed.json and
 * keeps in memory what requests store (users, activation code bindings, reviews, photos,
 * bookmarks, likes, check-ins, action logs). Every method that touches state is synchronized.
 */
class Store {
    static final int PAGE = 10;
    static final int REVIEWPAGE = 5;

    static class Place {
        int id, cat, region, pics, closed;
        String name, address, phones, desc;
        double lat, lon;
    }

    static class User {
        int id, gender;
        long joined;
        String first, last, email, password, fbid, phone, birth, picture;
    }

    static class Review {
        int id, place, user, rating;
        long date;
        String name, title, text, replyName, replyText;
    }

    static class Photo {
        int place, user;
        long date;
        String thumb, full;
    }

    final JSONObject seed;
    final List<Place> places = new ArrayList<Place>();
    final Map<Integer, Place> placeById = new HashMap<Integer, Place>();
    final Map<Integer, JSONObject> categories = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, JSONObject> regions = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final List<Review> reviews = new ArrayList<Review>();
    final List<Photo> photos = new ArrayList<Photo>();
    final Map<Integer, Set<Integer>> bookmarks = new HashMap<Integer, Set<Integer>>();
    final Map<Integer, int[]> owners = new HashMap<Integer, int[]>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    final Map<String, Integer> bindings = new HashMap<String, Integer>();
    final Set<String> likes = new HashSet<String>();
    final List<int[]> checkins = new ArrayList<int[]>();
    final List<String> log = new ArrayList<String>();
    private int nextUser = 1, nextReview = 1;

    Store() throws Exception {
        InputStream in = Store.class.getResourceAsStream("/backend/seed.json");
        seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        in.close();

        for (JSONObject o : objects(seed.getJSONArray("regions")))
            regions.put(o.getInt("id"), o);
        for (JSONObject o : objects(seed.getJSONArray("categories")))
            categories.put(o.getInt("id"), o);
        for (JSONObject o : objects(seed.getJSONArray("places"))) {
            Place p = new Place();
            p.id = o.getInt("id");
            p.name = o.getString("name");
            p.cat = o.getInt("cat");
            p.region = o.getInt("region");
            p.address = o.getString("address");
            p.lat = o.getDouble("lat");
            p.lon = o.getDouble("lon");
            p.phones = o.getString("phones");
            p.desc = o.getString("desc");
            p.pics = o.getInt("pics");
            p.closed = o.optInt("closed");
            places.add(p);
            placeById.put(p.id, p);
        }
        for (JSONObject o : objects(seed.getJSONArray("users"))) {
            User u = new User();
            u.id = o.getInt("id");
            u.first = o.getString("firstname");
            u.last = o.getString("lastname");
            u.email = o.getString("email");
            u.password = o.getString("password");
            u.gender = o.getInt("gender");
            u.birth = o.getString("birth");
            u.phone = o.getString("phone");
            u.picture = o.optString("picture");
            u.fbid = o.optString("fbid", null);
            u.joined = now() - o.getLong("joined") * 86400;
            users.put(u.id, u);
            nextUser = Math.max(nextUser, u.id + 1);
        }
        for (JSONObject o : objects(seed.getJSONArray("reviews"))) {
            Review r = new Review();
            r.id = nextReview++;
            r.place = o.getInt("place");
            r.user = o.getInt("user");
            r.rating = o.getInt("rating");
            r.title = o.getString("title");
            r.text = o.getString("text");
            r.date = now() - o.getLong("days") * 86400;
            JSONArray reply = o.optJSONArray("reply");
            if (reply != null) {
                r.replyName = reply.getString(0);
                r.replyText = reply.getString(1);
            }
            reviews.add(r);
        }
        JSONArray marks = seed.getJSONArray("bookmarks");
        for (int i = 0; i < marks.length(); i++)
            bookmarksOf(marks.getJSONArray(i).getInt(0)).add(marks.getJSONArray(i).getInt(1));
    }

    static List<JSONObject> objects(JSONArray a) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < a.length(); i++)
            list.add(a.getJSONObject(i));
        return list;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Unix seconds of local midnight today plus the given days and hours. */
    static long today(int days, int hours) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        c.add(Calendar.HOUR_OF_DAY, hours);
        return c.getTimeInMillis() / 1000;
    }

    synchronized void log(String line) {
        log.add(line);
    }

    /** Records a like ("movie:<id>:<code>" or "event:<id>:<code>"; one per code); false if it was there. */
    synchronized boolean like(String key) {
        return likes.add(key);
    }

    synchronized void checkIn(int user, int place) {
        checkins.add(new int[] {user, place});
    }

    // ---------------------------------------------------------------- identity

    /** The subscriber last signed in with this activation code, or null. */
    synchronized User userOf(String acode) {
        Integer id = bindings.get(acode);
        return id == null ? null : users.get(id);
    }

    synchronized void bind(String acode, int userId) {
        if (acode != null && users.containsKey(userId))
            bindings.put(acode, userId);
    }

    /** The user with this e-mail (any case) or, when fbid is set, with this Facebook id. */
    synchronized User findUser(String email, String fbid) {
        for (User u : users.values())
            if (fbid != null ? fbid.equals(u.fbid) : email != null && u.email.equalsIgnoreCase(email))
                return u;
        return null;
    }

    synchronized User newUser(String email) {
        User u = new User();
        u.id = nextUser++;
        u.email = email == null ? "" : email;
        u.first = u.last = u.password = u.phone = u.birth = u.picture = "";
        u.joined = now();
        users.put(u.id, u);
        return u;
    }

    /** Stores an uploaded picture under a name not used before and returns its path. */
    synchronized String saveFile(String prefix, byte[] data) {
        String path = prefix + (files.size() + 1) + ".jpg";
        files.put(path, data);
        return path;
    }

    static String fullName(User u) {
        return (u.first + " " + u.last).trim();
    }

    // ---------------------------------------------------------------- places

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    String categoryName(int cat) throws Exception {
        return categories.get(cat).getString("name");
    }

    /** A category holds its own places and those of its sub-categories ("Restaurants: ..."). */
    boolean inCategory(Place p, int cat) throws Exception {
        if (cat <= 0 || p.cat == cat)
            return true;
        return categories.containsKey(cat) && categoryName(p.cat).startsWith(categoryName(cat) + ":");
    }

    /** Every word of the text must occur in the name, category, address or region of the place. */
    boolean matches(Place p, String text) throws Exception {
        if (text == null)
            return true;
        JSONObject c = categories.get(p.cat);
        String hay = (p.name + " " + c.getString("name") + " " + c.getString("display") + " " + c.optString("pattern")
                + " " + p.address + " " + regions.get(p.region).getString("name")).toLowerCase(Locale.US);
        for (String word : text.toLowerCase(Locale.US).trim().split("\\s+"))
            if (!hay.contains(word))
                return false;
        return true;
    }

    /** Places within the region's range of its centre, or filed under it; unknown ids match all. */
    Predicate<Place> inRegion(int id) {
        final JSONObject r = regions.get(id);
        if (r == null)
            return p -> true;
        return p -> p.region == id || km(p.lat, p.lon, r.optDouble("lat"), r.optDouble("lon")) <= r.optDouble("range");
    }

    /** A region given by name or alias; "Lebanon" and "Current Location" match all, other text the address. */
    Predicate<Place> inRegion(String name) throws Exception {
        final String n = name.trim().toLowerCase(Locale.US);
        for (JSONObject r : regions.values()) {
            String aliases = "|" + r.getString("name").toLowerCase(Locale.US) + "|" + r.optString("pattern") + "|";
            if (aliases.contains("|" + n + "|"))
                return inRegion(r.getInt("id"));
        }
        if (n.equals("lebanon") || n.equals("current location"))
            return p -> true;
        return p -> p.address.toLowerCase(Locale.US).contains(n);
    }

    synchronized double rating(Place p) {
        int sum = 0, count = 0;
        for (Review r : reviews)
            if (r.place == p.id) {
                sum += r.rating;
                count++;
            }
        return count == 0 ? 0 : Math.round(sum * 10.0 / count) / 10.0;
    }

    synchronized int reviewCount(Place p) {
        int count = 0;
        for (Review r : reviews)
            if (r.place == p.id)
                count++;
        return count;
    }

    List<Place> branches(Place p) {
        List<Place> list = new ArrayList<Place>();
        for (Place b : places)
            if (b.name.equals(p.name))
                list.add(b);
        return list;
    }

    /**
     * One page (10 rows) of places in the category that match the text and the area. Sorted by
     * distance when a point is given, else by rating then name. When collapse is set a chain
     * shows once (its first branch in that order) with its branch count.
     */
    synchronized JSONArray search(int page, int cat, String text, Predicate<Place> area, double[] from, boolean collapse) throws Exception {
        List<Place> found = new ArrayList<Place>();
        for (Place p : places)
            if (inCategory(p, cat) && matches(p, text) && area.test(p))
                found.add(p);
        Comparator<Place> order;
        if (from != null)
            order = Comparator.comparingDouble(p -> km(from[0], from[1], p.lat, p.lon));
        else
            order = Comparator.comparingDouble((Place p) -> -rating(p)).thenComparing(p -> p.name);
        Collections.sort(found, order);
        if (collapse) {
            Set<String> seen = new HashSet<String>();
            found.removeIf(p -> !seen.add(p.name));
        }
        JSONArray rows = new JSONArray();
        for (int i = Math.max(0, (page - 1) * PAGE); i < Math.min(found.size(), page * PAGE); i++)
            rows.put(placeRow(found.get(i), false));
        return rows;
    }

    static String logo(Place p) {
        return "img/places/thumbs/place" + p.id + ".png";
    }

    /** A search row, or a branch entry: the keys PlaceView reads for each. */
    JSONObject placeRow(Place p, boolean branch) throws Exception {
        JSONObject o = new JSONObject();
        o.put(branch ? "label" : "Label", p.name);
        o.put(branch ? "id" : "itemid", String.valueOf(p.id));
        o.put(branch ? "address" : "AddressDesc", p.address);
        o.put(branch ? "category" : "CategoryName", categoryName(p.cat));
        o.put(branch ? "rating" : "averagerating", String.valueOf(rating(p)));
        if (branch)
            o.put("shortaddress", regions.get(p.region).getString("name"));
        o.put("picurl", logo(p));
        o.put("lat", String.valueOf(p.lat));
        o.put("lon", String.valueOf(p.lon));
        o.put("branchescount", String.valueOf(branches(p).size()));
        o.put("totalreviews", String.valueOf(reviewCount(p)));
        return o;
    }

    /** A bookmarked or owned place (the keys of PlaceView's JSON constructor). */
    synchronized JSONObject placeObject(Place p) throws Exception {
        JSONObject o = new JSONObject();
        o.put("ID", p.id);
        o.put("Label", p.name);
        o.put("picurl", logo(p));
        o.put("description", p.desc);
        o.put("totalreviews", reviewCount(p));
        o.put("averagerating", (int)Math.round(rating(p)));
        o.put("CategoryName", categoryName(p.cat));
        o.put("phones", p.phones);
        o.put("Lat", p.lat);
        o.put("Lon", p.lon);
        o.put("AddressDesc", p.address);
        int[] owner = owners.get(p.id);
        o.put("ownerstatus", owner == null ? 0 : owner[1]);
        o.put("ownerexpirytime", 0);
        return o;
    }

    synchronized JSONArray branchesOf(Place p) throws Exception {
        JSONArray a = new JSONArray();
        for (Place b : branches(p))
            if (b != p)
                a.put(placeRow(b, true));
        return a;
    }

    /** Reviews newest first, 5 a page. */
    synchronized JSONArray reviewPage(Place p, int page) throws Exception {
        List<Review> list = new ArrayList<Review>();
        for (Review r : reviews)
            if (r.place == p.id)
                list.add(r);
        list.sort(Comparator.comparingLong((Review r) -> -r.date));
        JSONArray a = new JSONArray();
        for (int i = Math.max(0, (page - 1) * REVIEWPAGE); i < Math.min(list.size(), page * REVIEWPAGE); i++)
            a.put(reviewJson(list.get(i)));
        return a;
    }

    JSONObject reviewJson(Review r) throws Exception {
        User u = users.get(r.user);
        JSONObject o = new JSONObject();
        o.put("reviewid", r.id);
        o.put("reviewTitle", r.title);
        o.put("rating", r.rating);
        o.put("content", r.text);
        o.put("date2", r.date);
        o.put("cat", categoryName(placeById.get(r.place).cat));
        o.put("reviewperson", r.name != null && r.name.length() > 0 ? r.name : fullName(u));
        o.put("reviewerimage", u.picture.substring(u.picture.lastIndexOf('/') + 1));
        o.put("reviewerid", String.valueOf(u.id));
        String[] rank = rank(u.id);
        o.put("reviewerrank", rank[0]);
        o.put("reviewerrankpic", rank[2]);
        if (r.replyName != null) {
            o.put("replyname", r.replyName);
            o.put("replycontent", r.replyText);
        }
        return o;
    }

    /** Thumb and full paths of the place's pictures: seeded ones then uploads, newest first. */
    synchronized List<String[]> pictures(Place p) {
        List<String[]> list = new ArrayList<String[]>();
        for (int n = 1; n <= p.pics; n++)
            list.add(new String[] {"img/gallery/thumbs/t" + p.id + "_" + n + ".png", "img/gallery/g" + p.id + "_" + n + ".png"});
        for (Photo ph : photos)
            if (ph.place == p.id)
                list.add(new String[] {ph.thumb, ph.full});
        Collections.reverse(list);
        return list;
    }

    /** Page 1 of the place details, with reviews, branches, pictures and the caller's review. */
    synchronized JSONObject details(Place p, String acode) throws Exception {
        JSONObject o = new JSONObject();
        o.put("entryname", p.name);
        o.put("description", p.desc);
        o.put("totalreviews", reviewCount(p));
        o.put("averagerating", rating(p));
        o.put("closed", p.closed);
        o.put("categoryname", categoryName(p.cat));
        o.put("itemlink", "places/" + p.id);
        int[] owner = owners.get(p.id);
        o.put("isowned", owner == null ? 0 : owner[1]);
        o.put("owner", owner == null ? 0 : owner[0]);
        o.put("picurl", logo(p));
        o.put("address", p.address);
        o.put("phones", p.phones);
        o.put("lat", String.valueOf(p.lat));
        o.put("lon", String.valueOf(p.lon));
        User me = userOf(acode);
        for (Review r : reviews)
            if (me != null && r.place == p.id && r.user == me.id)
                o.put("myreview", reviewJson(r));
        o.put("branches", branchesOf(p));
        o.put("reviews", reviewPage(p, 1));
        JSONArray thumbs = new JSONArray(), full = new JSONArray();
        for (String[] pic : pictures(p)) {
            thumbs.put(pic[0]);
            full.put(pic[1]);
        }
        o.put("picurls", thumbs);
        o.put("fullpicurls", full);
        return o;
    }

    /** Adds the user's review of the place, or updates the one they wrote before. */
    synchronized Review review(User u, Place p, int rating, String name, String text) {
        Review mine = null;
        for (Review r : reviews)
            if (r.place == p.id && r.user == u.id)
                mine = r;
        if (mine == null) {
            mine = new Review();
            mine.id = nextReview++;
            mine.place = p.id;
            mine.user = u.id;
            mine.title = "";
            reviews.add(mine);
        }
        mine.rating = rating;
        mine.name = name;
        mine.text = text;
        mine.date = now();
        return mine;
    }

    /** Stores an uploaded photo of the place; its number follows the seeded and earlier ones. */
    synchronized Photo addPhoto(User u, Place p, byte[] data) {
        int n = p.pics + 1;
        for (Photo other : photos)
            n += other.place == p.id ? 1 : 0;
        Photo ph = new Photo();
        ph.place = p.id;
        ph.user = u == null ? 0 : u.id;
        ph.date = now();
        ph.full = "img/gallery/g" + p.id + "_" + n + ".jpg";
        ph.thumb = "img/gallery/thumbs/t" + p.id + "_" + n + ".jpg";
        files.put(ph.full, data);
        files.put(ph.thumb, data);
        photos.add(ph);
        return ph;
    }

    synchronized Set<Integer> bookmarksOf(int user) {
        Set<Integer> set = bookmarks.get(user);
        if (set == null) {
            set = new LinkedHashSet<Integer>();
            bookmarks.put(user, set);
        }
        return set;
    }

    synchronized JSONArray bookmarkList(int user) throws Exception {
        JSONArray a = new JSONArray();
        for (int id : bookmarksOf(user))
            a.put(placeObject(placeById.get(id)));
        return a;
    }

    synchronized JSONArray ownedList(int user) throws Exception {
        JSONArray a = new JSONArray();
        for (Place p : places)
            if (owners.containsKey(p.id) && owners.get(p.id)[0] == user)
                a.put(placeObject(p));
        return a;
    }

    // ---------------------------------------------------------------- users

    /** Rank name, score text and rank picture from the user's reviews, photos and check-ins. */
    synchronized String[] rank(int user) {
        int score = 0;
        for (Review r : reviews)
            score += r.user == user ? 10 : 0;
        for (Photo ph : photos)
            score += ph.user == user ? 5 : 0;
        for (int[] c : checkins)
            score += c[0] == user ? 2 : 0;
        int level = score < 20 ? 1 : score < 60 ? 2 : 3;
        String[] names = {"", "Newcomer", "Explorer", "Local Expert"};
        return new String[] {names[level], score + " points", "img/ranks/rank" + level + ".png"};
    }

    /** The answer of signinmobile.php getprofile. */
    JSONObject loginProfile(User u, String host) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", u.id);
        o.put("email", u.email);
        o.put("firstname", u.first);
        o.put("lastname", u.last);
        o.put("birthdate", u.birth);
        o.put("gender", u.gender);
        o.put("phone", u.phone);
        o.put("picture", u.picture.length() == 0 ? "" : host + u.picture);
        return o;
    }

    static String birthFromSeconds(String seconds) {
        long s = Long.parseLong(seconds.trim());
        return s == -1 ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(s * 1000));
    }

    /** The five parts of a user profile: user, rank, reviews, photos, bookmarks. */
    synchronized JSONObject[] profileParts(User u) throws Exception {
        JSONObject user = new JSONObject();
        user.put("id", u.id);
        user.put("userfullname", fullName(u));
        user.put("joinedsince", now() - u.joined);
        user.put("picture", u.picture);
        user.put("birthdate", u.birth);
        user.put("gender", u.gender);
        String[] r = rank(u.id);
        JSONObject rank = new JSONObject();
        rank.put("userrank", r[0]);
        rank.put("userrank2", r[1]);
        rank.put("rankimage", r[2]);
        JSONArray revs = new JSONArray(), pics = new JSONArray();
        for (Review rv : reviews)
            if (rv.user == u.id) {
                JSONObject o = feed(placeById.get(rv.place), rv.date);
                o.put("reviewid", rv.id);
                o.put("content", rv.text);
                o.put("rating", rv.rating);
                revs.put(o);
            }
        for (Photo ph : photos)
            if (ph.user == u.id) {
                JSONObject o = feed(placeById.get(ph.place), ph.date);
                o.put("photo", ph.thumb);
                o.put("fullphoto", ph.full);
                pics.put(o);
            }
        JSONObject lists = new JSONObject();
        lists.put("reviews", revs);
        lists.put("photos", pics);
        lists.put("bookmarks", bookmarkList(u.id));
        return new JSONObject[] {user, rank, lists};
    }

    private JSONObject feed(Place p, long date) throws Exception {
        JSONObject o = new JSONObject();
        o.put("placeid", p.id);
        o.put("placename", p.name);
        o.put("catname", categoryName(p.cat));
        o.put("address", p.address);
        o.put("placeimage", logo(p));
        o.put("date2", date);
        return o;
    }
}
