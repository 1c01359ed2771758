// Stand-in for Google Play services' analytics hit builders: a hit is a plain map of its fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> fields = new HashMap<String, String>();

		@SuppressWarnings("unchecked")
		public T set(String name, String value) {
			fields.put(name, value);
			return (T) this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(fields);
		}
	}

	public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
		public ExceptionBuilder() {
			set("t", "exception");
		}
	}

	/**
	 * The keys here are "t", "ec", "ea" and "el"; the Play services builders use "&t", "&ec" and
	 * so on.
	 */
	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			set("t", "event");
		}

		public EventBuilder setCategory(String category) {
			return set("ec", category);
		}

		public EventBuilder setAction(String action) {
			return set("ea", action);
		}

		public EventBuilder setLabel(String label) {
			return set("el", label);
		}
	}
}
