// Stand-in for the Firestore SDK's Query: a query of the in-memory Firestore over one collection (or, for
// collectionGroup, every collection with that id): filters, orderBy (missing fields excluded, ties by document path),
// startAfter a snapshot, limit; get() and snapshot listeners.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path; // collection path, or the collection id of a collection group
    private final boolean group;
    private List<Filter> filters = new ArrayList<>();
    private List<String> orderFields = new ArrayList<>();
    private List<Direction> orderDirections = new ArrayList<>();
    private long limit = -1;
    private DocumentSnapshot after;

    Query(FirebaseFirestore db, String path, boolean group) {
        this.db = db;
        this.path = path;
        this.group = group;
    }

    private Query copy() {
        Query q = new Query(db, path, group);
        q.filters = new ArrayList<>(filters);
        q.orderFields = new ArrayList<>(orderFields);
        q.orderDirections = new ArrayList<>(orderDirections);
        q.limit = limit;
        q.after = after;
        return q;
    }

    public Query where(Filter filter) {
        Query q = copy();
        q.filters.add(filter);
        return q;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(Filter.equalTo(field, value));
    }

    public Query whereIn(String field, List<? extends Object> values) {
        // The SDK rejects an empty list for whereIn; here it is accepted and matches no document.
        return where(Filter.in(field, values));
    }

    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.orderFields.add(field);
        q.orderDirections.add(direction);
        return q;
    }

    public Query limit(long limit) {
        Query q = copy();
        // The SDK throws unless the limit is positive; here 0 returns nothing and a negative value
        // means no limit.
        q.limit = limit;
        return q;
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        Query q = copy();
        // The SDK throws if this snapshot's document does not exist; here its missing fields
        // compare as null.
        q.after = snapshot;
        return q;
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.watch(this::snapshot, listener);
    }

    private boolean inScope(String docPath) {
        if (group) {
            String[] parts = docPath.split("/");
            return parts[parts.length - 2].equals(path);
        }
        return docPath.startsWith(path + "/") && docPath.indexOf('/', path.length() + 1) < 0;
    }

    QuerySnapshot snapshot() {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        synchronized (db) {
            next:
            for (Map.Entry<String, Map<String, Object>> e : db.docs.entrySet()) {
                if (!inScope(e.getKey())) continue;
                for (Filter f : filters) if (!f.matches(e.getValue())) continue next;
                for (String field : orderFields) if (Mapper.get(e.getValue(), field) == null) continue next;
                result.add(new QueryDocumentSnapshot(db, e.getKey(), e.getValue()));
            }
        }
        result.sort(this::compare);
        if (after != null) result.removeIf(d -> compare(d, after) <= 0);
        if (limit >= 0 && result.size() > limit) result = new ArrayList<>(result.subList(0, (int) limit));
        return new QuerySnapshot(result);
    }

    private int compare(DocumentSnapshot a, DocumentSnapshot b) {
        boolean descending = false;
        for (int i = 0; i < orderFields.size(); i++) {
            descending = orderDirections.get(i) == Direction.DESCENDING;
            int c = Mapper.compare(a.get(orderFields.get(i)), b.get(orderFields.get(i)));
            if (c != 0) return descending ? -c : c;
        }
        int c = a.path.compareTo(b.path);
        return descending ? -c : c;
    }
}
