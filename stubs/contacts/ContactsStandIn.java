/*
 * Stand-in for the device's contacts provider (authority "com.android.contacts"), which a host JVM does not have: a
 * ContentProvider over the contacts that a test or a run adds. Every contact has one phone entry. A query on any URI
 * of the authority (ContactsContract.CommonDataKinds.Phone.CONTENT_URI, Contacts.CONTENT_URI, ...) answers a
 * MatrixCursor of those entries with the columns asked for (all when none are named), known columns being _id,
 * contact_id, display_name, data1 (the number), data2 (the phone type: mobile), mimetype and has_phone_number; an
 * unknown column is null. A selection of "<column> = ?" or "<column> LIKE ?" terms joined by AND is applied, and a
 * sort order "<column> [ASC|DESC]".
 * Under Robolectric:
 *   ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
 *   contacts.add("Asha Patil", "9822012345");
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContactsStandIn extends ContentProvider {

    private static final String[] COLUMNS = {"_id", "contact_id", "display_name", "data1", "data2", "mimetype",
            "has_phone_number"};

    private final List<Map<String, Object>> rows = new ArrayList<>();

    /** Adds a contact with one mobile number; returns its id (also the id of its phone entry). */
    public synchronized long add(String name, String number) {
        long id = rows.size() + 1;
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("_id", id);
        row.put("contact_id", id);
        row.put("display_name", name);
        row.put("data1", number);
        row.put("data2", 2);
        row.put("mimetype", "vnd.android.cursor.item/phone_v2");
        row.put("has_phone_number", 1);
        rows.add(row);
        return id;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (matches(row, selection, selectionArgs)) {
                found.add(row);
            }
        }
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            String[] order = sortOrder.trim().split("\\s+");
            Comparator<Map<String, Object>> byColumn = Comparator.comparing(
                    row -> String.valueOf(row.get(order[0])).toLowerCase(Locale.ROOT));
            Collections.sort(found, order.length > 1 && order[1].equalsIgnoreCase("DESC") ? byColumn.reversed() : byColumn);
        }
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null || selection.trim().isEmpty()) {
            return true;
        }
        int arg = 0;
        for (String term : selection.split("(?i)\\s+AND\\s+")) {
            String[] parts = term.trim().split("(?i)\\s*(=|\\s+LIKE\\s+)\\s*", 2);
            boolean like = term.toUpperCase(Locale.ROOT).contains(" LIKE ");
            String value = String.valueOf(row.get(parts[0]));
            String wanted = parts.length > 1 && parts[1].equals("?") ? args[arg++] : parts.length > 1 ? parts[1].replace("'", "") : "";
            boolean ok = like ? value.toLowerCase(Locale.ROOT).matches(("\\Q" + wanted.toLowerCase(Locale.ROOT) + "\\E").replace("%", "\\E.*\\Q"))
                    : value.equals(wanted);
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/phone_v2";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the contacts stand-in is filled with add(name, number)");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the contacts stand-in is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the contacts stand-in is read-only");
    }
}
