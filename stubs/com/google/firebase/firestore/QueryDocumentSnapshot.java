// Stand-in for com.google.firebase.firestore.QueryDocumentSnapshot (Cloud Firestore).
package com.google.firebase.firestore;

import java.util.Map;

/**
 * A document in a query result; it always exists.
 */
public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(String id, Map<String, Object> data) {
        super(id, data);
    }
}
