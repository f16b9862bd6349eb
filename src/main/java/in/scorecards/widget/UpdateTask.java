package in.scorecards.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

// The update job's background half: fetch, then render every widget, then end the broadcast.
public final class UpdateTask implements Runnable {

    private final Context                             context;
    private final int[]                               appWidgetIds;
    private final AppWidgetManager                    appWidgetManager;
    private final BroadcastReceiver.PendingResult     result;

    public UpdateTask(ScoreCardsWidgetProvider provider, Context context, int[] appWidgetIds,
                      AppWidgetManager appWidgetManager, BroadcastReceiver.PendingResult result) {
        this.context          = context;
        this.appWidgetIds     = appWidgetIds;
        this.appWidgetManager = appWidgetManager;
        this.result           = result;
    }

    @Override
    public void run() {
        try {
            try {
                ScoreCardsWidgetProvider.refreshScores(context);
            } catch (IOException | JSONException ignored) {
                // The saved state stays as it was; the render below still replaces a "···" glyph.
            }
            for (int id : appWidgetIds) {
                ScoreCardsWidgetProvider.updateWidget(context, appWidgetManager, id);
            }
        } finally {
            result.finish();
        }
    }
}
