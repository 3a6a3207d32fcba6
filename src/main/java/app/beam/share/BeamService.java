package app.beam.share;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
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
     * Builds the notification summary. Negative byte counts are read as 0. Percent is
     * transferred*100/total, so 300 of 1200 bytes gives 25, and a zero total gives 0.
     */
    public static ServiceEvent summarize(Engine engine) {
        List<Job> transferMessages = engine.getJobs();
        long transferred = 0;
        for (final Job message : transferMessages) {
            long done = message.getDone();
            if (done < 0L) {
                done = 0L;
            }
            transferred += done;
        }
        long total = 0;
        for (final Job message2 : transferMessages) {
            long size = message2.getTotal();
            if (size < 0L) {
                size = 0L;
            }
            total += size;
        }
        boolean z = engine.getBackground();
        int i = engine.getPeers().size();
        int doneCount = engine.getSavedFiles().size();
        Job message3 = transferMessages.isEmpty() ? null : transferMessages.get(0);
        // Only the first message's name is passed on. The notification shows it when exactly one
        // transfer is active.
        return new ServiceEvent(z, i, doneCount, message3 != null ? message3.getTitle() : null, transferMessages.size(), total > 0L ? (int) ((transferred * 100L) / total) : 0);
    }

    public final Notification buildNotification(final ServiceEvent serviceEvent) {
        PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(536870912), 67108864);
        boolean z = serviceEvent.running;
        int i = serviceEvent.percent;
        int i2 = serviceEvent.count;
        // The title reflects sharing when running. Otherwise the service is up only for transfers.
        String str = z ? "Beam is live" : "Beam · transferring";
        StringBuilder sb = new StringBuilder();
        if (z) {
            sb.append(serviceEvent.devices == 1 ? "1 device connected" : serviceEvent.devices + " devices connected");
            int i3 = serviceEvent.received;
            if (i3 > 0) {
                sb.append(" · " + i3 + " received");
            }
        }
        if (i2 > 0) {
            if (sb.length() > 0) {
                sb.append(" · ");
            }
            // A single transfer shows its name, and several show a count. Both show the combined
            // percent.
            sb.append(i2 == 1 ? serviceEvent.name + " · " + i + "%" : i2 + " files with your PC · " + i + "%");
        }
        String sb2 = sb.toString();
        Notification.Builder ongoing = new Notification.Builder(this, "live").setSmallIcon(R.drawable.ic_bolt).setContentTitle(str).setContentText(sb2).setContentIntent(activity).setOngoing(true)
                .setOnlyAlertOnce(true).setForegroundServiceBehavior(1);
        // The progress bar appears only while transfers exist.
        if (i2 > 0) {
            ongoing.setProgress(100, i, false);
        }
        // Stop action is offered only while sharing runs. It comes back to onStartCommand with the
        // STOP action.
        if (z) {
            ongoing.addAction(new Notification.Action.Builder(null, "Stop sharing", PendingIntent.getService(this, 1, new Intent(this, BeamService.class).setAction("app.beam.share.STOP"), 67108864)).build());
        }
        Notification build = ongoing.build();
        return build;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        WifiManager.WifiLock wifiLock = this.wifiLock;
        if (wifiLock != null) {
            wifiLock.release();
        }
        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (wakeLock != null) {
            // The wake lock is released only while still held, since its 6-hour timeout may
            // already have freed it.
            if (!wakeLock.isHeld()) {
                wakeLock = null;
            }
            if (wakeLock != null) {
                wakeLock.release();
            }
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int i, int i2) {
        // STOP turns background mode off and returns before startForeground or any lock is
        // acquired; Engine then stops the service unless transfers still run.
        if ("app.beam.share.STOP".equals(intent != null ? intent.getAction() : null)) {
            Engine.Companion.of(this).set("background", false);
            return 2;
        }
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Recreated on every start. Creating a channel that exists already leaves it as it was.
        NotificationChannel notificationChannel = new NotificationChannel("live", "Beam is working", 2);
        notificationChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(notificationChannel);
        // Every start comes from Engine's serviceChanged, so the notification follows Engine's
        // current state.
        Notification buildNotification = buildNotification(summarize(Engine.Companion.of(this)));
        int i3 = Build.VERSION.SDK_INT >= 34 ? 1073741824 : 0;
        if (Build.VERSION.SDK_INT >= 34) {
            if (i3 != 0) {
                startForeground(1, buildNotification, i3 & 0x40000fff);
            } else {
                startForeground(1, buildNotification, i3);
            }
        } else if (i3 != 0) {
            startForeground(1, buildNotification, 0);
        } else {
            startForeground(1, buildNotification, i3);
        }
        // Locks are set up only once per service instance, even though
        // onStartCommand runs on every start request.
        if (!this.transferStarted) {
            this.transferStarted = true;
            WifiManager.WifiLock createWifiLock = getApplicationContext().getSystemService(WifiManager.class).createWifiLock(4, "beam:transfer");
            // Not reference-counted, so the single release in onDestroy frees it however many
            // times start ran.
            createWifiLock.setReferenceCounted(false);
            createWifiLock.acquire();
            this.wifiLock = createWifiLock;
            PowerManager.WakeLock newWakeLock = getSystemService(PowerManager.class).newWakeLock(1, "beam:transfer");
            newWakeLock.setReferenceCounted(false);
            // 21600000 ms = 6 hours, a cap in case the service is never destroyed.
            newWakeLock.acquire(21600000L);
            this.wakeLock = newWakeLock;
        }
        return 2;
    }
}
