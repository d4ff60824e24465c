/*
 * Robolectric tests that drive a worker's money screens the way a user would: the wallet card and
 * transfer list, worker search, worker-to-worker transfers guarded by a PIN, payout accounts,
 * withdrawals and the withdrawal history. Each test seeds store documents with TestSupport.put,
 * builds the activity, and calls TestSupport.idle so queued work has run. It then taps views and
 * checks texts, dialogs, toasts, the clipboard, started intents and the stored documents. The
 * @Before hook signs in a worker and seeds the other users every test counts on. The private
 * helpers write transfers and withdrawal requests in the shape the screens read and wrap the PIN
 * keypad, clipboard and share steps.
 */
package com.galvenia.app;

import static com.galvenia.app.TestSupport.row;
import static com.galvenia.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A worker's wallet, transfers to other workers, payout accounts, withdrawals and their history,
 * each job run from its start as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerWalletJobsTest {

    /**
     * One day in milliseconds, 86,400,000. The long literal matters because 400 * DAY is
     * 34,560,000,000, far beyond the int maximum of 2,147,483,647.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Uid returned by sign-in. Tests build document paths such as "users/" + me from it and use it
     * as sender, receiver or workerId in seeded documents.
     */
    private String me;

    /**
     * Runs before every test. It signs in and seeds four users: the signed-in worker, two more
     * workers (one with a trade) and one account with role "User". Later counts depend on this
     * exact set, such as the two workers listed by default and the customer left out.
     */
    @Before
    public void signInWorker() {
        me = TestSupport.signIn("9876543210");
        // The wallet card's handle masks this phone. From "+919876543210" it shows eight x's and
        // the last two digits "10", so changing this number changes the expected handle.
        TestSupport.put("users/" + me, "fullName", "Asha Rao", "phone", "+919876543210", "role", "Worker");
        // The "type" field holds this worker's trade. The debounced-search test queries for that
        // value.
        TestSupport.put("users/ravi", "fullName", "Ravi Kumar", "phone", "+919811112222", "role", "Worker",
                "type", "Plumber");
        TestSupport.put("users/sita", "fullName", "Sita Devi", "phone", "+919822233333", "role", "Worker");
        // Role "User" marks a customer. The search screen leaves this account out even when it has
        // a transfer with the signed-in worker.
        TestSupport.put("users/kiran", "fullName", "Kiran Shah", "phone", "+919833344444", "role", "User");
    }

    // ---------------------------------------------------------------- wallet

    @Test
    public void walletShowsCardHiddenBalanceAndTransfersNewestFirst() {
        // Base time for createdOn values, so the relative ages decide the list order.
        long now = System.currentTimeMillis();
        TestSupport.put("users/" + me, "wallet", 750L);
        // The three seeds are one sent two hours ago, one received one hour ago and one between
        // two other users. The expected list is the received one first, then the sent one, and the
        // third-party transfer is left out, which gives the count of 2 checked below.
        transfer("p1", me, "ravi", 200, now - 2 * 60 * 60 * 1000, "TXN-OLD");
        transfer("p2", "sita", me, 300, now - 60 * 60 * 1000, "TXN-NEW");
        // Only the status changes here. The sheet below still shows ₹300, so the other fields
        // written by transfer() stay in place.
        TestSupport.put("payWithNumber/p2", "status", "failed");
        transfer("p3", "ravi", "sita", 999, now, "TXN-OTHERS");

        // setup() takes the activity through create, start, resume and visible. The idle that
        // follows lets the user and transfer data reach the views.
        W_WalletActivity wallet = Robolectric.buildActivity(W_WalletActivity.class).setup().get();
        TestSupport.idle();

        assertEquals("Hi, Asha Rao", text(wallet, R.id.tvWorkerName));
        assertEquals("Asha Rao", text(wallet, R.id.tvCardHolderName));
        assertEquals("xxxxxxxx10@galvenia", text(wallet, R.id.tvCardHolderid));
        // The balance starts hidden. One tap on the toggle shows the seeded 750.
        assertEquals("₹ XXXXX", text(wallet, R.id.tvAmount));
        wallet.findViewById(R.id.btnToggleVisibility).performClick();
        assertEquals("₹ 750", text(wallet, R.id.tvAmount));

        RecyclerView list = wallet.findViewById(R.id.recyclerTransactions);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(text(row(list, 0), R.id.tvTitle).startsWith("Sita Devi"));
        assertEquals("Received", text(row(list, 0), R.id.tvStatusText));
        assertTrue(text(row(list, 1), R.id.tvTitle).startsWith("Ravi Kumar"));
        assertEquals("Paid", text(row(list, 1), R.id.tvStatusText));

        // Tapping a row opens a bottom-sheet dialog, read back through ShadowDialog as the latest
        // dialog shown.
        row(list, 0).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("₹300", text(sheet, R.id.tvAmount));
        // The list shows this transfer as failed, and so does its sheet.
        assertEquals("Failed", text(row(list, 0), R.id.tvStatus));
        assertEquals("Payment Failed", text(sheet, R.id.tvStatus));
        assertEquals("Txn ID: TXN-NEW", text(sheet, R.id.tvTxnId));
        // Copy puts only the bare txnId on the clipboard. Share starts a chooser whose wrapped
        // text contains the "Txn ID:" line.
        sheet.findViewById(R.id.btnCopyTxn).performClick();
        assertEquals("TXN-NEW", clipboard());
        sheet.findViewById(R.id.btnShare).performClick();
        Intent send = sharedIntent(wallet);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Txn ID: TXN-NEW"));
    }

    @Test
    public void walletWithoutTransfersOrPhoneShowsEmptyStateAndMaskedHandle() {
        // An empty phone gives a handle of ten x's, as the next assertion shows.
        TestSupport.put("users/" + me, "phone", "", "wallet", 40L);

        W_WalletActivity wallet = Robolectric.buildActivity(W_WalletActivity.class).setup().get();
        TestSupport.idle();

        assertEquals("xxxxxxxxxx@galvenia", text(wallet, R.id.tvCardHolderid));
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.tvEmpty).getVisibility());
        // The first tap shows the balance. The server update to 90 then appears without another
        // tap, and the second tap hides it again.
        wallet.findViewById(R.id.btnToggleVisibility).performClick();
        // A balance change from the server keeps the shown/hidden state.
        TestSupport.put("users/" + me, "wallet", 90L);
        assertEquals("₹ 90", text(wallet, R.id.tvAmount));
        wallet.findViewById(R.id.btnToggleVisibility).performClick();
        assertEquals("₹ XXXXX", text(wallet, R.id.tvAmount));

        // Left before the users list arrived: the closed screen starts no transfer listener.
        ActivityController<W_WalletActivity> left = Robolectric.buildActivity(W_WalletActivity.class)
                .create().start().resume();
        // This controller never reaches visible(), and it is destroyed before any idle. The
        // transfer written afterwards still involves the signed-in worker, yet the adapter stays
        // at 0 items.
        left.pause().stop().destroy();
        TestSupport.idle();
        transfer("p1", "ravi", me, 100, System.currentTimeMillis(), "T1");
        RecyclerView leftList = left.get().findViewById(R.id.recyclerTransactions);
        assertEquals(0, leftList.getAdapter().getItemCount());
    }

    // ---------------------------------------------------------------- find a worker

    @Test
    public void findWorkerListsRecentWorkerPartnersSearchesByPhoneAndOpensTransfer() {
        long now = System.currentTimeMillis();
        // One transfer goes from the signed-in worker to a worker, and one comes from the
        // customer. With no query, the default list is built from transfer partners who are
        // workers.
        transfer("p1", me, "ravi", 100, now - 1000, "T1");
        transfer("p2", "kiran", me, 100, now, "T2");

        W_WorkerSearchActivity search = Robolectric.buildActivity(W_WorkerSearchActivity.class).setup().get();
        TestSupport.idle();
        RecyclerView list = search.findViewById(R.id.recyclerWorkers);
        // Kiran is a customer, so only Ravi is listed.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ravi Kumar", text(row(list, 0), R.id.tvWorkerName));

        // The query has a space and no country prefix, yet it matches the stored "+91…" phone of
        // the second worker.
        type(search.findViewById(R.id.etSearchWorker), "98222 33333");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Sita Devi", text(row(list, 0), R.id.tvWorkerName));

        // Tapping a listed worker opens the transfer screen. The idle lets any check behind the
        // tap finish before the started intent is read.
        row(list, 0).performClick();
        TestSupport.idle();
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(W_WorkerTransactionHistoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("sita", next.getStringExtra("workerUid"));
        assertEquals("Sita Devi", next.getStringExtra("workerName"));

        // Found by name although ten other workers come before her.
        for (int i = 0; i < 10; i++) TestSupport.put("users/a" + i, "fullName", "Worker " + i, "role", "Worker");
        TestSupport.put("users/tara", "fullName", "Tara Singh", "role", "Worker");
        type(search.findViewById(R.id.etSearchWorker), "Tara");
        // Exactly one match is expected, so the ten filler workers (none named Tara) must not
        // appear in the results.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Tara Singh", text(row(list, 0), R.id.tvWorkerName));
    }

    @Test
    public void findWorkerDefaultListAndRefusalsOfSelfAndNonWorkers() {
        W_WorkerSearchActivity search = Robolectric.buildActivity(W_WorkerSearchActivity.class).setup().get();
        TestSupport.idle();
        RecyclerView list = search.findViewById(R.id.recyclerWorkers);
        // No transfers yet: the workers, without the customer and without oneself.
        assertEquals(2, list.getAdapter().getItemCount());

        // A slow answer for "Plumber" (Ravi's trade) that comes after the query was cleared is dropped.
        EditText field = search.findViewById(R.id.etSearchWorker);
        field.setText("Plumber");
        // Advancing the clock 100 ms and running one task fires the debounced search for "Plumber"
        // without draining its query result. The cleared query is then fired the same way, so both
        // answers are pending when idle runs and only the newer one may fill the list.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        shadowOf(Looper.getMainLooper()).runOneTask();
        field.setText("");
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        shadowOf(Looper.getMainLooper()).runOneTask();
        TestSupport.idle();
        assertEquals(2, list.getAdapter().getItemCount());

        type(search.findViewById(R.id.etSearchWorker), "zzz");
        assertEquals(0, list.getAdapter().getItemCount());
        // The empty-state text repeats the query that found nothing.
        assertTrue(text(search, R.id.tvEmpty).startsWith("No verified workers found for: zzz"));

        // Searching by name can list the signed-in worker; the refusal comes only when that row is
        // tapped.
        type(search.findViewById(R.id.etSearchWorker), "Asha");
        assertEquals("Asha Rao", text(row(list, 0), R.id.tvWorkerName));
        row(list, 0).performClick();
        TestSupport.idle();
        assertEquals("You cannot transfer to yourself", ShadowToast.getTextOfLatestToast());

        // Ravi stopped being a worker after the list was loaded.
        TestSupport.put("users/ravi", "role", "User");
        type(search.findViewById(R.id.etSearchWorker), "Ravi");
        // Row 0 is the worker loaded while the role was still Worker. The toast shows the tap
        // checks the role stored at tap time, and the null intent below confirms nothing was
        // opened.
        row(list, 0).performClick();
        TestSupport.idle();
        assertEquals("This user is not a verified worker. Transfers only allowed to workers.",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- transfer

    @Test
    public void firstTransferSetsPinWritesPendingPaymentAndShowsReceipt() {
        TestSupport.put("users/" + me, "wallet", 5000L);
        W_WorkerTransactionHistoryActivity pay = openTransfer("ravi", "Ravi Kumar");

        ((EditText) pay.findViewById(R.id.etAmount)).setText("500");
        pay.findViewById(R.id.btnPay).performClick();
        TestSupport.idle();
        Dialog setPin = ShadowDialog.getLatestDialog();
        tapKeys(setPin, "2580");
        // Waiting 300 ms lets the dialog move from its first entry to the confirm step, whose
        // title is checked next.
        idleFor(300);
        assertEquals("Confirm your PIN", text(setPin, R.id.tvTitle));
        tapKeys(setPin, "2580");
        TestSupport.idle();

        // Once the PIN is set, the enter-PIN dialog follows. Confirming the same PIN writes the
        // payment.
        enterPin("2580");
        List<DocumentSnapshot> payments = TestSupport.docs("payWithNumber");
        assertEquals(1, payments.size());
        DocumentSnapshot payment = payments.get(0);
        assertEquals("pending", payment.getString("status"));
        assertEquals(500L, (long) payment.getLong("amount"));
        assertEquals(me, payment.getString("senderId"));
        assertEquals("ravi", payment.getString("receiverId"));
        // participants lists sender then receiver, the same order the transfer() helper seeds.
        assertEquals(Arrays.asList(me, "ravi"), payment.get("participants"));

        Dialog receipt = ShadowDialog.getLatestDialog();
        assertEquals("Payment Successful", text(receipt, R.id.tvStatusMsg));
        assertEquals("₹500", text(receipt, R.id.tvAmount));
        assertEquals(payment.getString("txnId"), text(receipt, R.id.tvTxnId));
        assertEquals("To: Ravi Kumar ✓", text(receipt, R.id.tvReceiver));

        RecyclerView history = pay.findViewById(R.id.recyclerTransactions);
        // Date headers are separate adapter items: row 0 is the "Today" header and row 1 the new
        // transfer, marked "Sent".
        assertEquals("Today", text(row(history, 0), R.id.tvDateHeader));
        assertEquals("₹500", text(row(history, 1), R.id.tvMessage));
        assertEquals("Sent", text(row(history, 1), R.id.tvStatus));
    }

    @Test
    public void setPinRefusesWeakAndMismatchedPins() {
        TestSupport.put("users/" + me, "wallet", 5000L);
        W_WorkerTransactionHistoryActivity pay = openTransfer("ravi", "Ravi Kumar");
        ((EditText) pay.findViewById(R.id.etAmount)).setText("100");
        pay.findViewById(R.id.btnPay).performClick();
        TestSupport.idle();
        Dialog setPin = ShadowDialog.getLatestDialog();

        // "1111" is entered as both the new and the confirm PIN. The weak-PIN message appears
        // after the confirm step.
        tapKeys(setPin, "1111");
        idleFor(300);
        tapKeys(setPin, "1111");
        assertEquals("PIN is too weak. Avoid simple patterns.", text(setPin, R.id.tvBottomText));
        // After 1.5 s the dialog resets to its first step, so each refused pair starts again from
        // "Set your new PIN".
        idleFor(1500);
        assertEquals("Set your new PIN", text(setPin, R.id.tvTitle));

        tapKeys(setPin, "2580");
        idleFor(300);
        tapKeys(setPin, "2581");
        assertEquals("PINs do not match. Please try again.", text(setPin, R.id.tvBottomText));
        idleFor(1500);
        assertEquals("Set your new PIN", text(setPin, R.id.tvTitle));
        // Neither refused pair stored a pinHash, and the dialog is still open for another try.
        assertFalse(TestSupport.doc("users/" + me).contains("pinHash"));
        assertTrue(setPin.isShowing());
    }

    @Test
    public void transferRefusesBadAmountsAndTheDailyLimit() throws Exception {
        long now = System.currentTimeMillis();
        // The balance of 500 is below every amount tried here, so the earlier checks must fire
        // before the balance check.
        TestSupport.put("users/" + me, "wallet", 500L);
        putPin("2580");
        transfer("p1", me, "sita", 19000, now, "T1");
        // startOfToday() minus one hour is 23:00 on the previous local day, so this 5,000 falls
        // outside today's count.
        transfer("p2", me, "sita", 5000, startOfToday() - 60 * 60 * 1000, "T2");
        W_WorkerTransactionHistoryActivity pay = openTransfer("ravi", "Ravi Kumar");
        EditText amount = pay.findViewById(R.id.etAmount);

        amount.setText("0");
        pay.findViewById(R.id.btnPay).performClick();
        assertEquals("Amount must be greater than 0", amount.getError().toString());

        // No click is needed: typing 15000 is cut back to 10000 in the field at once, with an
        // error message.
        amount.setText("15000");
        assertEquals("10000", amount.getText().toString());
        assertEquals("Maximum transfer amount is ₹10000", amount.getError().toString());

        // 19,000 was sent earlier today; yesterday's 5,000 does not count.
        amount.setText("1500");
        pay.findViewById(R.id.btnPay).performClick();
        // The toast counts 19,000 already sent today and reports 1000 left, so 1500 is refused.
        // The daily check runs before the balance check, since 1500 is also above the balance of
        // 500.
        assertEquals("Daily transfer limit reached! Remaining: ₹1000", ShadowToast.getTextOfLatestToast());

        // 800 fits within the 1000 left today but exceeds the 500 balance, so the field shows the
        // balance error.
        amount.setText("800");
        pay.findViewById(R.id.btnPay).performClick();
        assertEquals("Insufficient balance", amount.getError().toString());
        // Only the two seeded payments exist, so none of the refusals wrote anything.
        assertEquals(2, TestSupport.docs("payWithNumber").size());
    }

    @Test
    public void transferRefusesWrongPinAndARepeatWithin30Seconds() throws Exception {
        TestSupport.put("users/" + me, "wallet", 5000L);
        putPin("2580");
        W_WorkerTransactionHistoryActivity pay = openTransfer("ravi", "Ravi Kumar");
        EditText amount = pay.findViewById(R.id.etAmount);

        amount.setText("300");
        pay.findViewById(R.id.btnPay).performClick();
        TestSupport.idle();
        Dialog pin = enterPin("1357");
        // The first wrong PIN leaves 4 attempts, so five wrong tries in all reach the block.
        assertEquals("Wrong PIN! 4 attempts left.", text(pin, R.id.tvError));
        assertEquals(0, TestSupport.docs("payWithNumber").size());

        // The right PIN goes into the same open dialog and writes exactly one payment.
        enterPin("2580");
        assertEquals(1, TestSupport.docs("payWithNumber").size());

        // The clock is not advanced between the two payments, so the second one falls inside the
        // 30-second gap and is refused before any write.
        amount.setText("200");
        pay.findViewById(R.id.btnPay).performClick();
        TestSupport.idle();
        assertEquals("Please wait 30 seconds between transfers", ShadowToast.getTextOfLatestToast());
        assertEquals(1, TestSupport.docs("payWithNumber").size());
    }

    @Test
    public void fiveWrongPinsBlockTransferAndWithdrawEvenWithTheRightPin() throws Exception {
        TestSupport.put("users/" + me, "wallet", 5000L);
        putPin("2580");
        // A UPI payout account lets the withdraw screen get as far as the PIN step.
        TestSupport.put("users/" + me + "/bankAccounts/u1", "type", "upi", "accountHolder", "Asha Rao",
                "upiId", "asha@oksbi");

        W_WorkerTransactionHistoryActivity pay = openTransfer("ravi", "Ravi Kumar");
        ((EditText) pay.findViewById(R.id.etAmount)).setText("300");
        pay.findViewById(R.id.btnPay).performClick();
        TestSupport.idle();
        // Five wrong PINs in the same dialog trigger the block toast.
        for (int i = 0; i < 5; i++) enterPin("1357");
        assertEquals("Too many wrong attempts! Access blocked temporarily.", ShadowToast.getTextOfLatestToast());
        // A fresh Pay with the correct PIN still writes no payment while blocked.
        pay.findViewById(R.id.btnPay).performClick();
        TestSupport.idle();
        enterPin("2580");
        assertEquals(0, TestSupport.docs("payWithNumber").size());

        W_WithdrawActivity withdraw = openWithdraw();
        setText(withdraw, R.id.etAmount, "1000");
        withdraw.findViewById(R.id.btnRequestWithdraw).performClick();
        TestSupport.idle();
        // The withdraw screen shows its own shorter toast after five wrong PINs. The correct PIN
        // that follows creates no withdrawal request either.
        for (int i = 0; i < 5; i++) enterPin("1357");
        assertEquals("Too many wrong attempts!", ShadowToast.getTextOfLatestToast());
        withdraw.findViewById(R.id.btnRequestWithdraw).performClick();
        TestSupport.idle();
        enterPin("2580");
        assertEquals(0, TestSupport.docs("withdrawRequests").size());
    }

    @Test
    public void transferHistoryGroupsByDateAndFilterNarrowsToToday() {
        long now = System.currentTimeMillis();
        // 400 days back is never "Today", so its header uses the "d MMMM" date format in the
        // default locale.
        long longAgo = now - 400 * DAY;
        transfer("p1", me, "ravi", 100, longAgo, "T1");
        transfer("p2", "ravi", me, 250, now, "T2");
        transfer("p3", me, "sita", 700, now, "T3");
        W_WorkerTransactionHistoryActivity pay = openTransfer("ravi", "Ravi Kumar");

        RecyclerView history = pay.findViewById(R.id.recyclerTransactions);
        // Four items: two headers and the two transfers with this worker. The one sent to the
        // other worker is not part of this conversation.
        assertEquals(4, history.getAdapter().getItemCount());
        assertEquals(new SimpleDateFormat("d MMMM", Locale.getDefault()).format(new Date(longAgo)),
                text(row(history, 0), R.id.tvDateHeader));
        assertEquals("₹100", text(row(history, 1), R.id.tvMessage));
        assertEquals("Today", text(row(history, 2), R.id.tvDateHeader));
        assertEquals("Received", text(row(history, 3), R.id.tvStatus));

        // The filter dialog is driven as a user would: the Today tab, the first option in the
        // right column, then Apply.
        pay.findViewById(R.id.btnFilter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.tabToday).performClick();
        ((ViewGroup) filter.findViewById(R.id.rightContainer)).getChildAt(0).performClick();
        filter.findViewById(R.id.btnApply).performClick();

        // Two items remain: the Today header and the ₹250 received today. The long-ago ₹100 is
        // dropped.
        assertEquals(2, history.getAdapter().getItemCount());
        assertEquals("₹250", text(row(history, 1), R.id.tvMessage));

        // This Week keeps a transfer from the first day of this week (today when today is that
        // day) and drops the one from an earlier week.
        Calendar weekStart = Calendar.getInstance();
        weekStart.setTimeInMillis(now);
        weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
        transfer("p4", "ravi", me, 40, weekStart.getTimeInMillis(), "T4");
        pay.findViewById(R.id.btnFilter).performClick();
        filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.tabWeekly).performClick();
        ((ViewGroup) filter.findViewById(R.id.rightContainer)).getChildAt(0).performClick();
        filter.findViewById(R.id.btnApply).performClick();
        // Only transfer rows have a tvMessage, so headers are skipped. Sorting makes the check
        // independent of row order. As strings, "₹250" sorts before "₹40" because '2' < '4'.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < history.getAdapter().getItemCount(); i++) {
            TextView message = row(history, i).findViewById(R.id.tvMessage);
            if (message != null) shown.add(message.getText().toString());
        }
        shown.sort(null);
        assertEquals(Arrays.asList("₹250", "₹40"), shown);
    }

    // ---------------------------------------------------------------- payout accounts

    @Test
    public void payoutAccountsAddUpiAndBankEditAndStartEmpty() {
        W_BankRegisterActivity accounts = Robolectric.buildActivity(W_BankRegisterActivity.class).setup().get();
        TestSupport.idle();
        // Child 0 of the switcher is the account list and child 1 is the add/edit form.
        ViewSwitcher switcher = accounts.findViewById(R.id.viewSwitcher);
        assertEquals(View.VISIBLE, accounts.findViewById(R.id.emptyStateView).getVisibility());

        accounts.findViewById(R.id.btnAddBank).performClick();
        assertEquals(1, switcher.getDisplayedChild());
        setText(accounts, R.id.etAccountHolderUpi, "Asha Rao");
        // The mixed-case UPI ID is stored in lower case, as the stored upiId below shows.
        setText(accounts, R.id.etUpiId, "Asha@OKSBI");
        accounts.findViewById(R.id.btnSaveBank).performClick();
        TestSupport.idle();
        assertEquals("asha@oksbi", TestSupport.docs("users/" + me + "/bankAccounts").get(0).getString("upiId"));
        RecyclerView list = accounts.findViewById(R.id.rvBankAccounts);
        assertEquals(0, switcher.getDisplayedChild());
        assertEquals("UPI: asha@oksbi", text(row(list, 0), R.id.tvBankNameCard));

        // The next form starts empty.
        accounts.findViewById(R.id.btnAddBank).performClick();
        assertEquals("", text(accounts, R.id.etAccountHolderUpi));
        assertEquals("", text(accounts, R.id.etUpiId));
        // Back returns from the form to the list, so the radio button below is reachable.
        accounts.onBackPressed();

        accounts.findViewById(R.id.rbBankMain).performClick();
        TestSupport.idle();
        // Switching to bank accounts shows an empty list, since only a UPI account was saved.
        assertEquals(0, list.getAdapter().getItemCount());
        accounts.findViewById(R.id.btnAddBank).performClick();
        assertEquals(View.VISIBLE, accounts.findViewById(R.id.layoutBankDetails).getVisibility());
        setText(accounts, R.id.etAccountHolder, "Asha Rao");
        setText(accounts, R.id.etAccountNumber, "1234567890");
        // The lower-case IFSC is stored in upper case, as the final assertion checks.
        setText(accounts, R.id.etIfsc, "hdfc0001234");
        ((AutoCompleteTextView) accounts.findViewById(R.id.spinnerBankName)).setText("HDFC Bank", false);
        accounts.findViewById(R.id.btnSaveBank).performClick();
        TestSupport.idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("HDFC Bank", text(row(list, 0), R.id.tvBankNameCard));
        // The card shows only the last four digits of the account number.
        assertEquals("Savings Account - ****7890", text(row(list, 0), R.id.tvAccountType));

        // Tapping a saved account opens the form filled with its data. Saving then updates that
        // document, so the count below stays at 2: one UPI and one bank.
        row(list, 0).performClick();
        assertEquals("1234567890", text(accounts, R.id.etAccountNumber));
        setText(accounts, R.id.etAccountNumber, "5555566666");
        accounts.findViewById(R.id.btnSaveBank).performClick();
        TestSupport.idle();
        assertEquals("Bank account updated!", ShadowToast.getTextOfLatestToast());
        List<DocumentSnapshot> saved = TestSupport.docs("users/" + me + "/bankAccounts");
        assertEquals(2, saved.size());
        assertEquals("Savings Account - ****6666", text(row(list, 0), R.id.tvAccountType));
        // bankDocId picks the bank entry out of the two saved documents.
        assertEquals("HDFC0001234", TestSupport.doc("users/" + me + "/bankAccounts/"
                + bankDocId(saved)).getString("ifscCode"));
    }

    @Test
    public void payoutAccountsRefuseBadUpiAThirdOfAKindAndNoBank() {
        // One UPI account exists already, so one more is allowed and a third is refused.
        TestSupport.put("users/" + me + "/bankAccounts/u1", "type", "upi", "accountHolder", "Asha", "upiId", "a@x");
        ActivityController<W_BankRegisterActivity> screen = Robolectric.buildActivity(W_BankRegisterActivity.class)
                .setup();
        W_BankRegisterActivity accounts = screen.get();
        TestSupport.idle();

        accounts.findViewById(R.id.btnAddBank).performClick();
        setText(accounts, R.id.etAccountHolderUpi, "Asha Rao");
        // A value without '@' is refused as an invalid UPI ID, and nothing is written.
        setText(accounts, R.id.etUpiId, "asha.oksbi");
        accounts.findViewById(R.id.btnSaveBank).performClick();
        TestSupport.idle();
        assertEquals("Please enter a valid UPI ID", ShadowToast.getTextOfLatestToast());
        setText(accounts, R.id.etUpiId, "asha@oksbi");
        accounts.findViewById(R.id.btnSaveBank).performClick();
        TestSupport.idle();
        assertEquals(2, TestSupport.docs("users/" + me + "/bankAccounts").size());

        accounts.findViewById(R.id.btnAddBank).performClick();
        setText(accounts, R.id.etAccountHolderUpi, "Asha Rao");
        setText(accounts, R.id.etUpiId, "third@ybl");
        accounts.findViewById(R.id.btnSaveBank).performClick();
        TestSupport.idle();
        assertEquals("Maximum 2 upi accounts allowed", ShadowToast.getTextOfLatestToast());

        accounts.onBackPressed();
        accounts.findViewById(R.id.rbBankMain).performClick();
        TestSupport.idle();
        accounts.findViewById(R.id.btnAddBank).performClick();
        // No bank name is chosen in the dropdown, so the form is refused although holder, number
        // and IFSC are filled.
        setText(accounts, R.id.etAccountHolder, "Asha Rao");
        setText(accounts, R.id.etAccountNumber, "1234567890");
        setText(accounts, R.id.etIfsc, "HDFC0001234");
        accounts.findViewById(R.id.btnSaveBank).performClick();
        TestSupport.idle();
        assertEquals("Please fill all bank details", ShadowToast.getTextOfLatestToast());
        assertEquals(2, TestSupport.docs("users/" + me + "/bankAccounts").size());

        // After a toggle of the list and closing, the screen no longer follows the accounts.
        screen.pause().stop().destroy();
        // This bank document matches the bank list the screen was last showing. It appears only
        // after the screen is destroyed, and the list stays empty.
        TestSupport.put("users/" + me + "/bankAccounts/b1", "type", "bank", "accountHolder", "Asha Rao",
                "bankName", "HDFC Bank", "accountNumber", "1234567890");
        RecyclerView list = accounts.findViewById(R.id.rvBankAccounts);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    // ---------------------------------------------------------------- withdraw

    @Test
    public void withdrawSetsPinWritesPendingRequestAndShowsSuccess() {
        TestSupport.put("users/" + me, "wallet", 5000L);
        TestSupport.put("users/" + me + "/bankAccounts/u1", "type", "upi", "accountHolder", "Asha Rao",
                "upiId", "asha@oksbi");
        W_WithdrawActivity withdraw = openWithdraw();
        // The withdraw screen opens on UPI and shows the one registered UPI account.
        assertEquals("UPI: asha@oksbi", text(withdraw, R.id.tvBankNameCard));

        setText(withdraw, R.id.etAmount, "1500");
        withdraw.findViewById(R.id.btnRequestWithdraw).performClick();
        TestSupport.idle();
        Dialog setPin = ShadowDialog.getLatestDialog();
        tapKeys(setPin, "2580");
        idleFor(300);
        tapKeys(setPin, "2580");
        TestSupport.idle();
        // As with transfers, the first withdrawal sets a PIN, then confirms with it.
        enterPin("2580");

        List<DocumentSnapshot> requests = TestSupport.docs("withdrawRequests");
        assertEquals(1, requests.size());
        DocumentSnapshot request = requests.get(0);
        assertEquals("pending", request.getString("status"));
        assertEquals(1500L, (long) request.getLong("amount"));
        assertEquals(me, request.getString("workerId"));
        assertEquals("upi", request.getString("accountType"));

        Intent next = shadowOf(withdraw).getNextStartedActivity();
        assertEquals(W_WithdrawSuccessActivity.class.getName(), next.getComponent().getClassName());
        // The success screen is built from the intent the withdraw screen started, so it reads the
        // same extras.
        W_WithdrawSuccessActivity success = Robolectric.buildActivity(W_WithdrawSuccessActivity.class, next)
                .setup().get();
        assertEquals("₹1500", text(success, R.id.tvAmount));
        // The request's document id is shown as the reference, and tapping endText copies it.
        assertEquals(request.getId(), text(success, R.id.centerText));
        assertEquals("UPI: asha@oksbi", text(success, R.id.tvBankOrUpi));
        assertFalse(text(success, R.id.tvDate).isEmpty());
        success.findViewById(R.id.endText).performClick();
        assertEquals(request.getId(), clipboard());
        success.findViewById(R.id.btnDone).performClick();
        assertEquals(W_TransactionHistoryActivity.class.getName(),
                shadowOf(success).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withdrawRefusesOfflineAndBadAmounts() {
        TestSupport.put("users/" + me, "wallet", 800L);
        TestSupport.put("users/" + me + "/bankAccounts/u1", "type", "upi", "accountHolder", "Asha Rao",
                "upiId", "asha@oksbi");
        // Built without goOnline(), so no network callback has fired and the screen treats itself
        // as offline.
        ActivityController<W_WithdrawActivity> screen = Robolectric.buildActivity(W_WithdrawActivity.class).setup();
        W_WithdrawActivity withdraw = screen.get();
        TestSupport.idle();
        EditText amount = withdraw.findViewById(R.id.etAmount);

        amount.setText("500");
        withdraw.findViewById(R.id.btnRequestWithdraw).performClick();
        assertEquals("You are offline. Cannot withdraw.", ShadowToast.getTextOfLatestToast());
        goOnline();

        // 99 is one below the ₹100 minimum.
        amount.setText("99");
        withdraw.findViewById(R.id.btnRequestWithdraw).performClick();
        assertEquals("Minimum withdrawal amount is ₹100", amount.getError().toString());

        // 900 is above the 800 balance.
        amount.setText("900");
        withdraw.findViewById(R.id.btnRequestWithdraw).performClick();
        assertEquals("Insufficient balance", amount.getError().toString());

        // 25000 is cut back to 10000 while typing, as on the transfer screen.
        amount.setText("25000");
        assertEquals("10000", amount.getText().toString());
        assertEquals("Maximum withdrawal amount is ₹10000", amount.getError().toString());
        TestSupport.idle();
        // None of the refused amounts opened a PIN dialog or wrote a request.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, TestSupport.docs("withdrawRequests").size());

        // Closing the screen stops its network watch.
        screen.pause().stop().destroy();
        // After destroy, no network callback stays registered with the connectivity manager.
        ConnectivityManager cm = (ConnectivityManager) withdraw.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void withdrawToTheChosenOfTwoBankAccounts() throws Exception {
        TestSupport.put("users/" + me, "wallet", 5000L);
        putPin("2580");
        TestSupport.put("users/" + me + "/bankAccounts/b1", "type", "bank", "accountHolder", "Asha Rao",
                "bankName", "HDFC Bank", "accountNumber", "1111222233");
        TestSupport.put("users/" + me + "/bankAccounts/b2", "type", "bank", "accountHolder", "Asha Rao",
                "bankName", "Canara Bank", "accountNumber", "4444555566");
        W_WithdrawActivity withdraw = openWithdraw();
        // The screen starts on the UPI type. With only bank accounts stored, it shows the no-UPI
        // toast.
        assertEquals("No upi account registered!", ShadowToast.getTextOfLatestToast());

        withdraw.findViewById(R.id.rbBankMain).performClick();
        TestSupport.idle();
        Spinner banks = withdraw.findViewById(R.id.spinnerSelectBank);
        assertEquals(View.VISIBLE, banks.getVisibility());
        assertEquals(2, banks.getAdapter().getCount());
        // Index 1 is the second bank account. Its card shows the last four digits, ****5566.
        banks.setSelection(1);
        TestSupport.idle();
        assertEquals("Canara Bank - ****5566", text(withdraw, R.id.tvBankNameCard));

        setText(withdraw, R.id.etAmount, "1000");
        withdraw.findViewById(R.id.btnRequestWithdraw).performClick();
        TestSupport.idle();
        enterPin("2580");
        DocumentSnapshot request = TestSupport.docs("withdrawRequests").get(0);
        assertEquals("bank", request.getString("accountType"));
        // A dotted path reads accountNumber from the nested accountInfo map of the request.
        assertEquals("4444555566", request.getString("accountInfo.accountNumber"));
    }

    // ---------------------------------------------------------------- withdrawal history

    @Test
    public void withdrawalHistoryNewestFirstSearchReceiptAndPayAgain() {
        long now = System.currentTimeMillis();
        // The signed-in worker's requests are 3, 1 and 2 days old, so newest first gives 700, 400,
        // 1200. w4 belongs to another worker and is not listed, leaving 3 rows.
        withdrawal("w1", me, 1200, "success", now - 3 * DAY);
        withdrawal("w2", me, 700, "pending", now - DAY);
        withdrawal("w3", me, 400, "failed", now - 2 * DAY);
        withdrawal("w4", "ravi", 999, "pending", now);

        W_TransactionHistoryActivity history = Robolectric.buildActivity(W_TransactionHistoryActivity.class)
                .setup().get();
        TestSupport.idle();
        RecyclerView list = history.findViewById(R.id.rvTransactions);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("₹700", text(row(list, 0), R.id.txtAmount));
        assertEquals("Pending", text(row(list, 0), R.id.txtStatus));
        // Pending is shown in amber (#FFA000) and failed in red.
        assertEquals(Color.parseColor("#FFA000"), textColor(row(list, 0), R.id.txtStatus));
        assertEquals("Failed", text(row(list, 1), R.id.txtStatus));
        assertEquals(Color.RED, textColor(row(list, 1), R.id.txtStatus));
        assertEquals("Success", text(row(list, 2), R.id.txtStatus));

        // "fail" matches the status of one request only, w3.
        setText(history, R.id.searchInput, "fail");
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Payment Failed", text(sheet, R.id.bsStatus));
        assertEquals("UPI ID: asha@oksbi", text(sheet, R.id.bsBank));
        sheet.findViewById(R.id.btnCopyTxn).performClick();
        assertEquals("w3", clipboard());
        sheet.findViewById(R.id.btnShare).performClick();
        assertTrue(sharedIntent(history).getStringExtra(Intent.EXTRA_TEXT).contains("Txn ID: w3"));
        // Pay Again appears on a failed request and opens the withdraw screen.
        sheet.findViewById(R.id.btnPayAgain).performClick();
        assertEquals(W_WithdrawActivity.class.getName(),
                shadowOf(history).getNextStartedActivity().getComponent().getClassName());

        // A pending request offers no repeat.
        setText(history, R.id.searchInput, "");
        // With the search cleared, row 0 is the pending 700 again, and its sheet hides Pay Again.
        row(list, 0).performClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btnPayAgain).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    private static void transfer(String id, String from, String to, long amount, long createdOn, String txnId) {
        // Seeds a transfer in the shape the app writes: status pending and participants in sender,
        // receiver order.
        TestSupport.put("payWithNumber/" + id, "senderId", from, "receiverId", to, "amount", amount,
                "createdOn", createdOn, "status", "pending", "txnId", txnId,
                "participants", Arrays.asList(from, to));
    }

    /**
     * Seeds a withdrawal request whose id doubles as its transactionId. Every seeded request
     * carries the same UPI accountInfo map, which the history sheet reads for its UPI line.
     */
    private static void withdrawal(String id, String worker, long amount, String status, long createdOn) {
        Map<String, Object> upi = new HashMap<>();
        upi.put("type", "upi");
        upi.put("accountHolder", "Asha Rao");
        upi.put("upiId", "asha@oksbi");
        TestSupport.put("withdrawRequests/" + id, "transactionId", id, "workerId", worker, "amount", amount,
                "status", status, "createdOn", createdOn, "accountType", "upi", "accountInfo", upi);
    }

    /** Stores the PIN as the app does: SHA-256 applied 1000 times to PIN + salt, in hex. */
    private void putPin(String pin) throws Exception {
        // The fixed salt is stored next to the hash as pinSalt so the app can repeat the same
        // derivation.
        String salt = "0f1e2d3c";
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] hash = (pin + salt).getBytes();
        // Each round hashes the previous 32-byte digest. The first round hashes the bytes of PIN +
        // salt.
        for (int i = 0; i < 1000; i++) hash = md.digest(hash);
        StringBuilder hex = new StringBuilder();
        // Two hex digits per byte turn the 32-byte result into a 64-character pinHash.
        for (byte b : hash) hex.append(String.format("%02x", b));
        TestSupport.put("users/" + me, "pinHash", hex.toString(), "pinSalt", salt);
    }

    /**
     * Local midnight of the current day, in the default time zone.
     */
    private static long startOfToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static W_WorkerTransactionHistoryActivity openTransfer(String uid, String name) {
        // The phone extra is the same for every uid; only the uid and name vary with the
        // arguments.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), W_WorkerTransactionHistoryActivity.class)
                .putExtra("workerUid", uid).putExtra("workerName", name).putExtra("workerPhone", "+919811112222");
        W_WorkerTransactionHistoryActivity pay = Robolectric.buildActivity(
                W_WorkerTransactionHistoryActivity.class, intent).setup().get();
        TestSupport.idle();
        return pay;
    }

    /**
     * goOnline runs after setup and idle, once the screen has registered its network callbacks. A
     * test that needs offline builds the screen itself instead.
     */
    private static W_WithdrawActivity openWithdraw() {
        W_WithdrawActivity withdraw = Robolectric.buildActivity(W_WithdrawActivity.class).setup().get();
        TestSupport.idle();
        goOnline();
        return withdraw;
    }

    /** What the platform does on a device with a network: the registered callbacks hear of it. */
    private static void goOnline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Tells each registered callback that network 1 is available, then idles so work they post
        // can run.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        TestSupport.idle();
    }

    /** Types the PIN into the latest enter-PIN dialog and confirms it. */
    private static Dialog enterPin(String pin) {
        // Reads the latest dialog, so the caller must have opened the enter-PIN dialog first.
        // Returning it lets a test read its error text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pinView)).setText(pin);
        dialog.findViewById(R.id.btnConfirmPin).performClick();
        TestSupport.idle();
        return dialog;
    }

    /** Taps the digit keys of the set-PIN keypad. */
    private static void tapKeys(Dialog dialog, String digits) {
        // Each digit clicks every keypad child that is a TextView with that exact text. A digit
        // with no matching key is skipped without a click.
        GridLayout keypad = dialog.findViewById(R.id.numericKeypad);
        for (char digit : digits.toCharArray()) {
            for (int i = 0; i < keypad.getChildCount(); i++) {
                View key = keypad.getChildAt(i);
                if (key instanceof TextView && ((TextView) key).getText().toString().equals(String.valueOf(digit))) {
                    key.performClick();
                }
            }
        }
    }

    /** Sets the search text and lets the debounced search and its queries run. */
    private static void type(EditText field, String text) {
        field.setText(text);
        // Advances the main looper 100 ms so the debounced search fires, then idles so its query
        // results arrive.
        idleFor(100);
        TestSupport.idle();
    }

    private static void idleFor(long millis) {
        // Runs main-looper tasks that fall due within the given span and advances the clock by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the id of the first document whose type is "bank", or null when there is none.
     */
    private static String bankDocId(List<DocumentSnapshot> docs) {
        for (DocumentSnapshot d : docs) {
            if ("bank".equals(d.getString("type"))) return d.getId();
        }
        return null;
    }

    private static int textColor(View root, int id) {
        // Reads the color the TextView is drawing with now, which the history rows set from the
        // status.
        return ((TextView) root.findViewById(id)).getCurrentTextColor();
    }

    /**
     * Casting to TextView lets this helper fill EditText fields as well.
     */
    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the first item of the primary clip. If nothing was copied, getPrimaryClip returns null
     * and this throws a NullPointerException.
     */
    private static String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The ACTION_SEND intent inside the chooser the activity started last. */
    private static Intent sharedIntent(Activity activity) {
        // Consumes the next started activity, which must be a chooser. Its EXTRA_INTENT is the
        // wrapped send intent whose text the tests check.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
