/*
 * Gives the upgrade services one common IntentService parent.
 */
package be.quanovik.homecontrol.upgrade.service;

import android.app.IntentService;

/**
 * Base of the upgrade engine's services: an IntentService that handles its intents one by one on
 * a worker thread.
 */
public abstract class BaseNikoUpgradeService extends IntentService {

	public BaseNikoUpgradeService(String name) {
		// IntentService uses this name for its worker thread.
		super(name);
	}
}
