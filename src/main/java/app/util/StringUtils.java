/*
 * Static helpers that join strings and ints into new strings or StringBuilders, create lists
 * stored under map keys, skip a JSON value while making an exception, and read row, table and path
 * details from Realm object proxies.
 */
package app.util;

import android.util.JsonReader;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.functions.Function1;

import io.realm.ProxyState;
import io.realm.internal.RealmObjectProxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StringUtils {
    /**
     * String.valueOf renders null as "null", so a null str with offset 2 yields 6.
     */
    public static int lengthPlusOffset(String str, int offset) {
        return String.valueOf(str).length() + offset;
    }

    /**
     * Follows the proxy's internal state to its row and returns that row's index.
     */
    public static long getRowIndex(RealmObjectProxy object) {
        return object.realmGet$proxyState().getRow$realm().getIndex();
    }

    /**
     * String concatenation prints null arguments as "null" rather than throwing.
     */
    public static String concatWithIntAndSuffix(String prefix, int number, String suffix) {
        return prefix + number + suffix;
    }

    public static String concatWithLong(String prefix, long value) {
        return prefix + value;
    }

    public static String concatWithObject(String prefix, Object value, String suffix) {
        return prefix + value + suffix;
    }

    public static String concatPair(String a, String b) {
        return a + b;
    }

    public static String concatTriple(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * Appends to the caller's builder and returns its full contents, including whatever sb held
     * before.
     */
    public static String appendIntAndString(StringBuilder sb, int number, String suffix) {
        sb.append(number);
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendPair(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    public static StringBuilder newBuilderWith(String value) {
        return new StringBuilder().append(value);
    }

    public static StringBuilder newBuilderWithIntAndString(String prefix, int number, String suffix) {
        return new StringBuilder().append(prefix).append(number).append(suffix);
    }

    public static StringBuilder newBuilderWithPair(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    /**
     * Consumes the reader's current value so parsing can continue past it. The exception is
     * returned, not thrown, so the caller must throw it.
     */
    public static IllegalArgumentException skipAndCreateException(JsonReader reader, String message) throws IOException {
        reader.skipValue();
        return new IllegalArgumentException(message);
    }

    public static ArrayList putNewListIn(LinkedHashMap map, Object key) {
        ArrayList list = new ArrayList();
        map.put(key, list);
        return list;
    }

    /**
     * Any list already stored under key is replaced by the new empty one, which is returned for
     * filling.
     */
    public static ArrayList putNewList(Map map, Object key) {
        ArrayList list = new ArrayList();
        map.put(key, list);
        return list;
    }

    public static void touchConcat(String prefix, Object value) {
        String unused = prefix + value;
    }

    /**
     * The char at position is boxed to a Character for the untyped lambda; an out-of-range
     * position throws before the lambda runs.
     */
    public static Object applyCharAt(CharSequence charSequence, int position, Function1 lambda) {
        return lambda.invoke(charSequence.charAt(position));
    }

    /**
     * capacity only sizes the builder's first buffer; longer results still grow it.
     */
    public static String formatIntString(int capacity, String prefix, int number) {
        return new StringBuilder(capacity).append(prefix).append(number).toString();
    }

    public static String formatMany(int capacity, String a, String b, String c) {
        return new StringBuilder(capacity).append(a).append(b).append(c).toString();
    }

    /**
     * Mutates sb as well as returning its whole contents.
     */
    public static String appendViewText(RecyclerView view, StringBuilder sb) {
        // The label RecyclerView puts in its exception messages (its own exceptionLabel() is package-private).
        sb.append(" " + view + ", adapter:" + view.getAdapter() + ", layout:" + view.getLayoutManager() + ", context:" + view.getContext());
        return sb.toString();
    }

    public static String getTableName(ProxyState proxyState) {
        return proxyState.getRow$realm().getTable().getName();
    }

    public static String getRealmPath(RealmObjectProxy object) {
        return object.realmGet$proxyState().getRealm$realm().getPath();
    }

    public static String concatStringInt(String prefix, int id) {
        return prefix + id;
    }
}
