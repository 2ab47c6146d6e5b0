package ru.selsator;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import ru.selsator.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in server: AsyncTasks run at once on the
 * calling thread, so after settle() every request the screen made has been answered and shown.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StandInServer server;
    protected BaseApplication app;

    @Before
    public void startServer() {
        server = StandInServer.start();
        server.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (BaseApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs what the main looper holds, delayed posts included (the splash waits up to 2 s). */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Starts the activity the given one started last, as the system would, and returns it. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        return nextController(from, expected).get();
    }

    /** As next(), but gives its controller, to pause and resume the screen as the user leaves and comes back. */
    protected static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        settle();
        return controller;
    }

    /** The launcher start: FirstRunActivity with the given intent, then the screen it routes to. */
    protected <T extends Activity> T launch(Intent intent, Class<T> expected) {
        FirstRunActivity first = Robolectric.buildActivity(FirstRunActivity.class, intent).setup().get();
        settle();
        return next(first, expected);
    }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), MainActivity.class);
    }

    /** Logs in through the app's login task, as the login screen does, then starts the app. */
    protected MainActivity logIn(String email, String password) {
        final JSONObject[] reply = new JSONObject[1];
        new AsyncUserLoginTask(email, password, "", app, new AsyncUserLoginTask.LoginListener() {
            @Override
            public void onLogin(JSONObject object) {
                reply[0] = object;
            }

            @Override
            public void onCancel() {
            }
        }).execute(app.getString(R.string.baseUrl) + "/rest/user/login");
        settle();
        app.user.setAccessToken(reply[0].optString("access_token"));
        app.user.setRefreshToken(reply[0].optString("refresh_token"));
        Util.putStringInLocalStorage("user", "", app);
        return launch();
    }
}
