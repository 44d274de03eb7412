package mobi.ixtevan.foocore.analytics;

/**
 * Names a timed event. Equal event, category and label give equal events with equal hash codes,
 * since FooAnalytics keys its timers by the hash code.
 */
public class TrackingEvent {
	public String event;
	public String category;
	public String label;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TrackingEvent)) {
			return false;
		}
		TrackingEvent t = (TrackingEvent) o;
		return eq(event, t.event) && eq(category, t.category) && eq(label, t.label);
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] { event, category, label });
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
