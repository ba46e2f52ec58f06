/*
 * Drives MainActivity under Robolectric against a loopback HTTP responder whose status, content
 * type, body and release latch each test sets. Clicks go through the real buttons, and settle
 * waits for the background trial threads before running their main-thread results. The assertions
 * then read the recorded request bodies, the latest dialog or toast, and the session and claim
 * left in preferences.
 */
package com.velderel.prime.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SESSION = "prime_music_trial_session";
    private static final String GENERIC = "Não foi possível gerar o teste agora. "
            + "Tente novamente ou fale no WhatsApp.";

    /**
     * The list is filled on the server's handler thread and read by the test thread, hence a
     * concurrent list; it is never cleared, so indexes count every request within one test.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * These are volatile so that values set by the test are seen by the handler thread. The
     * defaults answer 409 with an empty JSON body and no hold, which the trial code meets as a
     * used trial.
     */
    private volatile int status = 409;
    private volatile String type = "application/json";
    private volatile String answer = "{}";
    /**
     * A count of zero lets await return at once; a test that swaps in a count of one keeps every
     * response pending until it counts down.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private MainActivity activity;

    @Before
    public void serve() throws Exception {
        // A loopback responder in place of the trial server; it records each request body.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        // The URL carries the port actually bound, since the server was created on port zero,
        // which picks a free one.
        System.setProperty("prime.trial.url", "http://localhost:"
                + server.getAddress().getPort() + "/api/prime_music_trial.php");
    }

    @After
    public void stop() {
        // Releasing the latch first lets any handler still waiting on it finish before the server
        // stops.
        hold.countDown();
        server.stop(0);
    }

    private Button start(int index) {
        // setup drives the new activity through create, start and resume, so a stored session is
        // already being rechecked when this returns; index 0 is the primary button, 1 the trial
        // button and 2 WhatsApp.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    /** Waits for the trial threads, then runs what they handed to the main thread. */
    private static void settle() throws InterruptedException {
        // The thread set is a snapshot, so a trial thread started after it is taken is not waited
        // for; each join gives up after 20 seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("PrimeMusicTrial")) thread.join(20000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SecureStore store() {
        return new SecureStore(RuntimeEnvironment.getApplication());
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String whatsAppText(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Clearing the query compares only the wa.me base, and the message is then read back
        // decoded from the text parameter.
        assertEquals("https://wa.me/5500000000000", intent.getData().buildUpon()
                .clearQuery().build().toString());
        return intent.getData().getQueryParameter("text");
    }

    @Test
    public void startShowsTheRailWithItsFocusChain() {
        Button primary = start(0);
        ViewGroup rail = (ViewGroup) primary.getParent();
        Button trial = (Button) rail.getChildAt(1);
        Button support = (Button) rail.getChildAt(2);
        assertEquals(3, rail.getChildCount());
        assertEquals("Carregar", primary.getText().toString());
        assertEquals("Teste grátis por 3 horas", trial.getText().toString());
        assertEquals("Falar no WhatsApp", support.getText().toString());
        // Each button's up and down focus ids link it to its neighbours, and the last button
        // points down at itself, so down-navigation stops at WhatsApp.
        assertEquals(trial.getId(), primary.getNextFocusDownId());
        assertEquals(primary.getId(), trial.getNextFocusUpId());
        assertEquals(support.getId(), trial.getNextFocusDownId());
        assertEquals(trial.getId(), support.getNextFocusUpId());
        assertEquals(support.getId(), support.getNextFocusDownId());
    }

    @Test
    public void supportOpensWhatsAppOrToastsTheNumber() {
        Button support = start(2);
        support.performClick();
        assertEquals("Olá! Quero saber mais sobre o PRIME MUSIC.",
                whatsAppText(shadowOf(activity).getNextStartedActivity()));

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, so this second click takes the fallback that toasts the number.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        support.performClick();
        assertEquals("WhatsApp: (00) 00000-0000", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trialAskedAndRefusedShowsTheDialogAndDeletesTheSession() throws Exception {
        Button trial = start(1);
        // The session is stored after start, so onResume found none, and the first recorded
        // request is this click's issue request.
        store().write(SESSION, new JSONObject().put("username", "u").put("password", "p"));
        trial.performClick();
        assertEquals("Gerando seu teste…", trial.getText().toString());
        assertFalse(trial.isEnabled());
        settle();

        JSONObject request = new JSONObject(requests.get(0));
        String claim = request.getString("claim");
        assertEquals("issue", request.getString("action"));
        // The claim must be 64 lowercase hex characters, and the device field is recomputed below
        // as the lowercase hex SHA-256 of the fixed prefix joined to that claim.
        assertTrue(claim.matches("[a-f0-9]{64}"));
        StringBuilder device = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(
                ("com.prime.automatico:trial:" + claim).getBytes(StandardCharsets.UTF_8))) {
            device.append(String.format("%02x", b));
        }
        assertEquals(device.toString(), request.getString("device"));

        // The default 409 answer, carrying only an empty JSON object, is enough to restore the
        // button, show the used-trial dialog and delete the session.
        assertEquals("Teste grátis por 3 horas", trial.getText().toString());
        assertTrue(trial.isEnabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Teste grátis", shadowOf(dialog).getTitle().toString());
        assertEquals("O teste deste aparelho já foi usado. Fale no WhatsApp para contratar.",
                dialogMessage());
        assertNull(store().read(SESSION));

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Olá! Quero saber sobre o teste de 3 horas do PRIME MUSIC.",
                whatsAppText(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void trialPressedWhileTheGateIsHeldSendsNothing() throws Exception {
        // The silent resume check holds the gate while its answer is held back.
        hold = new CountDownLatch(1);
        // Writing the session before start makes onResume send a resume request that blocks at the
        // latch, so the click below finds the gate taken.
        store().write(SESSION, new JSONObject().put("username", "u").put("password", "p"));
        start(1).performClick();
        assertEquals("Aguarde a verificação de acesso.", ShadowToast.getTextOfLatestToast());
        hold.countDown();
        settle();
        // A single request means only the resume check reached the server, and the refused click
        // sent nothing.
        assertEquals(1, requests.size());
    }

    @Test
    public void resumeRechecksAStoredSessionSilently() throws Exception {
        store().write(SESSION, new JSONObject().put("username", "u").put("password", "p"));
        start(1);
        settle();
        JSONObject request = new JSONObject(requests.get(0));
        assertEquals("resume", request.getString("action"));
        assertEquals("u", request.getString("username"));
        assertEquals("p", request.getString("password"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());
        // The 409 answer to a resume deletes the session without any dialog or toast.
        assertNull(store().read(SESSION));

        // A session without a password starts no resume request, as the unchanged count below
        // shows.
        store().write(SESSION, new JSONObject().put("username", "u"));
        start(1);
        settle();
        assertEquals(1, requests.size());
    }

    @Test
    public void answersGiveTheirMessagesAndStartNoLease() throws Exception {
        Button trial = start(1);
        store().write(SESSION, new JSONObject().put("username", "u").put("password", "p"));
        // A 200 JSON body shaped like a grant, spanning 11000 minus 1000, or 10000 seconds, still
        // gives the generic message and starts no lease.
        String span = "{\"ok\":true,\"username\":\"pm_0123456789abcdef\","
                + "\"password\":\"0123456789abcdef01234567\","
                + "\"issued_at\":1000,\"expires_at\":11000,\"server_time\":1000}";
        // Each row gives status, content type, body and expected dialog text. 429 and 503 have
        // messages of their own, while a wrong content type, the span above and a body padded with
        // 9000 characters all fall to the generic one.
        Object[][] cases = {
                {429, "application/json", "{}", "Aguarde alguns minutos e tente novamente."},
                {503, "application/json", "{}",
                        "O teste automático está indisponível. Você pode falar pelo WhatsApp."},
                {200, "text/html", "{}", GENERIC},
                {200, "application/json", span, GENERIC},
                {200, "application/json", "{\"pad\":\"" + "x".repeat(9000) + "\"}", GENERIC},
        };
        for (Object[] each : cases) {
            status = (Integer) each[0];
            type = (String) each[1];
            answer = (String) each[2];
            trial.performClick();
            settle();
            assertEquals(each[3], dialogMessage());
            assertNull(ShadowToast.getLatestToast());
        }
        // None of these answers deletes the session, unlike the 409 used by the refusal and resume
        // tests.
        assertNotNull(store().read(SESSION));
    }

    @Test
    public void aStoredClaimIsReusedAndAMalformedOneReplaced() throws Exception {
        Button trial = start(1);
        String valid = "ab".repeat(32);
        SharedPreferences preferences = activity.getSharedPreferences(
                "prime_music_trial", Context.MODE_PRIVATE);
        // The claim lives under "claim" in the "prime_music_trial" preferences, and a valid stored
        // one of 64 lowercase hex characters is sent unchanged.
        preferences.edit().putString("claim", valid).commit();
        trial.performClick();
        settle();
        assertEquals(valid, new JSONObject(requests.get(0)).getString("claim"));

        // Two uppercase characters make the stored claim fail the lowercase-hex pattern, so the
        // next request carries a fresh claim, which also replaces it in preferences.
        preferences.edit().putString("claim", "AB" + valid.substring(2)).commit();
        trial.performClick();
        settle();
        String replaced = new JSONObject(requests.get(1)).getString("claim");
        assertTrue(replaced.matches("[a-f0-9]{64}"));
        assertNotEquals(valid, replaced);
        assertEquals(replaced, preferences.getString("claim", ""));
    }
}
