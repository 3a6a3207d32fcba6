/*
 * Foreground service that keeps the Wi-Fi radio and the CPU awake while Beam shares in the
 * background or transfers files. Each start command turns Engine's current state into a
 * ServiceEvent through summarize, renders it with buildNotification and posts it with
 * startForeground. The STOP action instead turns Engine's "background" setting off. Both locks are
 * taken on the first non-STOP start of an instance and released in onDestroy.
 */
package app.beam.share;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.List;

public final class BeamService extends Service {
    public static final int NONE = 0;
    public WifiManager.WifiLock wifiLock;
    public PowerManager.WakeLock wakeLock;
    public boolean transferStarted;

    /**
     * Adds up every job's bytes done and total, counting negative values as zero. Example: jobs at
     * 50/100 and 25/100 give 75*100/200 = 37 percent. A zero total gives 0, which avoids dividing
     * by zero.
     */
    public static ServiceEvent summarize(Engine engine) {
        List<Job> jobs = engine.getJobs();
        long transferred = 0;
        for (final Job job : jobs) {
            long done = job.getDone();
            if (done < 0L) {
                done = 0L;
            }
            transferred += done;
        }
        long total = 0;
        for (final Job job : jobs) {
            long size = job.getTotal();
            if (size < 0L) {
                size = 0L;
            }
            total += size;
        }
        Job first = jobs.isEmpty() ? null : jobs.get(0);
        // Only the first job's name is passed on. The notification shows it when exactly one
        // transfer is active.
        return new ServiceEvent(engine.getBackground(), engine.getPeers().size(), engine.getSavedFiles().size(), first != null ? first.getTitle() : null, jobs.size(), total > 0L ? (int) ((transferred * 100L) / total) : 0);
    }

    /**
     * Example: running with 2 devices, 3 received files and one job "a.jpg" at 40% gives "2
     * devices connected · 3 received · a.jpg · 40%". Not running with 4 jobs gives "4 files with
     * your PC · 40%".
     */
    public final Notification buildNotification(final ServiceEvent serviceEvent) {
        // Request code 0 here and 1 for the stop action keep the two PendingIntents apart.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
        boolean running = serviceEvent.running;
        int percent = serviceEvent.percent;
        int count = serviceEvent.count;
        String title = running ? "Beam is live" : "Beam · transferring";
        StringBuilder text = new StringBuilder();
        if (running) {
            text.append(serviceEvent.devices == 1 ? "1 device connected" : serviceEvent.devices + " devices connected");
            int received = serviceEvent.received;
            if (received > 0) {
                text.append(" · " + received + " received");
            }
        }
        if (count > 0) {
            if (text.length() > 0) {
                text.append(" · ");
            }
            text.append(count == 1 ? serviceEvent.name + " · " + percent + "%" : count + " files with your PC · " + percent + "%");
        }
        Notification.Builder builder = new Notification.Builder(this, "live").setSmallIcon(R.drawable.ic_bolt).setContentTitle(title).setContentText(text.toString()).setContentIntent(open).setOngoing(true)
                .setOnlyAlertOnce(true).setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        // The progress bar shows only while jobs exist, and the Stop action only in background
        // mode.
        if (count > 0) {
            builder.setProgress(100, percent, false);
        }
        if (running) {
            builder.addAction(new Notification.Action.Builder(null, "Stop sharing", PendingIntent.getService(this, 1, new Intent(this, BeamService.class).setAction("app.beam.share.STOP"), PendingIntent.FLAG_IMMUTABLE)).build());
        }
        return builder.build();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        if (wifiLock != null) {
            wifiLock.release();
        }
        // The timed wake lock may already have expired, so it is released only while still held.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // STOP turns background mode off and returns before startForeground or any lock is
        // acquired; Engine then stops the service unless transfers still run.
        if ("app.beam.share.STOP".equals(intent != null ? intent.getAction() : null)) {
            Engine.Companion.of(this).set("background", false);
            return START_NOT_STICKY;
        }
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not add a second one, so this can run on
        // every start.
        NotificationChannel notificationChannel = new NotificationChannel("live", "Beam is working", NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(notificationChannel);
        // Every start comes from Engine's serviceChanged, so the notification follows Engine's
        // current state.
        Notification notification = buildNotification(summarize(Engine.Companion.of(this)));
        // Special-use type from API 34; earlier versions pass 0.
        startForeground(1, notification, Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0);
        // Locks are set up only once per service instance, even though
        // onStartCommand runs on every start request.
        if (!this.transferStarted) {
            this.transferStarted = true;
            WifiManager.WifiLock wifi = getApplicationContext().getSystemService(WifiManager.class).createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "beam:transfer");
            // With reference counting off, the single release in onDestroy frees each lock however
            // many times it was acquired.
            wifi.setReferenceCounted(false);
            wifi.acquire();
            this.wifiLock = wifi;
            PowerManager.WakeLock wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "beam:transfer");
            wake.setReferenceCounted(false);
            // The wake lock times out after 21,600,000 ms, which is six hours, even if the service
            // is never destroyed.
            wake.acquire(21600000L);
            this.wakeLock = wake;
        }
        // The system does not recreate the service after killing it; Engine has to start it again.
        return START_NOT_STICKY;
    }
}
