/*
 * Robolectric tests that launch MainActivity and check what each user action does to the shared
 * PlayerMusic instance, the play button icon, started and stopped services, posted notifications
 * and launched intents. Each test gets a freshly launched activity from launch(), and stopMusic()
 * halts the player afterwards so that playback does not carry into the next test. The call and
 * audio-mode tests depend on work the app does on another thread, so they sleep or poll with
 * waitFor instead of asserting at once. The helpers find views by id or by visible text, and they
 * identify a drawable by the resource id it was created from.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.security.Permission;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that tests can step the same activity through pause, stop, restart and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PlayerMusic music;

    /** Starts MainActivity from the launcher intent that the manifest declares. */
    @Before
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The test resolves the launch intent through the package manager, so it fails if the
        // manifest has no launcher entry; setup() takes the activity through create, start and
        // resume.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        // Each test asserts on this instance's isPlaying(), so it must be the same object the
        // activity gets from getInstance.
        music = PlayerMusic.getInstance(activity);
    }

    /** The player is a singleton that outlives each test. */
    @After
    public void stopMusic() {
        music.stop();
    }

    private ImageView playButton() {
        return activity.findViewById(R.id.id_play_button);
    }

    private int icon() {
        // The shadow records the resource id the drawable was inflated from, so comparing it with
        // R.drawable constants shows which icon is on screen.
        return shadowOf(playButton().getDrawable()).getCreatedFromResId();
    }

    private void click(String word) {
        ArrayList<View> found = new ArrayList<>();
        // The search matches views whose text contains the word. If nothing matches, get(0)
        // throws, so a renamed label fails here. Only the first match is clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Waits for the poll thread, which checks the audio mode once a second. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop tries at most 50 times, 100 ms apart, for a wait of about 5 s, and it stops
        // early once the condition holds. The final assert checks the condition again, so a
        // timeout fails the test.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private int notifications() {
        return activity.getSystemService(NotificationManager.class).getActiveNotifications().length;
    }

    @Test
    public void launchShowsScreenWithPlayIcon() {
        assertEquals(R.drawable.playbutton, icon());
        assertEquals(R.drawable.pantalla1,
                shadowOf(activity.findViewById(R.id.fondoid).getBackground()).getCreatedFromResId());
        assertNotNull(shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest());
    }

    @Test
    public void playTapPlaysInForegroundServiceAndSecondTapStops() {
        playButton().performClick();
        assertTrue(music.isPlaying());
        assertEquals(R.drawable.stopbutton, icon());
        // Robolectric records the start intent instead of running the service. The test builds the
        // service from that intent and calls startCommand with flags 0 and startId 1 to run
        // onStartCommand.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(playService.class.getName(), started.getComponent().getClassName());
        ServiceController<playService> service =
                Robolectric.buildService(playService.class, started).create().startCommand(0, 1);
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        // One notification means the service reused the one the activity posted rather than adding
        // a second.
        assertEquals(1, notifications());

        playButton().performClick();
        assertFalse(music.isPlaying());
        assertEquals(R.drawable.playbutton, icon());
        // The stop must name the same component that was started.
        assertEquals(started.getComponent(), shadowOf(activity).getNextStoppedService().getComponent());
        service.destroy();
        assertEquals(0, notifications());
    }

    @Test
    public void ringingCallStopsPlaybackUntilItEnds() throws InterruptedException {
        playButton().performClick();
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        // The assert that follows expects playback to stop as the state changes, without waiting
        // for a poll.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(music.isPlaying());
        // The 1.5 s wait is longer than one poll period, so it checks that playback is not
        // restarted while the phone is still ringing.
        Thread.sleep(1500);
        assertFalse(music.isPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Playback must come back with no tap, possibly from the poll thread, hence waitFor.
        waitFor(music::isPlaying);
    }

    @Test
    public void focusChangeWhileIdleKeepsPlayIcon() {
        // This sends a focus loss straight to the listener registered at launch while nothing is
        // playing.
        shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest()
                .listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(R.drawable.playbutton, icon());
    }

    @Test
    public void linkButtonsOpenTheirUrls() {
        String[][] links = {
                {"FACEBOOK", "https://www.facebook.com/profile.php?id=100000000000000"},
                {"INSTAGRAM", "https://www.instagram.com/example_radio/"},
                {"PAGINA", "https://www.radio-station.example/"},
                {"WHATSAPP", "https://api.whatsapp.com/send?phone=+10000000000"},
                {"TWITTER", "https://anchor.fm/example-show/"}};
        // Each pair holds a button's visible text and the URL its view intent must carry.
        // getNextStartedActivity takes intents in order, so each pass sees the intent from its own
        // click.
        for (String[] link : links) {
            click(link[0]);
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(link[1], open.getDataString());
        }
    }

    @Test
    public void playWithoutConnectionShowsAlertAndStaysIdle() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Mobile has no info and Wi-Fi is disconnected, so neither network type reports a
        // connection.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        playButton().performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("SIN CONEXION A INTERNET", shadowOf(alert).getTitle());
        assertFalse(music.isPlaying());
        assertEquals(R.drawable.playbutton, icon());
    }

    @Test
    public void shareOffersAppLabelAndStoreLink() {
        click("COMPARTIR");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The test checks only the query fragment, so the store link is not tied to one package
        // name.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id="));
    }

    @Test
    public void exitStopsServiceAndFinishes() {
        // ExitApp ends in System.exit(0): this turns it into an exception that ExitApp catches.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            click("SALIR");
        } finally {
            // The manager is removed even if the click throws, so later tests are not affected by
            // it.
            System.setSecurityManager(null);
        }
        assertEquals(playService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backRemovesNotificationHaltsAndFinishes() {
        playButton().performClick();
        assertEquals(1, notifications());
        activity.onBackPressed();
        assertEquals(0, notifications());
        assertFalse(music.isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callAudioModeStopsMusicAndNormalModeResumesOnlyMusicItStopped() throws InterruptedException {
        playButton().performClick();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setMode(AudioManager.MODE_IN_CALL);
        waitFor(() -> !music.isPlaying());
        audio.setMode(AudioManager.MODE_NORMAL);
        waitFor(music::isPlaying);

        // Here the user stops playback. The later mode changes must not restart it: only music
        // that the call mode stopped is resumed. Each 1.5 s sleep allows at least one poll per
        // mode.
        playButton().performClick();
        audio.setMode(AudioManager.MODE_IN_CALL);
        Thread.sleep(1500);
        audio.setMode(AudioManager.MODE_NORMAL);
        Thread.sleep(1500);
        assertFalse(music.isPlaying());
    }

    @Test
    public void musicPlaysOnInBackgroundAndReturningEndsTheStopThread() throws InterruptedException {
        playButton().performClick();
        // Moving the activity to the background must leave the music playing.
        controller.pause().stop();
        Thread.sleep(2500);
        assertTrue(music.isPlaying());
        controller.restart().resume();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // The test reads an unchanged speakerphone setting after 1.5 s as the sign that the thread
        // started in the background has ended.
        audio.setSpeakerphoneOn(false);
        Thread.sleep(1500);
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void resumeShowsIconOfPlayer() {
        controller.pause();
        // Playback starts on the player directly, not through the button, so resume must read the
        // player's state to choose the stop icon.
        music.play();
        controller.resume();
        assertEquals(R.drawable.stopbutton, icon());
    }
}
