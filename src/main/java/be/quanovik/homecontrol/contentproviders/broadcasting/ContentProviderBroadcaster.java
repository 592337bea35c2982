/*
 * Base class for in-process change broadcasters. Subclasses inherit a listener list and must
 * implement notifyChange(int) to deliver an id to those listeners. Registration ignores a listener
 * that is already in the list.
 */
package be.quanovik.homecontrol.contentproviders.broadcasting;

import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import java.util.ArrayList;

public abstract class ContentProviderBroadcaster {

	protected ArrayList<OnContentProviderChanged> mListeners = new ArrayList<>();

    protected ContentProviderBroadcaster() {

    }

	public final void addOnContentProviderChangedListener(OnContentProviderChanged listener) {
        NikoLog.d(Topic.DB_READ, this.getClass().getSimpleName(), "addOnContentProviderChangedListener " + listener);
		// Duplicates are skipped by an equals check, so each listener gets one onChange per
		// notification.
		if(!mListeners.contains(listener))
			mListeners.add(listener);
	}

	public final void removeOnContentProviderChangedListener(OnContentProviderChanged listener) {
        NikoLog.d(Topic.DB_READ, this.getClass().getSimpleName(), "removeOnContentProviderChangedListener " + listener);
		mListeners.remove(listener);
	}

	abstract public void notifyChange(int id);

	public interface OnContentProviderChanged {
        void onChange(int id);
	}
}
