package com.garmeren.android.fragments;

import static com.garmeren.module.ModuleBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.LocationService;
import com.garmeren.module.ModuleBackend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The map channel: the location service (through the location plug-in) stores the phone's fix; a
 * channel with the map style opens as a list beside a map, the map plug-in (a stand-in here) places
 * the posts the backend returns around that fix, and a tap on a marker opens that post.
 */
@RunWith(RobolectricTestRunner.class)
public class MapChannelFragmentTest {
    @Rule
    public final ModuleBackend mb = new ModuleBackend();

    @Test
    public void mapChannelPlacesThePostsAroundTheUserAndOpensATappedOne() throws Exception {
        mb.signUp("mapper@example.com", "Mia");
        // The location service (on the location plug-in) stores the phone's fix.
        Application app = RuntimeEnvironment.getApplication();
        // Without the granted permission and an enabled GPS provider, the service gets no fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        fix.setTime(System.currentTimeMillis());
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        // The fix is sent again on every poll, since the service may not be listening yet; a fix
        // sent before it listens never arrives.
        await(() -> {
            shadowOf(locations).simulateLocation(fix);
            return AppConfiguration.get().lat == 31.2;
        });
        Event around = mb.event("title", "Around", "transferinfo", "#Style=6 #iRadius=2000", "geocode", "31.2,121.5");
        // A style-6 map opens at zoom 19 (some 40 m about the fix), so the cafe is 20 m away.
        Chat cafe = mb.post(around.ID, "title", "Cafe", "message", "Good coffee", "type", "1", "geocode", "31.2002,121.5");
        // 35.0 is 3.8 degrees north of the fix, some 420 km away, so it is far outside a zoom-19
        // view.
        Chat far = mb.post(around.ID, "title", "Far away", "message", "Not in view", "type", "1", "geocode", "35.0,121.5");

        Intent open = new Intent(RuntimeEnvironment.getApplication(), EventTimelineActivity.class).putExtra("eventId", around.ID);
        // visible() attaches the window, so the map's views are laid out and markers can be found.
        ActivityController<EventTimelineActivity> screen = Robolectric.buildActivity(EventTimelineActivity.class, open).setup().visible();
        EventTimelineActivity activity = screen.get();
        View root = activity.getWindow().getDecorView();
        // Markers arrive once the backend's posts are loaded, so this waits for them.
        await(() -> ModuleBackend.marker(root, cafe.ID) != null);

        assertNull("a post outside the view gets no marker", ModuleBackend.marker(root, far.ID));
        ModuleBackend.marker(root, cafe.ID).performClick();
        Intent item = shadowOf(activity).getNextStartedActivity();
        assertNotNull(item);
        assertEquals(ItemActivity.class.getName(), item.getComponent().getClassName());
        // The cast makes assertEquals compare longs. A missing extra would read as the default 0.
        assertEquals((long) cafe.ID, item.getLongExtra("initId", 0));
        // The activity is torn down, then the service, so neither keeps listening past the test.
        screen.pause().stop().destroy();
        service.destroy();
    }
}
