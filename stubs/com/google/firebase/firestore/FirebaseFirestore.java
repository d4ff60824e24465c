// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore, a Google-hosted
// database): here the database itself, held in memory for the life of the app process.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * An in-memory Firestore database, one per running Application, starting with what a fresh
 * deployment holds. Writes apply at once; task results and snapshot callbacks are posted to the
 * main thread, as the real client delivers them.
 */
public class FirebaseFirestore {

    // Trade catalogue of a fresh deployment: document id (the lowercase key the screens switch
    // on) and display name. book_number starts at 0 for each.
    private static final String[][] WORK_TYPES = {
            {"plumber", "Plumber"}, {"electrician", "Electrician"}, {"cleaner", "Cleaner"},
            {"carpenter", "Carpenter"}, {"mason", "Mason"}, {"mechanic", "Mechanic"},
            {"gardner", "Gardner"}, {"ac technician", "AC Technician"}, {"welder", "Welder"},
            {"driver", "Driver"}, {"cook", "Cook"}, {"tailor", "Tailor"},
            {"beautician", "Beautician"}, {"computer repair", "Computer Repair"},
            {"mobile repair", "Mobile Repair"}, {"tv repair", "TV Repair"},
            {"furniture repair", "Furniture Repair"}, {"pest control", "Pest Control"},
            {"packer mover", "Packer Mover"}, {"worker", "Worker"}, {"photographer", "Photographer"},
            {"architect", "Architect"}, {"farmer", "Farmer"}, {"childcare", "Childcare"},
            {"security guard", "Security Guard"}, {"tutor", "Tutor"}, {"laundry", "Laundry"},
            {"housemaid", "Housemaid"}, {"event planner", "Event Planner"},
            {"yoga trainer", "Yoga Trainer"}, {"interior designer", "Interior Designer"},
            {"cctv installation", "CCTV Installation"}, {"driving trainer", "Driving Trainer"},
            {"fridge technician", "Fridge Technician"}, {"painter", "Painter"},
            {"washing machine repair", "Washing Machine Repair"}, {"roofer", "Roofer"},
    };
    // Keys of the apis/production document; placeholders, since every Google service that would
    // use them is a stand-in here too.
    private static final String DIRECTIONS_API_KEY = "local-directions-key";
    private static final String GOOGLE_MAPS_KEY = "local-maps-key";

    private static FirebaseFirestore instance;

    private final FirebaseApp app;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // collection path ("users", "users/{uid}/bankAccounts") -> document id -> fields
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Registration<?>> listeners = new ArrayList<>();

    private FirebaseFirestore(FirebaseApp app) {
        this.app = app;
        for (String[] type : WORK_TYPES) {
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("name", type[1]);
            doc.put("book_number", 0L);
            write("workTypes", type[0], doc);
        }
        Map<String, Object> keys = new LinkedHashMap<>();
        keys.put("directions_api_key", DIRECTIONS_API_KEY);
        keys.put("google_maps_key", GOOGLE_MAPS_KEY);
        write("apis", "production", keys);
    }

    public static synchronized FirebaseFirestore getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseFirestore(app);
        }
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /** The stored fields of a document (not a copy), or null when it does not exist. */
    synchronized Map<String, Object> read(String collectionPath, String id) {
        TreeMap<String, Map<String, Object>> docs = collections.get(collectionPath);
        return docs == null ? null : docs.get(id);
    }

    /** The documents of a collection in document id order (the maps are the stored ones). */
    synchronized TreeMap<String, Map<String, Object>> documents(String collectionPath) {
        TreeMap<String, Map<String, Object>> docs = collections.get(collectionPath);
        return docs == null ? new TreeMap<>() : new TreeMap<>(docs);
    }

    /** Stores a document's new fields (already copied by the caller) and tells the listeners. */
    void write(String collectionPath, String id, Map<String, Object> data) {
        List<Registration<?>> affected = new ArrayList<>();
        synchronized (this) {
            TreeMap<String, Map<String, Object>> docs = collections.get(collectionPath);
            if (docs == null) {
                docs = new TreeMap<>();
                collections.put(collectionPath, docs);
            }
            docs.put(id, data);
            for (Registration<?> r : listeners) {
                if (r.collectionPath.equals(collectionPath) && (r.documentId == null || r.documentId.equals(id))) {
                    affected.add(r);
                }
            }
        }
        for (Registration<?> r : affected) r.fire();
    }

    /**
     * Runs an operation now and completes its task on the main thread. Invalid data still throws
     * at the call, as in the real client; only database errors go to the task.
     */
    <T> Task<T> deliver(Operation<T> operation) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        try {
            T result = operation.run();
            mainHandler.post(() -> source.setResult(result));
        } catch (FirebaseFirestoreException e) {
            mainHandler.post(() -> source.setException(e));
        }
        return source.getTask();
    }

    interface Operation<T> {
        T run() throws FirebaseFirestoreException;
    }

    /**
     * Registers a snapshot listener on a collection (documentId null) or on one document. It gets
     * a snapshot at once and again after every write there.
     */
    <T> ListenerRegistration listen(String collectionPath, String documentId, Supplier<T> snapshot,
                                    EventListener<T> listener) {
        Registration<T> registration = new Registration<>(collectionPath, documentId, snapshot, listener);
        synchronized (this) {
            listeners.add(registration);
        }
        registration.fire();
        return registration;
    }

    private final class Registration<T> implements ListenerRegistration {
        final String collectionPath;
        final String documentId;
        final Supplier<T> snapshot;
        final EventListener<T> listener;
        volatile boolean removed;

        Registration(String collectionPath, String documentId, Supplier<T> snapshot, EventListener<T> listener) {
            this.collectionPath = collectionPath;
            this.documentId = documentId;
            this.snapshot = snapshot;
            this.listener = listener;
        }

        void fire() {
            // The snapshot is taken now; a callback still queued when remove() runs is dropped.
            T value = snapshot.get();
            mainHandler.post(() -> {
                if (!removed) listener.onEvent(value, null);
            });
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (FirebaseFirestore.this) {
                listeners.remove(this);
            }
        }
    }
}
