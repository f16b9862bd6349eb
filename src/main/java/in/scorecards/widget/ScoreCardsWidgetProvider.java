/*
 * Fetches a JSON scoreboard, stores the chosen match in the shared preferences file
 * "HomeWidgetPreferences", and draws the home-screen widget from those stored values.
 * refreshScores does the network and decision work: it writes the state key "sc_state" and its
 * fields, and it arms or cancels the alarms. updateWidget only reads preferences and builds
 * RemoteViews. Alarms and taps come back as broadcasts to onReceive, which hands the work to
 * UpdateTask or RotateTask on a new thread through goAsync. refreshScores must run before
 * updateWidget for fresh data, and both do blocking I/O, so neither may run on the main thread.
 */
package in.scorecards.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import in.scorecards.scorecards_widget.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the standard widget lifecycle broadcasts plus four custom actions. Holds no instance
 * state; every value that must survive between broadcasts lives in preferences or in AlarmManager.
 */
public final class ScoreCardsWidgetProvider extends AppWidgetProvider {

    /**
     * Each action string is both the key matched in onReceive and part of the PendingIntent
     * identity, so renaming one orphans alarms that are already set.
     */
    private static final String ACTION_REFRESH      = "in.scorecards.widget.ACTION_REFRESH";
    private static final String ACTION_ROTATE       = "in.scorecards.widget.ACTION_ROTATE";
    private static final String ACTION_KICKOFF      = "in.scorecards.widget.ACTION_KICKOFF";
    private static final String ACTION_IDLE_ROTATE  = "in.scorecards.widget.ACTION_IDLE_ROTATE";
    /**
     * Repeat period of the live-match carousel alarm armed by setRotation.
     */
    private static final int      ROTATE_INTERVAL_MS      = 15_000;
    /**
     * Repeat period of the next-match/last-result alternation armed by setIdleRotation, double the
     * live carousel period.
     */
    private static final int      IDLE_ROTATE_INTERVAL_MS = 30_000;
    /**
     * These request codes, together with the action, keep the three alarm PendingIntents apart so
     * cancelling one never cancels another. They also differ from the codes 0 and 1 used for the
     * tap intents in updateWidget.
     */
    private static final int      ROTATE_CODE             = 1001;
    private static final int      KICKOFF_CODE            = 1002;
    private static final int      IDLE_ROTATE_CODE        = 1003;

    @Override
    public final void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // goAsync keeps the broadcast alive after this method returns, until the PendingResult
        // passed to the task is finished. Without it the process could be killed while the network
        // fetch is still running.
        final BroadcastReceiver.PendingResult result  = goAsync();
        new Thread(new UpdateTask(this, context, appWidgetIds, appWidgetManager, result)).start();
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The superclass routes the standard widget broadcasts (update, disabled and so on) to the
        // matching callbacks. The custom actions fall through to the switch below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action == null) return;
        // Unknown actions, including the standard ones already handled by super, match no case and
        // are ignored.
        switch (action) {
            // Manual refresh from the widget's refresh icon: every placed instance of this
            // provider is looked up by component name.
            case ACTION_REFRESH: {
                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                int[] ids = mgr.getAppWidgetIds(
                        new ComponentName(context, ScoreCardsWidgetProvider.class));
                // A partial update changes only the refresh icon text, leaving the rest of the
                // current view in place. It gives instant feedback until updateWidget redraws the
                // icon as "↻".
                RemoteViews spinning = new RemoteViews(context.getPackageName(), R.layout.scorecards_widget);
                spinning.setTextViewText(R.id.widget_refresh_icon, "···");
                for (int id : ids) {
                    // A failure for one widget id is swallowed so the remaining ids still get the
                    // indicator and the real update still starts.
                    try { mgr.partiallyUpdateAppWidget(id, spinning); } catch (Exception ignored) {}
                }
                onUpdate(context, mgr, ids);
                break;
            }
            // Fired once by the exact kickoff alarm set in refreshScores. It refetches without the
            // spinner, so the widget can switch from countdown to live.
            case ACTION_KICKOFF: {
                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                int[] ids = mgr.getAppWidgetIds(
                        new ComponentName(context, ScoreCardsWidgetProvider.class));
                onUpdate(context, mgr, ids);
                break;
            }
            case ACTION_ROTATE: {
                final BroadcastReceiver.PendingResult result = goAsync();
                // The integer tells RotateTask which alarm fired: 0 for the live carousel, 1 for
                // the idle alternation.
                new Thread(new RotateTask(context, this, result, 0)).start();
                break;
            }
            case ACTION_IDLE_ROTATE: {
                final BroadcastReceiver.PendingResult result = goAsync();
                new Thread(new RotateTask(context, this, result, 1)).start();
                break;
            }
        }
    }

    // -----------------------------------------------------------------------

    @Override
    public final void onDisabled(Context context) {
        // Runs when the last widget instance is removed. Both repeating alarms are cancelled so
        // they stop waking the receiver with nothing to draw.
        super.onDisabled(context);
        setRotation(context, false);
        setIdleRotation(context, false);
    }

    /**
     * Arms or cancels the repeating idle-rotation alarm. An identical intent (same component,
     * action and request code) is rebuilt each time, so cancel matches the alarm that an earlier
     * enable call armed.
     */
    public static void setIdleRotation(Context context, boolean enable) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ScoreCardsWidgetProvider.class);
        intent.setAction(ACTION_IDLE_ROTATE);
        PendingIntent pi = PendingIntent.getBroadcast(context, IDLE_ROTATE_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (enable) {
            // ELAPSED_REALTIME does not wake the device; a repeat that falls due during sleep is
            // delivered on the next wake. Re-arming with the same PendingIntent replaces the
            // previous schedule instead of adding a second alarm. The first firing is one interval
            // from now.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + IDLE_ROTATE_INTERVAL_MS,
                    IDLE_ROTATE_INTERVAL_MS, pi);
        } else {
            am.cancel(pi);
        }
    }

    /**
     * Same pattern as setIdleRotation, but for the live-match carousel, with a 15-second period
     * and its own request code.
     */
    public static void setRotation(Context context, boolean enable) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ScoreCardsWidgetProvider.class);
        intent.setAction(ACTION_ROTATE);
        PendingIntent pi = PendingIntent.getBroadcast(context, ROTATE_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (enable) {
            am.setRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + ROTATE_INTERVAL_MS,
                    ROTATE_INTERVAL_MS, pi);
        } else {
            am.cancel(pi);
        }
    }

    // Populate home/away team names, logos, scores, status and match URL on a prefs Editor.
    public static void putMatchFields(SharedPreferences.Editor ed, org.json.JSONObject m) {
        // Any missing key becomes an empty string. updateWidget later shows an empty team name as
        // "–".
        ed.putString("sc_home",         m.optString("home_team",      ""));
        ed.putString("sc_away",         m.optString("away_team",      ""));
        ed.putString("sc_home_score",   m.optString("home_score",     ""));
        ed.putString("sc_away_score",   m.optString("away_score",     ""));
        ed.putString("sc_status",       m.optString("status_label",   ""));
        // Only the URL field falls back to a non-empty default.
        ed.putString("sc_url",          m.optString("match_url",      "https://sports-host.example"));
        ed.putString("sc_home_logo",    m.optString("home_team_logo", ""));
        ed.putString("sc_away_logo",    m.optString("away_team_logo", ""));
    }

    // -----------------------------------------------------------------------

    public static void refreshScores(Context context) throws IOException, JSONException {
        URLConnection conn = new URL("https://sports-host.example/api/widget/1/2026").openConnection();
        // Ten-second connect and read timeouts bound how long the background thread, and the
        // broadcast held by goAsync, can block on a slow server.
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(10_000);
        StringWriter sw = new StringWriter();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8), 8192)) {
            char[] buf = new char[8192];
            int n;
            while ((n = br.read(buf)) >= 0) sw.write(buf, 0, n);
        }

        JSONObject data = new JSONObject(sw.toString());
        // A response without a true "success" flag returns before any edit, so the previous state,
        // stored fields and alarms stay as they were.
        if (!data.optBoolean("success")) return;

        SharedPreferences.Editor ed = context
                .getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                .edit();

        org.json.JSONArray live     = data.optJSONArray("live");
        org.json.JSONArray finished = data.optJSONArray("recently_finished");
        // isNull is checked first so a JSON null and an absent key both become Java null.
        org.json.JSONObject up      = data.isNull("next_upcoming")  ? null : data.optJSONObject("next_upcoming");
        org.json.JSONObject last    = data.isNull("last_completed") ? null : data.optJSONObject("last_completed");

        int liveCount = live != null ? live.length() : 0;
        ed.putInt("sc_live_count", liveCount);
        // The carousel position restarts at the first live match on every successful refresh.
        ed.putInt("sc_live_index", 0);

        // The first live match fills the main fields. The whole array is stored as JSON text under
        // "sc_live_all" for the carousel to read later. Rotation runs only when there are at least
        // two live matches, and the idle alternation is stopped.
        if (liveCount > 0) {
            // Live state with carousel — setRotation owns the alarm
            org.json.JSONObject m = live.getJSONObject(0);
            putMatchFields(ed, m);
            ed.putString("sc_state",        "live");
            ed.putLong("sc_scheduled_at",  0L);
            ed.putString("sc_live_all",    live.toString());
            setRotation(context, liveCount > 1);
            setIdleRotation(context, false);

        } else if (finished != null && finished.length() > 0) {
            org.json.JSONObject m = finished.getJSONObject(0);
            putMatchFields(ed, m);
            ed.putString("sc_state",       "finished");
            ed.putString("sc_live_all",    "");
            ed.putLong("sc_scheduled_at",  0L);
            setRotation(context, false);
            setIdleRotation(context, false);

        } else if (up != null) {
            // Zero means unknown kickoff time. It remains 0 when the field is empty, unparseable
            // or parses to null, and updateWidget then keeps the stored status label instead of a
            // countdown.
            long scheduledAt = 0L;
            String raw = up.optString("scheduled_at", "");
            if (!TextUtils.isEmpty(raw)) {
                try {
                    // The server time is parsed as UTC in a fixed "yyyy-MM-dd HH:mm:ss" pattern.
                    // Locale.US keeps digit parsing independent of the device language.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date d = sdf.parse(raw);
                    scheduledAt = d != null ? d.getTime() : 0L;
                } catch (Exception ignored) {}
            }
            // Negative when kickoff has passed or the time is unknown. For example, scheduledAt =
            // 0 gives a large negative value, which forces the single-match branch below.
            long timeToKickoff = scheduledAt - System.currentTimeMillis();
            ed.putLong("sc_scheduled_at", scheduledAt);
            ed.putString("sc_live_all",   "");
            setRotation(context, false);

            // Schedule a precise alarm to refresh right at kickoff
            if (scheduledAt > 0 && scheduledAt > System.currentTimeMillis()) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent ki = new Intent(context, ScoreCardsWidgetProvider.class);
                ki.setAction(ACTION_KICKOFF);
                PendingIntent kp = PendingIntent.getBroadcast(context, KICKOFF_CODE, ki,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    // setExact can throw SecurityException where the app may not schedule exact
                    // alarms. The fallback set still wakes the device, but the system may deliver
                    // it later than kickoff.
                    am.setExact(AlarmManager.RTC_WAKEUP, scheduledAt, kp);
                } catch (SecurityException e) {
                    am.set(AlarmManager.RTC_WAKEUP, scheduledAt, kp);
                }
            }

            // Alternation needs both a kickoff more than one hour (3,600,000 ms) away and a
            // previous result. For example, kickoff in 2 h gives 7,200,000 ms, so the widget
            // alternates; kickoff in 45 min gives 2,700,000 ms, so it shows the next match only.
            if (timeToKickoff > 3_600_000L && last != null) {
                // More than 1 hour away — start rotating between NEXT MATCH and LAST RESULT
                ed.putString("sc_state",        "upcoming_rotate");
                // Each refresh restarts the alternation on the next-match side.
                ed.putString("sc_rotate_showing", "upcoming");
                // The two matches get separate key sets (sc_up_*, sc_last_*) so updateWidget can
                // draw either side without another fetch. The main sc_home/sc_away fields are left
                // untouched in this state.
                ed.putString("sc_up_home",      up.optString("home_team",      ""));
                ed.putString("sc_up_away",      up.optString("away_team",      ""));
                ed.putString("sc_up_home_logo", up.optString("home_team_logo", ""));
                ed.putString("sc_up_away_logo", up.optString("away_team_logo", ""));
                ed.putString("sc_up_status",    up.optString("status_label",   ""));
                ed.putString("sc_last_home",       last.optString("home_team",      ""));
                ed.putString("sc_last_away",       last.optString("away_team",      ""));
                ed.putString("sc_last_home_score", last.optString("home_score",     ""));
                ed.putString("sc_last_away_score", last.optString("away_score",     ""));
                ed.putString("sc_last_home_logo",  last.optString("home_team_logo", ""));
                ed.putString("sc_last_away_logo",  last.optString("away_team_logo", ""));
                ed.putString("sc_last_status",     last.optString("status_label",   ""));
                // Pre-cache logos for both matches
                for (String logoUrl : Arrays.asList(
                        up.optString("home_team_logo", ""),
                        up.optString("away_team_logo", ""),
                        last.optString("home_team_logo", ""),
                        last.optString("away_team_logo", ""))) {
                    if (!TextUtils.isEmpty(logoUrl)) loadLogo(context, logoUrl);
                }
                setIdleRotation(context, true);
            } else {
                // Within 1 hour or no previous result — show NEXT MATCH only
                putMatchFields(ed, up);
                ed.putString("sc_state", "upcoming");
                setIdleRotation(context, false);
            }

        } else {
            // Nothing live, finished or upcoming: placeholder status, logos and live list are
            // cleared and both repeating alarms stopped. A pending kickoff alarm is left as it is.
            ed.putString("sc_state",     "idle");
            ed.putString("sc_status",    "No matches");
            ed.putString("sc_url",       "https://sports-host.example");
            ed.putString("sc_home_logo", "");
            ed.putString("sc_away_logo", "");
            ed.putString("sc_live_all",  "");
            ed.putLong("sc_scheduled_at", 0L);
            setRotation(context, false);
            setIdleRotation(context, false);
        }

        // All keys are committed together at the end. apply updates the in-memory preferences at
        // once and writes to disk in the background, so an updateWidget call right after sees the
        // new values.
        ed.apply();
    }

    // -----------------------------------------------------------------------

    public static void updateWidget(Context context, AppWidgetManager mgr, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences(
                "HomeWidgetPreferences", Context.MODE_PRIVATE);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.scorecards_widget);

        // An unset state falls into the default idle branch of the switch.
        String state       = prefs.getString("sc_state",        "idle");
        if (state == null) state = "idle";
        long   scheduledAt = prefs.getLong("sc_scheduled_at",   0L);
        int liveCount = prefs.getInt("sc_live_count", 0);
        int liveIndex = prefs.getInt("sc_live_index", 0);

        // Colours shared by every state are set first. The per-state branches then override the
        // league, score, status and background.
        views.setInt(R.id.widget_logo_s,        "setTextColor", Color.parseColor("#FFFFFF"));
        views.setInt(R.id.widget_logo_c,        "setTextColor", Color.parseColor("#60A5FA"));
        views.setInt(R.id.widget_refresh_icon,  "setTextColor", Color.parseColor("#94A3B8"));
        // Resets the refresh icon, undoing the "···" indicator that ACTION_REFRESH put up with a
        // partial update.
        views.setTextViewText(R.id.widget_refresh_icon, "↻");
        views.setInt(R.id.widget_home_team,     "setTextColor", Color.parseColor("#F1F5F9"));
        views.setInt(R.id.widget_away_team,     "setTextColor", Color.parseColor("#F1F5F9"));

        switch (state) {
            case "live": {
                String home  = prefs.getString("sc_home",       "");
                if (home == null) home = "";
                String away  = prefs.getString("sc_away",       "");
                if (away == null) away = "";
                String hs    = prefs.getString("sc_home_score", "");
                if (hs == null) hs = "";
                String as    = prefs.getString("sc_away_score", "");
                if (as == null) as = "";
                String label = prefs.getString("sc_status",     "–");
                if (label == null) label = "–";
                // The position suffix appears only for a carousel. For example, liveIndex 1 and
                // liveCount 3 give " 2/3", so the status reads "● <label> 2/3". A single live
                // match gets no suffix.
                String idxSuffix = liveCount > 1
                        ? " " + (liveIndex + 1) + "/" + liveCount
                        : "";
                views.setTextViewText(R.id.widget_league,     "FIFA WORLD CUP 2026");
                views.setInt(R.id.widget_league, "setTextColor", Color.parseColor("#94A3B8"));
                views.setTextViewText(R.id.widget_home_team,  TextUtils.isEmpty(home) ? "–" : home);
                views.setTextViewText(R.id.widget_away_team,  TextUtils.isEmpty(away) ? "–" : away);
                views.setTextViewText(R.id.widget_score,      hs + " – " + as);
                views.setTextViewText(R.id.widget_status,     "● " + label + idxSuffix);
                views.setInt(R.id.widget_score,  "setTextColor", Color.parseColor("#34D399"));
                views.setInt(R.id.widget_status, "setTextColor", Color.parseColor("#34D399"));
                views.setInt(R.id.widget_root,   "setBackgroundResource", R.drawable.widget_bg_live);
                String homeLogo = prefs.getString("sc_home_logo", "");
                String awayLogo = prefs.getString("sc_away_logo", "");
                setLogos(context, views,
                        homeLogo != null ? homeLogo : "",
                        awayLogo != null ? awayLogo : "");
                break;
            }

            // Draws one side of the next-match/last-result alternation, chosen by
            // "sc_rotate_showing". Only the exact value "last" picks the result; any other value
            // shows the next match.
            case "upcoming_rotate": {
                String showing = prefs.getString("sc_rotate_showing", "upcoming");
                if (showing == null) showing = "upcoming";
                if (showing.equals("last")) {
                    String lh  = prefs.getString("sc_last_home",       "");
                    if (lh == null) lh = "";
                    String la  = prefs.getString("sc_last_away",       "");
                    if (la == null) la = "";
                    String lhs = prefs.getString("sc_last_home_score", "");
                    if (lhs == null) lhs = "";
                    String las = prefs.getString("sc_last_away_score", "");
                    if (las == null) las = "";
                    String lst = prefs.getString("sc_last_status",     "");
                    if (lst == null) lst = "";
                    views.setTextViewText(R.id.widget_league, "LAST RESULT");
                    views.setInt(R.id.widget_league, "setTextColor", Color.parseColor("#F59E0B"));
                    views.setTextViewText(R.id.widget_home_team, TextUtils.isEmpty(lh) ? "–" : lh);
                    views.setTextViewText(R.id.widget_away_team, TextUtils.isEmpty(la) ? "–" : la);
                    views.setTextViewText(R.id.widget_score,     lhs + " – " + las);
                    views.setTextViewText(R.id.widget_status,    lst);
                    views.setInt(R.id.widget_score,  "setTextColor", Color.parseColor("#FFFFFF"));
                    views.setInt(R.id.widget_status, "setTextColor", Color.parseColor("#F59E0B"));
                    views.setInt(R.id.widget_root,   "setBackgroundResource", R.drawable.widget_bg_finished);
                    String lastHomeLogo = prefs.getString("sc_last_home_logo", "");
                    String lastAwayLogo = prefs.getString("sc_last_away_logo", "");
                    setLogos(context, views,
                            lastHomeLogo != null ? lastHomeLogo : "",
                            lastAwayLogo != null ? lastAwayLogo : "");
                } else {
                    String uh  = prefs.getString("sc_up_home",   "");
                    if (uh == null) uh = "";
                    String ua  = prefs.getString("sc_up_away",   "");
                    if (ua == null) ua = "";
                    String ust = prefs.getString("sc_up_status", "–");
                    if (ust == null) ust = "–";
                    // The countdown is recomputed from the stored kickoff time at draw time, so it
                    // only advances when the widget is redrawn. At or after kickoff it reads
                    // "Starting soon" until a refetch changes the state.
                    if (scheduledAt > 0) {
                        long timeToKickoff = scheduledAt - System.currentTimeMillis();
                        ust = timeToKickoff > 0 ? formatCountdown(timeToKickoff) : "Starting soon";
                    }
                    views.setTextViewText(R.id.widget_league, "NEXT MATCH");
                    views.setInt(R.id.widget_league, "setTextColor", Color.parseColor("#60A5FA"));
                    views.setTextViewText(R.id.widget_home_team, TextUtils.isEmpty(uh) ? "–" : uh);
                    views.setTextViewText(R.id.widget_away_team, TextUtils.isEmpty(ua) ? "–" : ua);
                    views.setTextViewText(R.id.widget_score,     "VS");
                    views.setTextViewText(R.id.widget_status,    ust);
                    views.setInt(R.id.widget_score,  "setTextColor", Color.parseColor("#475569"));
                    views.setInt(R.id.widget_status, "setTextColor", Color.parseColor("#60A5FA"));
                    views.setInt(R.id.widget_root,   "setBackgroundResource", R.drawable.widget_bg_upcoming);
                    String upHomeLogo = prefs.getString("sc_up_home_logo", "");
                    String upAwayLogo = prefs.getString("sc_up_away_logo", "");
                    setLogos(context, views,
                            upHomeLogo != null ? upHomeLogo : "",
                            upAwayLogo != null ? upAwayLogo : "");
                }
                break;
            }

            // Static view of a completed match: it uses the same main fields as live, but without
            // the status dot, carousel suffix or live colouring.
            case "finished": {
                String home  = prefs.getString("sc_home",       "");
                if (home == null) home = "";
                String away  = prefs.getString("sc_away",       "");
                if (away == null) away = "";
                String hs    = prefs.getString("sc_home_score", "");
                if (hs == null) hs = "";
                String as    = prefs.getString("sc_away_score", "");
                if (as == null) as = "";
                String label = prefs.getString("sc_status",     "–");
                if (label == null) label = "–";
                views.setTextViewText(R.id.widget_league,    "FIFA WORLD CUP 2026");
                views.setInt(R.id.widget_league, "setTextColor", Color.parseColor("#94A3B8"));
                views.setTextViewText(R.id.widget_home_team, TextUtils.isEmpty(home) ? "–" : home);
                views.setTextViewText(R.id.widget_away_team, TextUtils.isEmpty(away) ? "–" : away);
                views.setTextViewText(R.id.widget_score,     hs + " – " + as);
                views.setTextViewText(R.id.widget_status,    label);
                views.setInt(R.id.widget_score,  "setTextColor", Color.parseColor("#FFFFFF"));
                views.setInt(R.id.widget_status, "setTextColor", Color.parseColor("#F59E0B"));
                views.setInt(R.id.widget_root,   "setBackgroundResource", R.drawable.widget_bg_finished);
                String homeLogo = prefs.getString("sc_home_logo", "");
                String awayLogo = prefs.getString("sc_away_logo", "");
                setLogos(context, views,
                        homeLogo != null ? homeLogo : "",
                        awayLogo != null ? awayLogo : "");
                break;
            }

            // Single next-match view. It uses the same countdown rule as the alternation but reads
            // the main fields written by putMatchFields.
            case "upcoming": {
                String home  = prefs.getString("sc_home",   "");
                if (home == null) home = "";
                String away  = prefs.getString("sc_away",   "");
                if (away == null) away = "";
                String label = prefs.getString("sc_status", "–");
                if (label == null) label = "–";
                if (scheduledAt > 0) {
                    long timeToKickoff = scheduledAt - System.currentTimeMillis();
                    label = timeToKickoff > 0 ? formatCountdown(timeToKickoff) : "Starting soon";
                }
                views.setTextViewText(R.id.widget_league,    "FIFA WORLD CUP 2026");
                views.setInt(R.id.widget_league, "setTextColor", Color.parseColor("#94A3B8"));
                views.setTextViewText(R.id.widget_home_team, TextUtils.isEmpty(home) ? "–" : home);
                views.setTextViewText(R.id.widget_away_team, TextUtils.isEmpty(away) ? "–" : away);
                views.setTextViewText(R.id.widget_score,     "VS");
                views.setTextViewText(R.id.widget_status,    label);
                views.setInt(R.id.widget_score,  "setTextColor", Color.parseColor("#475569"));
                views.setInt(R.id.widget_status, "setTextColor", Color.parseColor("#60A5FA"));
                views.setInt(R.id.widget_root,   "setBackgroundResource", R.drawable.widget_bg_upcoming);
                // Match logos
                String homeLogo = prefs.getString("sc_home_logo", "");
                String awayLogo = prefs.getString("sc_away_logo", "");
                setLogos(context, views,
                        homeLogo != null ? homeLogo : "",
                        awayLogo != null ? awayLogo : "");
                break;
            }

            // Covers "idle" and any unrecognised state string. Team names are not set, and both
            // logo views are hidden.
            default: { // idle
                views.setTextViewText(R.id.widget_league,    "FIFA WORLD CUP 2026");
                views.setInt(R.id.widget_league, "setTextColor", Color.parseColor("#94A3B8"));
                views.setTextViewText(R.id.widget_score,     "–");
                views.setTextViewText(R.id.widget_status,    "No matches");
                views.setInt(R.id.widget_score,  "setTextColor", Color.parseColor("#475569"));
                views.setInt(R.id.widget_status, "setTextColor", Color.parseColor("#475569"));
                views.setInt(R.id.widget_root,   "setBackgroundResource", R.drawable.widget_bg_upcoming);
                views.setViewVisibility(R.id.widget_home_logo, View.GONE);
                views.setViewVisibility(R.id.widget_away_logo, View.GONE);
                break;
            }
        }

        // Tap to open app
        Intent openApp = new Intent();
        String pkg = context.getPackageName();
        // The activity is addressed by class name built from the package name, so the tap works
        // only if an activity named MainActivity exists at exactly that path.
        openApp.setClassName(pkg, pkg + ".MainActivity");
        // NEW_TASK is required to start an activity from outside an activity context. CLEAR_TOP
        // brings an existing instance forward instead of stacking another.
        openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.widget_root,
                PendingIntent.getActivity(context, 0, openApp,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Refresh icon tap
        Intent refreshIntent = new Intent(context, ScoreCardsWidgetProvider.class);
        // The tap broadcast comes back to this provider as ACTION_REFRESH. Request code 1 keeps it
        // apart from the activity PendingIntent, which uses code 0.
        refreshIntent.setAction(ACTION_REFRESH);
        views.setOnClickPendingIntent(R.id.widget_refresh,
                PendingIntent.getBroadcast(context, 1, refreshIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // A full update replaces the widget's previous RemoteViews entirely, so every view a state
        // needs must be set in this call.
        mgr.updateAppWidget(widgetId, views);
    }

    /**
     * Each side is handled separately. A logo that cannot be loaded hides its view rather than
     * leaving an earlier team's image in place. This call can block on network through loadLogo.
     */
    public static void setLogos(Context context, RemoteViews views, String homeUrl, String awayUrl) {
        Bitmap homeBmp = loadLogo(context, homeUrl);
        Bitmap awayBmp = loadLogo(context, awayUrl);
        if (homeBmp != null) {
            views.setImageViewBitmap(R.id.widget_home_logo, homeBmp);
            views.setViewVisibility(R.id.widget_home_logo, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_home_logo, View.GONE);
        }
        if (awayBmp != null) {
            views.setImageViewBitmap(R.id.widget_away_logo, awayBmp);
            views.setViewVisibility(R.id.widget_away_logo, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_away_logo, View.GONE);
        }
    }

    // Format milliseconds-to-kickoff as "5h 30m" or "35m"
    public static String formatCountdown(long ms) {
        // Truncating division, so partial units are dropped. For example, 19,800,000 ms is 19,800
        // s, which gives "5h 30m"; 2,100,000 ms gives "35m"; and 59,999 ms gives 0 minutes and
        // "Starting soon". Zero or negative input also yields "Starting soon".
        long secs    = ms / 1000;
        long hours   = secs / 3600;
        long minutes = (secs % 3600) / 60;
        if (hours > 0) return hours + "h " + minutes + "m";
        if (minutes > 0) return minutes + "m";
        return "Starting soon";
    }

    // Cache logo to app-private storage; re-download after 24 h
    public static Bitmap loadLogo(Context context, String url) {
        // An empty or null URL means no logo and skips any file or network access.
        if (TextUtils.isEmpty(url)) return null;
        File cacheDir = new File(context.getCacheDir(), "wlogos");
        cacheDir.mkdirs();
        // The cache file is named by the URL's hash code, which can be negative, for example
        // "-12345.png". The same URL always maps to the same file.
        File cached = new File(cacheDir, url.hashCode() + ".png");
        // Return cache hit if younger than 24 h
        if (cached.exists() && System.currentTimeMillis() - cached.lastModified() < 86_400_000L) {
            // The cached file is returned as decoded. If it cannot be decoded the result is null
            // and setLogos hides the logo.
            return BitmapFactory.decodeFile(cached.getAbsolutePath());
        }
        try {
            URLConnection conn = new URL(url).openConnection();
            conn.setConnectTimeout(5_000);
            conn.setReadTimeout(5_000);
            Bitmap bmp;
            try (InputStream in = conn.getInputStream()) {
                // decodeStream yields null for a body that is not a decodable image. In that case
                // nothing is written to the cache, so the next call tries the download again.
                bmp = BitmapFactory.decodeStream(in);
            }
            if (bmp != null) {
                try (FileOutputStream fos = new FileOutputStream(cached)) {
                    // PNG is lossless, so the quality value 90 does not change the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
                }
            }
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }
}
