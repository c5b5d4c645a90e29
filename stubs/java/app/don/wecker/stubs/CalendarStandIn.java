/*
 * Stand-in for the phone's calendar provider (CalendarContract, authority "com.android.calendar"), used by the
 * tests and the start: Robolectric has none. Register it in a Robolectric test with
 *   Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
 * Events live in memory (one provider instance per registration). Supported:
 *   insert  content://com.android.calendar/events   (dtstart required; dtend defaults to dtstart; any columns)
 *   query   content://com.android.calendar/events[/ID]
 *   query   content://com.android.calendar/instances/when/BEGIN/END  (as Instances.query builds it): events
 *           with dtstart <= END and dtend >= BEGIN; columns begin, end, event_id, _id, plus any stored column
 *           (title, allDay, calendar_id, ...); selection is ignored; sortOrder "col [ASC|DESC], ..."
 *   delete  content://com.android.calendar/events[/ID]
 * No recurrence (rrule) expansion; all-day events are matched with their stored dtstart/dtend as given.
 */
package app.don.wecker.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CalendarStandIn extends ContentProvider {
    private static final int EVENTS = 1, EVENT = 2, INSTANCES = 3;
    private static final UriMatcher M = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        M.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        M.addURI(CalendarContract.AUTHORITY, "events/#", EVENT);
        M.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
    }
    private static final String[] DEFAULT = {"_id", "event_id", "begin", "end", "title", "allDay", "calendar_id"};
    private final Map<Long, ContentValues> events = new TreeMap<>();
    private long nextId = 1;

    @Override public boolean onCreate() { return true; }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        if (M.match(uri) != EVENTS) throw new IllegalArgumentException("insert not supported: " + uri);
        ContentValues v = new ContentValues(values);
        if (v.getAsLong("dtstart") == null) throw new IllegalArgumentException("dtstart is required");
        if (v.getAsLong("dtend") == null) v.put("dtend", v.getAsLong("dtstart"));
        long id = nextId++;
        v.put("_id", id);
        events.put(id, v);
        notify(uri);
        return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
    }

    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        int match = M.match(uri);
        if (match < 0) throw new IllegalArgumentException("query not supported: " + uri);
        List<String> seg = uri.getPathSegments();
        List<ContentValues> hits = new ArrayList<>();
        for (ContentValues e : events.values()) {
            if (match == EVENT && e.getAsLong("_id") != ContentUris.parseId(uri)) continue;
            if (match == INSTANCES && (e.getAsLong("dtstart") > Long.parseLong(seg.get(3))
                    || e.getAsLong("dtend") < Long.parseLong(seg.get(2)))) continue;
            hits.add(e);
        }
        if (sortOrder != null && !sortOrder.trim().isEmpty()) hits.sort(order(sortOrder));
        String[] cols = projection != null ? projection : DEFAULT;
        MatrixCursor cursor = new MatrixCursor(cols, hits.size());
        for (ContentValues e : hits) {
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) row[i] = value(e, cols[i]);
            cursor.addRow(row);
        }
        return cursor;
    }

    /** An instance's column: begin/end/event_id from the event, anything else as stored (null if absent). */
    private static Object value(ContentValues e, String col) {
        switch (col) {
            case "begin": return e.get("dtstart");
            case "end": return e.get("dtend");
            case "event_id": return e.get("_id");
            default: return e.get(col);
        }
    }

    /** "col [ASC|DESC], ..."; numbers compare numerically, nulls first. */
    private static Comparator<ContentValues> order(String sortOrder) {
        Comparator<ContentValues> cmp = (a, b) -> 0;
        for (String term : sortOrder.split(",")) {
            String[] t = term.trim().split("\\s+");
            Comparator<ContentValues> c = (a, b) -> compare(value(a, t[0]), value(b, t[0]));
            cmp = cmp.thenComparing(t.length > 1 && t[1].equalsIgnoreCase("DESC") ? c.reversed() : c);
        }
        return cmp;
    }

    private static int compare(Object x, Object y) {
        if (x == null || y == null) return x == null ? (y == null ? 0 : -1) : 1;
        if (x instanceof Number && y instanceof Number)
            return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        return String.valueOf(x).compareTo(String.valueOf(y));
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] args) {
        int match = M.match(uri), n = events.size();
        if (match == EVENTS) events.clear();
        else if (match == EVENT) events.remove(ContentUris.parseId(uri));
        else throw new IllegalArgumentException("delete not supported: " + uri);
        if (n != events.size()) notify(uri);
        return n - events.size();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("update not supported by the calendar stand-in: " + uri);
    }

    @Override public String getType(Uri uri) { return null; }

    private void notify(Uri uri) { getContext().getContentResolver().notifyChange(uri, null); }
}
