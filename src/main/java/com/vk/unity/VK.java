/*
 * Bridges Unity game code to the VK Android SDK through static methods that Unity calls directly.
 * Each API method builds a VKRequest, runs it with a listener, and replies later by
 * UnitySendMessage to the object named by UNITY_CLASS under a callback name fixed per method,
 * sending the response JSON on success and "ERROR" or an error message otherwise. Login stores
 * isInit, globalStop and savePath, then starts VKLoginActivity, which reads and rewrites those
 * same static fields and fills restoreToken, userID and appID. The three-argument WallPost depends
 * on that order, because userID is set only after a successful login.
 */
package com.vk.unity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiLink;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.payments.VKIInAppBillingService;

public class VK {

	/**
	 * Name of the Unity object that receives every UnitySendMessage from this class and from
	 * VKLoginActivity; it is not final, so a change affects all later replies.
	 */
	public static String UNITY_CLASS = "VKSDK";
	/**
	 * Preference key that VKLoginActivity uses both to save the token after login and to restore
	 * it.
	 */
	public static final String tokenKey = "VK_ACCESS_TOKEN";

	/**
	 * Stays 0 until VKLoginActivity reads the VkAppId meta-data.
	 */
	public static int appID = 0;

	/**
	 * Set by VKLoginActivity; if it is still null when that activity is destroyed, Unity gets
	 * "ERROR" for OnAuthorizeDone.
	 */
	public static VKAccessToken restoreToken = null;
	/**
	 * Chooses the token-restore path in VKLoginActivity.onCreate; onResume sets it to true, and
	 * the token tracker resets it to false when the token becomes null.
	 */
	public static boolean isInit = false;
	/**
	 * When true, VKLoginActivity.onResume sends "READY" for OnAuthorizeDone instead of marking the
	 * SDK initialised.
	 */
	public static boolean globalStop = false;
	public static String savePath = "";
	/**
	 * Null until login succeeds in VKLoginActivity.onActivityResult.
	 */
	public static String userID;

	/**
	 * The fields must be set before the activity starts, because VKLoginActivity.onCreate reads
	 * isInit and savePath at once. For example, unityGame "abc" gives savePath
	 * "abc/VK_TOKEN/vk.txt". The outcome reaches Unity later as messages, not as a return value.
	 */
	public static void Login(boolean newVkInit, boolean m_stop, String unityGame)
	{		
		isInit = newVkInit;
		globalStop = m_stop;
		savePath = unityGame + "/VK_TOKEN/vk.txt";

		Intent intent = new Intent(UnityPlayer.currentActivity, VKLoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		UnityPlayer.currentActivity.startActivityForResult(intent, 0);
	}

	/**
	 * Calls initialize on every call and treats a null result as logged out, so VKSdk.isLoggedIn
	 * is asked only once initialization has returned an object.
	 */
	public static boolean IsLoggedIn()
	{
		boolean isLoggedIn;
		
		if(VKSdk.initialize(UnityPlayer.currentActivity) == null)
			isLoggedIn = false;
		else
			isLoggedIn = VKSdk.isLoggedIn();		
		
		return isLoggedIn;
	}
	
	/**
	 * Does nothing if initialize returns null.
	 */
	public static void Logout()
	{
		if(VKSdk.initialize(UnityPlayer.currentActivity) != null)
				VKSdk.logout();
	}
	
	/**
	 * Passes the string to Unity unchanged; VKLoginActivity sends "TRUE".
	 */
	public static void SetIsInit(String init)
	{
		UnityPlayer.UnitySendMessage(UNITY_CLASS, "SetIsInitVK", init);
	}

	/**
	 * VKLoginActivity sends "TRUE" or "FALSE" here after a successful login, matching its own
	 * isInit value.
	 */
	public static void SetGlobalStop(String locStop)
	{
		UnityPlayer.UnitySendMessage(UNITY_CLASS, "SetGlobalStop", locStop);
	}

	/**
	 * users.get is sent with no user ids, only the requested fields. The error callback and the
	 * failed-attempt callback both send "ERROR", so Unity cannot tell them apart.
	 */
	public static void GetMe(String fields)
	{
		VKRequest request = VKApi.users().get(VKParameters.from("fields", fields));
		request.executeWithListener(new VKRequest.VKRequestListener() {

			@Override
			public void onError(VKError error) {

				UnityPlayer.UnitySendMessage(UNITY_CLASS, "OnGetMeDone", "ERROR"); 
			}

			@Override
			public void onComplete(VKResponse response) {
				
				UnityPlayer.UnitySendMessage(UNITY_CLASS, "OnGetMeDone", response.json.toString());
			}

			@Override
			public void attemptFailed(VKRequest request, int attemptNumber,
					int totalAttempts) {

				UnityPlayer.UnitySendMessage(UNITY_CLASS, "OnGetMeDone", "ERROR"); 
			}

		});

	}

	/**
	 * Posts to the wall of userID, which is null before a successful login, and passes photoId as
	 * the attachments string exactly as given.
	 */
	public static void WallPost(String message, String linkURL, String photoId)
	{
		VKRequest request = VKApi.wall().post(VKParameters.from("owner_id", userID, "message", message, "attachments", photoId));
		request.executeWithListener(new VKRequest.VKRequestListener() {

			@Override
			public void onError(VKError error) {

				UnityPlayer.UnitySendMessage(UNITY_CLASS, "WallPostDone", "ERROR"); 
			}

			@Override
			public void onComplete(VKResponse response) {
			
				UnityPlayer.UnitySendMessage(UNITY_CLASS, "WallPostDone", response.json.toString());
			}

			@Override
			public void attemptFailed(VKRequest request, int attemptNumber,
					int totalAttempts) {

				UnityPlayer.UnitySendMessage(UNITY_CLASS, "WallPostDone", "ERROR"); 
			}

		});

	}
	
	/**
	 * Builds an attachment list from the photo id and the link and posts it to friendUid's wall.
	 * It replies under WallPostDone, the same name as the other overload, so Unity cannot tell
	 * which overload answered.
	 */
	public static void WallPost(String message, String linkURL, String friendUid, String photoId)
	{
		VKAttachments attachments = new VKAttachments();
		attachments.add(new VKApiPhoto(photoId));
		attachments.add(new VKApiLink(linkURL));
			
		VKRequest request = VKApi.wall().post(VKParameters.from("owner_id", friendUid, "message", message, "attachments", attachments));
		request.executeWithListener(new VKRequest.VKRequestListener() {

			@Override
			public void onError(VKError error) {

				UnityPlayer.UnitySendMessage(UNITY_CLASS, "WallPostDone", "ERROR"); 
			}

			@Override
			public void onComplete(VKResponse response) {
			
				UnityPlayer.UnitySendMessage(UNITY_CLASS, "WallPostDone", response.json.toString());
			}

			@Override
			public void attemptFailed(VKRequest request, int attemptNumber,
					int totalAttempts) {

				UnityPlayer.UnitySendMessage(UNITY_CLASS, "WallPostDone", "ERROR"); 
			}

		});
		
	}

	public static void WallPhoto(Bitmap image) 
	{
		// Encodes the bitmap as JPEG at quality 0.7 before upload. The reply goes to WallPostDone,
		// the same callback as the wall posts.
		VKRequest request = VKApi.uploadWallPhotoRequest(new VKUploadImage(image, VKImageParameters.jpgImage(0.7f)), 0, 0);		 

		request.executeWithListener(new VKRequest.VKRequestListener() {

			@Override
			public void onError(VKError error) {

				UnityPlayer.UnitySendMessage(UNITY_CLASS, "WallPostDone", "ERROR"); 
			}

			@Override
			public void onComplete(VKResponse response) {
			
				UnityPlayer.UnitySendMessage(UNITY_CLASS, "WallPostDone", response.json.toString());
			}

			@Override
			public void attemptFailed(VKRequest request, int attemptNumber,
					int totalAttempts) {

				UnityPlayer.UnitySendMessage(UNITY_CLASS, "WallPostDone", "ERROR"); 
			}

		});

	}

	/**
	 * On an API error this sends apiError.errorMessage rather than "ERROR", so Unity must handle
	 * free text here; a request that fails without one, as on a network failure, sends "ERROR".
	 * The "key" parameter is a fixed constant sent with every request.
	 */
	public static void SendAppNotification(String friendUid, String message, String relation, String nameRequest)
	{
		// The caller's relation is sent as "type" and nameRequest as "name".
		VKRequest req = new VKRequest("apps.sendRequest",															 
				VKParameters.from("user_id", friendUid,
								  "text", message,
								  "type", relation,
								  "key",  "_brainfucker",
								  "name", nameRequest));

		req.executeWithListener(new VKRequest.VKRequestListener() {

			@Override
			public void onError(VKError error) {
				UnityPlayer.UnitySendMessage(UNITY_CLASS, "NotificationDone", error.apiError != null ? error.apiError.errorMessage : "ERROR"); 
			}

			@Override
			public void onComplete(VKResponse response) {
				UnityPlayer.UnitySendMessage(UNITY_CLASS, "NotificationDone", response.json.toString());
			}

			@Override
			public void attemptFailed(VKRequest request, int attemptNumber,
					int totalAttempts) {
				UnityPlayer.UnitySendMessage(UNITY_CLASS, "NotificationDone", "ERROR");
			}

		});

	}

	/**
	 * Only fields comes from the caller; count and offset are fixed strings, not caller input.
	 */
	public static void GetFriends(String fields)
	{
		VKRequest req = new VKRequest("friends.get",															 
				VKParameters.from("count", "0",
								  "offset", "0",								 
								  "fields", fields));

		req.executeWithListener(new VKRequest.VKRequestListener() {

			@Override
			public void onError(VKError error) {
			
				UnityPlayer.UnitySendMessage(UNITY_CLASS, "GetFriendsDone", "ERROR");
			}

			@Override
			public void onComplete(VKResponse response) {
			
				UnityPlayer.UnitySendMessage(UNITY_CLASS, "GetFriendsDone", response.json.toString());		
			}

			@Override
			public void attemptFailed(VKRequest request, int attemptNumber,
					int totalAttempts) {

				UnityPlayer.UnitySendMessage(UNITY_CLASS, "GetFriendsDone", "ERROR"); 
			}

		});

	}

	/**
	 * Returns the result to GetAppFriendsDone, with only the caller's fields as a parameter.
	 */
	public static void GetAppFriends(String fields)
	{
		VKRequest req = new VKRequest("friends.getAppUsers",																
				VKParameters.from("fields", fields));

		req.executeWithListener(new VKRequest.VKRequestListener() {

			@Override
			public void onError(VKError error) {
		
				UnityPlayer.UnitySendMessage(UNITY_CLASS, "GetAppFriendsDone", "ERROR"); 
			}

			@Override
			public void onComplete(VKResponse response) {
				
				UnityPlayer.UnitySendMessage(UNITY_CLASS, "GetAppFriendsDone", response.json.toString());
			}

			@Override
			public void attemptFailed(VKRequest request, int attemptNumber,
					int totalAttempts) {
			
				UnityPlayer.UnitySendMessage(UNITY_CLASS, "GetAppFriendsDone", "ERROR"); 
			}

		});
	}

	/**
	 * The three ints are passed to VKParameters.from as boxed values, next to the string
	 * parameters.
	 */
	public static void GetFriendsList(int extended, int count, int offset, String type, String fields)
	{
		VKRequest req = new VKRequest("apps.getFriendsList",															 
				VKParameters.from("extended", extended,
								  "count", count,
								  "offset", offset,
								  "type", type,
								  "fields", fields));

		req.executeWithListener(new VKRequest.VKRequestListener() {

			@Override
			public void onError(VKError error) {
			
				UnityPlayer.UnitySendMessage(UNITY_CLASS, "GetFriendsListDone", "ERROR"); 
			}

			@Override
			public void onComplete(VKResponse response) {
			
				UnityPlayer.UnitySendMessage(UNITY_CLASS, "GetFriendsListDone", response.json.toString()); 
			}

			@Override
			public void attemptFailed(VKRequest request, int attemptNumber,
					int totalAttempts) {
		
				UnityPlayer.UnitySendMessage(UNITY_CLASS, "GetFriendsListDone", "ERROR"); 
			}

		});
	}

	/**
	 * Has no Unity callback; every outcome is only logged. The try block covers building and
	 * starting the request, but not the listener methods, which run later.
	 */
	public static void DeleteAppRequests()
	{
		try {
			VKRequest req = new VKRequest("apps.deleteAppRequests");

			req.executeWithListener(new VKRequest.VKRequestListener() {

				@Override
				public void onError(VKError error) {

					Log.i("VK SDK", error.apiError != null ? error.apiError.errorMessage : error.toString());
				}

				@Override
				public void onComplete(VKResponse response) {

					Log.i("VK SDK", "Response done");
				}

				@Override
				public void attemptFailed(VKRequest request, int attemptNumber,
						int totalAttempts) {

					Log.i("VK SDK","Request done");
				}

			});
		}
		catch (Exception ex) {
			Log.i("VK SDK", ex.toString());
		}

	}

	/**
	 * The app id and secret are sent as api_id and client_secret; the result is only logged, and
	 * Unity gets no message.
	 */
	public static void FirstRun(String appId, String appSecret)
	{
		try {
			VKRequest req = new VKRequest("apps.firstRun",
					VKParameters.from("api_id", appId, "client_secret", appSecret));
			req.executeWithListener(new VKRequest.VKRequestListener() {

				@Override
				public void onError(VKError error) {

					Log.i("VK SDK", error.apiError != null ? error.apiError.errorMessage : error.toString());
				}

				@Override
				public void onComplete(VKResponse response) {

					Log.i("VK SDK","FirstRun done");
				}

				@Override
				public void attemptFailed(VKRequest request, int attemptNumber,
						int totalAttempts) {

					Log.i("VK SDK","FirstRun attempt failed");
				}

			});
		}
		catch (Exception e) {
			Log.i("VK SDK", e.toString());	
		}

	}

	/**
	 * Like SendAppNotification, an API error sends errorMessage, while a failed attempt or a
	 * network failure sends "ERROR".
	 */
	public static void GroupJoin(String group_id, String not_sure)
	{
		VKRequest req = new VKRequest("groups.join",															 
				VKParameters.from("group_id", group_id,
								  "not_sure", not_sure));

		req.executeWithListener(new VKRequest.VKRequestListener() {

			@Override
			public void onError(VKError error) {

				UnityPlayer.UnitySendMessage(UNITY_CLASS, "GroupJoinDone", error.apiError != null ? error.apiError.errorMessage : "ERROR"); 
			}

			@Override
			public void onComplete(VKResponse response) {

				UnityPlayer.UnitySendMessage(UNITY_CLASS, "GroupJoinDone", response.json.toString());
			}

			@Override
			public void attemptFailed(VKRequest request, int attemptNumber,
					int totalAttempts) {

				UnityPlayer.UnitySendMessage(UNITY_CLASS, "GroupJoinDone", "ERROR"); 
			}

		});
	}

	/**
	 * The reply name is GetFriendsInfoDone, with an "s", unlike the method name, so Unity must
	 * handle that exact name.
	 */
	public static void GetFriendInfo(String uid, String fields)
	{
		VKRequest req = new VKRequest("users.get",															 
				VKParameters.from("user_ids", uid,
								  "fields", fields));

		req.executeWithListener(new VKRequest.VKRequestListener() {

			@Override
			public void onError(VKError error) {

				UnityPlayer.UnitySendMessage(UNITY_CLASS, "GetFriendsInfoDone", "ERROR"); 
			}

			@Override
			public void onComplete(VKResponse response) {

				UnityPlayer.UnitySendMessage(UNITY_CLASS, "GetFriendsInfoDone", response.json.toString());
			}

			@Override
			public void attemptFailed(VKRequest request, int attemptNumber,
					int totalAttempts) {

				UnityPlayer.UnitySendMessage(UNITY_CLASS, "GetFriendsInfoDone", "ERROR"); 
			}

		});

	}
	
	/**
	 * Runs synchronously, unlike the request methods, and returns its result directly. It returns
	 * true only when the billing service returns true; a RemoteException is printed and gives
	 * false.
	 */
	public static boolean ConsumePurchaseToVk(final int apiVersion, final String purchaseToken)
	{
		boolean isOk = false;
		try {
			isOk = VKIInAppBillingService.consumePurchaseToVk(apiVersion, purchaseToken) ? true : false;	
		} catch (RemoteException e) {
			e.printStackTrace();
			isOk = false;
		}				
		
		return isOk;
	}
	
	/**
	 * params are alternating keys and values for VKParameters.from, the same form the other
	 * methods pass. For example, ("users.get", "OnUsers", "user_ids", "1") sends user_ids=1 and
	 * replies to OnUsers. The listener captures callback_method and uses it for every outcome.
	 */
	public static void CallVKRequest(String method, String callback_method, String ...params)
	{
		VKRequest req = new VKRequest(method, VKParameters.from(params));
		
		req.executeWithListener(new VKRequest.VKRequestListener() {

			@Override
			public void onError(VKError error) {

				UnityPlayer.UnitySendMessage(UNITY_CLASS, callback_method, "ERROR"); 
			}

			@Override
			public void onComplete(VKResponse response) {

				UnityPlayer.UnitySendMessage(UNITY_CLASS, callback_method, response.json.toString());
			}

			@Override
			public void attemptFailed(VKRequest request, int attemptNumber,
					int totalAttempts) {

				UnityPlayer.UnitySendMessage(UNITY_CLASS, callback_method, "ERROR"); 
			}

		});
	}
	
}
