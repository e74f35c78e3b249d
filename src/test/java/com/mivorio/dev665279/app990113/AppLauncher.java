package com.mivorio.dev665279.app990113;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.net.Socket;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in its host, Robolectric, from the manifest's launcher as Android does, and prints
 * what the screen shows; with -Dsection=NAME (a class name such as Radio259140, or a title) it
 * opens that section from the launcher and prints it too.
 * Run: mvn -q test -Dtest=AppLauncher [-Dsection=NAME]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        bindServices();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        return start(main.setClassName(app, launcher.activityInfo.name)).get();
    }

    private static final Map<String, Service> services = new HashMap<>();
    // Robolectric records a bind as a start; these intents only bind.
    private static final List<Intent> bindIntents = new ArrayList<>();
    /** Every service intent pump() handed to its service since bindServices(). */
    static final List<Intent> handled = new ArrayList<>();

    /** The app's one instance of a service, created on first use as Android does. */
    static <T extends Service> T service(Class<T> type) {
        if (!services.containsKey(type.getName())) {
            services.put(type.getName(), Robolectric.buildService(type).create().get());
        }
        return type.cast(services.get(type.getName()));
    }

    /** Starts the app's services afresh and hands the screens the binders of those they bind, as Android does. */
    static void bindServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: no receivers that screens of an earlier run left registered
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        // The host is a phone with its storage mounted, whose media player plays whatever source it is given.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        AudioCacheService.registerCache("audio_cache.dat", null);
        services.clear();
        bindIntents.clear();
        handled.clear();
        for (String action : new String[] {"START", "PLAY"}) {
            Intent intent = new Intent("com.mivorio.dev665279.app990113.audio.action." + action, null, app, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app990113.extra.PLAYER_TYPE", 3);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(AudioService.class).onBind(intent));
            bindIntents.add(intent);
        }
        bindIntents.remove(1); // the screens start PLAY too
        Intent cache = new Intent(app, AudioCacheService.class);
        bindIntents.add(cache);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(AudioCacheService.class).onBind(cache));
    }

    /** Runs the main looper and hands each service intent the app started to its service; returns them. */
    static List<Intent> pump() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> started = new ArrayList<>();
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return started;
            }
            if (bindIntents.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            started.add(intent);
            handled.add(intent);
            deliver(intent, started.size());
        }
    }

    /** Hands a started service intent to its service; an IntentService handles it at once. */
    static void deliver(Intent intent, int startId) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
        } else {
            service(type).onStartCommand(intent, 0, startId);
        }
    }

    static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        pump();
        return screen;
    }

    /** Taps the launcher's row for a section; returns the intent that the tap started. */
    static Intent open(Activity launcher, int position) throws Exception {
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(position);
        pump();
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** A row of the screen's station list, laid out on a phone-sized screen. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks its menu entry of the group; returns the services it started, null if not offered. */
    static List<Intent> pick(Activity screen, int position, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return pump();
            }
        }
        return null;
    }

    /** The station stand-in of stubs/station on port 8000, for a test class: @ClassRule. */
    static ExternalResource station() {
        return new ExternalResource() {
            private Process station;

            @Override
            protected void before() throws Exception {
                station = new ProcessBuilder("java", "stubs/station/Station.java", "8000").redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                for (int i = 0; i < 200; i++) {
                    try (Socket socket = new Socket("127.0.0.1", 8000)) {
                        return;
                    } catch (IOException e) {
                        Thread.sleep(50);
                    }
                }
            }

            @Override
            protected void after() {
                station.destroy();
                try {
                    station.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
    }

    static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder("[" + activity.getTitle() + "]\n");
        appendText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void appendText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof RecyclerView) {
            // A phone scrolls the list: lay out every row
            view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getTop() + view.getMeasuredHeight());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            text.append("(web page ").append(url).append(")\n");
            // Robolectric's WebView draws nothing: the bundled page's text stands for it
            if (url != null && url.startsWith("file:///android_asset/")) {
                try (InputStream page = view.getContext().getAssets().open(url.substring(22))) {
                    text.append(Playlist.readText(page).replaceAll("(?s)<head>.*</head>|<[^>]*>", "").replaceAll("\n\\s*\n", "\n"));
                } catch (IOException e) {
                    text.append(e).append('\n');
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void run() throws Exception {
        Activity launcher = launch();
        System.out.println(screenText(launcher));
        String section = System.getProperty("section", "");
        if (section.isEmpty()) {
            return;
        }
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].endsWith("." + section) || section.equalsIgnoreCase(ActivityIds.getName(launcher, i))) {
                Intent started = open(launcher, i);
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(launcher.getPackageName())) {
                    System.out.println(screenText(start(started).get()));
                } else {
                    System.out.println("Started outside the app: " + started + " " + started.getExtras());
                }
                return;
            }
        }
        throw new IllegalArgumentException("No section named " + section + "; the sections are " + Arrays.toString(classes));
    }
}
