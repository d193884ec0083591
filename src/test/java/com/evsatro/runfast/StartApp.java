package com.evsatro.runfast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evsatro.runfast.testing.Backend;
import com.evsatro.runfast.ui.start.StartActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its host does: the backend stand-in serves, the real Application is created and
 * the launcher activity starts; prints what the screen shows (the visible texts of the view tree and
 * of any dialog on it). Steps given in -Dstart.steps, separated by ';', act on the screen in turn:
 * {@code click:<view id name or shown text>}, {@code type:<view id name>=<text>}, {@code back}.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.steps='...'
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private Activity current;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Test
    public void start() {
        Backend.reset();
        // the host lets the app install its update package (AndPermission's bridge process doesn't run here)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        current = open(Robolectric.buildActivity(StartActivity.class));
        String screen = settle();
        print("start", screen);
        String steps = System.getProperty("start.steps", "");
        for (String step : steps.split(";")) {
            if (step.trim().isEmpty()) continue;
            act(step.trim());
            print(step.trim(), settle());
        }
        if (steps.isEmpty()) assertTrue(screen, screen.contains("同意"));
    }

    private void act(String step) {
        View root = top();
        if (step.equals("back")) {
            Dialog dialog = dialog();
            if (dialog != null) dialog.onBackPressed(); else current.onBackPressed();
        } else if (step.startsWith("click:")) {
            View view = find(root, step.substring(6));
            if (view == null && dialog() instanceof android.app.AlertDialog) {
                for (int button : new int[] {Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_POSITIVE}) {
                    View b = ((android.app.AlertDialog) dialog()).getButton(button);
                    if (b != null && step.substring(6).contentEquals(((TextView) b).getText())) view = b;
                }
            }
            if (view == null) view = find(current.getWindow().getDecorView(), step.substring(6));
            if (view == null) throw new AssertionError("nothing to click: " + step);
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            view.performClick();
        } else if (step.startsWith("type:")) {
            String[] parts = step.substring(5).split("=", 2);
            ((EditText) find(root, parts[0])).setText(parts[1]);
        } else {
            throw new AssertionError("unknown step: " + step);
        }
    }

    /** Lets calls and timers finish for a moment, then follows an activity the screen started. */
    private String settle() {
        long end = System.currentTimeMillis() + 1500;
        Backend.waitUntil(() -> System.currentTimeMillis() > end);
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                System.out.println("== opened outside the app: " + next);
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                current = open(Robolectric.buildActivity(cls, next));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            long more = System.currentTimeMillis() + 1500;
            Backend.waitUntil(() -> System.currentTimeMillis() > more);
        }
        // screens that finished leave, as their host would destroy them
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing() && screen.get() != current) {
                screen.pause().stop().destroy();
                screens.remove(screen);
            }
        }
        List<String> texts = new ArrayList<>();
        collect(current.getWindow().getDecorView(), texts);
        Dialog dialog = dialog();
        if (dialog != null) {
            texts.add("-- dialog " + dialog.getClass().getSimpleName() + " --");
            int before = texts.size();
            collect(dialog.getWindow().getDecorView(), texts);
            if (texts.size() == before && dialog instanceof android.app.AlertDialog) {
                // the platform's alert keeps its texts out of the view tree here: read them from its shadow
                android.app.AlertDialog alert = (android.app.AlertDialog) dialog;
                texts.add(String.valueOf(shadowOf(alert).getTitle()));
                texts.add(String.valueOf(shadowOf(alert).getMessage()));
                for (int button : new int[] {Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_POSITIVE}) {
                    if (alert.getButton(button) != null) texts.add(alert.getButton(button).getText().toString());
                }
            }
        }
        return current.getClass().getSimpleName() + "\n  " + String.join("\n  ", texts);
    }

    private Activity open(ActivityController<? extends Activity> screen) {
        screens.add(screen);
        return screen.setup().get();
    }

    private Dialog dialog() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            if (d.isShowing() && d.getOwnerActivity() != null && d.getOwnerActivity() != current) continue;
            if (d.isShowing()) return d;
        }
        return null;
    }

    private View top() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : current.getWindow().getDecorView();
    }

    private View find(View view, String key) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000
                && view.getResources().getResourceEntryName(view.getId()).equals(key)) return view;
        if (view instanceof TextView && !(view instanceof EditText) && key.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "[" + ((EditText) view).getHint() + "]";
            }
            if (text.length() > 0) texts.add(text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static void print(String title, String screen) {
        System.out.println("== " + title + " -> " + screen);
    }
}
