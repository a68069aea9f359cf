// Stand-in for the Firestore SDK's Filter: a condition on a document's fields that queries of the in-memory
// Firestore test each document against (equality, array membership, value in a list, or any of several).
package com.google.firebase.firestore;

import java.util.List;
import java.util.Map;

public class Filter {
    private final String field;
    private final Object value;
    private final char op; // '=' equal, 'c' array contains, 'i' in list, '|' any of filters
    private final Filter[] filters;

    private Filter(String field, Object value, char op, Filter[] filters) {
        this.field = field;
        this.value = Mapper.serialize(value);
        this.op = op;
        this.filters = filters;
    }

    public static Filter equalTo(String field, Object value) {
        return new Filter(field, value, '=', null);
    }

    public static Filter arrayContains(String field, Object value) {
        return new Filter(field, value, 'c', null);
    }

    public static Filter or(Filter... filters) {
        return new Filter(null, null, '|', filters);
    }

    static Filter in(String field, List<?> values) {
        return new Filter(field, values, 'i', null);
    }

    boolean matches(Map<String, Object> data) {
        if (op == '|') {
            for (Filter f : filters) if (f.matches(data)) return true;
            return false;
        }
        Object v = Mapper.get(data, field);
        // A stored null fails here, so equalTo(f, null) matches nothing; Firestore matches fields
        // holding null.
        if (v == null) return false;
        if (op == '=') return Mapper.equal(v, value);
        if (op == 'c') return v instanceof List && Mapper.contains((List<?>) v, value);
        return Mapper.contains((List<?>) value, v);
    }
}
