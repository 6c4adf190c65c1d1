/*
 * Checks how lifecycle events and activity results travel from Android to listeners. LLActivity
 * forwards its callbacks to the handlers added with AddHandler, and the LifecycleDispatcher in
 * AppHostState forwards the launcher activity's lifecycle. ProxyActivity runs one request, an
 * activity for result or a permission request, passes the answer to the listener stored under its
 * request code, and then finishes. Every recorder appends to the shared heard list, and each test
 * asserts the full order.
 */
package org.galvivo.foundation.apphost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.SparseArray;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLInterfaces;
import com.beldavel.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppHostTest {
    /**
     * JUnit creates a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();

    private final LifecycleListener recorder = new LifecycleListener() {
        public void onCreate() { heard.add("create"); }
        public void onStart() { heard.add("start"); }
        public void onResume() { heard.add("resume"); }
        public void onPause() { heard.add("pause"); }
        public void onStop() { heard.add("stop"); }
        public void onDestroy() { heard.add("destroy"); }
    };

    /**
     * takes sets whether onActivityResult claims the result; handlers after one that claims it are
     * not asked.
     */
    private LLInterfaces.ILLActivityListener handler(final boolean takes) {
        return new LLInterfaces.ILLActivityListener() {
            public void onResume() { heard.add("r"); }
            public void onPause() { heard.add("p"); }
            public void onStop() { heard.add("s"); }
            public void onDestroy() { heard.add("d"); }
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                heard.add(takes + ":" + requestCode);
                return takes;
            }
        };
    }

    @Test
    public void lifecycleAndResultsGoToHandlersUntilOneTakesAResult() {
        ActivityController<LLActivity> controller = Robolectric.buildActivity(LLActivity.class).create();
        LLActivity activity = controller.get();
        assertEquals(activity, LLActivity.getSelfInstance());
        activity.AddHandler(handler(false));
        activity.AddHandler(handler(true));
        // Order matters: the declining handler sees result 7 first, the next one claims it, and
        // the third never sees it, while every lifecycle call reaches all three.
        activity.AddHandler(handler(true));
        controller.start().resume();
        Intent started = new Intent("screen");
        activity.startActivityForResult(started, 7);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        controller.pause().stop().destroy();
        assertEquals("r,r,r,false:7,true:7,p,p,p,s,s,s,d,d,d", String.join(",", heard));
    }

    @Test
    public void launchActivityLifecycleReachesListeners() {
        // Attaching AppHostProvider fills AppHostState.lifecycleDispatcher, which would otherwise
        // not be set up for this test.
        TestHost.startProcess();
        LifecycleDispatcher dispatcher = AppHostState.lifecycleDispatcher;
        dispatcher.addListener(recorder);
        ActivityController<LLActivity> controller = Robolectric.buildActivity(LLActivity.class).setup();
        // A plain Activity runs its whole lifecycle in between, and none of it reaches the
        // listener; only LLActivity's events are recorded.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        controller.pause().stop().destroy();
        dispatcher.removeListener(recorder);
        assertEquals(List.of("create", "start", "resume", "pause", "stop", "destroy"), heard);

        heard.clear();
        controller = Robolectric.buildActivity(LLActivity.class).setup();
        // Added after the activity has resumed, the listener still hears create, start and resume,
        // because passing true replays them.
        dispatcher.addListenerReplaying(recorder, true);
        controller.pause();
        // Removing with true delivers stop and destroy at once, so the real stop and destroy below
        // add nothing.
        dispatcher.removeListenerAndStop(recorder, true);
        controller.stop().destroy();
        assertEquals(List.of("create", "start", "resume", "pause", "stop", "destroy"), heard);
    }

    private ActivityController<ProxyActivity> proxy(int opCode, int requestCode, ActivityListener listener) {
        // A fresh SparseArray drops listeners parked by earlier calls; the listener is stored
        // under its request code.
        ProxyActivity.pendingListeners = new SparseArray<>();
        ProxyActivity.pendingListeners.put(requestCode, listener);
        // opCode 1 starts the carried intent for a result, and opCode 2 requests the listed
        // permissions.
        Intent intent = new Intent().putExtra("opCode", opCode).putExtra("requestCode", requestCode)
                .putExtra("intent", new Intent("pick")).putExtra("permissions", new String[]{"android.permission.CAMERA"});
        return Robolectric.buildActivity(ProxyActivity.class, intent).create();
    }

    @Test
    public void proxyActivityPassesResultsToTheParkedListenerAndFinishes() {
        ProxyActivity forResult = proxy(1, 11, new ActivityResultListener() {
            public void onActivityResult(int requestCode, int resultCode, Intent data) { heard.add("result:" + requestCode + ":" + resultCode); }
        }).get();
        Intent started = shadowOf(forResult).getNextStartedActivityForResult().intent;
        assertEquals("pick", started.getAction());
        shadowOf(forResult).receiveResult(started, Activity.RESULT_OK, null);
        // The listener gets request code 11 and RESULT_OK (-1), and the proxy then finishes.
        assertTrue(forResult.isFinishing());

        ProxyActivity forPermission = proxy(2, 12, new PermissionResultListener() {
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { heard.add("permission:" + permissions[0] + ":" + grantResults[0]); }
        }).get();
        // A permission proxy stays open until the permission answer arrives.
        assertFalse(forPermission.isFinishing());
        forPermission.onRequestPermissionsResult(12, new String[]{"android.permission.CAMERA"}, new int[]{0});
        assertTrue(forPermission.isFinishing());
        assertEquals(List.of("result:11:-1", "permission:android.permission.CAMERA:0"), heard);
    }

    @Test
    public void proxyActivityRejectsAWrongListenerAndAnUnknownOpCode() {
        ProxyActivity proxyActivity = proxy(2, 13, new ActivityResultListener() {
            public void onActivityResult(int requestCode, int resultCode, Intent data) { }
        }).get();
        // A permission answer given to an ActivityResultListener throws, and opCode 3 already
        // throws while the proxy is being created.
        assertThrows(RuntimeException.class, () -> proxyActivity.onRequestPermissionsResult(13, new String[0], new int[0]));
        assertThrows(RuntimeException.class, () -> proxy(3, 14, null));
    }

    @Test
    public void proxyActivityKeepsItsRequestAcrossRecreationAndAnswersPermissionsBeforeApi23() {
        ActivityController<ProxyActivity> controller = proxy(1, 15, new ActivityResultListener() {
            public void onActivityResult(int requestCode, int resultCode, Intent data) { heard.add("result:" + requestCode); }
        });
        shadowOf(controller.get()).getNextStartedActivityForResult();
        controller.recreate();
        // The recreated instance does not start the intent a second time, but it still delivers
        // result 15 and finishes.
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivityForResult());
        controller.get().onActivityResult(15, Activity.RESULT_OK, null);
        assertTrue(controller.get().isFinishing());

        int sdk = Build.VERSION.SDK_INT;
        // With SDK_INT at 22, the permission proxy finishes at once and answers -1
        // (PERMISSION_DENIED) without asking; finally restores the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            ProxyActivity forPermission = proxy(2, 16, new PermissionResultListener() {
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { heard.add("permission:" + permissions[0] + ":" + grantResults[0]); }
            }).get();
            assertTrue(forPermission.isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(List.of("result:15", "permission:android.permission.CAMERA:-1"), heard);
    }
}
