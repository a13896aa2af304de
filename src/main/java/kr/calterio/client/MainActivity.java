/*
 * Builds and drives the main screen of a VPN client whose entire view tree is created in code.
 * onCreate loads the saved host, username, password and cached server pings, builds the home,
 * account, servers and pass pages plus a side drawer, and only then creates the updater and the
 * VPN connector. showPage switches between pages. updateStatus is the single re-render that
 * recomputes labels, enabled states, the connect button and the server rows from vpnState, busy,
 * refreshing and probing. A server refresh runs in stages: refreshServers submits a loader,
 * probeServers submits one probe per pending host, and finishRefresh closes the refresh and may
 * auto-select the fastest recently pinged host. requestCounter acts as a generation number: any
 * stage whose id no longer matches it returns without touching the UI, and cancelPendingWork bumps
 * it to invalidate everything in flight.
 */
package kr.calterio.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.ActionClickListener;
import unnamed.CompactLayoutListener;
import unnamed.ChinaBypassListener;
import unnamed.ServerListFetcher;
import unnamed.EmptyList;
import unnamed.UpdateHandler;
import unnamed.DelayedPost;
import unnamed.IterableHolder;
import unnamed.ServerParser;
import unnamed.PasswordStore;
import unnamed.ShieldIconView;
import unnamed.AppRelease;
import unnamed.FilteringIterator;
import unnamed.ClickHandler;
import unnamed.TextChangeListener;
import unnamed.AppUpdater;
import unnamed.UpdatePollRunnable;
import unnamed.StringUtils;
import unnamed.DrawerEntry;
import unnamed.PasswordStorageException;
import unnamed.UpdateState;
import unnamed.PingResult;
import unnamed.UpdateUtilsKt;
import unnamed.VpnConnectTask;
import unnamed.ServerStore;
import unnamed.CollectionsKt;
import unnamed.CatalogLoader;
import unnamed.VpnConnector;
import unnamed.Lists;
import unnamed.InsetsListener;
import unnamed.BackInvokeCallback;
import unnamed.VpnServer;
import unnamed.DialogDismissListener;
import unnamed.PatternOrFlag;
import unnamed.VpnState;
import unnamed.UpdateButtonClickListener;
import unnamed.NamedThreadFactory;
import unnamed.IterableSource;

/**
 * Every view field is assigned in onCreate. updateStatus, updateServerList, showPage and
 * finishRefresh dereference those views without checks, so they must not run before onCreate
 * finishes. Only updateAccountUi and updateConnectButton guard against a missing button.
 */
public final class MainActivity extends Activity {

public LinearLayout serverRows;
public EditText usernameField;
public EditText passwordField;
public Button connectButton;
public Button refreshButton;
public Switch chinaSwitch;
public Button appsButton;
public FrameLayout pages;
public LinearLayout shell;
public FrameLayout drawer;
public ShieldIconView navigation;
public LinearLayout toolbar;
public ImageView brandMark;
public TextView pageTitle;
public Button accountSave;
public TextView accountIssue;
public TextView passwordNote;
/**
 * Set in onCreate when the stored password could not be read. needsAccountSetup passes it to
 * isSafeHeader, and it selects the first-priority message in updateAccountUi.
 */
public boolean passwordUnreadable;
/**
 * Set by onResume once it has started an automatic refresh. onStop clears it when a refresh was
 * cut off while still probing, so the next resume starts a new one.
 */
public boolean autoRefreshed;
/**
 * Set to true together with probing by refreshServers. Both are cleared in finishRefresh and
 * cancelPendingWork. While refreshing is true, refreshServers refuses to start another refresh.
 */
public boolean refreshing;
public boolean probing;
/**
 * Set by probeServers when it has to defer probing because busy is true. updateServerList then
 * shows a status-check summary instead of a measuring count.
 */
public boolean statusPending;
/**
 * Reset to null at the start of every refresh. When it is non-null and the list is empty, its text
 * is used as the content of the single server card.
 */
public String lastError;
public boolean destroyed;
public boolean resumed;
/**
 * Future of the most recent loader task. cancelPendingWork cancels it with interruption.
 */
public Future<?> refreshFuture;
public ServerStore preferences;
public VpnConnector controller;
public AppUpdater updater;
/**
 * Created lazily by showUpdateDialog and reused for every later update state. onDestroy detaches
 * its dismiss listener before dismissing it and then drops the reference.
 */
public AlertDialog updateDialog;
public boolean updateChecking;
public boolean updateAvailable;
public boolean updateInProgress;
public LinearLayout homeHero;
public TextView updatesLabel;
public TextView statusText;
public TextView statusDetail;
public TextView sourceNote;
public TextView summary;
	/**
	 * Shared palette for all the view factory helpers. Color.rgb yields fully opaque ARGB ints.
	 */
	public final int inkColor = Color.rgb(19, 40, 49);
public final int mutedColor = Color.rgb(107, 125, 133);
public final int accentColor = Color.rgb(8, 127, 109);
public final int tintColor = Color.rgb(232, 246, 241);
public final int borderColor = Color.rgb(222, 231, 232);
public final int pageBackground = Color.rgb(244, 247, 248);
/**
 * Main-looper handler used to post refreshTask. onDestroy removes every callback and message it
 * holds.
 */
public final Handler mainHandler = new Handler(Looper.getMainLooper());
/**
 * All three executors are shut down with shutdownNow in onDestroy. refreshExecutor has a single
 * thread, so catalog loads never overlap. probeExecutor has two threads, so at most two probes run
 * at the same time.
 */
public final ExecutorService actionExecutor = Executors.newSingleThreadExecutor();
public final ExecutorService refreshExecutor = Executors.newSingleThreadExecutor();
public final ExecutorService probeExecutor = Executors.newFixedThreadPool(2);
/**
 * Generation number for refresh work. refreshServers takes a new value, and cancelPendingWork
 * bumps it. finishRefresh and probeServers drop any call whose id differs.
 */
public final AtomicInteger requestCounter = new AtomicInteger();
/**
 * Futures of submitted probes. They are cancelled in cancelPendingWork and forgotten in
 * finishRefresh.
 */
public final ArrayList<Future<?>> probeFutures = new ArrayList<>();
public UpdateState updateState = new UpdateState("idle", null, null, null, false, false, 62);
/**
 * Maps each page name to its root view, in insertion order home, account, servers, pass. showPage
 * uses it both to validate names and to set each page's visibility.
 */
public final LinkedHashMap<String, View> pageViews = new LinkedHashMap<>();
/**
 * Written to the saved instance state and read back in onCreate, so the visible page survives
 * activity recreation.
 */
public String currentPage = "home";
public String savedUsername = "";
public String savedPassword = "";
/**
 * Replaced as a whole rather than edited. onCreate fills it from stored servers, each carrying the
 * latency of its last stored ping.
 */
public List<VpnServer> servers = EmptyList.INSTANCE;
/**
 * Hosts with a recorded ping attempt. updateServerList uses it to tell "waiting" rows apart from
 * measured ones.
 */
public final LinkedHashSet<String> measuredServers = new LinkedHashSet<>();
/**
 * Hosts still to be probed in the current refresh. probeServers submits one probe for each, and
 * rows for these hosts show an in-progress label.
 */
public final LinkedHashSet<String> pendingProbes = new LinkedHashSet<>();
/**
 * An empty string means no server is chosen. finishRefresh auto-selects a server only in that case
 * and only while the VPN is inactive.
 */
public String selectedHost = "";
public VpnState vpnState = new VpnState(null, 7);
/**
 * Starts as true, so until it is cleared the connect button, save button, account fields and
 * server rows stay disabled. While it is true, probeServers defers probing.
 */
public boolean busy = true;
/**
 * Final runnable holding a back-reference to this activity. onResume posts it, and onStop removes
 * it.
 */
public final UpdatePollRunnable refreshTask;

/**
 * Links refreshTask to this instance before any lifecycle callback can post it.
 */
public MainActivity() {
UpdatePollRunnable task = new UpdatePollRunnable();
task.activity = this;
refreshTask = task;
	}

/**
 * Only these three phases count as active. "failed", null or any other phase counts as idle, which
 * unlocks the account, route and server-selection controls.
 */
public final boolean isVpnActive() {
    return UpdateUtilsKt.setOf(new String[] {"connecting", "connected", "disconnecting"}).contains(vpnState.phase);
}

/**
 * A primary button gets white text on an accent fill; any other button gets accent text on a
 * transparent fill. Clearing the state list animator removes the default press elevation. The 44dp
 * minimum height keeps the touch target usable.
 */
public final Button makeButton(String label, boolean primary) {
Button button = new Button(this);
button.setText(label);
button.setTextSize(14);
button.setAllCaps(false);
button.setTextColor(primary ? Color.WHITE : accentColor);
button.setBackground(makeRoundedBackground(primary ? accentColor : Color.TRANSPARENT, 13, null));
button.setStateListAnimator(null);
button.setMinimumHeight(dp(44));
button.setMinimumWidth(0);
button.setPadding(dp(13), 0, dp(13), 0);
return button;
}

/**
 * Bumping the counter first means a task that ignores interruption still gets rejected by the id
 * checks when it reports back. The method changes no views, so callers must re-render afterwards,
 * for example with updateStatus.
 */
public final void cancelPendingWork() {
    requestCounter.incrementAndGet();
    if (refreshFuture != null) refreshFuture.cancel(true);
    for (Future<?> future : probeFutures) future.cancel(true);
    probeFutures.clear();
    pendingProbes.clear();
    refreshing = false;
    probing = false;
    statusPending = false;
}

/**
 * White panel with 20dp rounded corners, a 1dp border and 20dp padding on every side. It is used
 * for forms, notices and the empty-list message.
 */
public final LinearLayout createCard() {
LinearLayout card = createColumn();
card.setBackground(makeRoundedBackground(Color.WHITE, 20, borderColor));
card.setPadding(dp(20), dp(20), dp(20), dp(20));
return card;
}

/**
 * Shows the dialog in the "checking" phase before asking the updater to check. That phase hides
 * and disables the positive button until a later state arrives.
 */
public final void startUpdateCheck() {
    updateChecking = true;
    updateAvailable = false;
    updateInProgress = true;
    showUpdateDialog(new UpdateState("checking", null, null, null, false, false, 62));
    updater.startCheck(true);
}

	/**
	 * Hides the overlay, returns the main shell to normal accessibility handling and moves focus
	 * back to the toolbar navigation button.
	 */
	public final void closeDrawer() {
		drawer.setVisibility(View.GONE);
		shell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
		navigation.requestFocus();
	}

public final LinearLayout createColumn() {
LinearLayout layout = new LinearLayout(this);
layout.setOrientation(LinearLayout.VERTICAL);
return layout;
}

/**
 * Connects only when selectedHost names a server in the current list and the VPN is idle. When the
 * account still needs setup, it opens the account page instead. It stores the choice, cancels
 * refresh work so probes do not overlap the connection, updates the UI, and then queues a
 * VpnConnectTask with a fresh session id. It does nothing more if the connector is already closed.
 */
public final void connectSelected() {
    boolean known = false;
    for (VpnServer server : servers) {
        if (UpdateUtilsKt.areEqual(server.hostname, selectedHost)) {
            known = true;
            break;
        }
    }
    if (!known || isVpnActive()) return;
    // The credentials are captured before the setup check; by this point they have passed
    // isSafeHeader inside needsAccountSetup.
    String user = savedUsername;
    String pass = savedPassword;
    if (needsAccountSetup()) {
        showPage("account");
        return;
    }
    preferences.setSelectedHost(selectedHost);
    // Any running refresh or probe is invalidated here, so its results cannot overwrite the
    // connecting state.
    cancelPendingWork();
    vpnState = new VpnState(selectedHost, 2);
    updateStatus();
    VpnConnector connector = controller;
    String host = selectedHost;
    Set<String> excluded = preferences.getExcludedApps();
    // Reads the same preference key the pass-page switch was initialised from, so the tunnel
    // follows the current toggle.
    boolean chinaBypass = preferences.prefs.getBoolean("chinaBypass", false);
    if (!connector.closed.get()) {
        // Each attempt gets a larger generation than the one before, and the task carries it as
        // requestId.
        long generation = connector.sessionId.incrementAndGet();
        Bundle options = new Bundle();
        options.putString("server", host);
        options.putString("username", user);
        options.putString("password", pass);
        // The excluded set is copied into an ArrayList because Bundle stores string lists only as
        // ArrayList.
        options.putStringArrayList("excluded_apps", new ArrayList<>(excluded));
        options.putBoolean("china_bypass", chinaBypass);
        Executor executor = connector.executor;
        VpnConnectTask task = new VpnConnectTask();
        task.session = connector;
        task.requestId = generation;
        task.server = host;
        task.identity = user;
        task.credentials = pass;
        task.extras = options;
        executor.execute(task);
    }
    // A result of 0 is PackageManager.PERMISSION_GRANTED. The connect task has already been
    // queued, so the notification permission prompt does not block the connection.
    if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
        requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, 101);
    }
}

/**
 * Converts dp to pixels and truncates toward zero. For example, at density 2.75, dp(13) is 35.75,
 * which becomes 35 pixels.
 */
public final int dp(int value) {
	return (int)(value * getResources().getDisplayMetrics().density);
}

/**
 * A non-secure field uses the visible-password variation without suggestions, so usernames are
 * neither autocorrected nor learned by the keyboard. Saving is disabled so the framework does not
 * restore typed text on recreation; showPage refills the fields from the saved values instead.
 * Input is capped at 256 characters.
 */
public final EditText makeInput(String hint, boolean secure) {
EditText input = new EditText(this);
input.setHint(hint);
input.setTextSize(15);
input.setSingleLine(true);
input.setTextColor(inkColor);
input.setHintTextColor(mutedColor);
input.setBackground(makeRoundedBackground(pageBackground, 11, borderColor));
	input.setPadding(dp(13), 0, dp(13), 0);
	input.setInputType(secure ? InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    input.setAutofillHints(secure ? View.AUTOFILL_HINT_PASSWORD : View.AUTOFILL_HINT_USERNAME);
    input.setSaveEnabled(false);
    input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(256) });
	return input;
}

/**
 * Ends a refresh only when requestId is still current and the activity is alive. It resets the
 * refresh flags, writes the summary and may auto-select a server before re-rendering through
 * updateStatus.
 */
public final void finishRefresh(int requestId) {
    if (requestId != requestCounter.get() || destroyed) return;
    refreshing = false;
    probing = false;
    statusPending = false;
    probeFutures.clear();
    refreshButton.setEnabled(true);
    String text;
    if (servers.isEmpty()) {
        text = "\ud604\uc7ac \ub4f1\ub85d\ub41c \uc811\uc18d \uc11c\ubc84\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.";
    } else {
        int responding = 0;
        for (VpnServer server : servers) {
            if (server.latencyMs != null) responding++;
        }
        text = "\uc804\uccb4 " + servers.size() + "\uac1c \u00b7 \uc751\ub2f5 " + responding + "\uac1c";
    }
    summary.setText(text);
    // Auto-selection never overrides a user choice or a running tunnel. It only considers servers
    // whose stored ping timestamp is under five minutes (300000 ms) old.
    if (StringUtils.isBlank(selectedHost) && !isVpnActive()) {
        ArrayList<VpnServer> fresh = new ArrayList<>();
        for (VpnServer server : servers) {
            PingResult ping = preferences.getPing(server.hostname);
            if (ping != null) {
                long now = System.currentTimeMillis();
                long at = ping.at;
                if (at > 0L) {
                    // The lower bound rejects pings stamped in the future, for example after the
                    // system clock moves backwards.
                    long age = now - at;
                    if (0L <= age && age < 300000L) fresh.add(server);
                }
            }
        }
        // Builds an insertion-ordered set of the fresh hosts and hands it to the predicate wrapped
        // around servers. The loop below takes the minimum of whatever the iterator yields.
        ArrayList<String> freshHosts = new ArrayList<>(Lists.collectionSize(fresh));
        for (VpnServer server : fresh) freshHosts.add(server.hostname);
        Set<String> hostSet = CollectionsKt.toLinkedSet(freshHosts);
        IterableSource source = new IterableSource();
        source.items = servers;
        ServerListFetcher predicate = new ServerListFetcher(1);
        predicate.argument = hostSet;
        IterableHolder filtered = new IterableHolder(2);
        filtered.first = source;
        filtered.second = predicate;
        FilteringIterator iterator = (FilteringIterator) filtered.iterator();
        Object best;
        // Linear minimum search: a candidate replaces best only when it ranks strictly lower.
        // Example: A (number 1, 80 ms), B (number 2, 45 ms) and C (number 3, 45 ms) give B. B
        // beats A on latency, and C ties with B but has the higher number.
        if (!iterator.hasNext()) {
            best = null;
        } else {
            best = iterator.next();
            while (iterator.hasNext()) {
                Object candidate = iterator.next();
                VpnServer current = (VpnServer) best;
                Long latency = current.latencyMs;
                VpnServer other = (VpnServer) candidate;
                Long otherLatency = other.latencyMs;
                // Order by latency (unknown first), then by list position.
                int order;
                if (latency == null) {
                    order = otherLatency == null ? 0 : -1;
                } else if (otherLatency == null) {
                    order = 1;
                } else {
                    order = latency.compareTo(otherLatency);
                }
                // On equal latency, the lower server number wins, so the earlier server is kept.
                if (order == 0) order = Integer.valueOf(current.number).compareTo(other.number);
                if (order > 0) best = candidate;
            }
        }
        VpnServer bestServer = (VpnServer) best;
        // The choice is persisted so the same host is preselected on the next launch.
        if (bestServer != null) {
            selectedHost = bestServer.hostname;
            preferences.setSelectedHost(selectedHost);
        }
        // Reached when servers exist but none could be chosen. The note stays visible until the
        // next refreshServers hides it.
        if (StringUtils.isBlank(selectedHost) && !servers.isEmpty()) {
            sourceNote.setText("\uc751\ub2f5\uc2dc\uac04\uc744 \uce21\uc815\ud558\uc9c0 \ubabb\ud588\uc5b4\uc694. \uc11c\ubc84\ub97c \uc9c1\uc811 \uc120\ud0dd\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.");
            sourceNote.setVisibility(View.VISIBLE);
        }
    }
    updateStatus();
}

/**
 * The bold style uses the medium sans-serif family rather than a synthetic bold weight.
 */
public final TextView makeText(String value, int sizeSp, int color, boolean isBold) {
TextView text = new TextView(this);
text.setText(value);
text.setTextSize(sizeSp);
text.setTextColor(color);
if (isBold) text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
return text;
}

/**
 * Negative arguments pass through unchanged, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) work as
 * heights. Other values are treated as dp: matchWidthParams(52) gives dp(52) pixels, and
 * matchWidthParams(WRAP_CONTENT) gives -2.
 */
public final LinearLayout.LayoutParams matchWidthParams(int heightDp) {
    return new LinearLayout.LayoutParams(MATCH_PARENT, heightDp < 0 ? heightDp : dp(heightDp));
}

	/**
	 * Unknown names fall back to home. Home is redirected to account while setup is needed and no
	 * tunnel is active. The account fields are reloaded from the saved values only when arriving
	 * from another page, so a repeated call while already on the account page keeps what the user
	 * typed.
	 */
	public final void showPage(String page) {
		if (!pageViews.containsKey(page)) page = "home";
		if (page.equals("home") && needsAccountSetup() && !isVpnActive()) page = "account";
		if (page.equals("account") && !UpdateUtilsKt.areEqual(currentPage, "account")) {
			usernameField.setText(savedUsername);
			passwordField.setText(savedPassword);
			passwordNote.setVisibility(View.GONE);
		}
		currentPage = pageViews.containsKey(page) ? page : "home";
		for (Map.Entry<String, View> entry : pageViews.entrySet()) {
			entry.getValue().setVisibility(UpdateUtilsKt.areEqual(entry.getKey(), currentPage) ? View.VISIBLE : View.GONE);
		}
		// Any page without its own case, including home, gets the app-name title.
		String title;
		switch (currentPage) {
			case "account": title = "\uacc4\uc815 \uc124\uc815"; break;
			case "servers": title = "\uc11c\ubc84 \uc124\uc815"; break;
			case "pass": title = "VPN \ud328\uc2a4"; break;
			default: title = "\ub77c\uc774\ube0c\ucc28\uc774\ub098"; break;
		}
		pageTitle.setText(title);
		navigation.setKind(UpdateUtilsKt.areEqual(currentPage, "home") ? "menu" : "back");
		navigation.setContentDescription(UpdateUtilsKt.areEqual(currentPage, "home") ? "\uba54\ub274 \uc5f4\uae30" : "\uba54\uc778 \ud654\uba74\uc73c\ub85c \ub3cc\uc544\uac00\uae30");
		// showPage rebuilds the toolbar on every call. Home puts the brand mark first and the
		// navigation icon last, and other pages reverse the order. Because onCreate ends by
		// calling showPage, this layout (48dp brand mark) replaces the initial one built in
		// onCreate.
		toolbar.removeAllViews();
		if (UpdateUtilsKt.areEqual(currentPage, "home")) {
			toolbar.addView(brandMark, new LinearLayout.LayoutParams(dp(48), dp(48)));
			toolbar.addView(pageTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
			toolbar.addView(navigation, new LinearLayout.LayoutParams(dp(48), dp(48)));
		} else {
			toolbar.addView(navigation, new LinearLayout.LayoutParams(dp(48), dp(48)));
			toolbar.addView(pageTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
			toolbar.addView(brandMark, new LinearLayout.LayoutParams(dp(48), dp(48)));
		}
// Hides the keyboard and moves focus to the new page's root, which is focusable in touch mode, so
// no field on a hidden page keeps focus.
getSystemService(InputMethodManager.class).hideSoftInputFromWindow(pages.getWindowToken(),0);
View visible=pageViews.get(currentPage);if(visible!=null)visible.requestFocus();
		// Opening the servers page re-renders the rows and starts a non-forced refresh, but only
		// while the activity is resumed and no refresh is running.
		if (UpdateUtilsKt.areEqual(currentPage, "servers")) {
			updateServerList();
			if(resumed&&!refreshing)refreshServers(false);
		}
		if(UpdateUtilsKt.areEqual(currentPage,"account"))updateAccountUi();
	}

/**
 * True when any of three checks fails. The first is the accountConfigured flag; when that flag is
 * absent, it counts as set only if both the username and passwordCiphertext keys exist. The second
 * is isSafeHeader on the saved credentials, taking the unreadable-password flag into account. The
 * third is that accountNeedsReview must be unset.
 */
public final boolean needsAccountSetup() {
    SharedPreferences prefs = preferences.prefs;
    boolean configured = prefs.getBoolean("accountConfigured", prefs.contains("username") && prefs.contains("passwordCiphertext"));
    boolean valid = ServerParser.isSafeHeader(savedUsername, savedPassword, passwordUnreadable);
    boolean needsReview = preferences.prefs.getBoolean("accountNeedsReview", false);
    return !configured || !valid || needsReview;
}

	/**
	 * Request code 100 is the only one handled. On success it calls connectSelected, which repeats
	 * all of its own checks; any other result shows a toast.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode!=100)return;
		if(resultCode==RESULT_OK)connectSelected();else Toast.makeText(this,"VPN \uc5f0\uacb0 \uad8c\ud55c\uc774 \ud5c8\uc6a9\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.",Toast.LENGTH_SHORT).show();
	}

	/**
	 * Build order matters. preferences must exist before credentials are read, every view must
	 * exist before updateAccountUi, updateConnectButton and showPage run, and the updater and
	 * connector are created last. The wrapping try lets the checked NameNotFoundException from
	 * getPackageInfo propagate unchanged through rethrow.
	 */
	@Override
			public final void onCreate(Bundle savedInstanceState) {
				try {
				super.onCreate(savedInstanceState);
				ServerStore storeHolder = new ServerStore();
	// One private preferences file named "client" backs both ServerStore and PasswordStore.
	SharedPreferences rawPrefs =
			getSharedPreferences("client", MODE_PRIVATE);
	storeHolder.prefs = rawPrefs;

	PasswordStore vaultHolder = new PasswordStore();
	vaultHolder.prefs = rawPrefs;
	storeHolder.accountVault = vaultHolder;

				preferences = storeHolder;
String storedHost = rawPrefs.getString("selectedHost", "");
selectedHost = storedHost == null ? "" : storedHost;
String storedUsername = preferences.prefs.getString("username", "");
savedUsername = storedUsername == null ? "" : storedUsername;
String storedPassword;
// A password that cannot be read is replaced by an empty string and flagged. needsAccountSetup
// then sends the user to the account page, and updateAccountUi shows the unreadable-password
// message.
try { storedPassword = preferences.accountVault.readPassword(); preferences.reviewPending = false; }
catch (PasswordStorageException error) { preferences.reviewPending = true; storedPassword = ""; }
savedPassword = storedPassword;
passwordUnreadable = preferences.reviewPending;
FrameLayout root = new FrameLayout(this);
	root.setBackgroundColor(pageBackground);
shell = createColumn();
	LinearLayout toolbarRow = createRow();
	toolbarRow.setPadding(dp(12), dp(6), dp(12), dp(6));
	toolbar = toolbarRow;
	ShieldIconView menuButton = new ShieldIconView(this, "menu", inkColor);
	menuButton.setContentDescription("\uba54\ub274 \uc5f4\uae30");
	ActionClickListener menuListener = new ActionClickListener(4);
	menuListener.activity = this;
	menuButton.setOnClickListener(menuListener);
	navigation = menuButton;
	toolbar.addView(navigation, new LinearLayout.LayoutParams(dp(48), dp(48)));
	pageTitle = makeText("\ub77c\uc774\ube0c\ucc28\uc774\ub098", 20, inkColor, true);
	pageTitle.setPadding(dp(8), 0, 0, 0);
	toolbar.addView(pageTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
	brandMark = new ImageView(this);
	brandMark.setImageResource(R.drawable.ic_brand_mark);
	brandMark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
	toolbar.addView(brandMark, new LinearLayout.LayoutParams(dp(42), dp(42)));
	shell.addView(toolbar);
	pages = new FrameLayout(this);
	shell.addView(pages, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
	root.addView(shell, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
// The home page is a plain FrameLayout: the hero column is centred, and the connect button is
// pinned to the bottom with 22dp side margins.
FrameLayout homeScroll = new FrameLayout(this);
	homeScroll.setFocusableInTouchMode(true);
	pageViews.put("home", homeScroll);
	pages.addView(homeScroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
homeHero = createColumn();
homeHero.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
homeHero.setPadding(dp(22), 0, dp(22), 0);
ImageView heroMark = new ImageView(this);
heroMark.setImageResource(R.drawable.ic_brand_mark);
heroMark.setBackground(makeRoundedBackground(tintColor, 36, null));
heroMark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
homeHero.addView(heroMark, new LinearLayout.LayoutParams(dp(124), dp(124)));
statusText = makeText("\uc5f0\uacb0 \uc0c1\ud0dc \ud655\uc778 \uc911", 25, inkColor, true);
statusText.setGravity(Gravity.CENTER);
statusText.setPadding(0, dp(28), 0, 0);
statusDetail = makeText("\uae30\uc874 VPN \uc5f0\uacb0\uc744 \ud655\uc778\ud558\uace0 \uc788\uc5b4\uc694.", 13, mutedColor, false);
statusDetail.setGravity(Gravity.CENTER);
statusDetail.setPadding(0, dp(10), 0, 0);
homeHero.addView(statusText);
homeHero.addView(statusDetail);
homeScroll.addView(homeHero, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
connectButton = makeButton("VPN \uc5f0\uacb0", true);
ActionClickListener connectListener = new ActionClickListener(0);
connectListener.activity = this;
connectButton.setOnClickListener(connectListener);
FrameLayout.LayoutParams heroButton = new FrameLayout.LayoutParams(MATCH_PARENT, dp(60), Gravity.BOTTOM);
heroButton.leftMargin = dp(22);
	heroButton.rightMargin = dp(22);
	heroButton.bottomMargin = dp(24);
homeScroll.addView(connectButton, heroButton);
// The listener is registered for layout changes of the home container and is given the hero icon,
// the button's layout params and a separate PatternOrFlag instance.
PatternOrFlag heroCompact = new PatternOrFlag();
CompactLayoutListener layoutListener = new CompactLayoutListener();
layoutListener.activity = this;
layoutListener.container = homeScroll;
layoutListener.compact = heroCompact;
layoutListener.icon = heroMark;
layoutListener.params = heroButton;
homeScroll.addOnLayoutChangeListener(layoutListener);
// The account page is an intro title, a hidden issue banner filled by updateAccountUi, a form card
// with both inputs and a note, and the save button.
LinearLayout accountPage = addPage("account");
accountPage.addView(makeText("\ub0b4 VPN \uacc4\uc815", 25, inkColor, true));
accountPage.addView(new View(this), matchWidthParams(24));
accountIssue = makeText("", 13, accentColor, false);
accountIssue.setBackground(makeRoundedBackground(tintColor, 12, null));
accountIssue.setPadding(dp(14), dp(14), dp(14), dp(14));
accountIssue.setVisibility(View.GONE);
LinearLayout.LayoutParams issueParams = matchWidthParams(WRAP_CONTENT);
issueParams.bottomMargin = dp(16);
accountPage.addView(accountIssue, issueParams);
LinearLayout formCard = createCard();
formCard.addView(makeText("\uc544\uc774\ub514", 12, inkColor, true));
usernameField = makeInput("\ubc1c\uae09\ubc1b\uc740 \uc544\uc774\ub514", false);
usernameField.setText(savedUsername);
usernameField.setContentDescription("VPN \uc544\uc774\ub514");
LinearLayout.LayoutParams accountInputParams = matchWidthParams(52);
accountInputParams.topMargin = dp(7);
accountInputParams.bottomMargin = dp(18);
formCard.addView(usernameField, accountInputParams);
formCard.addView(makeText("\ube44\ubc00\ubc88\ud638", 12, inkColor, true));
passwordField = makeInput("VPN \ube44\ubc00\ubc88\ud638", true);
passwordField.setText(savedPassword);
passwordField.setContentDescription("VPN \ube44\ubc00\ubc88\ud638");
	        LinearLayout.LayoutParams passwordParams = matchWidthParams(52);
passwordParams.topMargin = dp(7);
formCard.addView(passwordField, passwordParams);
passwordNote = makeText("", 12, mutedColor, false);
passwordNote.setPadding(0, dp(12), 0, 0);
passwordNote.setVisibility(View.GONE);
formCard.addView(passwordNote);
accountPage.addView(formCard);
accountPage.addView(new View(this), matchWidthParams(22));
accountSave = makeButton("\uc800\uc7a5\ud558\uace0 \uc2dc\uc791", true);
ActionClickListener saveListener = new ActionClickListener(3);
saveListener.activity = this;
accountSave.setOnClickListener(saveListener);
accountPage.addView(accountSave, matchWidthParams(56));
// The servers page is a header row holding the summary and the refresh button, the serverRows
// column rebuilt by updateServerList, and a hidden sourceNote shown by finishRefresh.
LinearLayout serversPage = addPage("servers");
LinearLayout listHeader = createRow();
summary = makeText("\uc11c\ubc84 \ubaa9\ub85d\uc744 \ubd88\ub7ec\uc624\ub294 \uc911\u2026", 12, mutedColor, false);
listHeader.addView(summary, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
refreshButton = makeButton("\ub2e4\uc2dc \uce21\uc815", false);
ActionClickListener refreshListener = new ActionClickListener(1);
refreshListener.activity = this;
refreshButton.setOnClickListener(refreshListener);
listHeader.addView(refreshButton, new LinearLayout.LayoutParams(dp(100), dp(48)));
serversPage.addView(listHeader);
serverRows = createColumn();
serversPage.addView(serverRows);
sourceNote = makeText("", 12, mutedColor, false);
sourceNote.setVisibility(View.GONE);
sourceNote.setPadding(0, dp(12), 0, 0);
serversPage.addView(sourceNote);
LinearLayout passPage = addPage("pass");
passPage.addView(makeText("\ud544\uc694\ud55c \uc5f0\uacb0\ub9cc, \uc790\uc720\ub86d\uac8c", 24, inkColor, true));
TextView passText = makeText("VPN\uc744 \uac70\uce58\uc9c0 \uc54a\uc744 \ud2b8\ub798\ud53d\uc744 \uc124\uc815\ud558\uc138\uc694.", 13, mutedColor, false);
passText.setPadding(0, dp(8), 0, dp(24));
passPage.addView(passText);
LinearLayout chinaPanel = createCard();
	chinaSwitch = new Switch(this);
	chinaSwitch.setText("\uc911\uad6d IP \uc9c1\uc811 \uc5f0\uacb0");
	chinaSwitch.setTextSize(16f);
	chinaSwitch.setTextColor(inkColor);
	// The initial state comes from the same chinaBypass key that connectSelected reads when it
	// starts a tunnel.
	chinaSwitch.setChecked(preferences.prefs.getBoolean("chinaBypass", false));
		chinaSwitch.setMinHeight(dp(52));
				ChinaBypassListener bypassListener = new ChinaBypassListener();
				bypassListener.activity = this;
				chinaSwitch.setOnCheckedChangeListener(bypassListener);
				chinaPanel.addView(chinaSwitch, matchWidthParams(WRAP_CONTENT));
	TextView chinaText = makeText("\uc911\uad6d\uc5d0 \uc704\uce58\ud55c IP\ub294 VPN\uc744 \uac70\uce58\uc9c0 \uc54a\uace0 \uc9c1\uc811 \uc5f0\uacb0\ud569\ub2c8\ub2e4.", 13, mutedColor, false);
	chinaText.setLineSpacing(dp(4), 1f);
	chinaText.setPadding(0, dp(8), 0, 0);
	chinaPanel.addView(chinaText);
passPage.addView(chinaPanel);
passPage.addView(new View(this), matchWidthParams(16));
	LinearLayout appPanel = createCard();
	TextView appTitle = makeText("\uc571\ubcc4 VPN \ud328\uc2a4", 17, inkColor, true);
	appPanel.addView(appTitle);
	TextView appTip = makeText("\uc120\ud0dd\ud55c \uc571\uc740 \uae30\uc874 \uc778\ud130\ub137\uc73c\ub85c \uc5f0\uacb0\ud569\ub2c8\ub2e4.", 13, mutedColor, false);
	appTip.setPadding(0, dp(8), 0, dp(16));
	appPanel.addView(appTip);
		// The label includes the current number of excluded apps; updateStatus rewrites it on
		// every call.
		appsButton = makeButton("\uc81c\uc678 \uc571 \uc120\ud0dd \u00b7 " + preferences.getExcludedApps().size() + "\uac1c", false);
		appsButton.setBackground(makeRoundedBackground(tintColor, 12, null));
		ActionClickListener appsListener = new ActionClickListener(2);
		appsListener.activity = this;
		appsButton.setOnClickListener(appsListener);
				appPanel.addView(appsButton, matchWidthParams(50));
	passPage.addView(appPanel);
	// Full-screen overlay, hidden until opened, made of a dimming scrim with its own click
	// listener and a panel anchored to the end edge.
	drawer = new FrameLayout(this);
	drawer.setVisibility(View.GONE);
	View scrim = new View(this);
	// The alpha byte 0x66 makes the dark scrim roughly 40% opaque, so the page stays visible
	// beneath it.
	scrim.setBackgroundColor(0x660D242A);
	ActionClickListener scrimListener = new ActionClickListener(5);
	scrimListener.activity = this;
	scrim.setOnClickListener(scrimListener);
	scrim.setContentDescription("\uba54\ub274 \ub2eb\uae30");
	drawer.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
LinearLayout drawerPanel = createColumn();
	drawerPanel.setBackgroundColor(Color.WHITE);
	drawerPanel.setPadding(dp(20), dp(18), dp(20), dp(24));
	// A clickable panel consumes taps, so taps inside the drawer do not fall through to the scrim
	// listener behind it.
	drawerPanel.setClickable(true);
	LinearLayout drawerHeader = createRow();
	ImageView drawerMark = new ImageView(this);
	drawerMark.setImageResource(R.drawable.ic_brand_mark);
	drawerMark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
	drawerHeader.addView(drawerMark, new LinearLayout.LayoutParams(dp(42), dp(42)));
	drawerHeader.addView(makeText("\ub77c\uc774\ube0c\ucc28\uc774\ub098", 21, inkColor, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
	ShieldIconView closeButton = new ShieldIconView(this, "close", inkColor);
	closeButton.setContentDescription("\uba54\ub274 \ub2eb\uae30");
	ActionClickListener closeListener = new ActionClickListener(6);
	closeListener.activity = this;
	closeButton.setOnClickListener(closeListener);
	drawerHeader.addView(closeButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
	drawerPanel.addView(drawerHeader);
	drawerPanel.addView(new View(this), matchWidthParams(20));
	// Each of the four entries becomes a focusable row whose ClickHandler carries the entry name
	// as its payload. The label of the "updates" row is kept in updatesLabel so its text can be
	// changed later.
	for (DrawerEntry entry : Arrays.asList(new DrawerEntry("account", "account", "\uacc4\uc815 \uc124\uc815"), new DrawerEntry("servers", "server", "\uc11c\ubc84 \uc124\uc815"), new DrawerEntry("pass", "pass", "VPN \ud328\uc2a4"), new DrawerEntry("updates", "update", "\uc571 \uc5c5\ub370\uc774\ud2b8"))) {
		LinearLayout rowButton = createRow();
		rowButton.setBackground(makeRoundedBackground(pageBackground, 12, null));
		rowButton.setPadding(dp(14), dp(10), dp(14), dp(10));
		rowButton.setClickable(true);
		rowButton.setFocusable(true);
		rowButton.setContentDescription(entry.title);
		ClickHandler rowListener = new ClickHandler(1);
		rowListener.activity = this;
		rowListener.payload = entry.name;
		rowButton.setOnClickListener(rowListener);
		rowButton.addView(new ShieldIconView(this, entry.icon, accentColor), new LinearLayout.LayoutParams(dp(28), dp(28)));
		TextView itemLabel = makeText(entry.title, 16, inkColor, true);
itemLabel.setPadding(dp(14), 0, 0, 0);
		if (entry.name.equals("updates")) {
			updatesLabel = itemLabel;
		}
		rowButton.addView(itemLabel);
		LinearLayout.LayoutParams itemParams = matchWidthParams(58);
		itemParams.bottomMargin = dp(10);
		drawerPanel.addView(rowButton, itemParams);
	}
	// A zero-height view with weight 1 takes up the spare height, pushing the buttons and version
	// text to the bottom of the panel.
	drawerPanel.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));
	Button homeButton = makeButton("\ud648\ud398\uc774\uc9c0", false);
	ActionClickListener homeListener = new ActionClickListener(7);
	homeListener.activity = this;
	homeButton.setOnClickListener(homeListener);
	drawerPanel.addView(homeButton, matchWidthParams(48));
	Button openSource = makeButton("\uc624\ud508\uc18c\uc2a4 \uc548\ub0b4", false);
	ActionClickListener openSourceListener = new ActionClickListener(8);
	openSourceListener.activity = this;
	openSource.setOnClickListener(openSourceListener);
	drawerPanel.addView(openSource, matchWidthParams(48));
	String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	TextView version = makeText("LIVECHINA \u00b7 " + versionName, 11, mutedColor, false);
	version.setGravity(Gravity.CENTER);
	version.setPadding(0, dp(14), 0, 0);
	drawerPanel.addView(version);
	ScrollView drawerScroll = new ScrollView(this);
	drawerScroll.setFillViewport(true);
	drawerScroll.addView(drawerPanel);
	// The drawer is 320dp wide, but always leaves 48dp of scrim visible. Example: a
	// 1080-pixel-wide screen at density 3 gives min(960, 1080 - 144) = 936 pixels.
	int railWidth = Math.min(dp(320), getResources().getDisplayMetrics().widthPixels - dp(48));
	drawer.addView(drawerScroll, new FrameLayout.LayoutParams(railWidth, MATCH_PARENT, Gravity.END));
	root.addView(drawer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
	root.setOnApplyWindowInsetsListener(new InsetsListener());
setContentView(root);
BackInvokeCallback backCallback = new BackInvokeCallback();
backCallback.activity = this;
// The predictive back dispatcher used here exists only from API 33.
getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
TextChangeListener accountWatcher = new TextChangeListener();
accountWatcher.activity = this;
usernameField.addTextChangedListener(accountWatcher);
passwordField.addTextChangedListener(accountWatcher);
// Both are called before showPage so the account form and the connect button already reflect the
// stored state.
updateAccountUi();
updateConnectButton();
String page;
// The page comes from the saved state, or defaults to home; showPage may still redirect it to
// account.
if (savedInstanceState == null || (page = savedInstanceState.getString("page")) == null) page = "home";
showPage(page);
// Stored servers are rebuilt with the latency of their last stored ping, so rows show cached
// values before any refresh completes. A host counts as measured only if a ping attempt time above
// zero is stored.
Iterable<VpnServer> stored = preferences.getServers();
List<VpnServer> cached = new ArrayList<>(Lists.collectionSize(stored));
	for(VpnServer server:stored){PingResult ping=preferences.getPing(server.hostname);cached.add(VpnServer.withLatency(server, ping!=null?ping.latencyMs:null));}
	servers=cached;
for(VpnServer server:cached)	if(preferences.getPingAttemptAt(server.hostname)>0L)measuredServers.add(server.hostname);
updateServerList();
UpdateHandler updateHandler = new UpdateHandler(0);
updateHandler.activity = this;
// The updater gets its own "appUpdates" preferences file, a main-thread handler and a
// single-thread executor. requestInstall is called now and again on every resume.
AppUpdater appUpdater = new AppUpdater();
Context applicationContext = getApplicationContext();
appUpdater.context = applicationContext;
appUpdater.prefs = applicationContext.getSharedPreferences("appUpdates", 0);
appUpdater.downloadManager = applicationContext.getSystemService(DownloadManager.class);
appUpdater.handler = new Handler(Looper.getMainLooper());
appUpdater.executor = Executors.newSingleThreadExecutor();
appUpdater.closed = new AtomicBoolean();
appUpdater.checking = new AtomicBoolean();
appUpdater.lock = new Object();
appUpdater.checkQueued = new AtomicBoolean();
appUpdater.actionQueued = new AtomicBoolean();
appUpdater.verifying = new AtomicBoolean();
appUpdater.installer = updateHandler;
appUpdater.lastState = new UpdateState(null, null, null, null, false, false, 63);
appUpdater.requestInstall();
updater = appUpdater;
UpdateHandler connectionHandler = new UpdateHandler(1);
connectionHandler.activity = this;
// The connector uses its own single-thread executor, so connect tasks run one at a time. The
// status handler passed in is created with a back-reference to this activity.
VpnConnector connector = new VpnConnector();
connector.statusListener = connectionHandler;
connector.context = getApplicationContext();
connector.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
connector.handler = new Handler(Looper.getMainLooper());
connector.closed = new AtomicBoolean(false);
connector.sessionId = new AtomicLong();
connector.lastStatus = new VpnState(null, 7);
controller = connector;
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				}
			}

		/**
		 * destroyed is set first so any late callback short-circuits. Clearing the dismiss
		 * listener before dismiss means DialogDismissListener is not run during teardown. The
		 * executors are shut down last, after every future has been cancelled.
		 */
		@Override
		public final void onDestroy() {
				destroyed=true;
cancelPendingWork();
mainHandler.removeCallbacksAndMessages(null);
if(controller!=null)controller.close();
if(updateDialog!=null)updateDialog.setOnDismissListener(null);
if(updateDialog!=null)updateDialog.dismiss();
updateDialog=null;
if(updater!=null)updater.close();
refreshExecutor.shutdownNow();
actionExecutor.shutdownNow();
probeExecutor.shutdownNow();
super.onDestroy();
			}

	/**
	 * The poll task is removed before it is posted, so at most one copy is queued. A refresh
	 * starts on the first resume, whenever no host is selected, or whenever the servers page is
	 * showing. Update checks are skipped until the account is set up.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		resumed=true;if(needsAccountSetup()&&!isVpnActive())showPage("account");
		if(controller!=null){mainHandler.removeCallbacks(refreshTask);mainHandler.post(refreshTask);if(!autoRefreshed||StringUtils.isBlank(selectedHost)||UpdateUtilsKt.areEqual(currentPage,"servers")){autoRefreshed=true;refreshServers(false);}}
		if(updater!=null){updater.requestInstall();if(!needsAccountSetup())updater.startCheck(false);}
	}

	@Override
	public final void onSaveInstanceState(Bundle state) {
			state.putString("page",currentPage);super.onSaveInstanceState(state);
		}

		/**
		 * An interrupted refresh is cancelled and the UI is redrawn with a stopped message. If it
		 * was still probing, autoRefreshed is cleared so the next onResume retries.
		 */
		@Override
		public final void onStop() {
			resumed=false;mainHandler.removeCallbacks(refreshTask);
			if(refreshing){if(probing)autoRefreshed=false;cancelPendingWork();summary.setText("\uc11c\ubc84 \ubaa9\ub85d \ud655\uc778\uc744 \uc911\ub2e8\ud588\uc2b5\ub2c8\ub2e4.");updateServerList();updateStatus();}
			super.onStop();
		}

	/**
	 * Wraps a padded, focusable column in a filling ScrollView and registers that ScrollView under
	 * the page name. Callers add their content to the returned column.
	 */
	public final LinearLayout addPage(String page) {
		LinearLayout layout = createColumn();
		layout.setPadding(dp(22), dp(12), dp(22), dp(24));
		layout.setFocusableInTouchMode(true);
		ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		scroll.setClipToPadding(false);
		scroll.addView(layout);
		pageViews.put(page, scroll);
		pages.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		return layout;
	}

	/**
	 * The refreshAt and refreshInterval preferences throttle refreshes. retry is the time left in
	 * the interval, or 0 when the interval has passed or elapsed is negative. Only a forced
	 * refresh is refused during that time, with the wait rounded up to whole seconds: 1500 ms
	 * becomes (1500 + 999) / 1000 = 2. A non-forced refresh still runs and passes retry to the
	 * loader as cacheWindowMs.
	 */
	public final void refreshServers(boolean force) {
		if(refreshing||destroyed||!resumed)return;
		SharedPreferences prefs=preferences.prefs;
		long elapsed=System.currentTimeMillis()-prefs.getLong("refreshAt",0L);
		long interval=prefs.getLong("refreshInterval",60000L);
		long retry=(0L<=elapsed&&elapsed<interval)?interval-elapsed:0L;
		if(retry>0L&&force){Toast.makeText(this,(retry+999L)/1000L+"\ucd08 \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.",Toast.LENGTH_SHORT).show();return;}
		int requestId=requestCounter.incrementAndGet();refreshing=true;probing=true;lastError=null;statusPending=false;sourceNote.setVisibility(View.GONE);
		// Records the start time and resets the interval to 60000 ms, so the next forced attempt
		// is measured from now.
		preferences.prefs.edit().putLong("refreshAt",System.currentTimeMillis()).putLong("refreshInterval",60000L).apply();
		summary.setText("\uc11c\ubc84 \ubaa9\ub85d\uc744 \ubd88\ub7ec\uc624\ub294 \uc911\u2026");refreshButton.setEnabled(false);updateStatus();
		CatalogLoader loader=new CatalogLoader();
		loader.forceRefresh=force;
		loader.activity=this;
		loader.cacheWindowMs=retry;
		loader.requestId=requestId;
		refreshFuture=refreshExecutor.submit(loader);
	}

/**
 * The save button is enabled only when the VPN is idle, busy is false and the typed text passes
 * isSafeHeader. The banner shows one message in priority order: unreadable password, review
 * needed, not configured, invalid saved credentials, active VPN. An empty message hides the
 * banner.
 */
public final void updateAccountUi() {
	if (accountSave == null) return;
accountSave.setText(needsAccountSetup() ? "\uc800\uc7a5\ud558\uace0 \uc2dc\uc791" : "\uc800\uc7a5");
accountSave.setEnabled(!isVpnActive() && !busy && ServerParser.isSafeHeader(usernameField.getText().toString(), passwordField.getText().toString(), false));
accountSave.setAlpha(accountSave.isEnabled() ? 1f : 0.45f);
SharedPreferences prefs = preferences.prefs;
String issue = passwordUnreadable ? "\uc800\uc7a5\ub41c \ube44\ubc00\ubc88\ud638\ub97c \uc77d\uc9c0 \ubabb\ud588\uc5b4\uc694. \ub2e4\uc2dc \uc785\ub825\ud574 \uc8fc\uc138\uc694."
: prefs.getBoolean("accountNeedsReview", false) ? "\uacc4\uc815 \uc778\uc99d\uc5d0 \uc2e4\ud328\ud588\uc5b4\uc694. \uc544\uc774\ub514\u00b7\ube44\ubc00\ubc88\ud638\uc640 \uc774\uc6a9\uae30\uac04\uc744 \ud655\uc778\ud574 \uc8fc\uc138\uc694."
: !prefs.getBoolean("accountConfigured", prefs.contains("username") && prefs.contains("passwordCiphertext")) ? "\ucc98\uc74c \ud55c \ubc88, \ubc1c\uae09\ubc1b\uc740 VPN \uacc4\uc815\uc744 \uc124\uc815\ud574 \uc8fc\uc138\uc694."
: !ServerParser.isSafeHeader(savedUsername, savedPassword, false) ? "\uc5f0\uacb0\ud560 VPN \uacc4\uc815\uc744 \uc785\ub825\ud574 \uc8fc\uc138\uc694."
: isVpnActive() ? "\uacc4\uc815\uc744 \ubcc0\uacbd\ud558\ub824\uba74 \uba3c\uc800 VPN \uc5f0\uacb0\uc744 \ud574\uc81c\ud574 \uc8fc\uc138\uc694." : "";
accountIssue.setText(issue);
accountIssue.setVisibility(issue.isEmpty() ? View.GONE : View.VISIBLE);
}

/**
 * The label follows the phase. The button is enabled only when busy is false and the phase is not
 * disconnecting. In that case an active VPN can always be stopped, while an idle one needs a
 * selected host present in servers and a finished account setup.
 */
public final void updateConnectButton() {
	if(connectButton==null)return;
String label;
switch(vpnState.phase){case"connected":label="\uc5f0\uacb0 \ud574\uc81c";break;case"connecting":label="\uc5f0\uacb0 \ucde8\uc18c";break;case"disconnecting":label="\uc5f0\uacb0 \ud574\uc81c \uc911\u2026";break;default:label="VPN \uc5f0\uacb0";break;}
connectButton.setText(label);
	boolean canReset=false;
	if(!busy&&!UpdateUtilsKt.areEqual(vpnState.phase,"disconnecting")){
		if(isVpnActive()){
			canReset=true;
		}else{
			boolean known=false;
			for(VpnServer server:servers){if(UpdateUtilsKt.areEqual(server.hostname,selectedHost)){known=true;break;}}
			canReset=known&&!needsAccountSetup();
		}
	}
connectButton.setEnabled(canReset);
	connectButton.setAlpha(connectButton.isEnabled()?1f:0.45f);
}

/**
 * The summary text is chosen by priority: probing, then statusPending, then refreshing with a
 * measured/total count, then the response count, then the error, then the empty text. Rows are
 * rebuilt only while the servers page is visible; otherwise only the summary is updated.
 */
public final void updateServerList() {
    int responding = 0;
    for (VpnServer server : servers) {
        if (server.latencyMs != null) responding++;
    }
    summary.setText(probing ? (servers.isEmpty() ? "\uc11c\ubc84 \ubaa9\ub85d\uc744 \ubd88\ub7ec\uc624\ub294 \uc911\u2026" : "\uc11c\ubc84 " + servers.size() + "\uac1c \u00b7 \ucd5c\uc2e0 \ubaa9\ub85d \ud655\uc778 \uc911")
            : statusPending ? "\uc11c\ubc84 " + servers.size() + "\uac1c \u00b7 \uc5f0\uacb0 \uc0c1\ud0dc \ud655\uc778 \uc911"
            : refreshing ? "\uc11c\ubc84 " + servers.size() + "\uac1c \u00b7 " + measuredServers.size() + "/" + servers.size() + "\uac1c \uce21\uc815"
            : !servers.isEmpty() ? "\uc804\uccb4 " + servers.size() + "\uac1c \u00b7 \uc751\ub2f5 " + responding + "\uac1c"
            : lastError != null ? "\ubaa9\ub85d \uc870\ud68c \uc2e4\ud328" : "\ub4f1\ub85d\ub41c \uc11c\ubc84\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.");
    if (!UpdateUtilsKt.areEqual(currentPage, "servers")) return;
    serverRows.removeAllViews();
    if (servers.isEmpty()) {
        LinearLayout card = createCard();
        String text = lastError != null ? lastError : (probing ? "\uc11c\ubc84 \ubaa9\ub85d\uc744 \ubd88\ub7ec\uc624\ub294 \uc911\u2026" : "\ub4f1\ub85d\ub41c \uc11c\ubc84\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.");
        card.addView(makeText(text, 14, inkColor, true));
        serverRows.addView(card);
        return;
    }
    for (VpnServer server : servers) {
        String host = server.hostname;
        String name = server.name;
        Long latency = server.latencyMs;
        boolean selected = UpdateUtilsKt.areEqual(selectedHost, host);
        LinearLayout row = createRow();
        row.setBackground(makeRoundedBackground(selected ? tintColor : Color.WHITE, 16, selected ? accentColor : borderColor));
        row.setPadding(dp(16), dp(15), dp(16), dp(15));
        row.setMinimumHeight(dp(76));
        // Rows cannot be selected while a tunnel is active or busy is set, which keeps
        // selectedHost stable during a connection.
        row.setEnabled(!isVpnActive() && !busy);
        row.setClickable(true);
        row.setFocusable(true);
        row.setContentDescription(name + ", " + host + ", " + (latency != null ? latency.longValue() + " \ubc00\ub9ac\ucd08" : "\uc751\ub2f5\uc2dc\uac04 \uce21\uc815 \ubd88\uac00") + ", " + (selected ? "\uc120\ud0dd\ub428" : "\uc120\ud0dd"));
        ClickHandler rowListener = new ClickHandler(0);
        rowListener.activity = this;
        rowListener.payload = server;
        row.setOnClickListener(rowListener);
        TextView marker = makeText(selected ? "\u25cf" : "\u25cb", 20, selected ? accentColor : mutedColor, false);
        marker.setPadding(0, 0, dp(13), 0);
        row.addView(marker);
        LinearLayout texts = createColumn();
        texts.addView(makeText(name, 15, inkColor, true));
        TextView hostLabel = makeText(server.hostname, 12, mutedColor, false);
        hostLabel.setPadding(0, dp(4), 0, 0);
        texts.addView(hostLabel);
        row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        String status;
        // Row status, in order: probing now, never measured, measured without latency (split on
        // the "no_reply" outcome), or known latency. A known latency is marked as previous unless
        // the outcome is not "unavailable" and the ping is under five minutes old. Example: 42 ms
        // pinged two minutes ago shows plain "42 ms", and six minutes ago it gets the prefix.
        if (pendingProbes.contains(host)) status = "\uce21\uc815 \uc911\u2026";
        else if (!measuredServers.contains(host)) status = "\uce21\uc815 \ub300\uae30";
        else if (latency == null) {
            status = preferences.getPingOutcome(host).equals("no_reply") ? "\uc751\ub2f5 \uc5c6\uc74c" : "\uce21\uc815 \ubd88\uac00";
        } else {
            status = "\uc774\uc804 " + latency + " ms";
            if (!preferences.getPingOutcome(host).equals("unavailable")) {
                long now = System.currentTimeMillis();
                PingResult ping = preferences.getPing(host);
                long at = ping != null ? ping.at : 0L;
                if (at > 0L) {
                    long age = now - at;
                    if (0L <= age && age < 300000L) status = latency + " ms";
                }
            }
        }
        row.addView(makeText(status, 12, latency != null ? accentColor : mutedColor, true));
        LinearLayout.LayoutParams params = matchWidthParams(WRAP_CONTENT);
        params.bottomMargin = dp(8);
        serverRows.addView(row, params);
    }
}

/**
 * Central re-render, called after every state change. It picks a title and detail from the phase
 * and then refreshes the enabled states, the account UI, the connect button and the server list.
 * The host shown comes from vpnState.server when set, otherwise from selectedHost.
 */
public final void updateStatus() {
    String host = vpnState.server != null ? vpnState.server : selectedHost;
    // A failed authentication shows the retry wording only while accountNeedsReview is unset. Once
    // review is flagged, the specific auth-failure detail is shown instead.
    boolean reauthenticate = UpdateUtilsKt.areEqual(vpnState.phase, "failed")
            && UpdateUtilsKt.areEqual(vpnState.error, "ike_auth_failed")
            && !preferences.prefs.getBoolean("accountNeedsReview", false);
    String title;
    if (reauthenticate) {
        title = "\ub2e4\uc2dc \uc5f0\uacb0\ud574 \uc8fc\uc138\uc694";
    } else {
        switch (vpnState.phase) {
            case "connected": title = "\uc548\uc804\ud558\uac8c \uc5f0\uacb0\ub428"; break;
            case "connecting": title = "VPN \uc5f0\uacb0 \uc911"; break;
            case "disconnecting": title = "\uc5f0\uacb0 \ud574\uc81c \uc911"; break;
            case "failed": title = "\uc5f0\uacb0\uc744 \ud655\uc778\ud574 \uc8fc\uc138\uc694"; break;
            default: title = "\uc5f0\uacb0\ud560 \uc900\ube44\uac00 \ub410\uc5b4\uc694"; break;
        }
    }
    statusText.setText(title);
    statusText.setTextColor(UpdateUtilsKt.areEqual(vpnState.phase, "connected") ? accentColor : inkColor);
    String detail;
    if (reauthenticate) {
        detail = "\uc800\uc7a5\ud55c \uacc4\uc815\uc73c\ub85c \ub2e4\uc2dc \uc5f0\uacb0\ud560 \uc218 \uc788\uc5b4\uc694.";
    } else {
        switch (vpnState.phase) {
            case "connected":
                detail = host + " \u00b7 IKEv2 \ubcf4\uc548 \uc5f0\uacb0";
                break;
            case "connecting":
                detail = host + " \uc778\uc99d\uacfc \uc5f0\uacb0\uc744 \uc9c4\ud589\ud558\uace0 \uc788\uc2b5\ub2c8\ub2e4.";
                break;
            case "failed":
                // A null error maps to the empty string, and any code not listed gets the generic
                // failure text.
                switch (vpnState.error != null ? vpnState.error : "") {
                    case "invalid_bypass_route": detail = "\uc911\uad6d IP \ubaa9\ub85d\uc744 \uc77d\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \uc571\uc744 \uc5c5\ub370\uc774\ud2b8\ud574 \uc8fc\uc138\uc694."; break;
                    case "routing_application_unavailable": detail = "\uc81c\uc678\ud55c \uc571\uc774 \ubcc0\uacbd\ub418\uc5c8\uc2b5\ub2c8\ub2e4. VPN \uc81c\uc678 \uc571\uc744 \ub2e4\uc2dc \uc120\ud0dd\ud574 \uc8fc\uc138\uc694."; break;
                    case "ike_auth_failed": detail = "\uc544\uc774\ub514\u00b7\ube44\ubc00\ubc88\ud638 \ub610\ub294 \uacc4\uc815 \uc774\uc6a9\uae30\uac04\uc744 \ud655\uc778\ud574 \uc8fc\uc138\uc694."; break;
                    case "ike_server_identity_failed": detail = "\uc11c\ubc84 \uc778\uc99d\uc11c\ub97c \ud655\uc778\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \uad00\ub9ac\uc790\uc5d0\uac8c \ubb38\uc758\ud558\uc138\uc694."; break;
                    case "ike_server_unreachable": detail = "\uc11c\ubc84\uc5d0 \ub3c4\ub2ec\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \ub124\ud2b8\uc6cc\ud06c\ub098 \ub2e4\ub978 \uc11c\ubc84\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694."; break;
                    case "ike_endpoint_resolution_failed": detail = "\uc11c\ubc84\uc5d0 \ub3c4\ub2ec\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \ub124\ud2b8\uc6cc\ud06c\ub098 \ub2e4\ub978 \uc11c\ubc84\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694."; break;
                    case "ike_negotiation_timeout": detail = "VPN \uc751\ub2f5\uc774 \uc9c0\uc5f0\ub418\uac70\ub098 \uc778\ud130\ub137 \uc5f0\uacb0\uc744 \ud655\uc778\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \ub2e4\ub978 \uc11c\ubc84\ub85c \ub2e4\uc2dc \uc5f0\uacb0\ud574 \uc8fc\uc138\uc694."; break;
                    case "ike_tunnel_unreachable": detail = "VPN \uc751\ub2f5\uc774 \uc9c0\uc5f0\ub418\uac70\ub098 \uc778\ud130\ub137 \uc5f0\uacb0\uc744 \ud655\uc778\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \ub2e4\ub978 \uc11c\ubc84\ub85c \ub2e4\uc2dc \uc5f0\uacb0\ud574 \uc8fc\uc138\uc694."; break;
                    case "ike_tunnel_lost": detail = "VPN \uc5f0\uacb0\uc774 \ub04a\uc5b4\uc84c\uc2b5\ub2c8\ub2e4. \ub2e4\uc2dc \uc5f0\uacb0\ud574 \uc8fc\uc138\uc694."; break;
                    default: detail = "\uc5f0\uacb0\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4. \ub124\ud2b8\uc6cc\ud06c\uc640 \uc785\ub825 \uc815\ubcf4\ub97c \ud655\uc778\ud558\uace0 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694."; break;
                }
                break;
            default:
                // When idle, the detail reflects the refresh stage while no host is selected, and
                // otherwise names the selected host.
                detail = StringUtils.isBlank(selectedHost)
                        ? (probing ? "\uc11c\ubc84 \ubaa9\ub85d\uc744 \ubd88\ub7ec\uc624\uace0 \uc788\uc5b4\uc694."
                        : refreshing ? "\uac00\uc7a5 \ube60\ub978 \uc11c\ubc84\ub97c \ucc3e\uace0 \uc788\uc5b4\uc694."
                        : "\uc11c\ubc84 \uc124\uc815\uc5d0\uc11c \uc5f0\uacb0\ud560 \uc11c\ubc84\ub97c \uc120\ud0dd\ud558\uc138\uc694.")
                        : selectedHost + " \u00b7 \uc5f0\uacb0 \ub300\uae30";
                break;
        }
    }
    statusDetail.setText(detail);
    // Account fields, route settings and the excluded-app button are locked while a tunnel is
    // active; the fields also stay locked while busy is true.
    usernameField.setEnabled(!isVpnActive() && !busy);
    passwordField.setEnabled(!isVpnActive() && !busy);
    updateAccountUi();
    chinaSwitch.setEnabled(!isVpnActive());
    appsButton.setEnabled(!isVpnActive());
    appsButton.setText("\uc81c\uc678 \uc571 \uc120\ud0dd \u00b7 " + preferences.getExcludedApps().size() + "\uac1c");
    refreshButton.setText(servers.isEmpty() ? "\ub2e4\uc2dc \uc2dc\ub3c4" : "\ub2e4\uc2dc \uce21\uc815");
    refreshButton.setEnabled(!refreshing);
    updateConnectButton();
    updateServerList();
}

public final LinearLayout createRow() {
LinearLayout layout = new LinearLayout(this);
layout.setOrientation(LinearLayout.HORIZONTAL);
layout.setGravity(Gravity.CENTER_VERTICAL);
return layout;
}

/**
 * The corner radius is given in dp. A 1dp stroke is drawn only when a border colour is passed; a
 * null border leaves the shape without an outline.
 */
public final GradientDrawable makeRoundedBackground(int fill, int radius, Integer border) {
GradientDrawable drawable = new GradientDrawable();
drawable.setColor(fill);
drawable.setCornerRadius(dp(radius));
if (border != null) {
	drawable.setStroke(dp(1), border.intValue());
}
return drawable;
}

	/**
	 * The dialog is built and shown once, with null button listeners; later calls only restyle it.
	 * getButton returns the positive button only after show, which is why the click listener is
	 * replaced on every call, each new listener capturing the current state. state.message, when
	 * present, overrides the per-phase default text.
	 */
	public final void showUpdateDialog(UpdateState state) {
		try {
		if(updateDialog==null){updateDialog=new AlertDialog.Builder(this).setTitle("\uc5c5\ub370\uc774\ud2b8 \ud655\uc778 \uc911").setMessage("\uc0c8 \ubc84\uc804\uc744 \ud655\uc778\ud558\uace0 \uc788\uc5b4\uc694.").setPositiveButton("\ud655\uc778",null).setNegativeButton("\ub2eb\uae30",null).create();updateDialog.setCanceledOnTouchOutside(false);DialogDismissListener dismissListener=new DialogDismissListener();dismissListener.activity=this;updateDialog.setOnDismissListener(dismissListener);updateDialog.show();}
		AlertDialog dialog=updateDialog;
		String phase=state.phase;AppRelease release=state.release;
		String title;
		switch(phase){case"available":title="\uc0c8 \ubc84\uc804 ".concat(release!=null?release.versionName:"");break;case"downloading":title="\uc5c5\ub370\uc774\ud2b8 \ub2e4\uc6b4\ub85c\ub4dc \uc911";break;case"downloaded":title="\uc5c5\ub370\uc774\ud2b8 \uc900\ube44 \uc644\ub8cc";break;case"verifying":title="\uc124\uce58 \ud30c\uc77c \ud655\uc778 \uc911";break;case"permission":title="\uc124\uce58 \ud5c8\uc6a9\uc774 \ud544\uc694\ud574\uc694";break;case"failed":title="\uc5c5\ub370\uc774\ud2b8\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694";break;case"current":title="\ucd5c\uc2e0 \ubc84\uc804\uc785\ub2c8\ub2e4";break;case"checking":title="\uc5c5\ub370\uc774\ud2b8 \ud655\uc778 \uc911";break;default:title="\uc5c5\ub370\uc774\ud2b8 \ud655\uc778";break;}
		dialog.setTitle(title);
		String message=state.message;
		if(message==null){
			switch(phase){
			case"downloading":message=state.progress!=null?state.progress.intValue()+"% \ub2e4\uc6b4\ub85c\ub4dc\ub428":"\ub2e4\uc6b4\ub85c\ub4dc\ub97c \uc2dc\uc791\ud558\uace0 \uc788\uc5b4\uc694.";break;
			// The size is shown in MiB with one decimal: 5242880 bytes divided by 1048576 gives
			// "5.0".
			case"available":message="\uc9c0\uae08 \uc5c5\ub370\uc774\ud2b8\ud558\uc2dc\uaca0\uc5b4\uc694? \u00b7 "+(release!=null?String.format("%.1f",release.bytes/1.048576E6):"")+" MB";break;
			case"permission":message="\uc124\uc815\uc744 \ud5c8\uc6a9\ud55c \ub4a4 \uc571\uc73c\ub85c \ub3cc\uc544\uc640 \uc124\uce58\ub97c \ub20c\ub7ec \uc8fc\uc138\uc694.";break;
			case"current":message="\ud604\uc7ac \ubc84\uc804 "+getPackageManager().getPackageInfo(getPackageName(),0).versionName;break;
			case"downloaded":message="\uc124\uce58\ub97c \ub204\ub974\uba74 Android \uc124\uce58 \ud655\uc778 \ud654\uba74\uc73c\ub85c \uc774\ub3d9\ud569\ub2c8\ub2e4.";break;
			default:message="\uc7a0\uc2dc\ub9cc \uae30\ub2e4\ub824 \uc8fc\uc138\uc694.";break;
			}
		}
		dialog.setMessage(message);
		// During the checking, downloading and verifying phases the positive button is hidden and
		// disabled, so no second action can start.
		boolean working=UpdateUtilsKt.setOf(new String[]{"checking","downloading","verifying"}).contains(phase);
		Button button=dialog.getButton(AlertDialog.BUTTON_POSITIVE);button.setVisibility(working?View.GONE:View.VISIBLE);
		String label;
		switch(phase){case"failed":case"idle":label="\ub2e4\uc2dc \ud655\uc778";break;case"available":label="\uc5c5\ub370\uc774\ud2b8";break;case"permission":case"downloaded":label="\uc124\uce58";break;default:label="\ud655\uc778";break;}
		button.setText(label);
		UpdateButtonClickListener clickListener=new UpdateButtonClickListener();clickListener.state=state;clickListener.activity=this;clickListener.button=button;clickListener.dialog=dialog;
		button.setOnClickListener(clickListener);button.setEnabled(!working);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

/**
 * Runs only for the current request while the activity is alive and resumed. When busy is true,
 * probing is deferred by setting statusPending. With nothing pending, it goes straight to
 * finishRefresh. Otherwise it submits one probe per pending host, in the order of servers, each
 * tagged with requestId so stale results can be told apart.
 */
public final void probeServers(int requestId) {
    if (requestId != requestCounter.get() || destroyed || !resumed) return;
    if (busy) {
        statusPending = true;
        summary.setText("\uc11c\ubc84 " + servers.size() + "\uac1c \u00b7 \uc5f0\uacb0 \uc0c1\ud0dc \ud655\uc778 \uc911");
        return;
    }
    statusPending = false;
    if (pendingProbes.isEmpty()) {
        finishRefresh(requestId);
        return;
    }
    ArrayList<VpnServer> targets = new ArrayList<>();
    for (VpnServer server : servers) {
        if (pendingProbes.contains(server.hostname)) targets.add(server);
    }
    for (VpnServer server : targets) {
        DelayedPost probe = new DelayedPost();
        probe.generation = requestId;
        probe.activity = this;
        probe.server = server;
        Future<?> future = probeExecutor.submit(probe);
        probeFutures.add(future);
    }
}

	// Rethrows checked exceptions without wrapping them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
