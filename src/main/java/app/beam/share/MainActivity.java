/*
 * Main screen activity. Before super.onCreate it styles the system bars edge to edge; it then
 * installs or reuses a ComposeHost that shows the main screen. Share intents (SEND,
 * SEND_MULTIPLE), from launch or from onNewIntent, are turned into URI lists for
 * MediaDownloadSink.startBatch. onStart and onStop keep ClipSyncManager.inForeground current, and
 * onStart copies any pending clip from the PC to the clipboard.
 */
package app.beam.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import unnamed.AndroidHelpers;
import unnamed.ClipSyncManager;
import unnamed.Comparisons;
import unnamed.ComponentActivity;
import unnamed.ComposeHost;
import unnamed.CoroutineLauncher;
import unnamed.EdgeOverlayMarker;
import unnamed.EdgeOverlayView;
import unnamed.EdgeToEdgeSetup;
import unnamed.EmptyList;
import unnamed.IntentExtras;
import unnamed.LayoutDefaults;
import unnamed.MediaDownloadSink;
import unnamed.NightModeDetector;
import unnamed.PendingIncoming;
import unnamed.SavedStateOwners;
import unnamed.ScreenContent;
import unnamed.SystemBarStyle;
import unnamed.SystemBarStyleCache;
import unnamed.SystemBarStyler;
import unnamed.SystemBarStylerApi35;
import unnamed.ViewStoreOwners;

public final class MainActivity extends ComponentActivity {

    /**
     * startBatch is called on every path. A null intent, any other action, or a share with no
     * stream passes an empty list.
     */
    public static void handleIncomingIntent(Intent intent) {
        Object singleStream = null;
        String action = intent != null ? intent.getAction() : null;
        List streams = EmptyList.INSTANCE;
        if (Comparisons.areEqual(action, "android.intent.action.SEND")) {
            if (Build.VERSION.SDK_INT >= 34) {
                singleStream = IntentExtras.singleStream(intent);
            } else {
                // Before API 34 the extra is read untyped, so only a Uri is kept; any other
                // parcelable leaves the list empty.
                Parcelable parcelableExtra = intent.getParcelableExtra("android.intent.extra.STREAM");
                if (Uri.class.isInstance(parcelableExtra)) {
                    singleStream = parcelableExtra;
                }
            }
            if (singleStream != null) {
                streams = Comparisons.listOf(singleStream);
            }
        } else if (Comparisons.areEqual(action, "android.intent.action.SEND_MULTIPLE")) {
            ArrayList streamList;
            if (Build.VERSION.SDK_INT >= 34) {
                streamList = IntentExtras.streamList(intent);
            } else {
                streamList = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
            }
            if (streamList != null) {
                streams = streamList;
            }
        }
        MediaDownloadSink.startBatch(streams);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        SystemBarStyle statusBarStyle = new SystemBarStyle(0, 0, new NightModeDetector((byte) 12));
        SystemBarStyle navigationBarStyle = new SystemBarStyle(-419430401, -2145707237, new NightModeDetector((byte) 12));
        View decorView = getWindow().getDecorView();
        // The styler is cached in a static field, so the API-level choice is made once per process
        // and shared by later activity instances.
        SystemBarStyler styler = SystemBarStyleCache.styler;
        if (styler == null) {
            if (Build.VERSION.SDK_INT >= 35) {
                styler = new SystemBarStylerApi35();
            } else {
                styler = new SystemBarStyler();
            }
            SystemBarStyleCache.styler = styler;
        }
        EdgeToEdgeSetup setup = new EdgeToEdgeSetup(styler, statusBarStyle, navigationBarStyle, this, decorView);
        ViewGroup group = (ViewGroup) decorView;
        // Add the hidden helper view only if no child is tagged as one already
        int index = 0;
        while (true) {
            if (index >= group.getChildCount()) {
                Context context = group.getContext();
                View view = new EdgeOverlayView(setup, context);
                view.setTag(styler);
                view.setVisibility(View.GONE);
                view.setWillNotDraw(true);
                group.addView(view);
                break;
            }
            View childAt = group.getChildAt(index);
            // A null child at an index below getChildCount throws instead of being skipped.
            if (childAt == null) {
                throw new IndexOutOfBoundsException();
            }
            if (childAt.getTag() instanceof EdgeOverlayMarker) {
                break;
            }
            index++;
        }
        // Runs after the helper view is in place, and the window setup comes before
        // super.onCreate.
        setup.run();
        styler.configureWindow(getWindow());
        super.onCreate(bundle);
        ScreenContent content = CoroutineLauncher.mainScreen;
        ViewGroup.LayoutParams layoutParams = LayoutDefaults.contentLayoutParams;
        // If the content root already holds a ComposeHost, only its content is replaced, so no
        // second host is added.
        View existing = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        ComposeHost composeHost = existing instanceof ComposeHost ? (ComposeHost) existing : null;
        if (composeHost != null) {
            composeHost.setParentCompositionContext(null);
            composeHost.setContent(content);
        } else {
            ComposeHost newHost = new ComposeHost(this);
            newHost.setParentCompositionContext(null);
            newHost.setContent(content);
            View rootView = getWindow().getDecorView();
            // Each owner tag is set on the decor view only when no owner can be found yet, so
            // owners set elsewhere are kept and lookups from inside the Compose view reach this
            // activity.
            if (AndroidHelpers.findLifecycleOwner(rootView) == null) {
                rootView.setTag(R.id.view_tree_lifecycle_owner, this);
            }
            if (ViewStoreOwners.findViewModelStoreOwner(rootView) == null) {
                rootView.setTag(R.id.view_tree_view_model_store_owner, this);
            }
            if (SavedStateOwners.findSavedStateRegistryOwner(rootView) == null) {
                rootView.setTag(R.id.view_tree_saved_state_registry_owner, this);
            }
            setContentView(newHost, layoutParams);
        }
        // A saved bundle means the activity is being recreated, so the launch intent was already
        // handled and its files are not queued again.
        if (bundle == null) {
            handleIncomingIntent(getIntent());
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIncomingIntent(intent);
    }

    @Override
    public final void onStart() {
        super.onStart();
        ClipSyncManager.inForeground = true;
        if (ClipSyncManager.appContext != null) {
            PendingIncoming pendingIncoming = ClipSyncManager.pendingClip;
            if (pendingIncoming != null) {
                // The field is cleared before copying, so a pending clip is handed over once.
                ClipSyncManager.pendingClip = null;
                ClipSyncManager.copyToClipboard(pendingIncoming, "Copied from PC");
            }
        }
    }

    @Override
    public final void onStop() {
        // Cleared before super.onStop, so the flag is already false while the rest of the stop
        // runs.
        ClipSyncManager.inForeground = false;
        super.onStop();
    }
}
