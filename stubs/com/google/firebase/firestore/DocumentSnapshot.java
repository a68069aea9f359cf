// Stand-in for the Firestore SDK's DocumentSnapshot: a document of the in-memory Firestore as it was when read
// (or a missing one): its id, fields (dotted paths, typed getters as the SDK's) and mapping to a model.
package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.Map;

public class DocumentSnapshot {
    final FirebaseFirestore db;
    final String path;
    final Map<String, Object> data;

    DocumentSnapshot(FirebaseFirestore db, String path, Map<String, Object> data) {
        this.db = db;
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return (Map<String, Object>) Mapper.copy(data);
    }

    public Object get(String field) {
        // A dotted path with an empty segment gives null here; the SDK throws
        // IllegalArgumentException for it.
        return data == null ? null : Mapper.copy(Mapper.get(data, field));
    }

    private Object get(String field, Class<?> type) {
        Object v = get(field);
        if (v != null && !type.isInstance(v)) throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        return v;
    }

    public String getString(String field) {
        return (String) get(field, String.class);
    }

    public Long getLong(String field) {
        Number n = (Number) get(field, Number.class);
        return n == null ? null : n.longValue();
    }

    public Double getDouble(String field) {
        Number n = (Number) get(field, Number.class);
        return n == null ? null : n.doubleValue();
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field, Boolean.class);
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Mapper.toObject(data, valueType);
    }

    Object state() {
        return Arrays.asList(path, data);
    }
}
