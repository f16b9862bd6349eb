package in.scorecards.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

// The rotation alarms' background half. Mode 0 moves the live carousel on by one match, mode 1
// switches the upcoming_rotate card between NEXT MATCH and LAST RESULT. Both re-render every
// widget and end the broadcast.
public final class RotateTask implements Runnable {

    private final Context                         context;
    private final BroadcastReceiver.PendingResult result;
    private final int                             mode;

    public RotateTask(Context context, ScoreCardsWidgetProvider provider,
                      BroadcastReceiver.PendingResult result, int mode) {
        this.context = context;
        this.result  = result;
        this.mode    = mode;
    }

    @Override
    public void run() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    "HomeWidgetPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            if (mode == 0) {
                try {
                    JSONArray live = new JSONArray(prefs.getString("sc_live_all", ""));
                    if (live.length() > 0) {
                        // After the last match the carousel comes back to the first.
                        int next = (prefs.getInt("sc_live_index", 0) + 1) % live.length();
                        ed.putInt("sc_live_index", next);
                        ScoreCardsWidgetProvider.putMatchFields(ed, live.getJSONObject(next));
                    }
                } catch (JSONException ignored) {
                    // No stored live list (the state has moved on), so nothing rotates.
                }
            } else {
                String showing = prefs.getString("sc_rotate_showing", "upcoming");
                ed.putString("sc_rotate_showing", "last".equals(showing) ? "upcoming" : "last");
            }
            ed.apply();

            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            int[] ids = mgr.getAppWidgetIds(
                    new ComponentName(context, ScoreCardsWidgetProvider.class));
            for (int id : ids) {
                ScoreCardsWidgetProvider.updateWidget(context, mgr, id);
            }
        } finally {
            result.finish();
        }
    }
}
