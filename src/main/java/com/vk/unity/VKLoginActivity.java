package com.vk.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;

/**
 * Transparent login step. It loads the app id, restores or requests a token, then returns to the
 * launcher activity.
 */
public class VKLoginActivity extends Activity {

	private static final String TAG = "VKSDK";
	private String[] sMyScope = new String[] { 
			"friends", 
			"photos",
			"offline",
			"wall",
			"notify",
			"notifications",
			"groups"};

	@Override
	@SuppressLint("NewApi") protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState); 
	
		Log.i(TAG,"IS INIT = " + VK.isInit);
		
		PackageManager manager = this.getPackageManager();		
		try {
		
			// Requires a "VkAppId" integer in the activity's meta-data. If the activity itself is
			// not found, onCreate returns before any SDK setup is done.
			ActivityInfo info = manager.getActivityInfo(this.getComponentName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA); 		
			Log.i(TAG, "VkAppId: " + info.metaData.getInt("VkAppId"));
			
			VK.appID = info.metaData.getInt("VkAppId");
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(TAG,e.getMessage());
			return;
		}
	
		vkAccessTokenTracker.startTracking();	
		// On the first run the token comes from shared preferences, and login is shown only if
		// none is stored. Later runs read the file written by onActivityResult, then fall back to
		// shared preferences, and show login if neither holds a token.
		if(!VK.isInit)
		{
			VK.restoreToken = VKAccessToken.tokenFromSharedPreferences(this, VK.tokenKey);

			VKSdk.initialize(UnityPlayer.currentActivity).withPayments();
			
			if(VK.restoreToken != null)
			{	
				Log.i(TAG, "TOKEN NOT NULL");	
			}
			else
			{
				Log.i(TAG, "TOKEN IS NULL");
				VKSdk.login(this, sMyScope);
			}			
		}
		else
		{
			Log.i(TAG,"SAVE PATH = " + VK.savePath);
			
			VK.restoreToken = VKAccessToken.tokenFromFile(VK.savePath);
		
			Log.i(TAG, "TOKEN LOADED FROM FILE");
			
			Log.i(TAG,"SECOND LOOP");
			
			if(VK.restoreToken != null)
			{	
				Log.i(TAG, "TOKEN NOT NULL");
				VKSdk.initialize(UnityPlayer.currentActivity).withPayments();	
			}
			else
			{
				Log.i(TAG, "TOKEN IS NULL IN SECOND LOOP");

				VK.restoreToken = VKAccessToken.tokenFromSharedPreferences(this, VK.tokenKey);
				VKSdk.initialize(UnityPlayer.currentActivity).withPayments();
				
				Log.i(TAG, "TOKEN IS NULL");
				VKSdk.wakeUpSession(this);
				if(VK.restoreToken == null)
					VKSdk.login(this, sMyScope);
				else
					startMainActivity();	
			}			
		}	

		if(VKSdk.wakeUpSession(this))
			Log.i(TAG, "VK SESSION ALIVE");
		else
			Log.i(TAG, "VK SESSION DEAD");	
	}
   
    /**
     * Losing the token resets isInit, so the next onCreate takes the first-run path again.
     */
    VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
		public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            if (newToken == null) {
                VK.isInit = false;
            }
        }
    };

	@Override
	protected void onResume() {

		super.onResume(); 
		VKUIHelper.getApplicationContext();		
		Log.i(TAG,"onResume");

		// When globalStop is set, Unity is told "READY", and the activity returns to the main
		// activity only if a token file exists.
		if(!VK.globalStop)
		{
			if(VK.isInit)
			{
				Log.i(TAG,"VK IS INIT");
			}
			else
			{
				VK.isInit = true;
				VK.SetIsInit("TRUE");
			}
		}
		else
		{	
			UnityPlayer.UnitySendMessage(VK.UNITY_CLASS, "OnAuthorizeDone", "READY");
			if(VKAccessToken.tokenFromFile(VK.savePath) != null)
			{
				startMainActivity();
			}
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy(); 
		vkAccessTokenTracker.stopTracking();

		// A null token here means login never succeeded, for example after the back button or a
		// cancelled sign-in, and Unity is told "ERROR".
		if (VK.restoreToken == null) {
			Log.i(TAG,"User click on a back button");
			UnityPlayer.UnitySendMessage(VK.UNITY_CLASS, "OnAuthorizeDone", "ERROR");
		}
		else
		{
			Log.i(TAG, "OnDestroy restore token not null");
		}

		Log.i(TAG,"onDestroy");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i(TAG,"onActivityResult. RequestCode = " + requestCode + ". ResultCode = " + resultCode);

		//we recall handler here using requestCode returned from vk.login()
		if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
			@Override
			public void onResult(VKAccessToken res) {
				// User passed Authorization
				Log.i(TAG, "userId: " + res.userId);			
				VK.userID = res.userId;
				VK.restoreToken = res;
				// The token file and the VK.tokenKey preference are written before the activity
				// switches, so a later run can restore it: with isInit set from the file, else from
				// the preference.
				VK.restoreToken.saveTokenToFile(VK.savePath);
				VK.restoreToken.saveTokenToSharedPreferences(VKLoginActivity.this, VK.tokenKey);


				Log.i(TAG,"onActivityResult onResult");
				// globalStop mirrors isInit at login time, and Unity is notified so its copy stays
				// in sync.
				if(VK.isInit)
				{
					VK.globalStop = true;
					VK.SetGlobalStop("TRUE");
				}
				else
				{
					VK.globalStop = false;
					VK.SetGlobalStop("FALSE");		
				}

				startMainActivity();
			}

			@Override
			public void onError(VKError error) {
				// User didn't pass Authorization: closing tells Unity "ERROR" in onDestroy
				finish();
			}
		})) 
		{		
			// Falls back to the default handling only when the VK SDK did not consume the result.
			super.onActivityResult(requestCode, resultCode, data);
		}		
	}
	
	private void startMainActivity() 
	{
	    Intent startActivity = new Intent(this, getMainActivityClass());	    
	    this.startActivity(startActivity);
	}

	private Class<?> getMainActivityClass() {
		
	    //Intent.ACTION_MAIN with category Intent.CATEGORY_LAUNCHER is the launcher activity	
	    Class<?> mainActivityClass = null;
	    String packageName = getPackageName();
	    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

	    try {
	        // Returns null if the package has no launcher intent or the class cannot be loaded.
	        mainActivityClass = Class.forName(launchIntent.getComponent().getClassName());
	    } catch (Exception e) 
	    {
			Log.i(TAG,"Unable to find Main Activity Class");
	    }

	    return mainActivityClass;
	}	
}
