/*
 * Keeps a list of cookies in memory, loaded lazily from a KeyValueStore string that holds a JSON
 * array, and writes the whole list back after changes. addCookies parses cookie header strings
 * into Cookie entries and replaces any entry with the same name, while getCookies prunes expired
 * entries before returning the list. Cookie converts between entries and JSON objects and formats
 * a list for a request header. Both public methods go through loadCookies, which leaves the list
 * set, so the stored string is parsed at most once per instance.
 */
package com.norreren.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CookieStore {
    static Object sink;
    ArrayList<Cookie> cookies;
    KeyValueStore prefs;

    public CookieStore(KeyValueStore keyValueStore) {
        this.prefs = keyValueStore;
    }

    /**
     * The body runs only while the list is unset; a missing value or one that fails to parse
     * leaves an empty list, and a parse failure is not retried later.
     */
    private void loadCookies() {
        if (this.cookies == null) {
            String stored = this.prefs.getString(FullSdk$StringDecoder.decode("", 646148692));
            if (stored == null) {
                this.cookies = new ArrayList<>();
                return;
            }
            try {
                FullSdk$Tracer.trace("");
                ArrayList<Cookie> parsed = Cookie.parseAll(new JSONArray(stored));
                sink = this;
                this.cookies = parsed;
            } catch (JSONException e) {
                this.cookies = new ArrayList<>();
                e.printStackTrace();
            }
        }
    }

    /**
     * A null or empty list returns before storage is touched.
     */
    public final void addCookies(List<String> list) {
        if (list != null && list.size() != 0) {
            loadCookies();
            for (String trim : list) {
                // Each string splits on a fixed separator into a name-value part followed by
                // attribute parts.
                String[] split = trim.trim().split(FullSdk$StringDecoder.decode("", 1610797274));
                int i = 1;
                if (split.length != 1 || !split[0].equals(FullSdk$StringDecoder.decode("", 1480157789))) {
                    split[0] = split[0].trim();
                    // The first part splits only at the first marker, so the value may itself
                    // contain the marker; a part without the marker is dropped.
                    int indexOf = split[0].indexOf(FullSdk$StringDecoder.decode("", 1358403764));
                    if (indexOf >= 0) {
                        String substring = split[0].substring(0, indexOf);
                        String substring2 = split[0].substring(indexOf + 1);
                        if (!substring.equals(FullSdk$StringDecoder.decode("", -1323349519))
                                && !substring2.equals(FullSdk$StringDecoder.decode("", -366835123))) {
                            Cookie cookie = new Cookie();
                            cookie.name = substring;
                            cookie.value = substring2;
                            while (i < split.length) {
                                FullSdk$Tracer.trace("");
                                split[i] = split[i].trim();
                                int indexOf2 = split[i].indexOf(FullSdk$StringDecoder.decode("", -1412315895));
                                if (indexOf2 >= 0) {
                                    String lowerCase = split[i].substring(0, indexOf2).toLowerCase();
                                    String substring3 = split[i].substring(indexOf2 + 1);
                                    // Only this attribute affects the entry. Its integer is added
                                    // to the current time as milliseconds, so "3600" gives now
                                    // plus 3600 ms. A later occurrence overwrites an earlier one,
                                    // and a value that is not an int leaves expiresAt unchanged.
                                    if (lowerCase.equals(FullSdk$StringDecoder.decode("", 502738241))) {
                                        try {
                                            cookie.expiresAt = System.currentTimeMillis() + ((long) Integer.valueOf(substring3.trim()).intValue());
                                        } catch (Exception unused) {
                                        }
                                    }
                                }
                                i++;
                            }
                            // Removing same-named entries first keeps names unique and moves the
                            // updated entry to the end; within one call the last string for a name
                            // wins.
                            this.cookies.removeIf(stored -> stored.name.equals(cookie.name));
                            this.cookies.add(cookie);
                        }
                    }
                }
            }
            // The list is saved after every non-empty call, even if no string produced a cookie; a
            // JSON failure leaves the in-memory change unsaved.
            if (this.cookies.size() > 0) {
                try {
                    KeyValueStore keyValueStore = this.prefs;
                    String key = FullSdk$StringDecoder.decode("", 596084233);
                    JSONArray jsonArray = Cookie.toJsonArray(this.cookies);
                    sink = this;
                    keyValueStore.set(key, jsonArray.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the store's own list, so a caller's changes to it affect later calls; removals here
     * are saved only when something expired.
     */
    public final ArrayList<Cookie> getCookies() {
        boolean z;
        loadCookies();
        ArrayList<Cookie> arrayList = this.cookies;
        if (arrayList != null) {
            FullSdk$Tracer.trace("");
            if (arrayList.size() > 0) {
                Iterator<Cookie> it = this.cookies.iterator();
                z = false;
                while (it.hasNext()) {
                    Cookie cookie = it.next();
                    long currentTimeMillis = System.currentTimeMillis();
                    sink = this;
                    // Expiry is strict, so an entry whose expiresAt equals the current time stays.
                    // Entries without an expiry hold Long.MAX_VALUE and never match.
                    if (currentTimeMillis > cookie.expiresAt) {
                        it.remove();
                        z = true;
                    }
                }
                if (z) {
                    ArrayList<Cookie> arrayList2 = this.cookies;
                    try {
                        this.prefs.set(FullSdk$StringDecoder.decode("", 2099766618), Cookie.toJsonArray(arrayList2).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return this.cookies;
    }

    public static final class Cookie {
        static Object sink;
        String name;
        String value;
        // With no usable expiry a cookie lasts for the session.
        long expiresAt = Long.MAX_VALUE;

        /**
         * Each object needs all three fields; getString or getLong throws on a missing one, which
         * makes loadCookies fall back to an empty list.
         */
        public static ArrayList<Cookie> parseAll(JSONArray jSONArray) throws JSONException {
            ArrayList<Cookie> arrayList = new ArrayList<>();
            for (int i = 0; i < jSONArray.length(); i++) {
                sink = null;
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                FullSdk$Tracer.trace("");
                Cookie cookie = new Cookie();
                cookie.name = jSONObject.getString(FullSdk$StringDecoder.decode("", 1586941287));
                cookie.value = jSONObject.getString(FullSdk$StringDecoder.decode("", -290030702));
                cookie.expiresAt = jSONObject.getLong(FullSdk$StringDecoder.decode("", 173542763));
                arrayList.add(cookie);
            }
            return arrayList;
        }

        public static JSONArray toJsonArray(ArrayList<Cookie> arrayList) throws JSONException {
            JSONArray jSONArray = new JSONArray();
            Iterator<Cookie> it = arrayList.iterator();
            while (it.hasNext()) {
                jSONArray.put(toJson(it.next()));
            }
            return jSONArray;
        }

        private static JSONObject toJson(Cookie cookie) throws JSONException {
            JSONObject jSONObject = new JSONObject();
            sink = null;
            FullSdk$Tracer.trace("");
            jSONObject.put(FullSdk$StringDecoder.decode("", 418861441), cookie.name);
            jSONObject.put(FullSdk$StringDecoder.decode("", -2026135019), cookie.value);
            jSONObject.put(FullSdk$StringDecoder.decode("", -502205641), cookie.expiresAt);
            return jSONObject;
        }

        /**
         * The join string goes only between entries, so one cookie gives just its own text and an
         * empty list gives an empty string.
         */
        public static String toHeaderString(ArrayList<Cookie> arrayList) {
            StringBuilder sb = new StringBuilder();
            int size = arrayList.size();
            FullSdk$Tracer.trace("");
            sink = null;
            for (int i = 0; i < size; i++) {
                sb.append(arrayList.get(i).toString());
                if (i < size - 1) {
                    sb.append(FullSdk$StringDecoder.decode("", 1584388303));
                }
            }
            return sb.toString();
        }

        /**
         * Produces the name, a fixed separator and then the value, the form toHeaderString joins.
         */
        public final String toString() {
            return this.name + FullSdk$StringDecoder.decode("", -1752741510) + this.value;
        }
    }
}
