/*
 * Runs one Robolectric scenario through every plug-in. It schedules, fires and cancels daily local
 * notifications, fetches a promo config from a local HTTPS server, then drives Play Games sign-in,
 * scores, achievements and saved games. Each asynchronous step is followed by TestHost.idle, so
 * posted work runs before the next step reads its effect. Nothing is asserted: results come out
 * through the callbacks built by print.
 */
package com.beldavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLNotificationManager.LLNotificationManager;
import com.beldavel.LLPromoFetchManager.LLPromoConfigRequestTask;
import com.beldavel.LLPromoFetchManager.LLPromoConfigRequestTaskTest;
import com.beldavel.LLSocialGPGS.LLLocalUserGPGS;
import com.beldavel.LLSocialGPGS.LLSavedGamesGPGS;
import com.beldavel.LLSocialGPGS.LLSocialGPGS;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * The README's start: Android's part (process start, the launcher activity, alarms), the engine's
 * part (each job's entry point, once) and the user's part (the sign-in screen); prints the results.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The callback prints its label and whatever result the engine passes, which is a Boolean or a
     * String.
     */
    private static ILLLibSetCallback print(final String what) {
        return result -> System.out.println(what + ": " + result);
    }

    @Test
    public void run() throws Exception {
        // The activity is created right after the process so that onCreate stores it for the
        // getSelfInstance read on the next line.
        TestHost.startProcess();
        LLActivity activity = TestHost.startActivity();
        System.out.println("started: " + LLActivity.getSelfInstance().getLocalClassName());

        // Local notifications: schedule 3 days, fire the first alarm with the app in the background, cancel.
        LLNotificationManager.LLNotificationInit();
        // The first alarm falls one hour ahead (3,600,000 ms), in the MM/dd/yyyy HH:mm:ss pattern
        // the scheduler is given; the manager test shows another format schedules nothing.
        String date = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() + 3_600_000));
        // Three days from that date. The empty view icon and null factory leave the choice of view
        // to the manager, and the print below reports which one it used.
        LLNotificationManager.LLNotificationScheduleLocalNotification("daily", "reward", "notification_icon", "", "notification_background",
                "Your reward is ready", 0xFFFFFFFF, "Come back and collect it", 0xFFFFFFFF, date, 3, null);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        System.out.println("alarms scheduled: " + scheduled.size() + ", first at " + new Date(scheduled.get(0).getTriggerAtMs()));
        // Giving the app's process cached importance presents the app as being in the background
        // when the alarm fires.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        // fireAlarm delivers the alarm's pending intent; idle then runs the resulting work so the
        // notification exists before it is read.
        shadowOf(alarms).fireAlarm(scheduled.get(0));
        TestHost.idle();
        // Takes the first posted notification; if none was posted, get(0) throws.
        Notification shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        System.out.println("notification posted: " + (shown.contentView != null ? "custom background view" : "plain"));
        // Removes the alarms scheduled under this key, so the count printed next is taken after
        // cancelling has run.
        LLNotificationManager.LLNotificationCancelAllLocalNotificationWithKey("daily");
        System.out.println("alarms after cancel: " + shadowOf(alarms).getScheduledAlarms().size());

        // Promo config from a local HTTPS server.
        SSLContext tls = LLPromoConfigRequestTaskTest.localTls();
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/promo", exchange -> {
            byte[] body = "{\"promo\":\"winter\",\"discount\":20}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Makes every later HttpsURLConnection use the local TLS context's socket factory. The
        // default stays set for the rest of the JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        LLPromoConfigRequestTask task = new LLPromoConfigRequestTask().setCompleteListener(config -> System.out.println("promo config: " + config));
        // get blocks for up to 20 seconds and throws TimeoutException beyond that; idle afterwards
        // runs anything the task posted.
        task.execute("https://127.0.0.1:" + server.getAddress().getPort() + "/promo", "Bearer token", "v1").get(20, TimeUnit.SECONDS);
        TestHost.idle();
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);

        // Google Play Games: sign-in (the user accepts the screen), a score, an achievement, a saved game.
        LLSocialGPGS.LLSocialGPGSInit("web-client-id.example");
        LLLocalUserGPGS.LLLocalUserGPGSAuthenticate(print("authenticated"));
        TestHost.idle();
        // Answers the sign-in screen for the given account, as a user would, so the player queries
        // below have a signed-in user.
        TestHost.acceptSignInScreen(activity, "player.one@example.com");
        System.out.println("current player: " + LLLocalUserGPGS.LLLocalUserGPGSGetCurrentPlayerJSON());
        System.out.println("server auth code: " + LLSocialGPGS.LLSocialGPGSGetServerAuthCode());
        LLSocialGPGS.LLSocialGPGSSubmitScore(4200, "high_scores", print("score submitted"));
        LLSocialGPGS.LLSocialGPGSLoadScores("high_scores", 2, 2, 10, print("top scores"));
        LLSocialGPGS.LLSocialGPGSUnlockAchievement("first_win", print("achievement unlocked"));
        LLSocialGPGS.LLSocialGPGSLoadAchievements(print("achievements"));
        TestHost.idle();
        LLSavedGamesGPGS.LLSavedGamesGPGSSetCallbacks(print("game saved"), print("game loaded"));
        LLSavedGamesGPGS.LLSavedGamesGPGSInit();
        // Each saved-game step is idled before the next one. As a result, the first load sees the
        // save and the second load runs after the delete.
        LLSavedGamesGPGS.LLSavedGamesGPGSSaveGameProgress("{\"level\":7}");
        TestHost.idle();
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        TestHost.idle();
        LLSavedGamesGPGS.LLSavedGamesGPGSDeleteGameProgress();
        TestHost.idle();
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        TestHost.idle();
    }
}
