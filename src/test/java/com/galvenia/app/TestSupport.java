package com.galvenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared steps for the job tests: signing in through the sign-in stand-in as OtpActivity does,
 * and putting or reading data in the Firestore stand-in as the server would hold it.
 */
final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until no task or listener callback is left. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The code the sign-in stand-in last wrote to the log for this E.164 number. */
    static String sentCode(String phoneNumber) {
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AuthStandIn")) {
            if (item.msg.startsWith("Code for " + phoneNumber + ": ")) {
                code = item.msg.substring(item.msg.length() - 6);
            }
        }
        return code;
    }

    /** Signs "+91" + the 10 digits in and returns the uid. */
    static String signIn(String tenDigits) {
        String phoneNumber = "+91" + tenDigits;
        String[] verificationId = new String[1];
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setPhoneNumber(phoneNumber)
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        throw new AssertionError(e);
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        verificationId[0] = id;
                    }
                })
                .build());
        idle();
        await(FirebaseAuth.getInstance().signInWithCredential(
                PhoneAuthProvider.getCredential(verificationId[0], sentCode(phoneNumber))));
        return FirebaseAuth.getInstance().getUid();
    }

    /** Merges the key/value pairs into the document at path ("users/abc"). */
    static void put(String path, Object... keysAndValues) {
        Map<String, Object> fields = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            fields.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        await(document(path).set(fields, SetOptions.merge()));
    }

    /** The document at path, as the server holds it now. */
    static DocumentSnapshot doc(String path) {
        return await(document(path).get());
    }

    /** Every document of the collection at path. */
    static List<DocumentSnapshot> docs(String path) {
        int last = path.lastIndexOf('/');
        CollectionReference collection = last < 0
                ? FirebaseFirestore.getInstance().collection(path)
                : document(path.substring(0, last)).collection(path.substring(last + 1));
        QuerySnapshot snapshot = await(collection.get());
        return snapshot.getDocuments();
    }

    /** The reference of "collection/doc[/collection/doc...]". */
    static DocumentReference document(String path) {
        String[] parts = path.split("/");
        DocumentReference ref = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) {
            ref = ref.collection(parts[i]).document(parts[i + 1]);
        }
        return ref;
    }

    /** The text of the TextView with this id under root. */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The row view at position, after laying the list out tall enough to hold it. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static <T> T await(Task<T> task) {
        idle();
        if (!task.isSuccessful()) {
            throw new AssertionError("task failed", task.getException());
        }
        return task.getResult();
    }
}
