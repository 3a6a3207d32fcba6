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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.Checks;
import unnamed.ClipSyncManager;
import unnamed.Comparisons;
import unnamed.ContextOps;
import unnamed.CoroutineLauncher;
import unnamed.CoroutineScope;
import unnamed.CoroutineScopes;
import unnamed.DefaultDispatcher;
import unnamed.DispatcherHolder;
import unnamed.IoDispatchers;
import unnamed.Lists;
import unnamed.MediaDownloadSink;
import unnamed.Message;
import unnamed.NotificationUpdater;
import unnamed.ScopeJob;
import unnamed.ServiceEvent;
import unnamed.TransferEntry;
import unnamed.TransferStatus;
import unnamed.UiState;
import unnamed.UiState2;
import unnamed.UndefinedMarker;

public final class BeamService extends Service {
    public static final int NONE = 0;
    public WifiManager.WifiLock wifiLock;
    public PowerManager.WakeLock wakeLock;
    public boolean transferStarted;
    public final CoroutineScope scope;

    public BeamService() {
        ScopeJob job = Checks.dispatcher();
        DefaultDispatcher defaultDispatcher = DispatcherHolder.defaultDispatcher;
        scope = CoroutineScopes.createScope(ContextOps.plus(job, IoDispatchers.INSTANCE.main));
    }

    /**
     * Builds the notification summary. Negative byte counts are read as 0. Percent is
     * transferred*100/total, so 300 of 1200 bytes gives 25, and a zero total gives 0.
     */
    public static ServiceEvent summarize(UiState uiState, UiState2 uiState2) {
        ArrayList<Message> transferMessages = UndefinedMarker.transferMessages(uiState2);
        long transferred = 0;
        for (final Message message : transferMessages) {
            long done = message.transferred;
            if (done < 0L) {
                done = 0L;
            }
            transferred += done;
        }
        long total = 0;
        for (final Message message2 : transferMessages) {
            long size = message2.total;
            if (size < 0L) {
                size = 0L;
            }
            total += size;
        }
        boolean z = uiState.running;
        int i = uiState.clients;
        List<TransferEntry> list = uiState.transfers;
        int doneCount;
        if (list.isEmpty()) {
            doneCount = 0;
        } else {
            Iterator<TransferEntry> it = list.iterator();
            doneCount = 0;
            while (it.hasNext()) {
                // Counts finished transfers and fails loudly rather than wrapping past
                // Integer.MAX_VALUE.
                if (it.next().status == TransferStatus.Done && ++doneCount < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
        }
        Message message3 = (Message) Lists.firstOrNull(transferMessages);
        // Only the first message's name is passed on. The notification shows it when exactly one
        // transfer is active.
        return new ServiceEvent(z, i, doneCount, message3 != null ? message3.name : null, transferMessages.size(), total > 0L ? (int) ((transferred * 100L) / total) : 0);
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
        // Cancel the updater first so it cannot post a notification after the locks are gone.
        CoroutineScopes.cancelScope(scope, null);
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
        // STOP resets the download sink and returns before startForeground or any lock is
        // acquired.
        if (Comparisons.areEqual(intent != null ? intent.getAction() : null, "app.beam.share.STOP")) {
            MediaDownloadSink mediaDownloadSink = MediaDownloadSink.INSTANCE;
            MediaDownloadSink.resetAndNotify();
            return 2;
        }
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Recreated on every start. Creating a channel that exists already leaves it as it was.
        NotificationChannel notificationChannel = new NotificationChannel("live", "Beam is working", 2);
        notificationChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(notificationChannel);
        // The first notification comes from the current state of both stores. NotificationUpdater
        // keeps it current afterwards.
        Notification buildNotification = buildNotification(summarize((UiState) MediaDownloadSink.stateStore.flow.getValue(), (UiState2) ClipSyncManager.stateStore.flow.getValue()));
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
        // Locks and the updater are set up only once per service instance, even though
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
            NotificationUpdater notificationUpdater = new NotificationUpdater(this, notificationManager, null, (byte) 4);
            CoroutineLauncher.launch(this.scope, null, notificationUpdater, 3);
        }
        return 2;
    }
}
