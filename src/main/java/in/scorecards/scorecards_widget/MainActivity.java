package in.scorecards.scorecards_widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

// The app's launcher activity, which the widget's card opens. It shows no screen of its own: it
// opens the page of the match on the card, stored under sc_url, and finishes.
public final class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                .getString("sc_url", "https://sports-host.example");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        finish();
    }
}
