/*
 * Decides what happens when a piece of content arrives, whether it comes from a visit, an opened
 * notification, a demo code or an exit request. onReceiveContent records the item as lastContent
 * with a fresh timestamp and dispatches on its type to URL, view or custom handling. Each handler
 * posts an event and may raise a system notification. When the app is in the foreground, or the
 * content came from a notification, it then opens either a URL intent or the ContentView activity
 * through startContentActivityIfNeeded. Server requests go through the API singleton and hand
 * their results back on the main loop, and a persisted exit-content time schedules a follow-up
 * request after visits end.
 */
package com.briveto;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

public class ContentManager extends Manager {

    /**
     * Set by every constructor call, so getInstance returns null until a ContentManager has been
     * built, and after that returns the one built last.
     */
    private static ContentManager INSTANCE = null;

    public static ContentManager getInstance() {
        return INSTANCE;
    }

    private Context context;
    private EventBus events;

    private NotificationManager notificationManager;

    public ContentManager(Context context) {
        super();
        this.context = context;
        INSTANCE = this;
    }

    @Override
    void init(Context context, EventBus events, ScheduledExecutorService executor) {
        this.context = context;
        this.events = events;
    }

    @Override
    public void start() {
        // Clearing recent before the exit check means requestExitContentIfNecessary sees no recent
        // visit here, so an exit time that is already overdue always triggers a request at start.
        recent = null;
        lastShown = null;
        lastContent = null;

        requestExitContentIfNecessary();

        Log.i(this, "started");
    }

    @Override
    public void stop() {
        recent = null;
        lastShown = null;
        lastContent = null;

        // Besides forgetting in-memory state, this empties the view's page history; the persisted
        // content history is left alone.
        clearHistory();

        Log.i(this, "stopped");
    }

    public void showToastForContent(Content content) {
        // The toast setting defaults to on. A fixed tag with id 0 means each new toast replaces
        // the previous one instead of stacking.
        if (content != null && Settings.getBoolean("show_content_toast", true)) {
            Notification notification = content.getNotification(true);
            if (notification != null) {
                getNotificationManager().notify("com.briveto.content_toast", 0, notification);
            }
        }
    }

    // Content View

    protected ContentView contentView = null;

    /**
     * Built lazily on first use and then reused, so the loaded page and its history survive
     * between activity launches.
     */
    public ContentView getContentView() {
        if(contentView != null) {
            return contentView;
        }
        contentView = new ContentView(context);
        return contentView;
    }

    private void clearHistory() {
        // Skipped when no view has been created, so stopping never builds one. The clear goes
        // through MainLoop.run because a WebView must be touched on the main thread.
        if (contentView != null) {
            MainLoop.run(
                new SafeRunnable() {

                    @Override
                    public void safeRun() {
                        contentView.clearHistory();
                    }

                }
            );
        }
    }

    // Notification

    private NotificationManager getNotificationManager() {
        // The system service is looked up once and cached for every later notify or cancel.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    // Foreground/Background

    private boolean isBackground() {
        return Settings.isBackgroundMode();
    }

    // Content Events

    public static final String EVENT_IMPRESSION_VIEWED = "impression_viewed";
    public static final String EVENT_IMPRESSION_SAVED = "impression_saved";
    public static final String EVENT_IMPRESSION_SHARED = "impression_shared";
    public static final String EVENT_IMPRESSION_WALLET_REDEEMED = "wallet_redeemed";
    public static final String EVENT_IMPRESSION_TOUCHED = "impression_touched";
    public static final String EVENT_IMPRESSION_TAP_AREA = "tap_area_external";
    public static final String EVENT_IMPRESSION_TIMEOUT = "impression_timeout";
    public static final String EVENT_IMPRESSION_OFFER_REDEEMED = "offer_redeemed";
    public static final String EVENT_IMPRESSION_REJECTED = "impression_rejected";

    public static final String EVENT_NOTIFICATION_ABSENT = "notification_absent";
    public static final String EVENT_NOTIFICATION_DISABLE = "notification_disable";
    public static final String EVENT_NOTIFICATION_DISMISS = "notification_dismiss";
    public static final String EVENT_NOTIFICATION_OPEN = "notification_open";
    public static final String EVENT_NOTIFICATION_SENT = "notification_sent";
    public static final String EVENT_NOTIFICATION_SENT_BLOCKED = "notification_sent_blocked";
    public static final String EVENT_NOTIFICATION_SENT_NOSOUND = "notification_sent_nosound";
    public static final String EVENT_NOTIFICATION_TIMEOUT = "notification_timeout";
    public static final String EVENT_NOTIFICATON_REJECTED = "notification_rejected";

    /**
     * Queues the event through the API singleton; when sync is true it also calls flush(false)
     * right away, as the viewed and rejected events do, while notification events are only queued.
     */
    private void logEvent(String event, String identifier, boolean sync) {
        com.briveto.API.getInstance().logEvent(event, identifier);
        if (sync) {
            com.briveto.API.getInstance().flush(false);
        }

        Log.i(this, event);
    }

    // Content Activity

    private Content lastContent = null;
    private Content lastShown = null;

    public Content getLastContent() {
        return lastContent;
    }

    public Content getLastShown() {
        return lastShown;
    }

    /**
     * Hook that subclasses can override to veto opening a URL; the default logs the intent and
     * accepts it.
     */
    protected boolean shouldStartContentURLActivity(Content content, Intent intent) {
        Log.i(this, "shouldStartActivityContentURL: " + intent.getDataString());
        return true;
    }

    private void startContentURLActivity(Content content) {
        // Tries the primary URL first and then the fallback URL; if neither gives an intent, it
        // returns without logging any event.
        Intent intent = Util.intentForURL(context, content.getURL());

        if (intent == null) {
            intent = Util.intentForURL(context, content.getFallbackURL());
            if (intent == null) {
                return;
            }
        }

        if (shouldStartContentURLActivity(content, intent)) {
            // The viewed event is logged and flushed before the activity starts, so a failing
            // startActivity still counts the impression.
            logEvent(EVENT_IMPRESSION_VIEWED, content.getIdentifier(), true);
            Log.i(this, "startActivity:" + String.valueOf(intent));
            context.startActivity(intent);
        } else {
            logEvent(EVENT_IMPRESSION_REJECTED, content.getIdentifier(), true);
        }
    }

    protected boolean shouldStartContentViewActivity(Content content, Intent intent) {
        return true;
    }

    /**
     * NEW_TASK is required when starting an activity from a non-Activity context, and SINGLE_TOP
     * reuses an instance that is already on top instead of stacking a second one.
     */
    protected Intent intentForContentActivity(Context context) {
        Intent intent = new Intent(context, ContentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    protected Intent intentForContent(Content content) {
        Intent intent = intentForContentActivity(context);

        if (content != null) {
            intent.setData(content.getURL());
            // The content travels as a JSON string extra so the activity can rebuild it. Null
            // content gives a bare intent without data.
            intent.putExtra("com.briveto.EXTRA_CONTENT", content.toJSON().toString());
        }

        return intent;
    }

    private void startContentViewActivity(final Content content) {
        final Intent intent = intentForContent(content);

        // The veto hook only runs for real content; the null request from the public no-arg entry
        // always proceeds.
        if (content != null && !shouldStartContentViewActivity(content, intent)) {
            logEvent(EVENT_IMPRESSION_REJECTED, content.getIdentifier(), true);
            return;
        }

        // The activity is started only after the view reports status 0. Errors and cancellation
        // (-100) end silently, and if the view is already on screen only the viewed event is
        // logged.
        getContentView().loadContent(content, new Completion() {

            @Override
            public void completion(int status) {
                if (status == 0) {
                    if (!contentView.isShown()) {
                        Log.i(this, "startActivity:" + String.valueOf(intent));
                        context.startActivity(intent);
                    }

                    if (content != null) {
                        logEvent(EVENT_IMPRESSION_VIEWED, content.getIdentifier(), true);
                    }
                }
            }

        });
    }

    private void startContentViewActivity(final Content content, boolean fast) {
        // Routes the start through MainLoop.run; the boolean argument does not change what runs.
        MainLoop.run(
            new SafeRunnable() {

                @Override
                public void safeRun() {
                    startContentViewActivity(content);
                }

            }
        );
    }

    /**
     * Opens the view with null content, which ContentView resolves to the newest entry of its
     * persisted history, or to its empty page.
     */
    public void startContentViewActivity() {
        startContentViewActivity(null);
    }

    private void startContentActivityIfNeeded() {
        // Returns when there is nothing to show, and also when this content was already opened,
        // with equals deciding whether two items are the same.
        if (lastContent == null || lastContent == null) {
            return;
        }
        if (lastContent.equals(lastShown)) {
            return;
        }

        // Default timeout is 15 minutes. For example, content stamped on receipt and checked 16
        // minutes later exceeds it, so only a timeout event is queued: nothing opens and lastShown
        // stays unchanged.
        if (System.currentTimeMillis() - lastContent.getTimestamp() > Util.SECONDS(Settings.getLong("content_timeout", 15 * Util.SECS_PER_MINUTE))) {
            logEvent(EVENT_IMPRESSION_TIMEOUT, lastContent.getIdentifier(), false);
        } else {
            // last_activity_start is persisted, so an item stamped before the most recent launch
            // is dropped. This keeps older content that arrives late from replacing a newer
            // display.
            if (lastContent.getTimestamp() < Settings.getLong("last_activity_start", 0)) {
                Log.d(this, "content older than last display");
                return;
            }
            Settings.put("last_activity_start", System.currentTimeMillis());
            Settings.commit();

            // Marked as shown before launching, so a later onForeground or another delivery does
            // not open it a second time.
            lastShown = lastContent;

            // Only swirl and url types open anything; any other type opens nothing here, even
            // though it is already recorded as shown.
            switch (lastContent.getType()) {
                case "swirl":
                    startContentViewActivity(lastContent, true);
                    break;
                case "url":
                    startContentURLActivity(lastContent);
                    break;
            }
        }
    }

    /**
     * Base payload for the receive events, giving subscribers the manager as well as the content.
     */
    public class ContentEvent {

        public ContentManager manager;
        public Content content;

        public ContentEvent(Content content) {
            manager = ContentManager.this;
            this.content = content;
        }

    }

    protected boolean shouldNotifyForContent(Content content, Notification notification) {
        return true;
    }

    /**
     * Asynchronous form of the veto hook, so subclasses can decide later. It completes with status
     * 0 to notify and -1 to reject, passing the content back as the result.
     */
    protected void shouldNotifyForContent(Content content, Completion completion) {
        if (shouldNotifyForContent(content, content.getNotification())) {
            completion.complete(0, content);
        } else {
            completion.complete(-1, content);
        }
    }

    protected void notifyForContent(final Content content) {
        // Content that came from a tapped notification is never notified again. Background
        // notifications default to on and foreground ones to off: in the foreground with defaults
        // nothing happens, while in the background with the setting off a disable event is logged.
        if (!content.isFromNotification()) {
            // if [isBackground] then notify for Notifications:Background
            // else (Foreground) notify for Notifications:Foreground
            if ((Settings.getBoolean("notifications_background", true) && isBackground()) ||
                (Settings.getBoolean("notifications_foreground", false) && !isBackground())) {
                shouldNotifyForContent(content, new com.briveto.API.Completion() {

                    @Override
                    public void completion(int status, Object result) {
                        // The content is re-read from the result rather than captured, so an
                        // overriding hook may pass a different object on.
                        Content content = (Content)result;
                        if (status != 0) {
                            logEvent(EVENT_NOTIFICATON_REJECTED, content.getIdentifier(), false);
                        } else {
                            Notification notification = content.getNotification();
                            if (notification == null) {
                                logEvent(EVENT_NOTIFICATION_ABSENT, content.getIdentifier(), false);
                            } else {
                                // The timeout is checked again here because an overriding hook may
                                // complete long after the content arrived.
                                if ((System.currentTimeMillis() - content.getTimestamp()) > Util.SECONDS(Settings.getLong("content_timeout", 15 * Util.SECS_PER_MINUTE))) {
                                    logEvent(EVENT_NOTIFICATION_TIMEOUT, content.getIdentifier(), false);
                                } else {
                                    // The notification uses the content's tag with id 0, the same
                                    // key that onIntent cancels when the notification is opened.
                                    getNotificationManager().notify(content.getTag(), 0, notification);

                                    // The notification is posted in every case; only the logged
                                    // event differs, depending on whether notifications are
                                    // blocked or silent.
                                    if (Util.getNotificationsBlocked(context)) {
                                        logEvent(EVENT_NOTIFICATION_SENT_BLOCKED, content.getIdentifier(), false);
                                    } else if (Util.getNotificationsSilent(context)) {
                                        logEvent(EVENT_NOTIFICATION_SENT_NOSOUND, content.getIdentifier(), false);
                                    } else {
                                        logEvent(EVENT_NOTIFICATION_SENT, content.getIdentifier(), false);
                                    }
                                }
                            }
                        }
                    }

                });
            } else {
                if (isBackground()) {
                    logEvent(EVENT_NOTIFICATION_DISABLE, content.getIdentifier(), false);
                }
            }
        }
    }

    // Content URL

    public class ReceiveContentURLEvent extends ContentEvent {

        public ReceiveContentURLEvent(Content content) {
            super(content);
        }

    }

    protected void onReceiveContentURL(Content content) {
        // Subscribers hear about the content first, then a notification may be posted, and the
        // activity opens only for notification taps or in the foreground.
        events.post(new ReceiveContentURLEvent(content));

        notifyForContent(content);

        if (content.isFromNotification() || !isBackground()) {
            startContentActivityIfNeeded();
        }
    }

    // Content View

    public class ReceiveContentViewEvent extends ContentEvent {

        public ReceiveContentViewEvent(Content content) {
            super(content);
        }

    }

    protected void onReceiveContentView(Content content) {
        events.post(new ReceiveContentViewEvent(content));

        // Preloads into the view only while it is off screen, so a page the user is looking at is
        // not replaced; no completion is needed for a preload.
        if (!getContentView().isShown()) {
            getContentView().loadContent(content, null);
        }

        notifyForContent(content);

        if (content.isFromNotification() || !isBackground()) {
            startContentActivityIfNeeded();
        }
    }

    // Content Custom

    public class ReceiveContentCustomEvent extends ContentEvent {

        public Completion completion;

        public ReceiveContentCustomEvent(Content content, Completion completion) {
            super(content);
            this.completion = completion;
        }

    }

    protected void onReceiveContentCustom(Content content) {
        // Subscribers receive a Completion. Nothing is notified or opened until one of them calls
        // it with a Content, which then replaces lastContent and takes the normal notify and open
        // path.
        events.post(new ReceiveContentCustomEvent(content,
            new Completion() {

                @Override
                public void completion(int status, Object value) {
                    final Content content = (Content)value;
                    // The result is applied on the main handler because lastContent is read and
                    // written there by the other paths. Values that are not Content, including
                    // null, are ignored.
                    MainLoop.getHandler().post(
                        new SafeRunnable() {

                            @Override
                            protected void safeRun() {
                                if (content instanceof Content) {
                                    lastContent = content;
                                    if (lastContent != null) {
                                        // A fresh timestamp restarts the content timeout from the
                                        // moment the subscriber completed.
                                        lastContent.setTimestamp(System.currentTimeMillis());

                                        notifyForContent(lastContent);

                                        startContentActivityIfNeeded();
                                    }
                                }
                            }

                        }
                    );
                }

            }
        ));
    }

    // onReceiveContent
    public void onReceiveContent(Content content) {
        // Content must not be null, since it is used immediately. Its timestamp is overwritten
        // with the receive time, which every later timeout check measures from. Types other than
        // url, swirl and custom are recorded but otherwise ignored.
        lastContent = content;
        lastContent.setTimestamp(System.currentTimeMillis());

        switch (content.getType()) {
            case "url":
                onReceiveContentURL(content);
                break;
            case "swirl":
                onReceiveContentView(content);
                break;
            case "custom":
                onReceiveContentCustom(content);
                break;
        }
    }

    // Requests

    private Visit recent = null;

    private synchronized void setRecentVisit(Visit visit) {
        // Keeps the visit that best describes the latest context. A new visit wins if none is
        // stored, or if it is still ongoing (departure 0) and arrived later; otherwise it needs a
        // later departure. Example: recent departed at 100 and the new visit is ongoing with an
        // earlier arrival, so 0 > 100 fails and recent stays.
        if (recent == null || (visit.getDepartureTime() == 0 && visit.getArrivalTime() > recent.getArrivalTime())) {
            recent = visit;
        } else {
            if (visit.getDepartureTime() > recent.getDepartureTime()) {
                recent = visit;
            }
        }
    }

    public void requestContentPreview(String demoCode, final SafeRunnable completion) {
        Uri.Builder params = new Uri.Builder();
        params.appendQueryParameter("demo_code", demoCode);

        // Requests content for a demo code and expects it under the content key. The completion
        // runs after every response, whatever the status, and may run before the posted content
        // has been handled.
        com.briveto.API.getInstance().content(params,
            new com.briveto.API.Completion() {

                @Override
                public void completion(int status, final JSONObject json) {
                    if (status == 0) {
                        if (json != null && json.optJSONObject("content") != null) {
                            MainLoop.getHandler().post(
                                new SafeRunnable() {

                                    @Override
                                    public void safeRun() {
                                        final Content content = new Content(context, json.optJSONObject("content"), null, false);
                                        onReceiveContent(content);
                                    }

                                }
                            );
                        }
                    }
                    if(completion != null) {
                        completion.safeRun();
                    }
                }

            }
        );
    }

    private void requestContentForVisit(final Visit visit) {
        Log.d(this, "requestContentForVisit: " + visit);

        // A visit without a parent is dropped before it is recorded as recent, so it cannot delay
        // exit content.
        if (visit.getParent() == null) {
            Log.d(this, "visit.getParent() == null");
            return;
        }

        setRecentVisit(visit);

        // Sends the location, the parent's elapsed time, the dwell time and the arrival time. Here
        // the whole response becomes the Content, tied to this visit.
        com.briveto.API.getInstance().content(visit.getLocation(), visit.getParent().getElapsedTime(), visit.getDwellTime(), visit.getArrivalTime(),
            new com.briveto.API.Completion() {

                @Override
                public void completion(int status, final JSONObject json) {
                    if (status == 0) {
                        if (json != null) {
                            MainLoop.getHandler().post(
                                new SafeRunnable() {

                                    @Override
                                    public void safeRun() {
                                        final Content content = new Content(context, json, visit, false);
                                        onReceiveContent(content);
                                    }

                                }
                            );
                        }
                    }
                }

            }
        );
    }

    // Exit Content
    private static final String EXIT_CONTENT_TIME = "exit_content_time";

    private void scheduleExitContent(long delay) {
        // The stored time only ever moves earlier. With now+20min stored, a 30-minute request
        // leaves it alone and a 10-minute one replaces it. With nothing stored the read gives
        // MAX_VALUE, so any positive delay is saved. A delay of zero or less clears it.
        if (delay > 0) {
            if (System.currentTimeMillis() + delay < Settings.getLong(EXIT_CONTENT_TIME, Long.MAX_VALUE)) {
                Settings.putLong(EXIT_CONTENT_TIME, System.currentTimeMillis() + delay);
                Settings.commit();
                Log.d(this, "exit-content: request in %d seconds", delay);
            }
        } else {
            Settings.remove(EXIT_CONTENT_TIME);
            Settings.commit();
        }
    }

    private void requestExitContentIfNecessary() {
        // A missing key reads as MAX_VALUE and never fires. A due request is postponed while the
        // recent visit departed less than 15 minutes ago, and the key is kept so a later location
        // change retries.
        if (System.currentTimeMillis() > Settings.getLong(EXIT_CONTENT_TIME, Long.MAX_VALUE)) {
            if (recent != null && recent.getIntervalSinceDeparture() <= Util.MINUTES(15)) {
                Log.d(this, "exit-content: have recent beacon context or exited too recently");
            } else {
                // The key is removed before the request is sent, so another trigger arriving
                // meanwhile finds nothing due and does not request again.
                Settings.remove(EXIT_CONTENT_TIME);
                Settings.commit();

                Log.d(this, "requestExitContentIfNecessary");

                com.briveto.API.getInstance().content(new Uri.Builder(),
                    new com.briveto.API.Completion() {

                        @Override
                        public void completion(int status, final JSONObject json) {
                            if (status == 0) {
                                if (json != null && json.optJSONObject("content") != null) {
                                    MainLoop.getHandler().post(
                                        new SafeRunnable() {

                                            @Override
                                            public void safeRun() {
                                                final Content content = new Content(context, json.optJSONObject("content"), null, false);
                                                onReceiveContent(content);
                                            }

                                        }
                                    );
                                }
                            }

                            // The server's request_control.request_delay re-arms the timer; a
                            // failed response or a missing field passes 0, which clears it until a
                            // visit sets it again.
                            JSONObject requestControl = json != null ? json.optJSONObject("request_control") : null;
                            scheduleExitContent(requestControl != null ? requestControl.optLong("request_delay", 0) : 0);
                        }

                    }
                );
            }
        }
    }

    // Subscribers

    @EventBus.Subscribe
    public void onForeground(Swirl.ForegroundEvent event) {
        // Coming to the foreground retries opening the last received content, which background
        // delivery left unopened.
        startContentActivityIfNeeded();
    }

    @EventBus.Subscribe
    public void onLocationChange(Device.LocationChangedEvent event) {
        requestExitContentIfNecessary();
    }

    @EventBus.Subscribe
    public void onIntent(Intent intent) {
        if (intent != null) {
            try {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("com.briveto.ACTION_OPEN_NOTIFICATION")) {
                        // The content is rebuilt from the intent with the notification flag set,
                        // so it opens even in the background and is not notified again.
                        final Content content = new Content(context, intent, true);

                        // The posted notification is removed using the same tag and id 0 that
                        // notifyForContent used.
                        getNotificationManager().cancel(content.getTag(), 0);

                        logEvent(EVENT_NOTIFICATION_OPEN, intent.getExtras().getString("com.briveto.EXTRA_IMPRESSION"), false);

                        // Handled on the main handler like other deliveries. Any throw in this
                        // block, such as an intent without extras, is caught and logged.
                        MainLoop.getHandler().post(
                            new SafeRunnable() {

                                @Override
                                public void safeRun() {
                                    onReceiveContent(content);
                                }
                            }
                        );
                    } else if (action.equals("com.briveto.ACTION_DISMISS_NOTIFICATION")) {
                        logEvent(EVENT_NOTIFICATION_DISMISS, intent.getExtras().getString("com.briveto.EXTRA_IMPRESSION"), false);
                    }
                }
            } catch (Throwable t) {
                Log.e(this, Log.getStackTraceString(t));
            }
        }
    }

    @EventBus.Subscribe
    public void onBeginVisit(VisitManager.BeginVisitEvent event) {
        Log.d(this, "onBeginVisit:" + event.visit);
        requestContentForVisit(event.visit);
    }

    @EventBus.Subscribe
    public void onDwellVisit(VisitManager.DwellVisitEvent event) {
        requestContentForVisit(event.visit);
    }

    @EventBus.Subscribe
    public void onEndVisit(VisitManager.EndVisitEvent event) {
        Log.d(this, "onEndVisit:" + event.visit);
        // A visit ending at a location whose getPlacement() is null arms exit content 30 minutes
        // later, unless an earlier time is already stored.
        if (event.visit.getLocation().getPlacement() == null) {
            scheduleExitContent(Util.MINUTES(30));
        }
    }

}
