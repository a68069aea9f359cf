// Stand-in for the Firestore SDK's FirebaseFirestore: a working in-memory document database, one per process.
// Documents are kept by path ("users/9876543210", "daily_transactions/2024-01-31/records/<id>") as maps of stored
// values; writes (set, merge, update with dotted paths, delete, FieldValue increment/serverTimestamp) and transactions
// apply under one lock, then every snapshot listener whose result changed is called on the main thread. Tasks it
// returns are complete (play-services Tasks run their listeners on the main thread).
//
// Seed: the system property firestore.seed may name a JSON file loaded at first use. Its top-level object maps a
// document path to that document's fields, e.g.
//   {"app_config/admin": {"adminMobile": "9999999999"},
//    "markets/m1": {"market_name": "KALYAN", "close_result_updated_at": {"$timestamp": "now"}},
//    "markets/m1/winning_charts/2024-01-31": {"jodi": "45"}}
// Whole numbers are stored as Long, decimals as Double; {"$timestamp": <epoch ms> | "now"} is a Timestamp.
// clearPersistence() drops all snapshot listeners and returns the store to its start: empty, then the seed file if
// firestore.seed names one.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Watch<?>> watches = new CopyOnWriteArrayList<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            String seed = System.getProperty("firestore.seed");
            if (seed != null) instance.load(seed);
        }
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, checkPath(path, false));
    }

    /**
     * Unlike the SDK, which rejects a collection id containing a slash, this accepts any id, and
     * such a query then matches no document, since only a single path segment is compared.
     */
    public Query collectionGroup(String collectionId) {
        return new Query(this, collectionId, true);
    }

    /** Runs the function now; its writes apply together only if it returns, and its result or exception ends the Task. */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> function) {
        Transaction transaction = new Transaction();
        TResult result;
        try {
            synchronized (this) {
                // The SDK calls the function on a background thread and may call it again when
                // documents it read change; here it runs exactly once, on the caller's thread,
                // holding the store's lock.
                result = function.apply(transaction);
                apply(transaction.ops);
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        notifyWatches();
        return Tasks.forResult(result);
    }

    /**
     * The SDK's clearPersistence only removes the local cache and fails unless the instance is
     * terminated or not yet used; this one always succeeds and erases every stored document.
     */
    public Task<Void> clearPersistence() {
        synchronized (this) {
            docs.clear();
        }
        watches.clear();
        String seed = System.getProperty("firestore.seed");
        if (seed != null) load(seed);
        return Tasks.forResult(null);
    }

    static String checkPath(String path, boolean document) {
        String[] parts = path.split("/", -1);
        for (String part : parts) {
            if (part.isEmpty()) throw new IllegalArgumentException("Invalid path (empty segment): " + path);
        }
        if ((parts.length % 2 == 0) != document) {
            throw new IllegalArgumentException("Invalid " + (document ? "document" : "collection") + " reference: " + path);
        }
        return path;
    }

    static final class Op {
        final char kind; // 's' set, 'm' set with merge, 'u' update, 'd' delete
        final String path;
        final Map<String, Object> data;

        @SuppressWarnings("unchecked")
        Op(char kind, String path, Object data) {
            this.kind = kind;
            this.path = path;
            Object fields = Mapper.serialize(data);
            if (kind != 'd' && !(fields instanceof Map)) {
                throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object");
            }
            this.data = (Map<String, Object>) fields;
        }
    }

    static Map<String, Object> pairs(String field, Object value, Object... more) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(field, value);
        for (int i = 0; i + 1 < more.length; i += 2) map.put((String) more[i], more[i + 1]);
        return map;
    }

    Task<Void> write(Op op) {
        try {
            synchronized (this) {
                apply(Collections.singletonList(op));
            }
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
        notifyWatches();
        return Tasks.forResult(null);
    }

    private synchronized void apply(List<Op> ops) throws FirebaseFirestoreException {
        Map<String, Map<String, Object>> before = new TreeMap<>(docs);
        try {
            for (Op op : ops) apply(op);
        } catch (FirebaseFirestoreException e) {
            docs.clear();
            docs.putAll(before);
            throw e;
        }
    }

    @SuppressWarnings("unchecked")
    private void apply(Op op) throws FirebaseFirestoreException {
        Map<String, Object> old = docs.get(op.path);
        if (op.kind == 'd') {
            docs.remove(op.path);
            return;
        }
        if (op.kind == 'u' && old == null) {
            throw new FirebaseFirestoreException("No document to update: " + op.path, FirebaseFirestoreException.Code.NOT_FOUND);
        }
        Map<String, Object> doc = op.kind == 's' || old == null ? new LinkedHashMap<>() : (Map<String, Object>) Mapper.copy(old);
        if (op.kind != 'u') {
            merge(doc, op.data);
        } else {
            for (Map.Entry<String, Object> e : op.data.entrySet()) {
                String[] parts = e.getKey().split("\\.");
                Map<String, Object> m = doc;
                for (int i = 0; i < parts.length - 1; i++) {
                    if (!(m.get(parts[i]) instanceof Map)) m.put(parts[i], new LinkedHashMap<String, Object>());
                    m = (Map<String, Object>) m.get(parts[i]);
                }
                m.put(parts[parts.length - 1], resolve(e.getValue(), Mapper.get(old, e.getKey())));
            }
        }
        docs.put(op.path, doc);
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> doc, Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object current = doc.get(e.getKey());
            if (e.getValue() instanceof Map && current instanceof Map) {
                merge((Map<String, Object>) current, (Map<String, Object>) e.getValue());
            } else {
                doc.put(e.getKey(), resolve(e.getValue(), current));
            }
        }
    }

    /** A value to store, with FieldValue sentinels worked out against the value stored before. */
    @SuppressWarnings("unchecked")
    private static Object resolve(Object value, Object old) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                map.put(e.getKey(), resolve(e.getValue(), old instanceof Map ? ((Map<String, Object>) old).get(e.getKey()) : null));
            }
            return map;
        }
        if (!(value instanceof FieldValue)) return value;
        Number inc = ((FieldValue) value).increment;
        // In the SDK a snapshot raised before the server confirms the write reads a pending server
        // timestamp as null by default; here the field holds the local time at once.
        if (inc == null) return Timestamp.now();
        if (!(old instanceof Number)) return inc;
        if (old instanceof Long && inc instanceof Long) return (Long) old + (Long) inc;
        return ((Number) old).doubleValue() + inc.doubleValue();
    }

    <T> ListenerRegistration watch(Supplier<T> source, EventListener<T> listener) {
        Watch<T> watch = new Watch<>(source, listener);
        watches.add(watch);
        watch.check();
        return watch;
    }

    private void notifyWatches() {
        for (Watch<?> watch : watches) watch.check();
    }

    private final class Watch<T> implements ListenerRegistration {
        private final Supplier<T> source;
        private final EventListener<T> listener;
        private Object last = this;
        private volatile boolean active = true;

        Watch(Supplier<T> source, EventListener<T> listener) {
            this.source = source;
            this.listener = listener;
        }

        void check() {
            T snapshot = source.get();
            Object state = snapshot instanceof DocumentSnapshot ? ((DocumentSnapshot) snapshot).state() : ((QuerySnapshot) snapshot).state();
            synchronized (this) {
                if (state.equals(last)) return;
                last = state;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                // The SDK can pass a listener an error such as PERMISSION_DENIED; here the error
                // argument is always null.
                if (active) listener.onEvent(snapshot, null);
            });
        }

        @Override
        public void remove() {
            active = false;
            watches.remove(this);
        }
    }

    private void load(String file) {
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String path = it.next();
                apply(Collections.singletonList(new Op('s', checkPath(path, true), fromJson(json.getJSONObject(path)))));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not load firestore.seed " + file, e);
        }
    }

    private static Object fromJson(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.length() == 1 && o.has("$timestamp")) {
                Object t = o.get("$timestamp");
                return "now".equals(t) ? Timestamp.now() : new Timestamp(new Date(((Number) t).longValue()));
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, fromJson(o.get(key)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) list.add(fromJson(((JSONArray) v).get(i)));
            return list;
        }
        return v == JSONObject.NULL ? null : Mapper.serialize(v);
    }
}
