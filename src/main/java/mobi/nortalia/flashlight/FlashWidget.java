package mobi.nortalia.flashlight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Base widget provider; subclasses set receiverClass before onUpdate.
 */
public class FlashWidget extends AppWidgetProvider {

    protected Class receiverClass;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (receiverClass == null) throw new IllegalArgumentException("Please configure FlashWidget!");
        // Every widget instance gets the same click action, which broadcasts to the receiver.
        for (int i = 0; i < appWidgetIds.length; i++) {
            int widgetId = appWidgetIds[i];

            // Set up the intent that starts the FlashWidgetReceiver
            Intent intent = new Intent(context, receiverClass);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetId);
            // Request code 0 and no flags: the intents differ only in extras, so all widgets share
            // one PendingIntent and the first extras stay in it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

            // Get the layout for the App Widget and attach the on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

}
