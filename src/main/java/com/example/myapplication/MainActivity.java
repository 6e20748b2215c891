/*
 * Runs the single screen of a live radio player. The play button toggles a shared PlayerMusic
 * stream, and the button icon shows its state. Starting the stream also posts an ongoing
 * notification and a foreground service. A phone-state listener and a one-second poll thread both
 * watch for calls: they stop the stream and set calling, and the poll thread restarts the stream
 * once the call ends. The poll thread runs until a back press sets stopPolling. A second thread,
 * started in onStop, resets the audio mode each second until onRestart or onDestroy interrupts it.
 */
package com.example.myapplication;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

public class MainActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener {
    ViewFlipper flipper;
    private ImageView buttonPlayStop;
    private boolean isOnline;
    private PlayerMusic music;
    private AudioManager audioManager;
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    private Thread thread;
    private Thread stopThread;
    /**
     * True only while the poll loop or the phone-state listener has stopped playing music because
     * of a call, so the loop resumes music after a call but never after the user stopped it.
     */
    private boolean calling;
    private static boolean stopPolling;
    Intent serviceIntent;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // PlayerMusic is a process-wide singleton, so a recreated activity gets a player that may
        // already be streaming, and every icon check in this class reads that shared state.
        music= PlayerMusic.getInstance(MainActivity.this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        buttonPlayStop = findViewById(R.id.id_play_button);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once here and given up in onDestroy; a focus change only refreshes
        // the icon in onAudioFocusChange and never pauses the stream itself.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        CreateEvent();
        ChangeBackground(R.drawable.pantalla1);
        flipper=findViewById(R.id.flider);
        // Works alongside the poll thread: either one may stop the stream for a call, and both set
        // calling so the poll loop can restart it later.
        phoneStateListener=new PhoneStateListener(){

                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    switch (state){
                        case TelephonyManager.CALL_STATE_IDLE: {
                            if (!music.isPlaying()) {
                                music.stop();
                            }
                            break;
                        }
                        // OFFHOOK falls through into the RINGING branch, so a ringing call and an
                        // answered call are handled alike.
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                        case TelephonyManager.CALL_STATE_RINGING: {
                            if(music.isPlaying()) {
                                music.stop();
                                calling=true;
                            }
                            break;
                        }
                    }

                }
            };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Reset on each onCreate because the flag is static and stays true after a back press for
        // as long as the process lives.
        stopPolling=false;
        // Revisa el modo de audio cada segundo: detiene la música durante una llamada y la reanuda al terminar
        thread= new Thread(){
            @Override
            public void run() {
                // An interrupt during sleep leaves the loop through the catch; otherwise only
                // stopPolling ends it, and the flag is checked once per second.
                try {
                    while (!MainActivity.stopPolling){
                        // Sleeping before the first check means the first mode reading comes one
                        // second after the thread starts.
                        sleep(1000);
                        int state = audioManager.getMode();
                        // In-call, communication and ringtone modes all count as a call: music
                        // that plays stops and calling is set.
                        if (AudioManager.MODE_IN_CALL == state) {
                            if (music.isPlaying()) {
                                music.stop();
                                calling=true;
                            }

                        } else {
                            if (AudioManager.MODE_IN_COMMUNICATION == state) {
                                if (music.isPlaying()) {
                                    music.stop();
                                    calling = true;
                                }
                            } else {
                                if (AudioManager.MODE_RINGTONE == state) {
                                    if (music.isPlaying()) {
                                        music.stop();
                                        calling = true;
                                    }
                                } else {
                                    // Back in a non-call mode, with no call ringing or taken, the
                                    // stream restarts with play() only if a call stopped it.
                                    if (calling && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                                        music.play();
                                        calling = false;
                                    }
                                }
                            }
                        }
                        // Only the speakerphone-off branch posts the icon refresh, through a
                        // Handler on the main looper, because this background thread must not
                        // touch views.
                        if (audioManager.isSpeakerphoneOn()){
                            audioManager.setSpeakerphoneOn(true);
                        }else{
                            audioManager.setSpeakerphoneOn(false);
                            Handler handler=new Handler(getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UpdatePlayStopIcon();
                                }
                            });
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        // Posting instead of calling directly runs the first icon refresh on a later main-loop
        // turn, after onCreate has returned.
        Handler handler=new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
               UpdatePlayStopIcon();
            }
        });
        try {
            // Points at playService; playMusic, onDestroy and ExitApp all start or stop the
            // service with this same intent.
            serviceIntent = new Intent(MainActivity.this,playService.class);
        }catch (Exception err){

        }
    }
    /**
     * Shows stop while playWhenReady is set and play otherwise, so the icon names the action a tap
     * would take.
     */
    private void  UpdatePlayStopIcon(){
        if (music.isPlaying()){
            buttonPlayStop.setImageResource(R.drawable.stopbutton);
        }else{
            buttonPlayStop.setImageResource(R.drawable.playbutton);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The notification is removed first, then playback is halted, then stopPolling ends the poll
        // loop; finishAffinity closes every activity of this task.
        cancelNotification();
        // release only clears playWhenReady, so the singleton player stays prepared if the process
        // survives the back press.
        music.release();
        stopPolling=true;
        finishAffinity();

    }

    //Muestra una notificación de reproducción en segundo plano
    private void notification() {
        // Below API 26 no notification is posted at all. On 26 and later the channel must exist
        // before notify, and creating a channel that already exists again has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("1", "ERAS DE BANDAS", NotificationManager.IMPORTANCE_HIGH);

            NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(notificationChannel);
            }
            Intent intent1 = new Intent(this, MainActivity.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tapping the notification reopens this activity class; with request code 0 and no
            // flags, a later call reuses a matching existing PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()), 0);

            // Marked ongoing and not auto-cancelled, so the user cannot swipe it away; it stays
            // until cancelNotification cancels id 1.
            Notification notification = new NotificationCompat.Builder(MainActivity.this, "1")
                    .setSmallIcon(R.drawable.exo_notification_small_icon)
                    .setContentTitle("ERAS DE BANDAS")
                    .setTicker("ERAS DE BANDAS")
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setNumber(100)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setContentIntent(pendingIntent)
                    .setContentText("Se esta reproduciendo en segundo plano")
                    .setChannelId("1")
                    .build();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            // Uses id 1, the same id that cancelNotification removes, so posting again replaces
            // the old notification instead of adding a second one.
            notificationManager.notify(1, notification);
        }


    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancelling id 1 when nothing is shown does nothing, so this is harmless after a stop.
        notificationManager.cancel(1);
    }

    /**
     * Runs on a tap of the play button. The connectivity check runs on every tap and sets
     * isOnline, which the branch below reads at once.
     */
    public void playMusic (View view) {
        checkConnectivity();
        if (isOnline) {
            if (music.isPlaying()) {
                buttonPlayStop.setImageResource(R.drawable.playbutton);
                music.stop();
                stopService(serviceIntent);
            } else {
                buttonPlayStop.setImageResource(R.drawable.stopbutton);
                music.play();
                notification();
                // The foreground service starts only on API 26 and later, while stopService on the
                // other branch runs on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                }
            }
        }else {
            // Si no hay conexion a internet no realiza el streaming y muestra un mensaje
            final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle("SIN CONEXION A INTERNET");
            alertDialog.setMessage("su equipo no cuenta con acceso a internet");
            // An AlertDialog button dismisses the dialog after its listener runs, so tapping OK
            // closes it.
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.closeOptionsMenu();
                }
            });
            alertDialog.setIcon(R.drawable.exo_icon_next);
            // The icon is reset to play so it does not suggest that the stream started.
            buttonPlayStop.setImageResource(R.drawable.playbutton);
            alertDialog.show();

        }

    }

    //Verificamos si hay conectividad en el equipo del usuario 
    private void checkConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either may be null on a device without that radio, and a network that is still
        // connecting already counts as online.
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // For example, Wi-Fi disconnected while mobile data is still connecting gives isOnline
        // true.
        if (((mobileInfo != null && mobileInfo.isConnectedOrConnecting()) ||
                (wifiInfo != null && wifiInfo.isConnectedOrConnecting()))){
            isOnline = true;
        } else {
            isOnline = false;
        }
    }
    // Inicializacion de los eventos
    private void CreateEvent() {
        TextView textMax =findViewById(R.id.id_max);
        TextView textMin =findViewById(R.id.id_min);
        // Fires for each touch event the label receives; returning false leaves the event to the
        // view's own touch handling.
        textMax.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ChangeVolume(AudioManager.ADJUST_RAISE);
                return false;
            }
        });
        textMin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ChangeVolume(AudioManager.ADJUST_LOWER);
                return false;
            }
        });
    }
    //cambiamos el volumen del celular de acuerdo a la seleccion del usuario 
    private void ChangeVolume(int value) {
        // adjustVolume acts on whichever stream the system treats as active, and FLAG_PLAY_SOUND
        // plays the usual feedback tone.
        audioManager.adjustVolume(value,AudioManager.FLAG_PLAY_SOUND);
    }

    //eventos de las redes sociales
    public void ClickedFacebook(View view) {
        String id_facebook="https://www.facebook.com/profile.php?id=100000000000000";
        OpenUrl(id_facebook);
    }

    /**
     * Any exception while building or launching the chooser is swallowed, so a failure leaves the
     * screen as it was.
     */
    public void ShareApp(View view) {
        try {
            Intent myIntent = new Intent(Intent.ACTION_SEND);
            myIntent.setType("text/plain");
            // The subject line is the app's display label as the package manager reports it.
            String aplicationName = getApplicationInfo()
                    .loadLabel(getPackageManager()).toString();
            myIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, aplicationName);
            String aplicationLink = "https://play.google.com/store/apps/details?id="
                    + "com.example.radioapp";
            String body = "\nTe recomiendo esta aplicación\n\n" + aplicationLink + "\n\n";
            myIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(myIntent, "Compartir: " + aplicationName));
        } catch (Exception e) {
        }
    }

    public void ClickedInstagram(View view) {
        String id_instagram="https://www.instagram.com/example_radio/";
        OpenUrl(id_instagram);
    }

    public void ClickedPage(View view) {
        String id_pagina="https://www.radio-station.example/";
        OpenUrl(id_pagina);
    }

    public void ClickedWhastapp(View view) {
        String id_whatsapp="https://api.whatsapp.com/send?phone=+10000000000";
        OpenUrl(id_whatsapp);
    }

    public void ClickedTwitter(View view) {
        String id_twitter="https://anchor.fm/example-show/";
        OpenUrl(id_twitter);
    }
    /**
     * Hands the URI to whatever app handles ACTION_VIEW for it; startActivity throws
     * ActivityNotFoundException if no app can open the link.
     */
    private void OpenUrl(String url) {
        Intent open = new Intent(Intent.ACTION_VIEW);
        open.setData(Uri.parse(url));
        startActivity(open);
    }
    // cambia el fondo de la aplicacion 
    private void ChangeBackground(int p) {
        // Sets the background on the root grid found by id; onCreate calls this once.
        GridLayout grid=findViewById(R.id.fondoid);
        grid.setBackgroundResource(p);
    }
    /**
     * Re-syncs the icon each time the activity returns to the foreground, because playback can
     * change while it is hidden, for example when the poll thread stops it for a call.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!music.isPlaying()) {
            buttonPlayStop.setImageResource(R.drawable.playbutton);
        } else {

            buttonPlayStop.setImageResource(R.drawable.stopbutton);
        }
    }

    @Override
    public void onPause() {
        super.onPause();


    }
    @Override
    public void onStart() {
        super.onStart();


    }
    @Override
    public void onStop() {
        super.onStop();
        // The thread runs while the activity is stopped; onRestart and onDestroy interrupt it.
        stopThread= new Thread(){
            @Override
            public void run() {
                try {
                    while (true){
                        sleep(1000);
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        if(!audioManager.isSpeakerphoneOn()){
                            audioManager.setSpeakerphoneOn(true);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        stopThread.start();

    }
    @Override
    public void onRestart() {
        super.onRestart();
        // onRestart always follows an onStop, so stopThread is set here and the per-second mode
        // reset ends.
        stopThread.interrupt();
        if (!music.isPlaying()) {
            buttonPlayStop.setImageResource(R.drawable.playbutton);
        } else {
            buttonPlayStop.setImageResource(R.drawable.stopbutton);
        }
    }



    @Override
    public void onAudioFocusChange(int focusChange) {
        // Whatever kind of focus change arrives, only the icon is updated from the player's
        // current state.
        if (!music.isPlaying()) {
            buttonPlayStop.setImageResource(R.drawable.playbutton);
        } else {
            buttonPlayStop.setImageResource(R.drawable.stopbutton);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the stream, its service and the stop thread, then gives up the audio focus taken
        // in onCreate.
        music.stop();
        stopService(serviceIntent);
        stopThread.interrupt();
        audioManager.abandonAudioFocus(this);
    }

//salir completamente de la aplicación 
    public void ExitApp(View view) {
        try {
            // Stops the service, removes the task from recents and ends the process; any exception
            // along the way is ignored.
            stopService(serviceIntent);
            finishAndRemoveTask();
            android.os.Process.killProcess(android.os.Process.myPid());
            moveTaskToBack(true);
            this.finish();
            System.exit(0);
        } catch (Exception e) {
        }
    }
}
