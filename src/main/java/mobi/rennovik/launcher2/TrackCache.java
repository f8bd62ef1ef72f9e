/*
 * Buffers analytics events in memory, counting how many times each distinct category, action and
 * label triple is tracked. sendEvent then reports each triple once to a GoogleAnalyticsTracker,
 * with its count as the value. Counts stay in the map after sending, so a second send reports the
 * same totals again.
 */
package mobi.rennovik.launcher2;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TrackCache {
	private HashMap<TrackEvent, Integer> mTrackCache;
	
	public TrackCache() {
		mTrackCache = new HashMap<TrackEvent, Integer>();
	}
	
	public void trackEvent(String category, String action, String label) {
		TrackEvent event = new TrackEvent(category, action, label);
		Integer count = mTrackCache.get(event);
		if (count == null) {
			count = 0;
		}
		// Three calls with the same triple leave one entry with a count of 3.
		mTrackCache.put(event, ++count);
		//for test cache
		MyLog.d("Launcher", "cache size:" + mTrackCache.size());
	}
	
	public void sendEvent(GoogleAnalyticsTracker tracker) {
		Iterator<Map.Entry<TrackEvent, Integer>> iter = mTrackCache.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<TrackEvent, Integer> entry = iter.next();
			TrackEvent event = entry.getKey();
			Integer count = entry.getValue();
			
			tracker.trackEvent(event.category, event.action, event.label, count);
		}		
	}
	
	public class TrackEvent {
		public String category;
		public String action;
		public String label;

		public TrackEvent(String category, String action, String label) {
			this.category = category;
			this.action = action;
			this.label = label;
		}
		
		/**
		 * Keys match only when all three strings are equal, and all three must be non-null.
		 * Because hashCode concatenates the same strings, equal triples always hash alike.
		 */
		@Override
		public boolean equals(Object o) {
			TrackEvent event = (TrackEvent) o;
			return event.category.equals(this.category) 
					&& event.action.equals(this.action)
					&& event.label.equals(this.label);					
		}
		
		@Override
		public int hashCode() {
			return (category + action + label).hashCode();
		}
		
		@Override
		public String toString() {
			return "category: " + category + ", action: " + action + ", label: " + label;
		}
	}

}
