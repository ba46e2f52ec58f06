/*
 * Adds a trial button and a support-chat button to a panel rail, then runs the trial flow from a
 * tap or, silently, from stored credentials. A background thread sends the server a hashed device
 * id and a random per-install claim, checks the reply, saves the returned credentials and turns
 * the server's remaining time into a deadline on the elapsedRealtime clock. Back on the UI thread
 * a single static Lease is installed; it reschedules itself on the main handler and rechecks at
 * every activity resume. When it expires it clears the stored session, stops the playback service
 * and finishes the task. SharedPanelGate is asked before starting (beginTrial) and before using a
 * result (allowTrial), and told abortTrial when a result is not used.
 */
package com.velderel.prime.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Optional three-hour trial. The server sets the expiry; a {@link Lease}
 * ends the session locally when the time runs out.
 */
final class TrialAccess {

    /**
     * Default endpoint only; createTrial reads the system property "prime.trial.url" first and
     * uses this value when the property is unset.
     */
    private static final String TRIAL_URL =
            "https://trial.example/api/prime_music_trial.php";
    private static final String WHATSAPP = "https://wa.me/5500000000000";
    private static final String TRIAL_LABEL = "Teste grátis por 3 horas";
    private static final String SESSION = "prime_music_trial_session";

    /**
     * Lease timers are posted here, and requestTrial installs leases from runOnUiThread, so those
     * reads and writes of lease happen on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * At most one active lease; null means no running trial. A replaced lease is closed first, and
     * its run returns early because it no longer equals this field.
     */
    private static Lease lease;

    /**
     * Appends both buttons to the end of the rail and links D-pad focus in the order primaryLoad,
     * trial, support.
     */
    static void attach(Activity activity, LinearLayout rail, SharedPanelGate gate,
                       Button primaryLoad) {
        final Button trial = button(activity, TRIAL_LABEL, false);
        final Button support = button(activity, "Falar no WhatsApp", true);

        primaryLoad.setNextFocusDownId(trial.getId());
        trial.setNextFocusUpId(primaryLoad.getId());
        trial.setNextFocusDownId(support.getId());
        support.setNextFocusUpId(trial.getId());
        // Support points down to itself, so focus stops at the last button instead of leaving the
        // rail.
        support.setNextFocusDownId(support.getId());

        LinearLayout.LayoutParams trialParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 48));
        trialParams.topMargin = dp(activity, 8);
        rail.addView(trial, trialParams);

        LinearLayout.LayoutParams supportParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 44));
        rail.addView(support, supportParams);

        // Passing the button puts the request in interactive mode (button text, toasts, dialog);
        // the null session makes it an "issue" request.
        trial.setOnClickListener(view -> requestTrial(activity, gate, trial, null));
        support.setOnClickListener(view -> openWhatsApp(
                activity, "Olá! Quero saber mais sobre o PRIME MUSIC."));
    }

    /**
     * Secondary buttons get smaller, normal-weight text and a transparent background, except when
     * focused.
     */
    private static Button button(Activity activity, String text, boolean secondary) {
        Button button = new Button(activity);
        button.setId(View.generateViewId());
        button.setText(text);
        button.setTextSize(secondary ? 13f : 15f);
        button.setTypeface(Typeface.DEFAULT, secondary ? Typeface.NORMAL : Typeface.BOLD);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);

        // ColorStateList and StateListDrawable use the first matching entry, so disabled comes
        // before focused, and the empty set, which matches everything, must be last.
        int[][] states = {
                new int[] {-android.R.attr.state_enabled},
                new int[] {android.R.attr.state_focused},
                new int[] {},
        };
        button.setTextColor(new ColorStateList(states,
                new int[] {0xff8f88a8, 0xff120c23, 0xfff0eaff}));

        // No disabled entry is added here, so a disabled button shows the focused or default shape
        // and only its text colour changes.
        StateListDrawable background = new StateListDrawable();
        background.addState(states[1], shape(activity, 0xffd3bcff, 0xffd3bcff));
        background.addState(states[2], shape(activity,
                secondary ? Color.TRANSPARENT : 0xff241738,
                secondary ? Color.TRANSPARENT : 0xff8060ae));
        // Clears any theme tint so it does not recolour the custom background.
        button.setBackgroundTintList(null);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x36ccb3ff), background, null));
        return button;
    }

    private static GradientDrawable shape(Activity activity, int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(activity, 12));
        drawable.setStroke(dp(activity, 1), stroke);
        return drawable;
    }

    /**
     * Converts dp to pixels with rounding; for example 48 dp at density 2.75 gives 132 px.
     */
    private static int dp(Activity activity, int dp) {
        return Math.round(dp
                * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * With a live lease, rebinds it to this activity (only if the gate allows) so expiry finishes
     * the screen now shown. Otherwise it tries a silent resume from stored credentials.
     */
    static void resume(Activity activity, SharedPanelGate gate) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (lease != null && lease.remaining() > 0) {
            if (gate.allowTrial()) lease.bind(activity);
            return;
        }
        // Any failure while reading or checking the stored session ends the attempt with no
        // message.
        try {
            JSONObject session = new SecureStore(
                    activity.getApplicationContext()).read(SESSION);
            if (session == null || !session.has("username")
                    || !session.has("password")) return;
            requestTrial(activity, gate, null, session);
        } catch (Exception ignored) {
            // An unreadable stored session is simply not resumed.
        }
    }

    /**
     * Cancels the expiry timer and lifecycle callbacks; the stored session and the playback
     * service are left as they are.
     */
    static void paidAccess() {
        if (lease == null) return;
        lease.close();
        lease = null;
    }

    /**
     * A null trial button means silent mode (the resume path): no toasts or dialog. A non-null
     * session turns the request into a "resume".
     */
    private static void requestTrial(Activity activity, SharedPanelGate gate,
                                     Button trial, JSONObject session) {
        // When the gate refuses, only a user tap gets feedback.
        if (!gate.beginTrial()) {
            if (trial != null) {
                Toast.makeText(activity, "Aguarde a verificação de acesso.",
                        Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (trial != null) {
            trial.setEnabled(false);
            trial.setText("Gerando seu teste…");
        }

        final Context app = activity.getApplicationContext();
        // Network and disk work run off the UI thread; the outcome is handed back through
        // runOnUiThread.
        new Thread(() -> {
            Trial created = null;
            String message = "Não foi possível gerar o teste agora. "
                    + "Tente novamente ou fale no WhatsApp.";
            try {
                String claim = deviceClaim(app);
                String androidId = Settings.Secure.getString(
                        app.getContentResolver(), Settings.Secure.ANDROID_ID);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // ANDROID_ID is preferred and the claim is the fallback. The value is namespaced
                // and hashed with SHA-256, giving 64 lowercase hex characters.
                String local = (androidId == null || androidId.isEmpty())
                        ? claim : androidId;
                String device = hex(digest.digest(
                        ("com.prime.automatico:trial:" + local)
                                .getBytes(StandardCharsets.UTF_8)));
                created = createTrial(device, claim, session);
                // created is set before this write, so if the write throws, the generic message is
                // kept but the lease is still started.
                new SecureStore(app).write(SESSION, created.credentials);
            } catch (TrialUnavailable exception) {
                message = exception.getMessage();
                // Only 409 and 410 set expired; removing the stored session stops later resumes
                // from retrying a used trial.
                if (exception.expired) {
                    try {
                        new SecureStore(app).remove(SESSION);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
                // Keep the generic trial message.
            }

            Trial finalTrial = created;
            String finalMessage = message;
            // The button is restored whether the request succeeded or not, unless the activity is
            // already gone.
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (trial != null) {
                    trial.setText(TRIAL_LABEL);
                    trial.setEnabled(true);
                }
                // A lease starts only if a trial came back, its deadline is still ahead and the
                // gate still allows it. Otherwise the gate is released, and only tap mode shows
                // the dialog.
                if (finalTrial == null
                        || finalTrial.deadline <= SystemClock.elapsedRealtime()
                        || !gate.allowTrial()) {
                    gate.abortTrial();
                    if (trial != null) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Teste grátis")
                                .setMessage(finalMessage)
                                .setPositiveButton("OK", null)
                                .setNeutralButton("WhatsApp", (dialog, which) ->
                                        openWhatsApp(activity,
                                                "Olá! Quero saber sobre o teste de 3 horas do PRIME MUSIC."))
                                .show();
                    }
                    return;
                }
                // Closing the old lease removes its pending timer and lifecycle registration
                // before the field is replaced.
                if (lease != null) lease.close();
                lease = new Lease(activity, finalTrial.deadline);
                if (trial != null) {
                    Toast.makeText(activity, "Teste ativado. Bom proveito!",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }, "PrimeMusicTrial").start();
    }

    /**
     * Synchronized so concurrent requests cannot each generate and store a different claim. A
     * stored 64-character lowercase hex value is reused. Otherwise 32 random bytes become 64 hex
     * characters, saved with commit so a failed save throws and aborts the request.
     */
    private static synchronized String deviceClaim(Context context)
            throws IOException {
        SharedPreferences preferences = context.getSharedPreferences(
                "prime_music_trial", Context.MODE_PRIVATE);
        String existing = preferences.getString("claim", "");
        if (existing.matches("[a-f0-9]{64}")) return existing;
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String generated = hex(random);
        if (!preferences.edit().putString("claim", generated).commit()) {
            throw new IOException("Preferences");
        }
        return generated;
    }

    /**
     * Each byte becomes two lowercase characters, high nibble first; masking with 0xff keeps bytes
     * above 0x7f from giving negative indices. For example 0xA7 gives 167, then "a" and "7".
     */
    private static String hex(byte[] bytes) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            result[i * 2] = alphabet[value >>> 4];
            result[i * 2 + 1] = alphabet[value & 0x0f];
        }
        return new String(result);
    }

    /**
     * Posts the request JSON. HTTP statuses become TrialUnavailable (with a user-facing message)
     * or IOException (generic message), and a valid reply becomes a Trial.
     */
    private static Trial createTrial(String deviceHash, String claim,
                                     JSONObject session) throws Exception {
        JSONObject request = new JSONObject()
                .put("device", deviceHash)
                .put("claim", claim);
        if (session == null) {
            request.put("action", "issue");
        } else {
            request.put("action", "resume")
                    .put("username", session.getString("username"))
                    .put("password", session.getString("password"));
        }

        // The timestamp is taken before connecting, so network delay shortens the local deadline
        // rather than extending it.
        long sent = SystemClock.elapsedRealtime();
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("prime.trial.url", TRIAL_URL))
                .openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(10000);
            // Redirects are not followed; a 3xx reply falls through to the non-200 IOException
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            // The body length is known, so it is streamed with a fixed Content-Length.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }

            int status = connection.getResponseCode();
            // 409 and 410 mean the trial for this device is used up, and the flag tells the caller
            // to drop the stored session.
            if (status == 409 || status == 410) {
                throw new TrialUnavailable(
                        "O teste deste aparelho já foi usado. Fale no WhatsApp para contratar.",
                        true);
            }
            if (status == 429) {
                throw new TrialUnavailable(
                        "Aguarde alguns minutos e tente novamente.", false);
            }
            if (status == 404 || status == 503) {
                throw new TrialUnavailable(
                        "O teste automático está indisponível. Você pode falar pelo WhatsApp.",
                        false);
            }
            String contentType = connection.getContentType();
            // Any other non-200 status, or a reply that is not JSON, gives the generic failure
            // message.
            if (status != 200 || contentType == null
                    || !contentType.startsWith("application/json")) {
                throw new IOException("Unexpected trial response");
            }

            byte[] buffer = new byte[1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Stops reading once the body would pass 8192 bytes.
                    if (output.size() + read > 8192) {
                        throw new IOException("Trial response size");
                    }
                    output.write(buffer, 0, read);
                }
            }
            JSONObject response = new JSONObject(
                    output.toString(StandardCharsets.UTF_8.name()));
            String username = response.optString("username");
            String password = response.optString("password");
            long issuedAt = response.optLong("issued_at", 0);
            long expiresAt = response.optLong("expires_at", 0);
            long serverTime = response.optLong("server_time", 0);
            // Accepts only ok=true, credentials in the exact expected formats, a window of exactly
            // 10800 seconds, and server_time inside the range issued_at to expires_at.
            if (!response.optBoolean("ok") || !username.matches("pm_[a-f0-9]{16}")
                    || !password.matches("[a-f0-9]{24}") || issuedAt <= 0
                    || serverTime < issuedAt || serverTime >= expiresAt
                    || expiresAt - issuedAt != 10800) {
                throw new IOException("Invalid trial response");
            }
            JSONObject credentials = new JSONObject()
                    .put("username", username)
                    .put("password", password);
            // Uses the server's remaining seconds, not its absolute times, so the device's wall
            // clock does not matter. For example, expires_at − server_time = 7200 gives a deadline
            // of sent + 7,200,000 ms.
            return new Trial(credentials,
                    sent + (expiresAt - serverTime) * 1000L);
        } finally {
            // Runs on every path, including the TrialUnavailable throws.
            connection.disconnect();
        }
    }

    /**
     * The URI builder encodes the message as the text parameter. If no app can open the link, a
     * toast with a phone number is shown instead.
     */
    private static void openWhatsApp(Activity activity, String message) {
        Uri uri = Uri.parse(WHATSAPP).buildUpon()
                .appendQueryParameter("text", message)
                .build();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(activity, "WhatsApp: (00) 00000-0000",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Carries a user-facing message. expired tells requestTrial whether to delete the stored
     * session.
     */
    private static final class TrialUnavailable extends Exception {
        final boolean expired;

        TrialUnavailable(String message, boolean expired) {
            super(message);
            this.expired = expired;
        }
    }

    /**
     * Credentials to persist, and a deadline on the SystemClock.elapsedRealtime scale.
     */
    private static final class Trial {
        final JSONObject credentials;
        final long deadline;

        Trial(JSONObject credentials, long deadline) {
            this.credentials = credentials;
            this.deadline = deadline;
        }
    }

    /**
     * Expiry timer plus lifecycle observer. The activity is held weakly so a finished screen is
     * not kept alive by the lease.
     */
    private static final class Lease implements Runnable,
            Application.ActivityLifecycleCallbacks {
        private final Application app;
        private final long deadline;
        private WeakReference<Activity> activity;

        Lease(Activity activity, long deadline) {
            this.app = activity.getApplication();
            this.deadline = deadline;
            bind(activity);
            app.registerActivityLifecycleCallbacks(this);
            // Math.max keeps the delay positive when the deadline has already passed, so run fires
            // almost at once.
            MAIN.postDelayed(this, Math.max(1, remaining()));
        }

        void bind(Activity active) {
            activity = new WeakReference<>(active);
        }

        /**
         * Negative once the deadline has passed. elapsedRealtime keeps counting during sleep and
         * ignores wall-clock changes.
         */
        long remaining() {
            return deadline - SystemClock.elapsedRealtime();
        }

        void close() {
            MAIN.removeCallbacks(this);
            app.unregisterActivityLifecycleCallbacks(this);
        }

        @Override
        public void run() {
            // A lease that was replaced or cleared does nothing, even if a callback still reaches
            // it.
            if (lease != this) return;
            long remaining = remaining();
            // An early call, such as from an activity resume, only reschedules; removing first
            // keeps a single pending callback.
            if (remaining > 0) {
                MAIN.removeCallbacks(this);
                MAIN.postDelayed(this, remaining);
                return;
            }
            // Expiry order: detach, forget the lease, drop the stored session so resume cannot
            // restart it, stop playback, then close the screen.
            close();
            lease = null;
            try {
                new SecureStore(app).remove(SESSION);
            } catch (Exception ignored) {
            }
            try {
                // Stops the playback service by its explicit class name within this package.
                app.stopService(new Intent().setClassName(app,
                        "com.arturo254.opentune.playback.MusicService"));
            } catch (RuntimeException ignored) {
                // The service may not be running.
            }
            // The task is finished only if the bound activity still exists and is alive; the toast
            // uses the application context.
            Activity active = activity.get();
            if (active != null && !active.isFinishing() && !active.isDestroyed()) {
                Toast.makeText(app, "Seu teste de 3 horas terminou.",
                        Toast.LENGTH_LONG).show();
                active.finishAndRemoveTask();
            }
        }

        @Override
        public void onActivityResumed(Activity active) {
            run();
        }

        /**
         * The remaining callbacks are required by the interface and do nothing.
         */
        @Override
        public void onActivityCreated(Activity active, Bundle bundle) {}

        @Override
        public void onActivityStarted(Activity active) {}

        @Override
        public void onActivityPaused(Activity active) {}

        @Override
        public void onActivityStopped(Activity active) {}

        @Override
        public void onActivitySaveInstanceState(Activity active,
                                                Bundle bundle) {}

        @Override
        public void onActivityDestroyed(Activity active) {}
    }
}
