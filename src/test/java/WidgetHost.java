// The widget's start: Robolectric plays the phone and its launcher. With the stand-in of
// stubs/ running, `mvn -q test -Dtest=WidgetHost` binds one widget, sends it APPWIDGET_UPDATE and
// prints the card; -Dwidget.minutes=N then lets N minutes of device time pass, so that the
// provider's own alarms fire, and prints the card each time it changes.

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import in.scorecards.scorecards_widget.R;
import in.scorecards.widget.ScoreCardsWidgetProvider;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetHost {

    static final int WIDGET_ID = 1;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.setAutoSchedule(true);
        int id = placeWidget(context);
        String shown = card(context, id);
        System.out.println(shown);
        long seconds = TimeUnit.MINUTES.toSeconds(Long.getLong("widget.minutes", 0));
        for (long s = 1; s <= seconds; s++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            settle();
            String now = card(context, id);
            if (!now.equals(shown)) System.out.println("after " + s + " s:\n" + (shown = now));
        }
    }

    // Binds a widget id to the provider and sends it the update broadcast, as a launcher does.
    static int placeWidget(Context context) throws InterruptedException {
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(WIDGET_ID,
                new ComponentName(context, ScoreCardsWidgetProvider.class));
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context, ScoreCardsWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{WIDGET_ID});
        context.sendBroadcast(update);
        settle();
        return WIDGET_ID;
    }

    // Runs the main looper until the provider's background tasks have ended.
    static void settle() throws InterruptedException {
        boolean busy = true;
        while (busy) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            busy = false;
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().matches("in\\.scorecards\\.widget\\.(Update|Rotate)Task.*")) busy = true;
                }
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static String text(View card, int id) {
        return String.valueOf(((TextView) card.findViewById(id)).getText());
    }

    static boolean shows(View card, int id) {
        return card.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // What the rendered card shows, as a person reads it.
    static String card(Context context, int id) {
        View card = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
        return text(card, R.id.widget_league) + "  " + text(card, R.id.widget_refresh_icon) + "\n"
                + (shows(card, R.id.widget_home_logo) ? "[logo] " : "") + text(card, R.id.widget_home_team)
                + "  " + text(card, R.id.widget_score) + "  " + text(card, R.id.widget_away_team)
                + (shows(card, R.id.widget_away_logo) ? " [logo]" : "") + "\n"
                + text(card, R.id.widget_status);
    }
}
