/*
 * Static helpers for the Main activity and the video player: saving searched URLs to the recent
 * list held by App.helper, wiring the drawer that shows that list, picking media, formatting
 * times, and running a foreground service that watches MediaStore images and posts a notification
 * that reopens Main. Shared static fields link the steps. setupMenuItems fills notificationManager
 * and qrMenuItem, and until it runs, or the service creates the manager itself,
 * startScreenshotService and updateQrItemVisibility do nothing.
 */
package raltalix.reversify;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import raltalix.core.App;
import raltalix.core.BuildInfo;
import raltalix.core.MediaUtils;
import raltalix.core.RecentAdapter;
import raltalix.core.RemixDrawerLayout;
import raltalix.core.ScreenshotCancel;
import raltalix.core.ScreenshotObserver;
import raltalix.core.VideoFrameExtractor;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ShibaUtils {
    /**
     * Picker labels; position 0 selects images and position 1 videos in showMediaPicker. The array
     * also serves as the lock for drawer row clicks.
     */
    private static final String[] mediaTypes = new String[]{"Image", "Video"};
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm aa", Locale.US);
    public static NotificationManager notificationManager;
    /**
     * Set once the channel exists, so it is created at most once per process.
     */
    private static boolean notificationChannelCreated = false;
    private static MenuItem qrMenuItem;

    /**
     * Accepts either a Main, using its current searchQuery, or the URL string itself; any other
     * object returns without saving. When the URL's extension maps to an image MIME type the entry
     * is saved at once; otherwise a HEAD request runs first, and the save follows when that
     * request ends, whether or not it succeeded.
     */
    static void addToRecent(final Object obj) {
        String q = null;
        if (obj instanceof Main) {
            q = ((Main) obj).searchQuery;
        } else if (obj instanceof String) {
            q = (String) obj;
        } else return;
        String url = q;
        // Under the MediaUtils.strings lock, removes the old entry and reinserts it stamped with
        // the current time. In legacy mode the old entry is the item remembered by a drawer click;
        // otherwise it is an entry built from the same URL. onToggled(false) then refreshes the
        // list and closes the drawer.
        final View.OnClickListener saveListener = v -> {
            synchronized (MediaUtils.strings) {
                final RecentAdapter.RecentItem recentItem = new RecentAdapter.RecentItem(url, 0L);
                App.helper.delete((App.legacyMode && App.helper.item != null) ? App.helper.item : recentItem);
                recentItem.withTimestamp(System.currentTimeMillis());
                App.helper.insert(recentItem);
                App.helper.listener.onToggled(false);
            }
        };
        final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        final String mime = MediaUtils.mimeTypeMap.getMimeTypeFromExtension(extension);
        if (mime == null || !mime.startsWith("image")) {
            new ContentTypeChecker(q, saveListener).execute();
        } else {
            saveListener.onClick(null);
        }
    }

    /**
     * Reads the data_uri extra that openVideoPlayer sets. A Uri is used as is and any CharSequence
     * is parsed into one. Missing or empty extras, or a value of any other type, yield null, and
     * Videzine then finishes.
     */
    @Nullable
    static VideoFrameExtractor getIntentSource(@NonNull final Activity a) {
        final Bundle extras = a.getIntent().getExtras();
        if (extras == null || extras.isEmpty()) return null;
        final Object data = extras.get("data_uri");
        final ContentResolver contentResolver = a.getContentResolver();
        VideoFrameExtractor source = null;
        if (data instanceof Uri) {
            source = new VideoFrameExtractor(contentResolver, (Uri) data);
        } else if (data instanceof CharSequence) {
            source = new VideoFrameExtractor(contentResolver, Uri.parse(String.valueOf(data)));
        }
        return source;
    }

    /**
     * Picks a phrase from the elapsed milliseconds, each branch catching what earlier ones did
     * not: under a minute, one to two minutes, whole minutes below 50, an hour below 90 minutes, a
     * clock time below 24 hours, yesterday below 48, whole days below 7, whole weeks up to 24.5
     * days, then a date. For example, 180000 / 60000 gives Searched 3 minutes ago, and twenty days
     * gives 1728000000 / 604800000 = 2 weeks. A future timestamp makes time negative and lands in
     * the first branch.
     */
    @NonNull
    public static String getSearchedTimeAgo(final long timestamp) {
        final long now = System.currentTimeMillis();
        final long time = now - timestamp;
        if (time < 60000) {
            return "Searched few seconds ago";
        } else if (time < 120000) {
            return "Searched a minute ago";
        } else if (time < 3000000) {
            return "Searched " + time / 60000 + " minutes ago";
        } else if (time < 5400000) {
            return "Searched an hour ago";
        } else if (time < 86400000) {
            return "Searched at " + timeFormat.format(new Date(timestamp));
        } else if (time < 172800000) {
            return "Searched yesterday";
        } else if (time < 604800000) {
            return "Searched " + time / 86400000 + " days ago";
        } else if (time < 1209600000) {
            return "Searched " + time / 604800000 + " week ago";
        } else if (time < 2116800000) {
            return "Searched " + time / 604800000 + " weeks ago";
        }
        return "Searched on " + dateFormat.format(new Date(timestamp));
    }

    /**
     * The openable installed by setupDrawer closes the drawer when it finds it open, so this check
     * also closes it.
     */
    static boolean isDrawerOpen() {
        return App.helper.openable.isOpen();
    }

    /**
     * Does nothing unless v is a RemixDrawerLayout. It installs App.helper.openable and
     * App.helper.listener, which addToRecent and isDrawerOpen rely on.
     */
    static void setupDrawer(final View v, final Main m) {
        if (v instanceof RemixDrawerLayout) {
            final RemixDrawerLayout drawer = (RemixDrawerLayout) v;
            final NavigationView navigationView = v.findViewById(R.id.menu_nav);
            final RecyclerView recentList = v.findViewById(R.id.recent_list);
            final RecentAdapter recentAdapter = new RecentAdapter(App.helper.getEntries(), view -> {
                final Object tag = view.getTag();
                if (tag instanceof RecentAdapter.RecentItem) {
                    final RecentAdapter.RecentItem item = (RecentAdapter.RecentItem) tag;
                    // In legacy mode the clicked item is only remembered, and addToRecent's
                    // listener deletes it before reinserting. Otherwise it is deleted here and
                    // then searched again.
                    synchronized (mediaTypes) {
                        if (App.legacyMode) App.helper.item = item;
                        else App.helper.delete(item);
                        m.search(item.url);
                    }
                }
            });

            // Checks the navigation view when the layout has one, otherwise the end-side drawer.
            // It closes the end-side drawer whenever it was open and returns the state seen before
            // closing.
            App.helper.openable = () -> {
                final boolean state;
                if (navigationView == null) {
                    state = drawer.isDrawerOpen(Gravity.END);
                } else {
                    state = drawer.isDrawerOpen(navigationView);
                }
                if (state) drawer.closeDrawer(Gravity.END);
                return state;
            };
            App.helper.listener = (toggled) -> {
                recentAdapter.setItems(App.helper.getEntries());
                recentAdapter.notifyDataSetChanged();
                // isOpen() also closes the drawer when it is open
                if (!toggled) App.helper.openable.isOpen();
            };
            recentList.setAdapter(recentAdapter);
            final RecentAdapter.SwipeCallback swipeCallback = new RecentAdapter.SwipeCallback(recentAdapter);
            new ItemTouchHelper(swipeCallback).attachToRecyclerView(recentList);
        }
    }

    static void showMediaPicker(@NonNull final Activity m) {
        final ListAdapter adapter = new ArrayAdapter<>(m, android.R.layout.simple_list_item_1, android.R.id.text1, ShibaUtils.mediaTypes);
        new AlertDialog.Builder(m).setTitle("Select a method").setCancelable(true).setNegativeButton(MediaUtils.strings[9], (d, i) -> d.dismiss()).setAdapter(adapter, (d, which) -> {
            try {
                m.startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        .setType(which == 0 ? "image/*" : "video/*"), "Select " + (which == 0 ? "an Image" : "a Video")), which == 0 ? 100 : 101);
            } catch (final ActivityNotFoundException e) {
                Toast.makeText(m, "Error opening image selector.\nLooks like a gallery or file manager app is not installed on your device.", Toast.LENGTH_SHORT).show();
            }

        }).show();
    }

    /**
     * Shows the QR item only for non-blank text; before setupMenuItems there is no item and
     * nothing happens.
     */
    static void updateQrItemVisibility(final String textFieldText) {
        if (qrMenuItem != null) qrMenuItem.setVisible(!MediaUtils.isBlank(textFieldText));
    }

    /**
     * Returns silently without a notificationManager. On Android O and later the ReversifyScr
     * channel must exist before the service posts to it, so it is created here first. The intent
     * kept in Main.screenshotServiceIntent is reused on later starts.
     */
    private static void startScreenshotService() {
        if (notificationManager == null) return;
        final Activity a = MediaUtils.activityProvider.get();
        if (!notificationChannelCreated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("ReversifyScr", "Reversify Screenhsot", NotificationManager.IMPORTANCE_DEFAULT));
            notificationChannelCreated = true;
        }
        if (Main.screenshotServiceIntent == null)
            Main.screenshotServiceIntent = new Intent(a, ScreenshotServer.class);
        a.startService(Main.screenshotServiceIntent);
        Toast.makeText(a, "Screenshot feature is in beta\nThere might be some problems with this feature.", Toast.LENGTH_SHORT).show();
    }

    /**
     * One listener serves both items by comparing identity. The screenshot item is always visible,
     * while the QR item starts hidden until updateQrItemVisibility sees text. The QR scanner gets
     * Main's current query as the url extra, or null from any other activity.
     */
    static void setupMenuItems(@NonNull final Menu m) {
        final Activity a = MediaUtils.activityProvider.get();
        if (notificationManager == null)
            notificationManager = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        final MenuItem screenshotItem = m.findItem(R.id.screen_listener_item);
        qrMenuItem = m.findItem(R.id.qr_scan_item);
        screenshotItem.setVisible(true);
        qrMenuItem.setVisible(false);
        final MenuItem.OnMenuItemClickListener menuItemClickListener = i -> {
            if (i == screenshotItem) startScreenshotService();
            else if (i == qrMenuItem)
                a.startActivity(new Intent(a, QRScan.class).putExtra("url", a instanceof Main ? ((Main) a).searchQuery : null));
            return true;
        };
        screenshotItem.setOnMenuItemClickListener(menuItemClickListener);
        qrMenuItem.setOnMenuItemClickListener(menuItemClickListener);
    }

    /**
     * Request code 499 marks this result; Videzine answers with RESULT_OK and the saved frame's
     * path under ark, or with RESULT_CANCELED.
     */
    static void openVideoPlayer(@NonNull final Activity a, final Uri data) {
        a.startActivityForResult(new Intent(a, Videzine.class).putExtra("data_uri", data), 499);
    }

    /**
     * Pads minutes and seconds to two digits and adds unpadded hours only when nonzero. For
     * example, 65000 gives 01:05 and 3725000 gives 1:02:05.
     */
    @NonNull
    public static String formatDuration(final long millis) {
        long seconds = millis / 1000 % 60;
        long minutes = (millis / 1000 / 60) % 60;
        long hours = (millis / 1000 / 3600);
        String sText = Long.toString(seconds);
        String mText = Long.toString(minutes);
        String hText = Long.toString(hours);
        sText = sText.length() <= 1 ? ("0" + seconds) : sText;
        mText = mText.length() <= 1 ? ("0" + minutes) : mText;
        final String duration = mText + ":" + sText;
        return hours > 0 ? (hText + ":" + duration) : duration;
    }

    public static void ignoreResult(final Object t) {
    }

    static void ignoreValue(final Object t) {
    }

    public static void ignoreUri(final Object t) {
    }

    static void doNothing() {
    }

    /**
     * Foreground service that registers a ScreenshotObserver on the image collections and posts a
     * notification for each path passed to onScreenshotDetected.
     */
    public static class ScreenshotServer extends Service {
        private Context context;

        private ScreenshotObserver observer;

        private HandlerThread handlerThread;

        /**
         * Binding yields a plain Binder with no interface; startScreenshotService uses
         * startService instead.
         */
        @Override
        @Nullable
        public IBinder onBind(final Intent intent) {
            return new Binder();
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // Observer callbacks run on this thread's looper instead of the main thread; onDestroy
            // quits it.
            handlerThread = new HandlerThread("content_observer");
            handlerThread.start();
            final RemoteViews smallContentView = new RemoteViews(getPackageName(), R.layout.notification_small);
            final RemoteViews bigContentView = new RemoteViews(getPackageName(), R.layout.notification_big);
            // Falls back from the application context to the base context, then to the current
            // activity.
            context = getApplicationContext();
            if (context == null) context = getBaseContext();
            if (context == null) context = MediaUtils.activityProvider.get();
            // A service the system restarts in a new process has no menu that fetched the manager.
            if (notificationManager == null)
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final ContentResolver contentResolver = getContentResolver();
            observer = new ScreenshotObserver(context, new Handler(handlerThread.getLooper())) {
                @Override
                public void onScreenshotDetected(final String path) {
                    // A tap opens Main in a new task, with the image's file Uri as EXTRA_STREAM.
                    // Request code 0 with FLAG_UPDATE_CURRENT makes the pending intent carry the
                    // newest path.
                    final Intent shareIntent = new Intent(context, Main.class).setAction(MediaUtils.strings[5]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                    final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "ReversifyScr");
                    notificationBuilder.setSmallIcon(R.drawable.ic_stat_status);
                    notificationBuilder.setCategory(NotificationCompat.CATEGORY_STATUS);
                    notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    notificationBuilder.setOngoing(false);
                    notificationBuilder.setAutoCancel(true);
                    notificationBuilder.setColorized(false);
                    final Notification notification = notificationBuilder.build();
                    final Uri screenshotUri = Uri.parse(path);
                    notification.contentView = smallContentView;
                    smallContentView.setImageViewUri(R.id.icon, screenshotUri);
                    if (BuildInfo.SDK_VERSION >= Build.VERSION_CODES.JELLY_BEAN) {
                        notification.bigContentView = bigContentView;
                        bigContentView.setImageViewUri(R.id.icon, screenshotUri);
                    }
                    // The fixed id 13 makes a newer screenshot replace the previous notification
                    // instead of stacking.
                    notificationManager.notify(13, notification);
                }
            };
            // The true flag also delivers changes to descendant URIs.
            contentResolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, observer);
            contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        }

        @Override
        public void onDestroy() {
            getContentResolver().unregisterContentObserver(observer);
            handlerThread.quit();
        }

        /**
         * Runs on each start request and posts the same foreground notification under id 262, so
         * repeated starts replace it. A tap sends a one-shot broadcast to ScreenshotCancel.
         * START_STICKY lets the system recreate the service after killing it.
         */
        @Override
        public int onStartCommand(final Intent intent, final int flags, final int startId) {
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "ReversifyScr");
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_status);
            notificationBuilder.setContentText("Click here to stop listening for screenshots");
            notificationBuilder.setContentTitle("Reversify Screenshot Listener");
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            notificationBuilder.setContentIntent(PendingIntent.getBroadcast(this, 262, new Intent(this, ScreenshotCancel.class), PendingIntent.FLAG_ONE_SHOT));
            notificationBuilder.setOngoing(true);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setShowWhen(false);
            notificationBuilder.setColor(0xff0097a7);
            notificationBuilder.setColorized(true);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            startForeground(262, notificationBuilder.build());
            return START_STICKY;
        }

        /**
         * When the task is swiped away, schedules this service to start again one second later on
         * the non-waking elapsed-realtime clock. Nothing is scheduled while Main.alarmManager is
         * null.
         */
        @Override
        public void onTaskRemoved(final Intent rootIntent) {
            final Activity a = MediaUtils.activityProvider.get();
            final Intent restart = new Intent(a, ScreenshotServer.class);
            restart.setPackage(getPackageName());
            final PendingIntent pending = PendingIntent.getService(a, 262, restart, PendingIntent.FLAG_ONE_SHOT);

            final AlarmManager alarmManager = Main.alarmManager;
            if (alarmManager != null)
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pending);
        }

    }

    /**
     * Sends a HEAD request to the constructor's URL and yields the Content-Type only for a 200
     * response; other codes and any exception give null. onPostExecute then runs the listener on
     * the main thread.
     */
    private static class ContentTypeChecker extends AsyncTask<String, Void, String> {
        private final String url;
        private final View.OnClickListener clickListener;

        public ContentTypeChecker(final String url, final View.OnClickListener clickListener) {
            this.url = url;
            this.clickListener = clickListener;
        }

        @Override
        protected String doInBackground(final String... strings) {
            String contentType = null;
            try {
                final HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestMethod("HEAD");
                urlConnection.connect();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    contentType = urlConnection.getContentType();
            } catch (final Exception ignored) {
            }
            return contentType;
        }

        @Override
        protected void onPostExecute(final String s) {
            if (clickListener != null) clickListener.onClick(null);
        }
    }
}
