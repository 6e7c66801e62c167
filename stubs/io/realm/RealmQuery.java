// Stand-in for Realm Java's io.realm.RealmQuery (not served by Maven Central; its native library
// cannot load on the JVM). Conditions name columns (see annotations.RealmField); a dotted path
// follows links and matches when ANY linked object matches. Conditions are ANDed, or() starts an
// alternative, and beginGroup()/endGroup() bracket a sub-query. Nulls sort first ascending.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E> {
    private final Supplier<List<E>> source;
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();

    RealmQuery(Supplier<List<E>> source) {
        this.source = source;
        groups.push(newGroup());
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<Predicate<Object>>());
        return group;
    }

    private static boolean test(List<List<Predicate<Object>>> group, Object row) {
        for (List<Predicate<Object>> alternative : group) {
            if (alternative.stream().allMatch(p -> p.test(row))) {
                return true;
            }
        }
        return false;
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        // The column is looked up only when a row is tested, so an unknown field name throws on
        // the first row and never on an empty table; Realm rejects it when the condition is built.
        String[] path = fieldName.split("\\.");
        return add(row -> Realm.matches(row, path, 0, test));
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return add(fieldName, v -> casing == Case.INSENSITIVE
                ? value != null && value.equalsIgnoreCase((String) v) : Objects.equals(value, v));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> Objects.equals(value, v));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> v == null || value == null ? v == value : ((Number) v).longValue() == value);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(fieldName, v -> v != null && (casing == Case.INSENSITIVE
                ? ((String) v).toLowerCase().contains(value.toLowerCase()) : ((String) v).contains(value)));
    }

    public RealmQuery<E> isNotEmpty(String fieldName) {
        return add(fieldName, v -> v instanceof Collection ? !((Collection<?>) v).isEmpty() : v != null && !v.toString().isEmpty());
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        List<List<Predicate<Object>>> group = groups.pop();
        return add(row -> test(group, row));
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<Predicate<Object>>());
        return this;
    }

    List<E> run(String sortField, Sort sortOrder) {
        List<E> out = new ArrayList<>();
        for (E row : source.get()) {
            if (test(groups.getLast(), row)) {
                out.add(row);
            }
        }
        if (sortField != null) {
            int sign = sortOrder == Sort.DESCENDING ? -1 : 1;
            out.sort((a, b) -> sign * compare(Realm.value(a, sortField), Realm.value(b, sortField)));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : ((Comparable<Object>) a).compareTo(b);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, null);
    }

    public RealmResults<E> findAllAsync() {
        // Runs the query at once and returns loaded results, where Realm returns before the query
        // has run and the results stay unloaded until it finishes.
        return findAll();
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return new RealmResults<>(this, fieldName, sortOrder);
    }

    public RealmResults<E> findAllSortedAsync(String fieldName, Sort sortOrder) {
        return findAllSorted(fieldName, sortOrder);
    }

    public E findFirst() {
        for (E row : source.get()) {
            if (test(groups.getLast(), row)) {
                return row;
            }
        }
        return null;
    }
}
