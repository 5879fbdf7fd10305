/*
 * Offer holds one offer's data and converts it between three forms: a database row, an incoming
 * JSON object and an outgoing JSON-like text. fromCursor and toContentValues/toUpdateValues use
 * the same column names (oid, name, url, pkg, bonus, type, obj, status, pending), so a saved offer
 * reads back with the same values. fromJson validates the required keys, strips them from the
 * object and keeps every other key as a string extra, which toJson later writes back out. Two
 * offers are equal when their ids match, and the hash follows the id to agree with that.
 */
package com.wiyun.offer.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Offer {


    public Offer() {
    }

    /**
     * Reads only the row the cursor is already positioned on. It returns null for a null cursor,
     * or when any listed column is missing, because getColumnIndexOrThrow throws
     * IllegalArgumentException. pending is true only for a stored 1, so 0 or 2 both give false.
     * Description, icon URL and extras are not columns and stay null here.
     */
    public static Offer fromCursor(final Cursor c) {
        if (c != null) {
            try {
                Offer o = new Offer();
                o.setId(c.getString(c.getColumnIndexOrThrow("oid")));
                o.setName(c.getString(c.getColumnIndexOrThrow("name")));
                o.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
                o.setPackageName(c.getString(c.getColumnIndexOrThrow("pkg")));
                o.setBonus(c.getInt(c.getColumnIndexOrThrow("bonus")));
                o.setType(c.getInt(c.getColumnIndexOrThrow("type")));
                o.setObjective(c.getInt(c.getColumnIndexOrThrow("obj")));
                o.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
                o.setPending(1 == c.getInt(c.getColumnIndexOrThrow("pending")));
                return o;
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns null unless uuid, name, url and package_name are all non-empty and both type and
     * complete_event parse to something other than -1. A missing key reads as empty through
     * optString, so it fails the check. On success the passed JSONObject is changed, because its
     * known keys are removed.
     */
    public static Offer fromJson(final JSONObject json) {
        Offer o = new Offer();
        String uuid = json.optString("uuid");
        String name = json.optString("name");
        int type = OfferTypes.parseType(json.optString("type"));
        int objective = OfferTypes.parseObjective(json.optString("complete_event"));
        String url = json.optString("url");
        int bonus = json.optInt("bonus");
        String pkg = json.optString("package_name");

        if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(name) || TextUtils.isEmpty(url)
                || TextUtils.isEmpty(pkg)
                || (type == -1) || (objective == -1) || (bonus == Double.NaN)) {
            return null;
        }
        o.setDescription(json.optString("description"));
        o.setIconUrl(json.optString("icon"));
        // These removals come after every read, so the values above are already captured, and only
        // unrecognised keys are left for the extras loop.
        json.remove("uuid");
        json.remove("name");
        json.remove("type");
        json.remove("complete_event");
        json.remove("url");
        json.remove("bonus");
        json.remove("package_name");
        json.remove("description");
        json.remove("icon");
        // whatever keys remain are kept as extra attributes
        Map<String, String> extras = new HashMap<String, String>();
        for (Iterator<String> iter = json.keys(); iter.hasNext();) {
            String key = iter.next();
            try {
                // A key whose value cannot be read as a string is logged and left out of extras,
                // and the loop goes on with the next key.
                extras.put(key, json.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // status, completed and pending are not set here and keep their defaults of 0 and false.
        o.setId(uuid);
        o.setName(name);
        o.setUrl(url);
        o.setBonus(bonus);
        o.setType(type);
        o.setObjective(objective);
        o.setPackageName(pkg);
        o.setExtras(extras);
        return o;
    }

    /**
     * Every element is followed by ",\n". For a non-empty list the two deletes remove the final
     * comma and newline, so two offers give "[\n{...},\n{...}]", while an empty list gives "[\n]".
     */
    public static String toJsonList(final List<Offer> offers) {
        StringBuilder sb = new StringBuilder();
        sb.append("[\n");
        for (Offer o : offers) {
            sb.append(o.toJson()).append(",\n");
        }
        if (!offers.isEmpty()) {
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("]");
        return sb.toString();
    }

    public void setType(final int type) {
        this.type = type;
    }

    /**
     * Builds the insert row. It always writes status 0 and pending false, whatever this object
     * holds, so a newly stored offer starts with no progress.
     */
    public void toContentValues(final ContentValues cv) {
        cv.put("oid", id);
        cv.put("name", name);
        cv.put("url", url);
        cv.put("type", type);
        cv.put("obj", objective);
        cv.put("bonus", bonus);
        cv.put("pkg", packageName);
        cv.put("status", 0);
        cv.put("pending", false);
    }

    /**
     * Leaves out oid, status and pending, so an update changes the offer's content but keeps the
     * row's key and progress.
     */
    public void toUpdateValues(final ContentValues cv) {
        cv.put("name", name);
        cv.put("url", url);
        cv.put("type", type);
        cv.put("obj", objective);
        cv.put("bonus", bonus);
        cv.put("pkg", packageName);
    }

    public void setIcon(final Bitmap icon) {
        this.iconBitmap = icon;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setCompleted(final boolean completed) {
        this.completed = completed;
    }

    public String getId() {
        return this.id;
    }

    public void setObjective(final int objective) {
        this.objective = objective;
    }

    /**
     * Only the ids are compared, so two offers with the same id are equal even if every other
     * field differs. A non-Offer argument falls back to identity comparison.
     */
    @Override
    public boolean equals(final Object o) {
        if (o instanceof Offer) {
            return ((Offer) o).getId().equals(this.getId());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setBonus(final int bonus) {
        this.bonus = bonus;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    public void setDescription(final String desc) {
        this.description = desc;
    }

    public void setPackageName(final String packageName) {
        this.packageName = packageName;
    }

    public void setIconUrl(final String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setCompleteEvent(final String event) {
        this.completeEvent = event;
    }

    public void setDownIcon(Bitmap bitmap) {
        this.downIconBitmap = bitmap;
    }

    public void setDownIconUrl(String url) {
        this.downIconUrl = url;
    }

    public void setAdType(int type) {
        this.adType = type;
    }

    public void setProvider(final String provider) {
        this.provider = provider;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setPrice(final String price) {
        this.price = price;
    }
    
    public String getDescription() {
        return this.description;
    }

    public String getName() {
        return this.name;
    }

    public int getBonus() {
        return this.bonus;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    public Bitmap getIconBitmap() {
        return this.iconBitmap;
    }

    public String getCompleteEvent() {
        return this.completeEvent;
    }

    public int getStatus() {
        return this.status;
    }

    public int getType() {
        return this.type;
    }

    public int getObjective() {
        return this.objective;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public boolean isPending() {
        return this.pending;
    }

    public String getDownIconUrl() {
        return this.downIconUrl;
    }

    public Bitmap getDownIcon() {
        return this.downIconBitmap;
    }

    public int getAdType() {
        return adType;
    }

    public String getProvider() {
        return this.provider;
    }

    public String getTitle() {
        return this.title;
    }

    public String getPrice() {
        return this.price;
    }

    /**
     * Recycle icon bitmap
     *
     */
    public void recycleIcon() {
        // Recycling frees the bitmap's pixel memory, so it must not be drawn afterwards. Clearing
        // the field makes a second call do nothing. downIconBitmap is not touched.
        if (iconBitmap != null && !iconBitmap.isRecycled()) {
            iconBitmap.recycle();
        }
        iconBitmap = null;
    }

    private String id;
    private String name;
    private String description;
    private int bonus;
    private String packageName;
    private String url;
    private String iconUrl;
    private int type;
    private int objective;
    public String completeEvent;
    private int status;
    private boolean completed;
    private boolean pending;
    public Bitmap iconBitmap;
    public int adType;
    public String downIconUrl;
    public Bitmap downIconBitmap;
    /**
     * Filled only by fromJson, with the leftover keys of the source object mapped to their string
     * values.
     */
    private Map<String, String> extras;
    private String provider;
    private String title;
    private String price;

    private void setExtras(final Map<String, String> extras) {
        this.extras = extras;
    }

    private void setPending(final boolean pending) {
        this.pending = pending;
    }

    /**
     * Each line is a tab, the key written bare, " : ", then the value. Extras go between
     * package_name and complete, in the HashMap's iteration order, so their order is not fixed.
     * type and complete_event are written from the OfferTypes names inside quotes without
     * JSONObject.quote escaping.
     */
    public String toJson() {
        StringBuilder extraLines = new StringBuilder();
        for (String key : extras.keySet()) {
            extraLines.append("\t").append(key).append(" : ").append(JSONObject.quote(extras.get(key))).append(",\n");
        }
        StringBuilder json = new StringBuilder();
        // Text values are quoted and escaped; bonus and complete are written without quotes, as a
        // number and a boolean.
        json.append("{\n").append("\t").append("uuid").append(" : ").append(JSONObject.quote(id)).append(",\n")
                .append("\t").append("name").append(" : ").append(JSONObject.quote(name)).append(",\n")
                .append("\t").append("description").append(" : ").append(JSONObject.quote(description)).append(",\n")
                .append("\t").append("url").append(" : ").append(JSONObject.quote(url)).append(",\n")
                .append("\t").append("icon").append(" : ").append(JSONObject.quote(iconUrl)).append(",\n")
                .append("\t").append("type").append(" : \"").append(OfferTypes.typeName(type)).append("\",\n")
                .append("\t").append("complete_event").append(" : \"").append(OfferTypes.objectiveName(objective)).append("\",\n")
                .append("\t").append("bonus").append(" : ").append(bonus).append(",\n")
                .append("\t").append("package_name").append(" : ").append(JSONObject.quote(packageName)).append(",\n")
                .append(extraLines)
                .append("\t").append("complete").append(" : ").append(completed).append("\n")
                .append("}");
        return json.toString();
    }
}
