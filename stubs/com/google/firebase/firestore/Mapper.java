// Part of the in-memory Firestore stand-in (no SDK counterpart in the app's code): turns the app's values and model
// objects into stored values the way Firestore's class mapper does (integers as Long, decimals as Double, Date as
// Timestamp, maps, lists, and a model by its public getters: getX/isX give field x, @PropertyName renames, @Exclude
// skips), reads them back into models through their public setters (numbers converted to the setter's number type,
// or to String / Object when the setter takes that), and compares stored values as Firestore orders them.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class Mapper {
    private Mapper() {
    }

    static Object serialize(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Long || o instanceof Double
                || o instanceof Timestamp || o instanceof FieldValue || o instanceof DocumentReference) return o;
        if (o instanceof Integer || o instanceof Short || o instanceof Byte) return ((Number) o).longValue();
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof Date) return new Timestamp((Date) o);
        if (o instanceof Enum) return ((Enum<?>) o).name();
        if (o instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) map.put(String.valueOf(e.getKey()), serialize(e.getValue()));
            return map;
        }
        if (o instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object e : (Collection<?>) o) list.add(serialize(e));
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        // The SDK's mapper also maps public fields; this one reads only public getters, so public
        // fields without getters are not written.
        for (Method m : o.getClass().getMethods()) {
            String name = m.getName();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || m.getParameterCount() != 0 || m.getReturnType() == void.class
                    || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class
                    || m.isAnnotationPresent(Exclude.class)) continue;
            try {
                map.put(property(m, prefix), serialize(m.invoke(o)));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not serialize " + o.getClass().getName() + "." + name, e);
            }
        }
        // The SDK throws when a class has no properties to serialize, and rejects arrays; here
        // either becomes an empty map.
        return map;
    }

    /** Firestore's bean name: the method name without get/is/set, its leading capitals lower-cased. */
    private static String property(Method m, int prefix) {
        PropertyName p = m.getAnnotation(PropertyName.class);
        if (p != null) return p.value();
        char[] c = m.getName().substring(prefix).toCharArray();
        for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++) c[i] = Character.toLowerCase(c[i]);
        return new String(c);
    }

    static <T> T toObject(Map<String, Object> data, Class<T> cls) {
        try {
            Constructor<T> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            T obj = ctor.newInstance();
            for (Method m : cls.getMethods()) {
                if (!m.getName().startsWith("set") || m.getName().length() == 3 || m.getParameterCount() != 1
                        || Modifier.isStatic(m.getModifiers()) || m.isAnnotationPresent(Exclude.class)) continue;
                String name = property(m, 3);
                if (m.getAnnotation(PropertyName.class) == null) {
                    for (String getter : new String[]{"get", "is"}) {
                        try {
                            PropertyName p = cls.getMethod(getter + m.getName().substring(3)).getAnnotation(PropertyName.class);
                            if (p != null) name = p.value();
                        } catch (NoSuchMethodException ignored) {
                        }
                    }
                }
                Object value = data.get(name);
                // Stored fields with no matching setter are dropped silently, where the SDK logs a
                // warning.
                if (!data.containsKey(name) || value == null && m.getParameterTypes()[0].isPrimitive()) continue;
                m.invoke(obj, convert(value, m.getGenericParameterTypes()[0]));
            }
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + cls.getName(), e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object v, Type type) {
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (v == null || raw == Object.class) return copy(v);
        // The SDK throws when a number meets a String setter; this stub converts it with
        // String.valueOf.
        if (raw == String.class && v instanceof Number) return String.valueOf(v);
        if (v instanceof Number) {
            Number n = (Number) v;
            // The SDK throws for a Double read into an int and for a Long outside int range;
            // intValue here truncates or wraps silently.
            if (raw == int.class || raw == Integer.class) return n.intValue();
            if (raw == long.class || raw == Long.class) return n.longValue();
            if (raw == double.class || raw == Double.class) return n.doubleValue();
            if (raw == float.class || raw == Float.class) return n.floatValue();
        }
        if (raw == boolean.class && v instanceof Boolean) return v;
        if (raw == Date.class && v instanceof Timestamp) return ((Timestamp) v).toDate();
        if (raw.isEnum() && v instanceof String) return Enum.valueOf((Class) raw, (String) v);
        if (List.class.isAssignableFrom(raw) && v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object e : (List<?>) v) list.add(args == null ? copy(e) : convert(e, args[0]));
            return list;
        }
        if (Map.class.isAssignableFrom(raw) && v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet())
                map.put(e.getKey(), args == null ? copy(e.getValue()) : convert(e.getValue(), args[1]));
            return map;
        }
        if (raw.isInstance(v)) return v;
        if (v instanceof Map && !raw.isPrimitive() && !raw.getName().startsWith("java.")) return toObject((Map<String, Object>) v, raw);
        throw new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + v.getClass().getName() + " to " + raw.getName());
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) map.put(e.getKey(), copy(e.getValue()));
            return map;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object e : (List<?>) v) list.add(copy(e));
            return list;
        }
        return v;
    }

    /** The value at a dotted field path, or null. */
    static Object get(Map<String, Object> data, String path) {
        Object v = data;
        for (String part : path.split("\\.")) {
            if (!(v instanceof Map)) return null;
            v = ((Map<?, ?>) v).get(part);
        }
        return v;
    }

    static boolean equal(Object a, Object b) {
        return a instanceof Number && b instanceof Number ? compare(a, b) == 0 : Objects.equals(a, b);
    }

    static boolean contains(List<?> list, Object v) {
        for (Object o : list) if (equal(o, v)) return true;
        return false;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof Timestamp ? 3
                : v instanceof String ? 4 : v instanceof DocumentReference ? 5 : v instanceof List ? 6 : 7;
    }

    /** Firestore's order of values: null, booleans, numbers, timestamps, strings, references, arrays, maps. */
    static int compare(Object a, Object b) {
        int r = Integer.compare(rank(a), rank(b));
        if (r != 0) return r;
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        // Firestore orders NaN before every other number; Double.compare puts it after them.
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof DocumentReference) return ((DocumentReference) a).path.compareTo(((DocumentReference) b).path);
        // Firestore compares arrays element by element and maps by key and value; here any two
        // lists, or any two maps, compare as equal.
        return 0;
    }
}
