package br.evvotec.gisagri.devtools;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the host's part under Robolectric: starts an activity, follows every activity that the app
 * starts (delivering results back to a caller that started one for a result), lets the main looper
 * and the app's background tasks run, and prints each screen (view tree with ids and texts).
 * Used by the start program ({@link RunApp}) and by the tests.
 */
public class AppDriver {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    // the activity that started each one for a result, and the results that wait for a caller to be on top again
    private final List<Activity> callers = new ArrayList<>();
    private final java.util.Map<Activity, List<Object[]>> pendingResults = new java.util.HashMap<>();
    private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();
    private final StringBuilder log = new StringBuilder();
    public boolean echo;
    // Activity.finishActivity(requestCode) calls, as {caller's token, request code}
    private static final List<Object[]> finishActivityCalls = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static boolean finishActivityNoted;
    private static Application process;

    public AppDriver() {
        noteFinishActivity();
        newProcess();
    }

    /**
     * Each test's app is a new process, but androidx keeps some per-process state in static fields,
     * which Robolectric leaves as an earlier test left them: the local broadcast manager (with the
     * receivers of the activities that test left) and FileProvider's roots (in that test's folders);
     * so does the app, in the objects it keeps for the process (the online basemap gallery's list, the
     * mark that online basemaps can't be reached).
     */
    private static synchronized void newProcess() {
        if (process == RuntimeEnvironment.getApplication()) return;
        process = RuntimeEnvironment.getApplication();
        LocalBroadcastManager local = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if (local != null && ReflectionHelpers.getField(local, "mAppContext") != process) {
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        br.evvotec.gisagri.utils.GISagriApplication.utilsAppObjects.clear();
    }

    /**
     * Activity.finishActivity(requestCode) asks the system to end the activity the caller started with
     * that code; Robolectric's system does nothing with it, so the calls are noted for {@link #follow}.
     */
    private static synchronized void noteFinishActivity() {
        if (finishActivityNoted) return;
        finishActivityNoted = true;
        try {
            Class<?> controller = Class.forName("android.app.IActivityClientController");
            Class<?> client = Class.forName("android.app.ActivityClient");
            Object system = ReflectionHelpers.callStaticMethod(client, "getActivityClientController");
            Object proxy = java.lang.reflect.Proxy.newProxyInstance(controller.getClassLoader(), new Class<?>[]{controller}, (p, m, args) -> {
                if (m.getName().equals("finishSubActivity")) finishActivityCalls.add(new Object[]{args[0], args[2]});
                return m.invoke(system, args);
            });
            ReflectionHelpers.callStaticMethod(client, "setActivityClientController", ClassParameter.from(controller, proxy));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static {
        SemRedeExterna.instalar();
    }

    /** Starts the activity of the intent, as the launcher does. */
    public AppDriver start(Intent intent) {
        push(intent, -1);
        settle();
        return this;
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The screens printed so far. */
    public String log() {
        return log.toString();
    }

    /** Grants permissions as the user would on the device's permission dialog. */
    /** The app's DAOs are static: they let go of an earlier test's database files, as on a fresh install. */
    public static void fecharBancos() {
        try {
            for (java.lang.reflect.Field f : br.evvotec.gisagri.dao.Database.class.getFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof br.evvotec.gisagri.dao.DAO) {
                    ((br.evvotec.gisagri.dao.DAO) f.get(null)).disconnectDatabase();
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void grant(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = Shadows.shadowOf(app);
        shadow.grantPermissions(permissions);
    }

    /** Runs the main looper and waits for background work until nothing new happens (up to ~10 s). */
    public void settle() {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 5) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            boolean moved = follow();
            if (moved || !Shadows.shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Settles until the condition holds or ~10 s pass: work on the app's own threads (new Thread)
     * can outlast settle's quiet spell. Returns the condition.
     */
    public boolean settleUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) settle();
        return condition.getAsBoolean();
    }

    /**
     * Waits, up to the deadline (System.currentTimeMillis()), while a thread other than this one
     * runs (not sleeps in) the app's code, the test server's threads excepted. The test runs the
     * main looper; run only while the app's threads wait, it handles what they posted before they
     * look again, as a device's main thread does (their DAOs share one connection per table, and
     * the base sync relabels its dialogs from its own thread once they are closed).
     */
    public static void awaitAppThreads(long deadline) {
        while (appThreadWorking() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** When each thread was first seen without Java frames. */
    private static final java.util.Map<Thread, Long> withoutFrames = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    private static boolean appThreadWorking() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            Thread thread = t.getKey();
            if (thread == Thread.currentThread() || thread.getName().startsWith("ServidorGisRest")
                    || thread.getState() == Thread.State.TIMED_WAITING) continue;
            // a thread just started (e.g. by a receiver) has yet to reach its task's code, its stack
            // perhaps still empty; one that stays without Java frames for half a second is a native
            // thread (Robolectric's RenderThread under native graphics), not one
            boolean starting = thread.getState() == Thread.State.RUNNABLE && thread.getThreadGroup() != null
                    && !thread.getThreadGroup().getName().equals("system") && (t.getValue().length > 0
                    || System.currentTimeMillis() - withoutFrames.computeIfAbsent(thread, k -> System.currentTimeMillis()) < 500);
            for (StackTraceElement e : t.getValue()) {
                if (e.getClassName().startsWith("br.evvotec.gisagri.")) return true;
                if (!e.getClassName().equals(Thread.class.getName())) starting = false;
            }
            if (starting) return true;
        }
        return false;
    }

    /** Follows started and finished activities once; true when the screen changed. */
    private boolean follow() {
        boolean moved = false;
        // the user grants what the app asks for on the system's permission dialog
        ShadowActivity.PermissionsRequest request = current() == null ? null
                : Shadows.shadowOf(current()).getLastRequestedPermission();
        if (request != null && !answered.contains(request)) {
            answered.add(request);
            grant(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            moved = true;
        }
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && (next.getComponent() == null
                || !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))) {
            log("(outside the app: " + next.getAction() + ")\n");
            next = null;
        }
        if (next != null) {
            int requestCode = -1;
            ShadowActivity.IntentForResult forResult = current() == null ? null
                    : Shadows.shadowOf(current()).getNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(next)) requestCode = forResult.requestCode;
            push(next, requestCode);
            moved = true;
        }
        // a caller ends, with finishActivity(requestCode), the activity above it that it started with that code
        for (Object[] call : finishActivityCalls) {
            finishActivityCalls.remove(call);
            for (int i = 0; i + 1 < stack.size(); i++) {
                if (ReflectionHelpers.getField(stack.get(i).get(), "mToken") == call[0] && requestCodes.get(i + 1).equals(call[1])) {
                    stack.get(i + 1).get().finish();
                }
            }
        }
        // a finished activity leaves; its caller, if it has not left, gets its result once on top again
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing()) continue;
            ActivityController<? extends Activity> done = stack.remove(i);
            int requestCode = requestCodes.remove(i);
            Activity resultTo = callers.remove(i);
            ShadowActivity finishedShadow = Shadows.shadowOf(activity);
            boolean wasTop = i == stack.size();
            done.pause().stop().destroy();
            moved = true;
            if (requestCode >= 0 && !resultTo.isDestroyed()) {
                pendingResults.computeIfAbsent(resultTo, a -> new ArrayList<>())
                        .add(new Object[]{requestCode, finishedShadow.getResultCode(), finishedShadow.getResultIntent()});
            }
            if (!wasTop || stack.isEmpty()) continue;
            ActivityController<? extends Activity> caller = stack.get(stack.size() - 1);
            for (Object[] result : pendingResults.getOrDefault(caller.get(), List.of())) {
                ReflectionHelpers.callInstanceMethod(caller.get(), "onActivityResult",
                        ClassParameter.from(int.class, (Integer) result[0]),
                        ClassParameter.from(int.class, (Integer) result[1]),
                        ClassParameter.from(Intent.class, (Intent) result[2]));
            }
            pendingResults.remove(caller.get());
            caller.restart().resume();
            print("back on screen");
        }
        return moved;
    }

    private void push(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!stack.isEmpty() && !current().isFinishing()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            callers.add(requestCode >= 0 ? current() : null);
            stack.add(controller);
            requestCodes.add(requestCode);
            controller.setup();
            print("after launch");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs in on the login screen, as the user types and taps there. */
    public void entrar(String usuario, String senha) {
        act("type:lgn_edt_user=" + usuario);
        act("type:lgn_edt_pass=" + senha);
        act("click:lgn_btn_login");
    }

    /** Performs one action: click:&lt;id&gt;, type:&lt;id&gt;=&lt;text&gt;, menu:&lt;id&gt;, back. */
    public void act(String action) {
        Activity activity = current();
        String[] kv = action.split(":", 2);
        switch (kv[0]) {
            case "click":
                if (!find(activity, kv[1]).performClick()) log("(click on " + kv[1] + " not handled)\n");
                break;
            case "type": {
                String[] idText = kv[1].split("=", 2);
                ((TextView) find(activity, idText[0])).setText(idText.length > 1 ? idText[1] : "");
                break;
            }
            case "menu":
                if (!Shadows.shadowOf(activity).clickMenuItem(id(activity, kv[1]))) {
                    log("(menu item " + kv[1] + " not handled)\n");
                }
                break;
            case "back":
                activity.onBackPressed();
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
        settle();
        print("after " + action);
    }

    private static int id(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) throw new IllegalArgumentException("no id named " + name);
        return id;
    }

    public static View find(Activity activity, String name) {
        View v = activity.findViewById(id(activity, name));
        if (v == null) throw new IllegalArgumentException("no view with id " + name + " on screen");
        return v;
    }

    private void log(String s) {
        log.append(s);
        if (echo) {
            System.out.print(s);
            System.out.flush();
        }
    }

    /** Prints the current screen: the activity, its view tree, an open dialog's and the options menu. */
    public void print(String when) {
        Activity activity = current();
        StringBuilder sb = new StringBuilder();
        sb.append("=== ").append(activity.getClass().getSimpleName()).append(' ').append(when)
          .append(" (title: ").append(activity.getTitle())
          .append(activity.isFinishing() ? ", finishing" : "").append(") ===\n");
        dump(activity.getWindow().getDecorView(), 0, sb);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("--- dialog ---\n");
            dump(dialog.getWindow().getDecorView(), 1, sb);
        }
        Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        Toolbar toolbar = findToolbar(activity.getWindow().getDecorView());
        if ((menu == null || menu.size() == 0) && toolbar != null) menu = toolbar.getMenu();
        if (menu != null && menu.size() > 0) {
            sb.append("--- options menu ---\n");
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                sb.append("  [").append(name(activity.getResources(), item.getItemId())).append("] ")
                  .append(item.getTitle()).append(item.isVisible() ? "" : " (hidden)").append('\n');
            }
        }
        log(sb.toString());
    }

    /** Every text shown in the view, one per line. */
    public static String textos(View v) {
        StringBuilder sb = new StringBuilder();
        textos(v, sb);
        return sb.toString();
    }

    private static void textos(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Every text of the dialog on screen, one per line ("" without one). */
    public static String textoDoDialogo() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? textos(d.getWindow().getDecorView()) : "";
    }

    private static Toolbar findToolbar(View v) {
        if (v instanceof Toolbar) return (Toolbar) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Toolbar t = findToolbar(g.getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void dump(View v, int depth, StringBuilder sb) {
        if (v.getVisibility() == View.GONE) return;
        boolean interesting = v.getId() != View.NO_ID || v instanceof TextView || v.isClickable();
        int childDepth = depth;
        if (interesting) {
            sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
            String n = name(v.getResources(), v.getId());
            if (!n.isEmpty()) sb.append(" #").append(n);
            if (v instanceof TextView) {
                CharSequence t = ((TextView) v).getText();
                if (t != null && t.length() > 0) sb.append(" \"").append(t).append('"');
                if (v instanceof EditText && ((EditText) v).getHint() != null) {
                    sb.append(" hint=\"").append(((EditText) v).getHint()).append('"');
                }
            }
            if (v.getVisibility() == View.INVISIBLE) sb.append(" (invisible)");
            if (v.isClickable()) sb.append(" [clickable]");
            if (!v.isEnabled()) sb.append(" [disabled]");
            sb.append('\n');
            childDepth = depth + 1;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), childDepth, sb);
        }
    }

    private static String name(Resources res, int id) {
        if (id == View.NO_ID || id == 0) return "";
        try {
            String pkg = res.getResourcePackageName(id);
            String entry = res.getResourceEntryName(id);
            return pkg.equals("android") ? "android:" + entry : entry;
        } catch (Resources.NotFoundException e) {
            return "0x" + Integer.toHexString(id);
        }
    }
}
