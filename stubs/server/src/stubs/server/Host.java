/*
 * Part of the start runner and the start tests: does the Android system's part under Robolectric.
 * It launches the manifest's launcher activity as the home screen does, brings up each activity
 * the app starts, runs the main looper in step with real time while the app's own threads do the
 * network work, and reads what is on screen (texts, a PNG). Its runner starts each test as a new
 * process.
 */
package stubs.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

public final class Host {
    private Host() { }

    /**
     * Runs each test as a new process of the app: App and WorkManager forget the last test's start
     * before the Application is created, and the manifest's content providers (WorkManager's
     * initializer, the FileProvider) are installed before Application.onCreate, as Android does.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            ClassLoader loader = sandbox.getRobolectricClassLoader();
            forgetApp(loader);
            Class<?> workManager = loader.loadClass("androidx.work.impl.WorkManagerImpl");
            workManager.getMethod("setDelegate", workManager).invoke(null, (Object) null);
            installContentProviders(sandbox, true);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }

        @Override
        protected void finallyAfterTest(FrameworkMethod method) {
            super.finallyAfterTest(method);
            installContentProviders(getSandbox(method), false); // the sandbox's other tests keep Robolectric's default
        }

        private static void installContentProviders(Sandbox sandbox, boolean install) {
            try {
                Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
                environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, install);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

    }

    private static void set(Class<?> type, Object instance, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(instance, value);
    }

    /** The process-wide App (and its properties check) as a new process has it: not started yet. */
    private static void forgetApp(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> app = loader.loadClass("com.altero.pugpigbolt.App");
        Object instance = app.getEnumConstants()[0];
        set(app, instance, "applicationContext", null);
        set(app, instance, "runAsyncComplete", new CountDownLatch(1));
        set(loader.loadClass("com.altero.pugpigbolt.domain.UpgradeCheck"), null, "isChecking", false);
        // The last start's receivers (its App's Auth, feeds) leave with its broadcast manager.
        set(loader.loadClass("androidx.localbroadcastmanager.content.LocalBroadcastManager"), null, "mInstance", null);
    }

    /** Ends the app's process and starts it again: the Application is created anew (same files and settings). */
    public static void restart() throws ReflectiveOperationException {
        // Unlike a real process restart, the same Application object and all other static state
        // remain; only the fields forgetApp resets start anew.
        forgetApp(Host.class.getClassLoader());
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Runs the main looper, its clock in step with real time, until done holds; false on timeout. */
    public static boolean runUntil(BooleanSupplier done, Duration timeout) throws InterruptedException {
        long end = System.nanoTime() + timeout.toNanos();
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return true;
    }

    /**
     * Launches the manifest's MAIN/LAUNCHER activity as the home screen does, then brings up each
     * activity that the app starts, in turn, until one of the given type is up (or null after the
     * timeout).
     */
    public static <T extends Activity> T launch(Class<T> until, Duration timeout) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        online(app);
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> current = Robolectric.buildActivity(activityClass(main), main).setup();
        long end = System.nanoTime() + timeout.toNanos();
        while (!until.isInstance(current.get())) {
            Intent[] next = new Intent[1];
            boolean started = runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
                    Duration.ofNanos(Math.max(0, end - System.nanoTime())));
            if (!started) return null;
            ActivityController<? extends Activity> previous = current;
            current = Robolectric.buildActivity(activityClass(next[0]), next[0]).setup();
            // Android pauses the previous activity before the new one resumes; here it is paused
            // only after the new one is fully set up.
            previous.pause().stop();
            if (previous.get().isFinishing()) previous.destroy();
        }
        return until.cast(current.get());
    }

    /** The device is on a network with internet access (Robolectric's default network has none). */
    public static void online(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    /** Runs the main looper until the activity shows all the texts (30 s at most); fails with what it shows. */
    public static void assertShows(Activity activity, List<String> texts) throws InterruptedException {
        if (!runUntil(() -> texts(activity).containsAll(texts), Duration.ofSeconds(30))) {
            throw new AssertionError("Expected " + texts + " on screen, shows " + texts(activity));
        }
    }

    /** The visible view showing the given text, or null. */
    public static View viewWithText(Activity activity, String text) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), new ArrayList<>(), views);
        for (View view : views) if (text.contentEquals(((TextView) view).getText())) return view;
        return null;
    }

    /** The texts a reader sees: visible text views, and the address of each web view. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts, new ArrayList<>());
        return texts;
    }

    private static void collect(View view, List<String> texts, List<View> textViews) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
            textViews.add(view);
        } else if (view instanceof WebView) {
            texts.add("[web page " + ((WebView) view).getUrl() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts, textViews);
        }
    }

    /** Draws the activity's window into a PNG file (needs Robolectric's native graphics). */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
