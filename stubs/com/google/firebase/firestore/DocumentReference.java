// Stand-in for com.google.firebase.firestore.DocumentReference (Cloud Firestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One document of the in-memory database: read, replace, merge, update and listen.
 */
public class DocumentReference {

    private final FirebaseFirestore db;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore db, String collectionPath, String id) {
        this.db = db;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(db, collectionPath + "/" + id + "/" + name);
    }

    public Task<DocumentSnapshot> get() {
        return db.deliver(this::snapshot);
    }

    public Task<Void> set(Object data) {
        return db.deliver(() -> {
            replace(data);
            return null;
        });
    }

    /** SetOptions.merge(): fields not in data are kept; nested maps merge key by key. */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data, SetOptions options) {
        // options is not read here, so any SetOptions merges like merge(); the real client's
        // mergeFields writes only the named fields.
        return db.deliver(() -> {
            synchronized (db) {
                Map<String, Object> old = db.read(collectionPath, id);
                Map<String, Object> merged = old == null ? new LinkedHashMap<>() : Values.copyMap(old);
                Values.merge(merged, (Map<String, Object>) data);
                db.write(collectionPath, id, merged);
            }
            return null;
        });
    }

    /** Keys are field paths ("location.lat"); fails with NOT_FOUND when the document is missing. */
    public Task<Void> update(Map<String, Object> fields) {
        return db.deliver(() -> {
            synchronized (db) {
                Map<String, Object> old = db.read(collectionPath, id);
                if (old == null) {
                    throw new FirebaseFirestoreException("NOT_FOUND: No document to update: "
                            + collectionPath + "/" + id, FirebaseFirestoreException.Code.NOT_FOUND);
                }
                Map<String, Object> updated = Values.copyMap(old);
                for (Map.Entry<String, Object> e : fields.entrySet()) {
                    Values.put(updated, e.getKey(), e.getValue());
                }
                db.write(collectionPath, id, updated);
            }
            return null;
        });
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put(field, value);
        // An odd trailing argument is dropped here, where the real client throws
        // IllegalArgumentException.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            fields.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(fields);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.listen(collectionPath, id, this::snapshot, listener);
    }

    /** Full replace, as set(data) without options. */
    @SuppressWarnings("unchecked")
    void replace(Object data) {
        // Only a Map is accepted here, and any other object fails the cast, while the real client
        // stores a POJO's fields.
        db.write(collectionPath, id, Values.copyMap((Map<String, Object>) data));
    }

    DocumentSnapshot snapshot() {
        return new DocumentSnapshot(id, db.read(collectionPath, id));
    }
}
