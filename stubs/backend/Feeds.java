package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the app's web backend: the feeds (movies, events, news, gas, TV, deals, featured
 * items, widget items), built from the seed and the stored likes, reviews and purchases in the
 * envelopes data/JSONParser reads.
 */
class Feeds {
    private final Store store;

    Feeds(Store store) {
        this.store = store;
    }

    private List<JSONObject> seed(String key) throws Exception {
        return Store.objects(store.seed.getJSONArray(key));
    }

    private int likes(String kind, int id, int seeded) {
        synchronized (store) {
            int n = seeded;
            for (String like : store.likes)
                n += like.startsWith(kind + ":" + id + ":") ? 1 : 0;
            return n;
        }
    }

    /** Caret row of a place: cinemas use 10 fields, event venues 11 (id first). */
    private String cinemaKey(Store.Place p) throws Exception {
        return p.name + "^" + p.lat + "^" + p.lon + "^" + p.phones + "^" + Store.logo(p) + "^" + p.address
                + "^" + p.id + "^" + store.rating(p) + "^" + store.reviewCount(p) + "^" + store.categoryName(p.cat);
    }

    private String venueKey(Store.Place p) throws Exception {
        return p.id + "^" + p.name + "^" + p.lat + "^" + p.lon + "^" + p.address + "^^^" + Store.logo(p)
                + "^" + store.rating(p) + "^" + store.reviewCount(p) + "^" + store.categoryName(p.cat);
    }

    /** A movie as one version at one cinema (ID is the version's id). */
    private JSONObject movie(JSONObject m, JSONObject v, Store.Place cinema) throws Exception {
        JSONObject o = new JSONObject();
        o.put("ID", v.getInt("id"));
        o.put("MovieName", m.getString("name"));
        o.put("version", v.getString("version"));
        o.put("Image", m.getString("image"));
        o.put("Genres", m.getString("genres"));
        o.put("Actors", m.getString("actors"));
        o.put("Director", m.getString("director"));
        o.put("Writer", m.getString("writer"));
        o.put("Summary", m.getString("summary"));
        o.put("Runtime", m.getString("runtime"));
        o.put("IMDBrating", m.getDouble("imdb"));
        o.put("likestotal", likes("movie", v.getInt("id"), v.getInt("likes")));
        o.put("newrelease", m.getInt("new"));
        o.put("trailer", m.getString("trailer"));
        JSONObject shows = v.getJSONObject("shows");
        StringBuilder names = new StringBuilder();
        for (Store.Place p : store.places)
            if (shows.has(String.valueOf(p.id)))
                names.append(names.length() > 0 ? ", " : "").append(p.name);
        o.put("cinemas", names.toString());
        if (cinema != null) {
            o.put("entryID", cinema.id);
            o.put("addressdesc", cinema.address);
            o.put("showtimes", shows.getString(String.valueOf(cinema.id)));
        }
        return o;
    }

    /** {"<cinema row>":[movie version showing there, ...], ...} */
    JSONObject movies() throws Exception {
        JSONObject o = new JSONObject();
        for (Store.Place p : store.places) {
            if (!store.categoryName(p.cat).equals("Cinemas"))
                continue;
            JSONArray list = new JSONArray();
            for (JSONObject m : seed("movies"))
                for (JSONObject v : Store.objects(m.getJSONArray("versions")))
                    if (v.getJSONObject("shows").has(String.valueOf(p.id)))
                        list.put(movie(m, v, p));
            o.put(cinemaKey(p), list);
        }
        return o;
    }

    /** {"<venue row>":{"ev<id>":{event}, ...}, ...} */
    JSONObject events() throws Exception {
        JSONObject o = new JSONObject();
        for (JSONObject e : seed("events")) {
            String key = venueKey(store.placeById.get(e.getInt("venue")));
            if (!o.has(key))
                o.put(key, new JSONObject());
            JSONObject ev = new JSONObject();
            ev.put("id", e.getInt("id"));
            ev.put("code", "ev" + e.getInt("id"));
            ev.put("display", e.getString("display"));
            ev.put("pic", e.getString("pic"));
            ev.put("likestotal", String.valueOf(likes("event", e.getInt("id"), e.getInt("likes"))));
            ev.put("description", e.getString("description"));
            ev.put("prices", e.getString("prices"));
            JSONObject dates = new JSONObject();
            JSONArray d = e.getJSONArray("dates");
            for (int i = 0; i < d.length(); i++)
                dates.put(String.valueOf(Store.today(d.getJSONArray(i).getInt(0), d.getJSONArray(i).getInt(1))), 1);
            ev.put("dates", dates);
            o.getJSONObject(key).put("ev" + e.getInt("id"), ev);
        }
        return o;
    }

    /** {"<source id>":[item, ...], ...}, newest item first; every item carries the source fields. */
    JSONObject news() throws Exception {
        JSONObject o = new JSONObject();
        for (JSONObject s : seed("news")) {
            List<JSONObject> items = new ArrayList<JSONObject>();
            for (JSONObject n : Store.objects(s.getJSONArray("items"))) {
                JSONObject item = new JSONObject();
                for (String k : new String[] {"sourceid", "name", "pic", "url", "description"})
                    item.put(k, s.getString(k));
                String date = String.valueOf(Store.now() - n.getLong("hours") * 3600);
                item.put("id", n.getString("id"));
                item.put("title", n.getString("title"));
                item.put("link", s.getString("url") + "/" + n.getString("id"));
                item.put("guid", item.getString("link"));
                item.put("pushdate", date);
                item.put("pubdate", date);
                item.put("click", n.optInt("click", 1));
                items.add(item);
            }
            items.sort(Comparator.comparing((JSONObject n) -> -Long.parseLong(n.optString("pubdate"))));
            o.put(s.getString("sourceid"), new JSONArray(items));
        }
        return o;
    }

    /**
     * Last week's prices (the week starting on the latest Wednesday) and next week's forecast:
     * the average weekly change of octane 95 over the weeks seeded, rounded to 100 LL.
     */
    JSONObject gas() throws Exception {
        JSONArray weeks = store.seed.getJSONObject("gas").getJSONArray("weeks");
        JSONArray last = weeks.getJSONArray(weeks.length() - 1);
        int change = (int)Math.round((last.getInt(1) - weeks.getJSONArray(0).getInt(1)) / (weeks.length() - 1) / 100.0) * 100;
        int back = (java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.WEDNESDAY + 7) % 7;
        JSONObject o = new JSONObject();
        o.put("pricedate", String.valueOf(Store.today(-back, 0)));
        o.put("LocalOctane98Price", String.valueOf(last.getInt(0)));
        o.put("LocalOctane95Price", String.valueOf(last.getInt(1)));
        o.put("LocalHeatingOilPrice", String.valueOf(last.getInt(2)));
        o.put("pricedirection", change >= 500 ? "++" : change > 0 ? "+" : change <= -500 ? "--" : "-");
        o.put("pricechangevalue", String.valueOf(Math.abs(change)));
        return o;
    }

    /** {"channels":[channel, ...]} */
    JSONObject channels() throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject c : seed("channels")) {
            JSONObject o = new JSONObject(c.toString());
            o.remove("shows");
            list.put(o);
        }
        return new JSONObject().put("channels", list);
    }

    /**
     * {"<channel id>":[programme, ...], ...} for the listed channels: each channel's shows repeat
     * from local midnight; programmes not yet over and starting within a day are listed.
     */
    JSONObject programmes(String channels) throws Exception {
        JSONObject o = new JSONObject();
        for (JSONObject c : seed("channels")) {
            if (!("," + channels + ",").contains("," + c.getInt("ID") + ","))
                continue;
            JSONArray shows = c.getJSONArray("shows"), list = new JSONArray();
            long start = Store.today(0, 0), now = Store.now();
            for (int i = 0; start < now + 86400; i = (i + 1) % shows.length()) {
                long end = start + shows.getJSONArray(i).getLong(1) * 60;
                if (end > now)
                    list.put(new JSONObject().put("title", shows.getJSONArray(i).getString(0)).put("starttime", start).put("endtime", end));
                start = end;
            }
            o.put(String.valueOf(c.getInt("ID")), list);
        }
        return o;
    }

    /** {"deals":[deal, ...],"mydeals":[deals bought by the user signed in with the code]} */
    JSONObject deals(Store.User me) throws Exception {
        JSONArray all = new JSONArray(), mine = new JSONArray();
        for (JSONObject d : seed("deals")) {
            Store.Place p = store.placeById.get(d.getInt("place"));
            JSONObject o = new JSONObject();
            for (String k : new String[] {"id", "dealtitle", "dealsubtitle", "description", "dealprice", "marketvalue", "discount", "saving",
                    "maxavailablecoupons", "maxcouponsperuser", "terms", "label"})
                o.put(k, d.get(k));
            o.put("dealexpirydate", Store.today(d.getInt("days") + 1, 0));
            o.put("couponexpirydate", Store.today(d.getInt("coupondays") + 1, 0));
            o.put("placeid", p.id);
            o.put("dealpicture", "deal" + d.getInt("id") + ".png");
            o.put("dealaddress", p.name + ", " + p.address);
            o.put("bookingrequired", d.getInt("booking"));
            o.put("isfeatured", d.getInt("featured"));
            o.put("ispublic", 1);
            o.put("enabled", 1);
            int bought = 0;
            boolean byMe = false;
            JSONArray buyers = d.getJSONArray("bought");
            for (int i = 0; i < buyers.length(); i++) {
                bought += buyers.getJSONArray(i).getInt(1);
                byMe |= me != null && buyers.getJSONArray(i).getInt(0) == me.id;
            }
            o.put("totalbought", bought);
            all.put(o);
            if (byMe)
                mine.put(o);
        }
        return new JSONObject().put("deals", all).put("mydeals", mine);
    }

    /**
     * Featured reviews (recent reviews with text rated 4 or more, nearest first when a point is
     * given) followed by the seeded carousel items.
     */
    JSONArray featured(String host, double[] from) throws Exception {
        List<Store.Review> picked = new ArrayList<Store.Review>();
        synchronized (store) {
            for (Store.Review r : store.reviews)
                if (r.rating >= 4 && r.text.length() > 0)
                    picked.add(r);
        }
        picked.sort(Comparator.comparingLong((Store.Review r) -> -r.date));
        if (picked.size() > 3)
            picked = picked.subList(0, 3);
        if (from != null)
            picked.sort(Comparator.comparingDouble(r -> Store.km(from[0], from[1], store.placeById.get(r.place).lat, store.placeById.get(r.place).lon)));
        JSONArray a = new JSONArray();
        for (Store.Review r : picked) {
            Store.Place p = store.placeById.get(r.place);
            Store.User u = store.users.get(r.user);
            JSONObject o = new JSONObject();
            o.put("template", "featuredreview");
            o.put("itemid", p.id);
            o.put("title", p.name);
            o.put("description", r.text);
            o.put("rating", r.rating);
            o.put("cat", store.categoryName(p.cat));
            o.put("subtitle", Store.fullName(u));
            o.put("icon", u.picture.length() > 0 ? u.picture : "img/members/defaultprofilepic.jpg");
            o.put("reviewerid", String.valueOf(u.id));
            o.put("reviewerrank", store.rank(u.id)[0]);
            o.put("backgroundimage", host + "img/featured/review" + r.id + ".png");
            a.put(o);
        }
        for (JSONObject f : seed("featured")) {
            JSONObject o = new JSONObject(f.toString());
            if (o.has("backgroundimage"))
                o.put("backgroundimage", host + o.getString("backgroundimage"));
            if (o.has("linkitem"))
                o.put("placeinformation", store.placeRow(store.placeById.get(o.getInt("linkitem")), false));
            a.put(o);
        }
        return a;
    }

    /**
     * Places of featured deals (flagged featured), the three newest places, new-release movies
     * and the next three events.
     */
    JSONArray widget(String host) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject d : seed("deals"))
            if (d.getInt("featured") == 1)
                a.put(store.placeObject(store.placeById.get(d.getInt("place"))).put("type", "place").put("featured", 1));
        for (int i = store.places.size() - 1; i >= store.places.size() - 3; i--)
            a.put(store.placeObject(store.places.get(i)).put("type", "place").put("featured", 0));
        for (JSONObject m : seed("movies"))
            if (m.getInt("new") == 1)
                a.put(movie(m, m.getJSONArray("versions").getJSONObject(0), null).put("type", "movie"));
        List<JSONObject> events = seed("events");
        events.sort(Comparator.comparingLong(e -> Store.today(e.optJSONArray("dates").optJSONArray(0).optInt(0), e.optJSONArray("dates").optJSONArray(0).optInt(1))));
        for (JSONObject e : events.subList(0, 3)) {
            Store.Place venue = store.placeById.get(e.getInt("venue"));
            JSONObject o = new JSONObject().put("type", "event").put("id", e.getInt("id")).put("display", e.getString("display"));
            o.put("place", venue.name).put("description", e.getString("description"));
            o.put("image", host + (e.getString("pic").length() > 0 ? "mobile/" + e.getString("pic") : Store.logo(venue)));
            a.put(o);
        }
        return a;
    }
}
