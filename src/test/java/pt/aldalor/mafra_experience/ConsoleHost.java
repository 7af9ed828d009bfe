/*
 * Runs the app interactively under Robolectric. console() launches LoadingScreen, then reads one
 * command per line, runs it, and lets the main looper and real time advance through settle before
 * printing the visible view tree. The stack deque mirrors Android's back stack of activity
 * controllers; followActivities keeps it in step after every looper slice. The away flag marks
 * that another app holds the screen. Views are addressed by resource id name or visible text
 * through find, starting from a showing dialog if there is one and from the top activity
 * otherwise.
 */
package pt.aldalor.mafra_experience;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app in a console: App first (Robolectric creates it from the
 * manifest), then the launcher activity, the main looper run between commands, the screen printed
 * as text. Commands on standard input: tap ID|TEXT, type ID TEXT (a seek bar: its progress), pull, back, wait MS, net on|off, grant,
 * location LAT LON, screen, quit.
 * The network starts as Wi-Fi (-Dconsole.wifi=false: mobile data only).
 * Run by the README's start command; excluded from the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleHost {
    /**
     * The head of the deque is the foreground activity; push and peek both work on the head.
     */
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    PrintStream out = System.out;
    /**
     * Remembers the toast already printed, so print reports each toast once.
     */
    Toast lastToast;
    /**
     * True while an intent with no component, i.e. another app, is in front; back then only
     * resumes the paused top activity instead of pressing back.
     */
    boolean away;

    @Test
    public void console() throws Exception {
        // The network is set before the launch so the first screens see the chosen connection;
        // with the property unset it is Wi-Fi.
        net(Boolean.parseBoolean(System.getProperty("console.wifi", "true")) ? "wifi" : "on");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        stack.push(Robolectric.buildActivity(LoadingScreen.class, launch).setup());
        // A longer first settle gives the loading screen time to finish and start the next
        // activity.
        settle(1500);
        print();
        // Input defaults to /dev/stdin; the console.in property can point at a script file
        // instead.
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(System.getProperty("console.in", "/dev/stdin"))));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            out.println("> " + line);
            // The split keeps only the command word apart, so "type ID TEXT" keeps any spaces
            // inside TEXT.
            String[] p = line.split(" ", 2);
            String arg = p.length > 1 ? p[1] : "";
            try {
                switch (p[0]) {
                    // quit returns from the test at once, with no further settle or print.
                    case "quit": return;
                    case "tap": tap(arg); break;
                    case "type": type(arg); break;
                    case "pull": pull(); break;
                    // When away, back only clears the flag and resumes the activity paused by the
                    // outside intent; otherwise the top activity handles it as the back key.
                    case "back": if (away) { away = false; stack.peek().resume(); } else top().onBackPressed(); break;
                    case "wait": settle(Long.parseLong(arg)); break;
                    case "net": net(arg); break;
                    case "grant": grant(); break;
                    case "location": location(arg); break;
                    case "screen": break;
                    // screen has no action of its own; it just reaches the settle and print below.
                    default: out.println("commands: tap ID|TEXT, type ID TEXT, pull, back, wait MS, net on|off, grant, location LAT LON, screen, quit");
                }
            } catch (Exception e) {
                // A failing command is reported and the loop goes on, so tapping a missing id or
                // an empty stack does not end the session.
                out.println("error: " + e);
            }
            // Every command is followed by 800 ms of settling, so its effects, network replies
            // included, appear in the printed screen.
            settle(800);
            print();
        }
    }

    /** Runs the main looper and its clock for about ms of real time, letting network answers arrive. */
    void settle(long ms) throws InterruptedException {
        // Looper time advances in 50 ms steps while the thread sleeps 50 ms, keeping the virtual
        // clock close to wall time; 800 ms gives about 16 rounds. The do-while runs at least one
        // round, even for wait 0.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            followActivities();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // A final idle runs whatever fell due at the last step without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activities the app asked for and drops the finished ones, as Android would. */
    void followActivities() {
        Intent next;
        // Drains every activity the app started since the last call, in the order it started them.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                out.println("[intent " + next.getAction() + " " + next.getDataString() + "]");
                // Another app takes the screen until "back", except the permission request.
                if (!String.valueOf(next.getAction()).endsWith("REQUEST_PERMISSIONS") && !away && !stack.isEmpty()) { away = true; stack.peek().pause(); }
                continue;
            }
            // A CLEAR_TASK intent tears down every activity on the stack before the new one is
            // built.
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
            try {
                Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> existing = null;
                // Iteration runs from the head, so the last match kept is the oldest instance of
                // that class.
                for (ActivityController<? extends Activity> a : stack) if (a.get().getClass() == c) existing = a;
                // With REORDER_TO_FRONT an existing instance is moved to the head and given the
                // intent instead of building a second one.
                if (existing != null && (next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                    stack.remove(existing);
                    stack.push(existing.newIntent(next).resume());
                } else {
                    // The current top is paused only if it is not finishing; finishing ones are
                    // torn down in the loop below.
                    if (!stack.isEmpty() && !stack.peek().get().isFinishing()) stack.peek().pause();
                    stack.push(Robolectric.buildActivity(c, next).setup());
                }
            } catch (ClassNotFoundException e) {
                out.println("[no activity " + next.getComponent() + "]");
            }
        }
        // Finished activities are popped from the head, each pop resuming the one now exposed, so
        // finish() behaves like going back.
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) stack.peek().resume();
        }
    }

    /** "wifi": Wi-Fi connected; "on": mobile data only; "off": no connection. */
    void net(String mode) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both "on" and "wifi" connect, but only "wifi" makes the connection Wi-Fi; any word other
        // than "off" or "wifi" means mobile data.
        boolean on = !mode.equals("off"), wifi = mode.equals("wifi");
        NetworkInfo.State state = on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detail = on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo active = ShadowNetworkInfo.newInstance(detail, wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, on, state);
        shadowOf(cm).setActiveNetworkInfo(active);
        if (wifi) shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, active);
    }

    /** Grants every permission the manifest asks for. */
    void grant() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The package info's requestedPermissions holds the manifest's permission requests, all
        // granted at once.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** "LAT LON": the device's GPS reports this location. */
    void location(String arg) {
        // Expects "LAT LON" split by a single space; a missing or non-numeric part throws, and the
        // command loop prints it as an error.
        String[] p = arg.split(" ");
        String gps = android.location.LocationManager.GPS_PROVIDER;
        android.location.Location l = new android.location.Location(gps);
        l.setLatitude(Double.parseDouble(p[0]));
        l.setLongitude(Double.parseDouble(p[1]));
        l.setTime(System.currentTimeMillis());
        android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the location is simulated, so it is reported through
        // an active provider.
        shadowOf(lm).setProviderEnabled(gps, true);
        shadowOf(lm).simulateLocation(l);
    }

    /** One line when the top screen holds a map: markers (first titles), polylines (points each), camera. */
    void mapSummary() {
        // Only a FragmentActivity can hold the map, looked up among the children of the fragment
        // in main_container.
        if (!(top() instanceof androidx.fragment.app.FragmentActivity)) return;
        androidx.fragment.app.Fragment f = ((androidx.fragment.app.FragmentActivity) top()).getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (f == null || !f.isAdded()) return;
        for (androidx.fragment.app.Fragment c : f.getChildFragmentManager().getFragments()) {
            if (!(c instanceof com.google.android.gms.maps.SupportMapFragment)) continue;
            ((com.google.android.gms.maps.SupportMapFragment) c).getMapAsync(m -> {
                StringBuilder s = new StringBuilder("[map: " + m.getMarkers().size() + " markers (");
                // At most six marker titles are listed, with "..." when there are more.
                for (int i = 0; i < Math.min(6, m.getMarkers().size()); i++) s.append(i > 0 ? ", " : "").append(m.getMarkers().get(i).getTitle());
                s.append(m.getMarkers().size() > 6 ? ", ...)" : ")").append(", ").append(m.getPolylines().size()).append(" polylines (points:");
                for (com.google.android.gms.maps.model.Polyline l : m.getPolylines()) s.append(" ").append(l.getPoints().size());
                out.println(s.append("), camera ").append(m.getCameraPosition().target).append(" zoom ").append(m.getCameraPosition().zoom).append("]"));
            });
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Throws once the stack is empty; callers inside the command loop report it as an error.
     */
    Activity top() {
        if (stack.isEmpty()) throw new IllegalStateException("the app has exited");
        return stack.peek().get();
    }

    View root() {
        // A showing dialog covers the activity, so lookups and dumps start from the dialog's
        // window.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    void print() {
        Toast t = ShadowToast.getLatestToast();
        // Compared by identity, so a toast prints once even though the screen is printed after
        // every command.
        if (t != null && t != lastToast) out.println("[toast \"" + ShadowToast.getTextOfLatestToast() + "\"]");
        lastToast = t;
        if (stack.isEmpty()) { out.println("== (app exited)"); return; }
        if (away) { out.println("== (another app; back returns)"); return; }
        Dialog d = ShadowDialog.getLatestDialog();
        out.println("== " + top().getClass().getSimpleName() + (d != null && d.isShowing() ? " + dialog" : ""));
        dump(root(), 0);
        mapSummary();
    }

    void dump(View v, int depth) {
        // Views that are not VISIBLE are skipped along with their children, so only what could be
        // seen is printed.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        String text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : "";
        // Texts are cut to 80 characters, and indentation stops growing past depth 12.
        if (text.length() > 80) text = text.substring(0, 80) + "...";
        // Views with neither an id nor text are not printed, but their children still are.
        if (id != null || !text.isEmpty())
            out.println("  ".repeat(Math.min(depth, 12)) + v.getClass().getSimpleName()
                    + (id != null ? " #" + id : "") + (text.isEmpty() ? "" : " \"" + text + "\"")
                    + (v.isEnabled() ? "" : " (disabled)"));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }

    static String idName(View v) {
        // No id or a non-positive one yields null, as does an id with no resource entry.
        if (v.getId() == View.NO_ID || v.getId() <= 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    View find(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // A view matches by exact id name, or a text view by its trimmed text ignoring case; the
        // first match in depth-first order wins.
        if (key.equals(idName(v)) || (v instanceof TextView && key.equalsIgnoreCase(((TextView) v).getText().toString().trim())))
            return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), key);
                if (f != null) return f;
            }
        }
        return null;
    }

    View require(String key) {
        View v = find(root(), key);
        if (v == null) throw new IllegalArgumentException("no visible view " + key);
        return v;
    }

    void tap(String key) {
        View v = require(key), target = v;
        if (!v.isEnabled()) throw new IllegalStateException(key + " is disabled");
        // From a view that is not clickable the walk climbs parents to the first clickable one,
        // but a row inside an AdapterView gets an item click at its position instead.
        while (!v.isClickable() && v.getParent() instanceof View) {
            // A row of a list or grid: its item click, as a touch would give.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> a = (AdapterView<?>) v.getParent();
                int position = a.getPositionForView(v);
                a.performItemClick(v, position, a.getItemIdAtPosition(position));
                return;
            }
            v = (View) v.getParent();
        }
        if (v.isClickable()) { v.performClick(); return; }
        // Nothing clickable holds it (e.g. a text over a slider): a touch at its centre, as a finger gives.
        AppTestSupport.touch(target);
    }

    void type(String arg) {
        String[] p = arg.split(" ", 2);
        View v = require(p[0]);
        // A seek bar takes the text as an integer progress; any other view must be an EditText.
        if (v instanceof SeekBar) { ((SeekBar) v).setProgress(Integer.parseInt(p[1].trim())); return; }
        if (!(v instanceof EditText)) throw new IllegalArgumentException(p[0] + " is not a text field");
        ((EditText) v).setText(p.length > 1 ? p[1] : "");
    }

    void pull() throws Exception {
        SwipeRefreshLayout s = findRefresh(root());
        if (s == null) throw new IllegalArgumentException("nothing to pull here");
        // SwipeRefreshLayout keeps its listener in the private field mListener, read by
        // reflection; calling it after setRefreshing(true) acts as the swipe gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        s.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(s)).onRefresh();
    }

    SwipeRefreshLayout findRefresh(View v) {
        // Returns the first visible SwipeRefreshLayout in depth-first order, or null.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof SwipeRefreshLayout) return (SwipeRefreshLayout) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SwipeRefreshLayout s = findRefresh(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        return null;
    }
}
