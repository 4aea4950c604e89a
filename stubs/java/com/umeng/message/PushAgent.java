// Stand-in for the Umeng push SDK, written for this project; no messages are received.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
	private static PushAgent instance;
	private boolean enabled;

	private PushAgent() {
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	public void onAppStart() {
	}

	public void enable() {
		enabled = true;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
