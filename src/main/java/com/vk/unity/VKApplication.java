package com.vk.unity;

import android.app.Application;

import com.vk.sdk.VKSdk;

/**
 * The SDK must be initialized from an Application's onCreate before any activity calls
 * VKSdk.initialize(activity), as VK and VKLoginActivity do.
 */
public class VKApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Application.onCreate runs once per process, before any activity of the app is created.
		VKSdk.initialize(this);
	}
}
