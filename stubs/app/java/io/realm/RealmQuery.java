/*
 * Filters, sorts and limits one model class's objects by scanning them in memory and reading
 * fields by name through reflection, unlike Realm, whose queries run in its native database core.
 * Only String equality and long comparisons are offered here, where Realm has overloads for many
 * more field types.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/**
 * Stand-in for Realm's io.realm.RealmQuery (see Realm in stubs/app). Conditions read the model's
 * fields by name; Strings compare with equals, numbers as long (or double when either side is a
 * floating-point number). A null field value matches no comparison. Sorting puts nulls first.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private Comparator<Object> order;
    private long limit = -1;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field f = Realm.field(clazz, fieldName);
        conditions.add(o -> Objects.equals(Realm.read(f, o), value));
        return this;
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return compare(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return compare(fieldName, value, c -> c <= 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return compare(fieldName, value, c -> c > 0);
    }

    /** A later sort call takes precedence; the earlier ones order its ties. */
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field f = Realm.field(clazz, fieldName);
        Comparator<Object> c = (a, b) -> compareValues(Realm.read(f, a), Realm.read(f, b));
        if (sortOrder == Sort.DESCENDING) c = c.reversed();
        order = order == null ? c : c.thenComparing(order);
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        this.limit = limit;
        return this;
    }

    public E findFirst() {
        RealmResults<E> results = find(order == null ? 1 : limit);
        return results.isEmpty() ? null : results.get(0);
    }

    public RealmResults<E> findAll() {
        return find(limit);
    }

    private RealmResults<E> find(long max) {
        List<E> out = new ArrayList<>();
        for (Object o : realm.objects(clazz)) {
            if (order == null && max >= 0 && out.size() >= max) break;
            if (matches(o)) out.add(clazz.cast(o));
        }
        if (order != null) out.sort(order);
        if (max >= 0 && out.size() > max) out = new ArrayList<>(out.subList(0, (int) max));
        return new RealmResults<>(realm, clazz, out);
    }

    private boolean matches(Object o) {
        for (Predicate<Object> p : conditions) {
            if (!p.test(o)) return false;
        }
        return true;
    }

    private RealmQuery<E> compare(String fieldName, long value, IntPredicate test) {
        Field f = Realm.field(clazz, fieldName);
        conditions.add(o -> {
            Object v = Realm.read(f, o);
            return v != null && test.test(compareValues(v, value));
        });
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a;
            Number y = (Number) b;
            if (x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float) {
                return Double.compare(x.doubleValue(), y.doubleValue());
            }
            return Long.compare(x.longValue(), y.longValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        throw new IllegalArgumentException("Cannot compare " + a.getClass().getSimpleName() + " with " + b.getClass().getSimpleName());
    }
}
