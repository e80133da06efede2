/*
 * Robolectric tests that drive MainActivity through its views and check what the user would see:
 * toasts, dialogs, the answer field, started intents, the clipboard and speech. Before all tests,
 * a completion server starts with the API key read from the JSON file named by the
 * firebase.database.file property. Each test then clears AppRate's static singleton. Most tests
 * build the activity with start(), act through touch() or view calls, then drain the main looper
 * with idle() or poll with waitUntil() before asserting. Writes to the shared database outlive a
 * test unless the test restores them.
 */
package com.zalvirio.chatgpt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import hotchemi.android.rate.AppRate;
import openai.CompletionServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs once per class. askWithoutQuestionOrWithRefusedKeyTellsTheUser calls it again to put
     * this key back after it has run the server with another key.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        String database = new String(Files.readAllBytes(Paths.get(System.getProperty("firebase.database.file"))));
        CompletionServer.start(new JSONObject(database).getString("SecretGPTAPIKey"));
    }

    @AfterClass
    public static void stopServer() {
        CompletionServer.stop();
    }

    @Before
    public void freshInstall() throws Exception {
        //AppRate keeps one instance for the process; each test is a new install
        java.lang.reflect.Field singleton = AppRate.class.getDeclaredField("singleton");
        // The field is private and static, so it is made accessible and then set to null with a
        // null target object.
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    private static MainActivity start() {
        // setup() runs create, start and resume. The idle() after it runs work that was posted to
        // the main looper, such as database snapshots and the interstitial load, so callers get a
        // settled screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls at most 300 times, 100 ms apart, which is about 30 seconds, and drains the looper
        // each round. On timeout it returns silently, so the assertion that follows is what fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    private static void touch(Activity activity, int id) {
        // Only an ACTION_DOWN at (0,0) is sent, with no ACTION_UP, so an OnClickListener on the
        // view never fires. The tests that use this rely on the view acting on the down event.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static TextView field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static AlertDialog latestDialog() {
        // A cast of null gives null when no dialog was shown. A dialog that is not an androidx
        // AlertDialog throws ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static DataSnapshot read(String path) {
        DataSnapshot[] read = new DataSnapshot[1];
        // The snapshot arrives through a callback posted to the main looper, so the looper is
        // drained once before returning. If nothing was delivered, the result is null. The
        // listener stays registered.
        FirebaseDatabase.getInstance().getReference().child(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                read[0] = snapshot;
            }
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return read[0];
    }

    //Asks, and tells whether the loading dialog still showed while the answer was on its way
    private static boolean ask(MainActivity activity, String question) throws InterruptedException {
        field(activity, R.id.questionFieldID).setText(question);
        touch(activity, R.id.askButtonID);
        // Advances the looper clock by 500 ms so the click's posted work runs, then treats the
        // newest dialog as the loading dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        boolean loadingShown = loading.isShowing();
        // The wait follows that one dialog, even if others appear later.
        waitUntil(() -> !loading.isShowing());
        return loadingShown;
    }

    @Test
    public void startShowsMainScreenAndWelcomesUser() {
        MainActivity activity = start();
        assertNotNull(activity.findViewById(R.id.questionFieldID));
        // With no signed-in account, the greeting uses the name User.
        assertEquals("Welcome, User", toast());
    }

    @Test
    public void startOfflineShowsClosingAlert() {
        // The controller is built but not yet set up, so the network can be removed before
        // onCreate runs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        ConnectivityManager connectivity = (ConnectivityManager) controller.get().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller.setup();
        assertEquals("You are Offline, Please Turn On Your Data.", message(ShadowDialog.getShownDialogs().get(0)));
    }

    @Test
    public void startWithoutModelSettingsTellsTheUser() {
        DatabaseReference model = FirebaseDatabase.getInstance().getReference().child("GPTModel");
        // The current GPTModel value is read before it is deleted, so the finally block can write
        // it back for later tests.
        Object given = read("GPTModel").getValue();
        model.setValue(null);
        try {
            start();
        } finally {
            model.setValue(given);
        }
        assertEquals("Application is under construction, We'll Notify you once we are back.", toast());
    }

    @Test
    public void signedInUserIsWelcomedAndStoredOnce() {
        // GoogleSignIn keeps this account in a static field, so it is cleared in finally to keep
        // it out of later tests.
        GoogleSignIn.setLastSignedInAccount(new GoogleSignInAccount("Ada", "ada@example.com"));
        try {
            start();
            assertEquals("Welcome, Ada", toast());
            // Starting a second time with the same account must not add another entry.
            start();
        } finally {
            GoogleSignIn.setLastSignedInAccount(null);
        }
        int stored = 0;
        // Users may hold entries from other tests. Only children whose value prints as exactly
        // this text count, and exactly one must match.
        for (DataSnapshot user : read("Users").getChildren())
            if (user.getValue().toString().equals("{Email=ada@example.com, Name=Ada}"))
                stored++;
        assertEquals(1, stored);
    }

    @Test
    public void askShowsTheAnswerOfTheModel() throws Exception {
        MainActivity activity = start();
        // ask gives true only if the loading dialog was still showing after 500 ms.
        assertTrue(ask(activity, "What is Java?"));
        assertEquals("Stand-in answer to: What is Java?", field(activity, R.id.answerFieldID).getText().toString());
    }

    @Test
    public void askWithoutQuestionOrWithRefusedKeyTellsTheUser() throws Exception {
        MainActivity activity = start();
        // The question field is still empty here, so this checks the empty case.
        touch(activity, R.id.askButtonID);
        assertEquals("Nothing To Ask!", toast());
        // Restarting the server with a different key makes the app's request fail. The finally
        // block restores the original key for later tests.
        CompletionServer.start("sk-another-key");
        try {
            ask(activity, "What is Java?");
        } finally {
            startServer();
        }
        assertEquals("Server Error, Please Try Again :-(", field(activity, R.id.answerFieldID).getText().toString());
    }

    @Test
    public void clearEmptiesTheQuestion() {
        MainActivity activity = start();
        field(activity, R.id.questionFieldID).setText("What is Java?");
        touch(activity, R.id.clearButtonID);
        assertEquals("", field(activity, R.id.questionFieldID).getText().toString());
        assertEquals("Question Cleared", toast());
        // A second touch on the now empty field must report that there is nothing to clear.
        touch(activity, R.id.clearButtonID);
        assertEquals("Nothing To Clear!", toast());
    }

    @Test
    public void speakerNarratesTheAnswer() {
        MainActivity activity = start();
        // With an empty answer field, the speaker only shows a toast.
        touch(activity, R.id.answerSpeakerID);
        assertEquals("Nothing To Narrate", toast());
        field(activity, R.id.answerFieldID).setText("An answer");
        touch(activity, R.id.answerSpeakerID);
        // Reads the last text spoken by the newest TextToSpeech instance through its Robolectric
        // shadow.
        assertEquals("An answer", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void copyPutsTheChosenTextOnTheClipboard() {
        MainActivity activity = start();
        field(activity, R.id.questionFieldID).setText("Q");
        touch(activity, R.id.copyReqResID);
        // Positions index the choice list: 1 acts as the answer choice and 2 as question and
        // answer, as the toasts and clipboard text show.
        latestDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("No Answer To Copy", toast());
        field(activity, R.id.answerFieldID).setText("A");
        touch(activity, R.id.copyReqResID);
        latestDialog().getListView().performItemClick(null, 2, 2);
        assertEquals("Question & Answer Copied", toast());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Question: Q\n\nAnswer: A", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareSendsQuestionAndAnswer() {
        MainActivity activity = start();
        field(activity, R.id.questionFieldID).setText("Q");
        touch(activity, R.id.shareID);
        assertEquals("No Answer To Share", toast());
        field(activity, R.id.answerFieldID).setText("A");
        touch(activity, R.id.shareID);
        // The started intent carries the send intent under EXTRA_INTENT, as a chooser does, so the
        // inner intent is taken out and checked.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Question: Q\n\nAnswer: A", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void voiceAppendsTheRecognizedText() {
        MainActivity activity = start();
        // With checkActivities(true), starting an intent that no activity resolves throws. That is
        // how the unsupported-device toast is reached, and the check is turned off again for the
        // second attempt.
        shadowOf(activity.getApplication()).checkActivities(true);
        touch(activity, R.id.voiceCaptureID);
        assertEquals("Your Device Does Not Support This Feature", toast());
        shadowOf(activity.getApplication()).checkActivities(false);
        field(activity, R.id.questionFieldID).setText("Say ");
        touch(activity, R.id.voiceCaptureID);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.getAction());
        ArrayList<String> results = new ArrayList<>(List.of("hello"));
        // The recognition result is fed back as if the user had said hello. It must be appended to
        // the existing text "Say ".
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        assertEquals("Say hello", field(activity, R.id.questionFieldID).getText().toString());
    }

    @Test
    public void imageAsksForPermissionsThenAppendsTheTextOfThePicture() throws Exception {
        MainActivity activity = start();
        touch(activity, R.id.imageCaptureID);
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The first touch, without granted permissions, must only request them.
        assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        touch(activity, R.id.imageCaptureID);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The file path is made absolute so the ContentResolver can open it whatever the test's
        // working directory is.
        Uri picture = Uri.fromFile(new File("src/test/resources/words.png").getAbsoluteFile());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
        TextView question = field(activity, R.id.questionFieldID);
        // The question fills in later, so the test polls until the field is not empty.
        waitUntil(() -> question.length() > 0);
        assertEquals("HELLO WORLD", question.getText().toString());
    }

    @Test
    public void tipsShowAndLongPressMakesTheTipTheQuestionUntilDestroy() throws Exception {
        // Records the threads alive before setup, so a new scheduler thread can be picked out
        // afterwards by its stack.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // The controller is kept so the activity can be destroyed at the end. No idle() runs here,
        // and the tips are still empty at the first long press.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView tips = field(activity, R.id.tipsId);
        tips.performLongClick();
        assertEquals("Nothing to copy from the Tips.", toast());
        tips.performClick();
        assertEquals("Press Long, to take this Tip as a question!", toast());
        // waitUntil drains the looper until a tip appears. The tip must be text found in the Tips
        // node.
        waitUntil(() -> tips.length() > 0);
        String tip = tips.getText().toString();
        assertTrue(read("Tips").getValue().toString().contains(tip));
        tips.performLongClick();
        assertEquals(tip, field(activity, R.id.questionFieldID).getText().toString());
        List<Thread> scheduler = new ArrayList<>();
        // A thread counts if it is new and its stack mentions ScheduledThreadPoolExecutor. Exactly
        // one must be found, and it must end within 2 seconds of destroy.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            if (!before.contains(thread.getKey()) && Arrays.toString(thread.getValue()).contains("ScheduledThreadPoolExecutor"))
                scheduler.add(thread.getKey());
        assertEquals(1, scheduler.size());
        controller.pause().stop().destroy();
        scheduler.get(0).join(2000);
        assertFalse(scheduler.get(0).isAlive());
    }

    @Test
    public void secondStartShowsTheRatingDialog() {
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The first start shows no alert dialog. The second start in the same test shows one,
        // because the AppRate instance is only cleared before each test.
        start();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void backAsksBeforeExiting() {
        MainActivity activity = start();
        activity.onBackPressed();
        assertEquals("Do you want to exit ?", message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dialog button clicks are handled through the main looper, so it is drained before
        // finishing is checked.
        idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyboardHidesTheAnswerAndAskClosesIt() {
        MainActivity activity = start();
        View decor = activity.getWindow().getDecorView();
        // Insets go straight to the decor view, where the activity's inset listener sits. An
        // ime-visible pass must hide the answer field, and an ime-hidden pass must show it again.
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), true).build());
        assertEquals(View.GONE, field(activity, R.id.answerFieldID).getVisibility());
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), false).build());
        assertEquals(View.VISIBLE, field(activity, R.id.answerFieldID).getVisibility());
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first, so the touch on ask has something to close.
        keyboard.showSoftInput(field(activity, R.id.questionFieldID), 0);
        touch(activity, R.id.askButtonID);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void bannerLoadsAndAskShowsTheInterstitial() {
        MainActivity activity = start();
        assertEquals("Ad", field(activity, R.id.adView_MainActivity_Banner1).getText().toString());
        touch(activity, R.id.askButtonID);
        // Only the first log entry under the InterstitialAd tag is checked, so this first ask must
        // show the ad.
        assertEquals("Interstitial ad shown", ShadowLog.getLogsForTag("InterstitialAd").get(0).msg);
    }
}
