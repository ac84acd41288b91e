package net.melvelia.plugmein.service;

import android.app.IntentService;
import android.content.Intent;

/**
 * Started by the daily alarm at pref_time; starts the nag service.
 */
public class ScheduledService extends IntentService {

    public ScheduledService() {
        super("ScheduledService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This runs on the IntentService worker thread, and the service stops itself once it
        // returns.
        startService(new Intent(this, PlugMeInService.class));
    }
}
