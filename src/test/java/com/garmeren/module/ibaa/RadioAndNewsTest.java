package com.garmeren.module.ibaa;

import static com.garmeren.module.ModuleBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.broadcast.RadioStationEvent;
import com.garmeren.android.model.Event;
import com.garmeren.android.testutil.MediaSupport;
import com.garmeren.android.widget.HVViewPager;
import com.garmeren.module.ModuleBackend;
import com.squareup.otto.Subscribe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Radio stations and news: a broadcasting-station channel (ContainerActivity 39, as goEvent opens
 * the virtual Rank 55 channel) places the app's stations near the channel on the map and opens a
 * tapped one's page; a channel of the stations near the user (#localERA) plays a tapped one's
 * stream, whose address DynamoDB (the backend replacement) keeps; a news channel's cards open from
 * a section as IbaaPhotoMessageFragment, one card a post.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioAndNewsTest {
    @Rule
    public final ModuleBackend mb = new ModuleBackend();

    @Test
    public void stationsNearTheChannelArePlacedOnTheMap() throws Exception {
        mb.signUp("listener@example.com", "Lia");
        // The app's station directory (assets/radiostation.json) has a London station, 1004.
        Event radio = mb.event("title", "Radio", "rank", "55", "startup", "9", "geocode", "51.5066,-0.1263");

        Intent open = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
                .putExtra("flag", ContainerActivity.FRAGMENT_BROADCASTING_STATION).putExtra("number", radio.ID).putExtra("text", "Radio");
        ActivityController<ContainerActivity> screen = Robolectric.buildActivity(ContainerActivity.class, open).setup().visible();
        ContainerActivity activity = screen.get();
        View root = activity.getWindow().getDecorView();
        // The stations come with the first map position; the map shows those near the centre once
        // it moves, here to the user's location.
        await(() -> {
            activity.findViewById(R.id.location_btn).performClick();
            return ModuleBackend.marker(root, 1004L) != null;
        });
        assertNull("Tokyo is not near London", ModuleBackend.marker(root, 1006L));
        ModuleBackend.marker(root, 1004L).performClick();
        Intent item = shadowOf(activity).getNextStartedActivity();
        assertNotNull(item);
        assertEquals(ItemActivity.class.getName(), item.getComponent().getClassName());
        assertEquals(1004L, item.getLongExtra("initId", 0));
        ActivityController<ItemActivity> page = Robolectric.buildActivity(ItemActivity.class, item).setup();
        await(() -> MediaSupport.shows(page.get().getWindow().getDecorView(), "Thames Sports"));
        page.pause().stop().destroy();
        screen.pause().stop().destroy();
    }

    @Test
    public void theStationsNearTheChannelShowOnceTheMapFirstSettles() throws Exception {
        mb.signUp("listener@example.com", "Lia");
        Event radio = mb.event("title", "Radio", "rank", "55", "startup", "9", "geocode", "51.5066,-0.1263");

        Intent open = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
                .putExtra("flag", ContainerActivity.FRAGMENT_BROADCASTING_STATION).putExtra("number", radio.ID).putExtra("text", "Radio");
        ActivityController<ContainerActivity> screen = Robolectric.buildActivity(ContainerActivity.class, open).setup().visible();
        View root = screen.get().getWindow().getDecorView();
        // no second camera move: the first one's stations are placed as they come
        await(() -> ModuleBackend.marker(root, 1004L) != null);
        screen.pause().stop().destroy();
    }

    @Test
    public void aStationOfTheListPlaysTheStreamThatDynamoDbHasForIt() throws Exception {
        mb.signUp("listener@example.com", "Lia");
        AppConfiguration.get().lat = 51.5066; // in London
        AppConfiguration.get().lng = -0.1263;
        Event stations = mb.event("title", "Stations near you", "transferinfo", "#localERA=1");
        // The backend's RadioUrls table (stubs/backend/seed.json) has the London station's stream,
        // the one stream that the player here can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://streams.example/thames-sports.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<RadioStationEvent> heard = new ArrayList<>();
        Object ear = new Object() {
            @Subscribe
            public void whenRadioPlaying(RadioStationEvent event) {
                heard.add(event);
            }
        };
        EventBus.getBus().register(ear);

        Activity home = Robolectric.setupActivity(Activity.class);
        ActivityHelper.goEvent(home, stations);
        ActivityController<EventTimelineActivity> screen = Robolectric.buildActivity(EventTimelineActivity.class, shadowOf(home).getNextStartedActivity()).setup().visible();
        View root = screen.get().getWindow().getDecorView();
        await(() -> MediaSupport.withText(root, "Thames Sports") != null);
        View row = MediaSupport.withText(root, "Thames Sports");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        await(() -> !heard.isEmpty());
        assertTrue(heard.get(0).isPlaying);
        EventBus.getBus().unregister(ear);
        screen.pause().stop().destroy();
    }

    @Test
    public void newsCardsShowTheChannelsPosts() throws Exception {
        mb.signUp("reader@example.com", "Rod");
        Event news = mb.event("title", "IBAA news", "startup", "2");
        mb.post(news.ID, "title", "Rates", "message", "Rates stay as they are", "type", "1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FragmentActivity section = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        IbaaPhotoMessageFragment.show(section, news.ID, null, null, IbaaPhotoMessageFragment.AUTOPLAY_CHANNELID);
        await(() -> section.getSupportFragmentManager().findFragmentByTag("popibaamessage") != null
                && ((IbaaPhotoMessageFragment) section.getSupportFragmentManager().findFragmentByTag("popibaamessage")).getView() != null);
        View cards = section.getSupportFragmentManager().findFragmentByTag("popibaamessage").getView();
        // The speech engine reports it is ready; the cards load then.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        HVViewPager pager = (HVViewPager) cards.findViewById(R.id.pager_view);
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1 && cards.findViewById(R.id.text_news) != null);
        assertEquals("Rates stay as they are", ((TextView) cards.findViewById(R.id.text_news)).getText().toString());
    }
}
