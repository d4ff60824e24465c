// Stand-in for com.google.firebase.firestore.Query (Cloud Firestore): evaluated here against the
// in-memory database.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * An immutable query over one collection: filters, ordering, a start cursor and a limit, with the
 * results Firestore would give.
 */
public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private List<Predicate<Map<String, Object>>> filters = new ArrayList<>();
    private List<String> orderFields = new ArrayList<>();
    private List<Direction> orderDirections = new ArrayList<>();
    private String inequalityField;
    private DocumentSnapshot startAfter;
    private long limit = -1;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, v -> Values.compare(v, value) == 0);
    }

    /**
     * An empty list here just matches no document, whereas Firestore rejects an empty list for an
     * in filter with IllegalArgumentException.
     */
    public Query whereIn(String field, List<?> values) {
        return where(field, v -> values.stream().anyMatch(x -> Values.compare(v, x) == 0));
    }

    public Query whereArrayContains(String field, Object value) {
        return where(field, v -> v instanceof List
                && ((List<?>) v).stream().anyMatch(x -> Values.compare(x, value) == 0));
    }

    // Range filters only match values of the same type as the bound, as in Firestore.
    public Query whereGreaterThan(String field, Object value) {
        Query q = where(field, v -> Values.typeRank(v) == Values.typeRank(value) && Values.compare(v, value) > 0);
        q.inequalityField = field;
        return q;
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        Query q = where(field, v -> Values.typeRank(v) == Values.typeRank(value) && Values.compare(v, value) >= 0);
        q.inequalityField = field;
        return q;
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.orderFields.add(field);
        q.orderDirections.add(direction);
        return q;
    }

    /**
     * Any limit is taken here: 0 gives an empty result and a negative one means no limit, whereas
     * Firestore throws IllegalArgumentException for a limit below 1.
     */
    public Query limit(long limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        Query q = copy();
        q.startAfter = snapshot;
        return q;
    }

    public Task<QuerySnapshot> get() {
        return db.deliver(this::run);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.listen(path, null, this::run, listener);
    }

    QuerySnapshot run() {
        List<String> fields = new ArrayList<>(orderFields);
        List<Direction> directions = new ArrayList<>(orderDirections);
        if (fields.isEmpty() && inequalityField != null) {
            // Without an orderBy, Firestore orders by the range-filtered field.
            fields.add(inequalityField);
            directions.add(Direction.ASCENDING);
        }
        List<QueryDocumentSnapshot> results = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : db.documents(path).entrySet()) {
            if (matches(doc.getValue(), fields)) {
                results.add(new QueryDocumentSnapshot(doc.getKey(), doc.getValue()));
            }
        }
        Comparator<DocumentSnapshot> order = order(fields, directions);
        results.sort(order);
        if (startAfter != null) {
            // The cursor is the snapshot's own values, so it holds even if that document changed.
            results.removeIf(d -> order.compare(d, startAfter) <= 0);
        }
        if (limit >= 0 && results.size() > limit) {
            results = new ArrayList<>(results.subList(0, (int) limit));
        }
        return new QuerySnapshot(results);
    }

    private boolean matches(Map<String, Object> data, List<String> fields) {
        for (Predicate<Map<String, Object>> filter : filters) {
            if (!filter.test(data)) return false;
        }
        // Ordering by a field leaves out the documents that lack it.
        for (String field : fields) {
            if (Values.lookup(data, field) == Values.MISSING) return false;
        }
        return true;
    }

    /** Order by the given fields, then by document id in the direction of the last field. */
    private static Comparator<DocumentSnapshot> order(List<String> fields, List<Direction> directions) {
        return (a, b) -> {
            boolean descending = false;
            for (int i = 0; i < fields.size(); i++) {
                descending = directions.get(i) == Direction.DESCENDING;
                int c = Values.compare(a.lookup(fields.get(i)), b.lookup(fields.get(i)));
                if (c != 0) return descending ? -c : c;
            }
            int c = a.getId().compareTo(b.getId());
            return descending ? -c : c;
        };
    }

    private Query where(String field, Predicate<Object> test) {
        Query q = copy();
        q.filters.add(data -> {
            Object value = Values.lookup(data, field);
            return value != Values.MISSING && test.test(value);
        });
        return q;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.filters = new ArrayList<>(filters);
        q.orderFields = new ArrayList<>(orderFields);
        q.orderDirections = new ArrayList<>(orderDirections);
        q.inequalityField = inequalityField;
        q.startAfter = startAfter;
        q.limit = limit;
        return q;
    }
}
