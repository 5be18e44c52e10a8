/*
 * Robolectric tests of MoviePlayer run over a PaymentEnabledUnityPlayerActivity: the fullscreen
 * dialog it shows, how the skip icon reacts to taps, end-of-movie reporting, and how the video is
 * sized when prepared. Each test starts one movie in setup and finds the dialog's frame, video and
 * skip icon by child position. The tests check the messages recorded by TestSupport.sent. After
 * each test the static movieDialog is cleared so state from one test doesn't reach the next.
 */
package com.pelvotix.agentalice.movieplayer;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.sent;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.pelvotix.androidstore.PaymentEnabledUnityPlayerActivity;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {

    /**
     * The one message expected when a movie ends, whether by completion or by a skip.
     */
    private static final String FINISHED = "VideoPlayer.OnMovieFinished()";

    private Activity activity;
    private Dialog dialog;
    private RelativeLayout frame;
    private VideoView video;
    private ImageView skipIcon;

    @Before
    public void playMovie() {
        activity = Robolectric.buildActivity(PaymentEnabledUnityPlayerActivity.class).setup().get();
        MoviePlayer.PlayMovie("file:///sdcard/intro.mp4", true);
        dialog = ShadowDialog.getLatestDialog();
        // The tests rely on this layout: the frame is the content's first child, the video is the
        // frame's first child, and the icon is the first child of the frame's second child; a
        // changed layout breaks these casts.
        frame = (RelativeLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        video = (VideoView) frame.getChildAt(0);
        skipIcon = (ImageView) ((ViewGroup) frame.getChildAt(1)).getChildAt(0);
    }

    @Test
    public void playsOneMovieWithTheSkipIconAndReportsItsEndOnce() {
        assertTrue(dialog.isShowing());
        // The flag is tested by bit mask because the window carries other flags as well.
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("file:///sdcard/intro.mp4", shadowOf(video).getVideoURIString());
        // Looking the drawable up by name checks that the resource exists (id not 0) and that the
        // icon was created from it.
        int skipIconId = activity.getResources().getIdentifier("drawable/skip_icon", "drawable", activity.getPackageName());
        assertNotEquals(0, skipIconId);
        assertEquals(skipIconId, shadowOf(skipIcon.getDrawable()).getCreatedFromResId());

        // A second call while a movie is showing must open no second dialog.
        MoviePlayer.PlayMovie("file:///sdcard/other.mp4", false);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Completion twice and then an error must still close the dialog and report the end just
        // once.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertFalse(dialog.isShowing());
        assertEquals(singletonList(FINISHED), sent());
    }

    @Test
    public void aTapShowsTheSkipIconForTwoSecondsAndATapOnTheShownIconSkips() {
        // One ACTION_DOWN event at (0,0) serves for every tap.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        View.OnTouchListener onIcon = shadowOf(skipIcon).getOnTouchListener();
        View.OnTouchListener onFrame = shadowOf(frame).getOnTouchListener();

        // A tap on the still-hidden icon must not skip; the following frame tap makes the icon
        // fully opaque.
        onIcon.onTouch(skipIcon, tap);
        onFrame.onTouch(frame, tap);
        assertEquals(1f, skipIcon.getAlpha(), 0f);
        // After two seconds of main-looper time the icon fades back to alpha 0.01 and the movie
        // keeps playing.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0.01f, skipIcon.getAlpha(), 0f);
        assertTrue(dialog.isShowing());

        // The frame tap shows the icon again, so the following icon tap skips: the dialog closes
        // and the end is reported once.
        onFrame.onTouch(frame, tap);
        onIcon.onTouch(skipIcon, tap);
        assertFalse(dialog.isShowing());
        assertEquals(singletonList(FINISHED), sent());
    }

    @Test
    public void whenPreparedAMutedWideVideoIsSilencedFittedToTheScreenWidthAndStarted() throws Exception {
        // Registers media info for the data source so prepare() succeeds under Robolectric; 1000
        // is the duration and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("intro.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("intro.mp4");
        player.prepare();
        ShadowMediaPlayer shadowPlayer = shadowOf(player);
        // The shadow's video size is set by reflection to 1280x720, a 16:9 frame.
        ReflectionHelpers.setField(shadowPlayer, "videoWidth", 1280);
        ReflectionHelpers.setField(shadowPlayer, "videoHeight", 720);

        // The listener that the player installed on the video view is called directly with this
        // prepared player.
        shadowOf(video).getOnPreparedListener().onPrepared(player);

        // Muting is checked through the left channel's volume, which must be 0.
        assertEquals(0f, shadowPlayer.getLeftVolume(), 0f);
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
        RelativeLayout.LayoutParams size = (RelativeLayout.LayoutParams) video.getLayoutParams();
        // Worked example: for a screen 1080 wide, the height is (int)(1080 / 1.7777778) = 607, and
        // the top margin (screen height - 607) / 2 centres the video vertically.
        assertEquals(screen.x, size.width);
        assertEquals((int) (screen.x / (1280f / 720f)), size.height);
        assertEquals((screen.y - size.height) / 2, size.topMargin);
        assertTrue(player.isPlaying());
    }

    @After
    public void forgetMovie() {
        // Static state survives between tests in one run, so the dialog reference is dropped
        // before the next PlayMovie.
        MoviePlayer.movieDialog = null;
    }
}
