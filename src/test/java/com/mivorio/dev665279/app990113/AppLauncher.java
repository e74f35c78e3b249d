package com.mivorio.dev665279.app990113;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
        // The host's media player plays whatever source it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        bindServices();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        return start(main.setClassName(app, launcher.activityInfo.name)).get();
    }

    private static final Map<String, Service> services = new HashMap<>();
    // Robolectric records a bind as a start; these intents only bind.
    private static final List<Intent> bindIntents = new ArrayList<>();

    /** The app's one instance of a service, created on first use as Android does. */
    static <T extends Service> T service(Class<T> type) {
        if (!services.containsKey(type.getName())) {
            services.put(type.getName(), Robolectric.buildService(type).create().get());
        }
        return type.cast(services.get(type.getName()));
    }

    /** Hands the screens the binders of the services they bind, as Android does. */
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        services.clear();
        bindIntents.clear();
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
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                service(type).onStartCommand(intent, 0, started.size());
            }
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

    static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder("[" + activity.getTitle() + "]\n");
        appendText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void appendText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof WebView) {
            text.append("(web page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append(")\n");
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
        throw new IllegalArgumentException("No section named " + section);
    }
}
