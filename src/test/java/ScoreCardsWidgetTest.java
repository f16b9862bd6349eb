// The widget's jobs, driven as the system drives them (broadcasts, clicks on the rendered card,
// the provider's own alarms), against the stand-in of stubs/ on each test's own matches file.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import in.scorecards.scorecards_widget.MainActivity;
import in.scorecards.scorecards_widget.R;
import in.scorecards.widget.ScoreCardsWidgetProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ScoreCardsWidgetTest {

    static final long MINUTE = 60_000L;

    Context context;
    Path matches;
    HttpsServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        matches = Files.createTempFile("matches", ".tsv");
        server = SportsHost.start(matches);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        Files.delete(matches);
    }

    // One matches line whose kickoff lies the given minutes from now.
    static String match(String status, long minutes, String home, String away, String score, String label,
                        String homeLogo, String awayLogo) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String kickoff = sdf.format(new Date(System.currentTimeMillis() + minutes * MINUTE));
        String[] goals = score.split("-", -1);
        return String.join("\t", status, kickoff, home, away, goals[0], goals[1], label, homeLogo, awayLogo);
    }

    void write(String... lines) throws Exception {
        Files.write(matches, List.of(lines));
    }

    String card() {
        return WidgetHost.card(context, WidgetHost.WIDGET_ID);
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
    }

    ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    // The provider's scheduled alarms whose intent has this action.
    List<ScheduledAlarm> alarms(String action) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) found.add(a);
        }
        return found;
    }

    // Fires the provider's alarm with this action, as the system would.
    void fire(String action) throws Exception {
        alarmManager().fireAlarm(alarms(action).get(0));
        WidgetHost.settle();
    }

    // A view of the rendered widget.
    View view(int viewId) {
        return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(WidgetHost.WIDGET_ID).findViewById(viewId);
    }

    void click(int viewId) throws Exception {
        view(viewId).performClick();
        WidgetHost.settle();
    }

    static final String A = "in.scorecards.widget.ACTION_";

    @Test
    public void updateShowsTheMatchTheServerComputed() throws Exception {
        write(match("finished", -100, "France", "Germany", "3-1", "FT", "", ""),
                match("scheduled", 300, "Spain", "USA", "-", "QF", "", ""));
        WidgetHost.placeWidget(context);
        assertEquals("FIFA WORLD CUP 2026  ↻\nFrance  3 – 1  Germany\nFT", card());
    }

    @Test
    public void refreshTapFollowsTheEditedMatchesFile() throws Exception {
        write(match("live", -30, "Mexico", "Canada", "0-0", "30'", "", ""));
        WidgetHost.placeWidget(context);
        write(match("live", -30, "Mexico", "Canada", "1-0", "31'", "", ""));
        click(R.id.widget_refresh);
        assertEquals("FIFA WORLD CUP 2026  ↻\nMexico  1 – 0  Canada\n● 31'", card());
    }

    @Test
    public void kickoffAlarmRefreshesAtScheduledAt() throws Exception {
        String line = match("scheduled", 30, "Spain", "USA", "-", "QF", "", "");
        write(line);
        WidgetHost.placeWidget(context);
        assertEquals("FIFA WORLD CUP 2026  ↻\nSpain  VS  USA\n29m", card());
        ScheduledAlarm kickoff = alarms(A + "KICKOFF").get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, kickoff.type);
        assertEquals(System.currentTimeMillis() + 30 * MINUTE, kickoff.triggerAtTime, 2_000);
        write(match("live", 0, "Spain", "USA", "0-0", "1'", "", ""));
        fire(A + "KICKOFF");
        assertEquals("FIFA WORLD CUP 2026  ↻\nSpain  0 – 0  USA\n● 1'", card());
    }

    @Test
    public void liveCarouselRotatesEveryFifteenSeconds() throws Exception {
        write(match("live", -60, "Mexico", "Canada", "1-0", "60'", "", ""),
                match("live", -45, "USA", "Japan", "2-2", "HT", "", ""),
                match("live", -20, "Brazil", "Spain", "0-1", "20'", "", ""));
        WidgetHost.placeWidget(context);
        assertTrue(card().endsWith("Mexico  1 – 0  Canada\n● 60' 1/3"));
        ScheduledAlarm rotate = alarms(A + "ROTATE").get(0);
        assertEquals(15_000, rotate.interval);
        fire(A + "ROTATE");
        assertTrue(card().endsWith("USA  2 – 2  Japan\n● HT 2/3"));
        fire(A + "ROTATE");
        assertTrue(card().endsWith("Brazil  0 – 1  Spain\n● 20' 3/3"));
        fire(A + "ROTATE");
        assertTrue(card().endsWith("Mexico  1 – 0  Canada\n● 60' 1/3"));
    }

    @Test
    public void idleRotationSwitchesNextMatchAndLastResult() throws Exception {
        write(match("finished", -2000, "France", "Germany", "3-1", "FT", "", ""),
                match("scheduled", 150, "Spain", "USA", "-", "QF", "", ""));
        WidgetHost.placeWidget(context);
        assertEquals("NEXT MATCH  ↻\nSpain  VS  USA\n2h 29m", card());
        ScheduledAlarm idle = alarms(A + "IDLE_ROTATE").get(0);
        assertEquals(30_000, idle.interval);
        fire(A + "IDLE_ROTATE");
        assertEquals("LAST RESULT  ↻\nFrance  3 – 1  Germany\nFT", card());
        fire(A + "IDLE_ROTATE");
        assertTrue(card().startsWith("NEXT MATCH"));
    }

    @Test
    public void removingTheLastWidgetCancelsTheRepeatingAlarms() throws Exception {
        write(match("live", -60, "Mexico", "Canada", "1-0", "60'", "", ""),
                match("live", -45, "USA", "Japan", "2-2", "HT", "", ""));
        WidgetHost.placeWidget(context);
        assertEquals(1, alarms(A + "ROTATE").size());
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(context, ScoreCardsWidgetProvider.class)));
        WidgetHost.settle();
        assertTrue(alarms(A + "ROTATE").isEmpty());
        assertTrue(alarms(A + "IDLE_ROTATE").isEmpty());
    }

    @Test
    public void servedLogosShowAndAreCachedOthersHide() throws Exception {
        write(match("live", -10, "Mexico", "Canada", "0-0", "10'", "mexico.png", ""));
        WidgetHost.placeWidget(context);
        assertEquals("FIFA WORLD CUP 2026  ↻\n[logo] Mexico  0 – 0  Canada\n● 10'", card());
        String url = "https://sports-host.example/logos/mexico.png";
        assertTrue(new File(context.getCacheDir(), "wlogos/" + url.hashCode() + ".png").length() > 0);
        assertNull(ScoreCardsWidgetProvider.loadLogo(context, "https://sports-host.example/logos/none.png"));
    }

    @Test
    public void tapOnTheCardOpensTheAppWhichOpensTheMatchPage() throws Exception {
        write(match("live", -10, "Mexico", "Canada", "0-0", "10'", "", ""));
        WidgetHost.placeWidget(context);
        click(R.id.widget_root);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity app = Robolectric.buildActivity(MainActivity.class, open).create().get();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://sports-host.example/match/1", view.getDataString());
        assertTrue(app.isFinishing());
    }

    // refreshScores's precedence: live, recently finished, next upcoming, idle.
    @Test
    public void refreshScoresPicksOneStateByPrecedence() throws Exception {
        String live = match("live", -10, "Mexico", "Canada", "0-0", "10'", "", "");
        String recent = match("finished", -120, "France", "Germany", "3-1", "FT", "", "");
        String old = match("finished", -2000, "Argentina", "Mexico", "2-0", "FT", "", "");
        String soon = match("scheduled", 30, "Spain", "USA", "-", "QF", "", "");
        String later = match("scheduled", 300, "Spain", "USA", "-", "QF", "", "");
        String[][] cases = {{live, recent, later}, {recent, later}, {old, later}, {old, soon}, {later}, {}};
        String[] states = {"live", "finished", "upcoming_rotate", "upcoming", "upcoming", "idle"};
        for (int i = 0; i < cases.length; i++) {
            write(cases[i]);
            ScoreCardsWidgetProvider.refreshScores(context);
            assertEquals("case " + i, states[i], prefs().getString("sc_state", null));
        }
    }

    @Test
    public void oneLiveMatchSetsNoCarouselAndUnparsableKickoffNoAlarm() throws Exception {
        write(match("live", -10, "Mexico", "Canada", "0-0", "10'", "", ""));
        ScoreCardsWidgetProvider.refreshScores(context);
        assertTrue(alarms(A + "ROTATE").isEmpty());
        write("scheduled\tTBD\tSpain\tUSA\t\t\tQuarter-final\t\t");
        WidgetHost.placeWidget(context);
        assertTrue(alarms(A + "KICKOFF").isEmpty());
        assertTrue(card().endsWith("Spain  VS  USA\nQuarter-final"));
    }

    // A failed fetch or an answer without success changes neither the state nor the alarms.
    @Test
    public void failedOrUnsuccessfulFetchKeepsStateAndAlarms() throws Exception {
        write(match("live", -60, "Mexico", "Canada", "1-0", "60'", "", ""),
                match("live", -45, "USA", "Japan", "2-2", "HT", "", ""));
        WidgetHost.placeWidget(context);
        String shown = card();
        server.removeContext("/");
        server.createContext("/", ex -> SportsHost.send(ex, 200, "application/json", "{\"success\":false}".getBytes()));
        click(R.id.widget_refresh);
        server.stop(0);
        // Robolectric's launcher skips partial updates: the "···" that a phone shows is put up here.
        ((TextView) view(R.id.widget_refresh_icon)).setText("···");
        click(R.id.widget_refresh);
        assertEquals(shown, card());
        assertEquals("live", prefs().getString("sc_state", null));
        assertEquals(1, alarms(A + "ROTATE").size());
        server = SportsHost.start(matches);
    }

    @Test
    public void formatCountdownEdges() {
        assertEquals("5h 30m", ScoreCardsWidgetProvider.formatCountdown(19_800_000));
        assertEquals("59m", ScoreCardsWidgetProvider.formatCountdown(3_599_999));
        assertEquals("Starting soon", ScoreCardsWidgetProvider.formatCountdown(59_999));
    }
}
