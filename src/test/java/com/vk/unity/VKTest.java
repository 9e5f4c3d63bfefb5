/*
 * Each test builds a new UnityHost whose VK app signs in user 1, gives the game a temporary
 * folder, and logs out first. The test then drives VK's static methods through host.call, which
 * runs them on a thread of their own and waits until the looper and activity stack go quiet.
 * Checks read the Unity messages that were captured, through host.last or since, along with the
 * top activity, the token file and the state of the local VKServer. After each test, close pops
 * every activity and stops the server.
 */
package com.vk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job of the plug-in as Unity calls it, signed in as user 1 of the VK stand-in's network. */
@RunWith(RobolectricTestRunner.class)
public class VKTest {

	/**
	 * TemporaryFolder gives each test a new empty folder and deletes it afterwards, so a token
	 * file never carries over from one test to the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private UnityHost host;
	private String game;

	@Before
	public void start() throws Exception {
		host = new UnityHost(1);
		// Login takes the game's folder and expects a VK_TOKEN folder inside it, just as Example
		// creates one before each Login. getParent gives the temporary root that holds that
		// folder.
		game = folder.newFolder("VK_TOKEN").getParent();
		host.call(VK::Logout); // the SDK keeps its token in statics that outlive a test
	}

	@After
	public void close() throws Exception {
		host.close();
	}

	private void signIn() throws Exception {
		// Every test that needs a session signs in this way, with both flags false; host.signer
		// decides whether the VK app answers with a token for that user or cancels.
		host.call(() -> VK.Login(false, false, game));
	}

	/** The messages that came since the given count of them. */
	private String since(int count) {
		// Callers take count from messages.size() just before a call, so this returns only what
		// that call produced. It is joined with newlines so that contains can search every line at
		// once.
		List<String> messages = host.messages;
		return String.join("\n", messages.subList(count, messages.size()));
	}

	@Test
	public void signInReportsReadyAndReturnsToTheGame() throws Exception {
		assertFalse(host.call(VK::IsLoggedIn));
		signIn();
		// The tests below pass this same value to FirstRun, and the server accepts it as its
		// app_id.
		assertEquals(4963200, VK.appID);
		assertEquals("TRUE", host.last("SetIsInitVK"));
		assertEquals("TRUE", host.last("SetGlobalStop"));
		assertEquals("READY", host.last("OnAuthorizeDone"));
		// The sign-in activity has finished and step has popped it, so the game is back on top.
		assertTrue(host.top() instanceof UnityHost.Game);
		assertTrue(new File(game, "VK_TOKEN/vk.txt").exists());
		assertTrue(host.call(VK::IsLoggedIn));
	}

	@Test
	public void cancelledSignInEndsWithErrorAndTheNextLoginAsksAgain() throws Exception {
		// With no signer, UnityHost answers the VK app's intent with RESULT_CANCELED and no token
		// extras.
		host.signer = null;
		signIn();
		assertFalse(host.call(VK::IsLoggedIn));
		assertEquals("ERROR", host.last("OnAuthorizeDone"));
		assertTrue(host.top() instanceof UnityHost.Game);
		host.signer = 1;
		// After the cancelled attempt the VK app is asked again, and this time it answers with a
		// token for user 1.
		host.call(() -> VK.Login(true, false, game));
		assertTrue(host.call(VK::IsLoggedIn));
	}

	@Test
	public void laterLoginWithTheTokenFileIsReadyWithoutSigningIn() throws Exception {
		signIn();
		int count = host.messages.size();
		host.call(() -> VK.Login(true, true, game));
		// "TOKEN NOT NULL" is logged when the SDK already holds a token. No line mentions
		// onActivityResult, which shows that no sign-in activity returned a result.
		assertTrue(since(count).contains("VKSDK: TOKEN NOT NULL"));
		assertFalse(since(count).contains("onActivityResult"));
		assertEquals("READY", host.last("OnAuthorizeDone"));
		assertTrue(host.top() instanceof UnityHost.Game);
	}

	@Test
	public void firstRunWithAStoredTokenDoesNotSignInAgain() throws Exception {
		signIn();
		int count = host.messages.size();
		// A second Login with the same flags as the first must also reuse the token it already
		// holds.
		signIn();
		assertTrue(since(count).contains("VKSDK: TOKEN NOT NULL"));
		assertFalse(since(count).contains("onActivityResult"));
	}

	@Test
	public void callsWithoutSignInOrAfterLogoutAnswerError() throws Exception {
		// start has already logged out, so this call has no token.
		host.call(() -> VK.GetMe("city"));
		assertEquals("ERROR", host.last("OnGetMeDone"));
		signIn();
		host.call(VK::Logout);
		assertFalse(host.call(VK::IsLoggedIn));
		host.call(() -> VK.GetFriends("city"));
		assertEquals("ERROR", host.last("GetFriendsDone"));
	}

	@Test
	public void getMeSendsTheAskedFields() throws Exception {
		signIn();
		host.call(() -> VK.GetMe("city,sex"));
		// profile copies only the asked fields beyond id and names, which is why bdate is missing
		// although it was not asked for.
		JSONObject me = new JSONObject(host.last("OnGetMeDone")).getJSONArray("response").getJSONObject(0);
		assertEquals("Anna", me.getString("first_name"));
		assertEquals("Saint Petersburg", me.getJSONObject("city").getString("title"));
		assertEquals(1, me.getInt("sex"));
		assertFalse(me.has("bdate"));
	}

	@Test
	public void getFriendInfo() throws Exception {
		signIn();
		host.call(() -> VK.GetFriendInfo("2,4", "bdate"));
		// The answer comes to GetFriendsInfoDone, with "Friends" in the plural, although the call
		// is GetFriendInfo.
		assertEquals("{\"response\":[{\"id\":2,\"first_name\":\"Boris\",\"last_name\":\"Orlov\",\"bdate\":\"2.11.1990\"},"
				+ "{\"id\":4,\"first_name\":\"Gleb\",\"last_name\":\"Morozov\",\"bdate\":\"30.7\"}]}", host.last("GetFriendsInfoDone"));
	}

	@Test
	public void wallPostToOwnWall() throws Exception {
		signIn();
		// The three-argument form names no owner, so the post goes on user 1's own wall and
		// attachments holds only the photo.
		host.call(() -> VK.WallPost("Level 12!", "https://game.example", "photo1_7"));
		assertEquals("{\"response\":{\"post_id\":1}}", host.last("WallPostDone"));
		JSONObject post = host.server.posts.getJSONObject(0);
		assertEquals(1, post.getInt("owner_id"));
		assertEquals("Level 12!", post.getString("message"));
		assertEquals("photo1_7", post.getString("attachments"));
	}

	@Test
	public void wallPostToAFriendWithPhotoAndLink() throws Exception {
		signIn();
		// Here "2" is the owner. The server accepts it only because user 2 is among user 1's
		// friends, and otherwise answers error 214. Attachments come out as the photo and then the
		// link.
		host.call(() -> VK.WallPost("Come and play", "https://game.example", "2", "photo1_7"));
		assertEquals("{\"response\":{\"post_id\":1}}", host.last("WallPostDone"));
		JSONObject post = host.server.posts.getJSONObject(0);
		assertEquals(2, post.getInt("owner_id"));
		assertEquals(1, post.getInt("from_id"));
		assertEquals("photo1_7,https://game.example", post.getString("attachments"));
	}

	@Test
	public void wallPhotoUploadsThePicture() throws Exception {
		signIn();
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// Takes the server's upload address, posts the picture to /upload and saves it through
		// photos.saveWallPhoto; the result still reaches WallPostDone.
		host.call(() -> VK.WallPhoto(picture));
		JSONObject photo = new JSONObject(host.last("WallPostDone")).getJSONArray("response").getJSONObject(0);
		assertEquals(64, photo.getInt("width"));
		assertEquals(1, photo.getInt("owner_id"));
		assertEquals(1, host.server.photos.length());
	}

	@Test
	public void sendAppNotification() throws Exception {
		signIn();
		host.call(() -> VK.SendAppNotification("3", "Help me!", "request", "tower"));
		assertEquals("{\"response\":1}", host.last("NotificationDone"));
		JSONObject request = host.server.requests.getJSONObject(0);
		assertEquals(3, request.getInt("user_id"));
		assertEquals("Help me!", request.getString("text"));
		assertEquals("tower", request.getString("name"));
	}

	@Test
	public void apiErrorsReachUnityAsTheirMessage() throws Exception {
		signIn();
		// User 42 is not in the network, so user() throws error 113. Unity receives only its
		// error_msg text, not "ERROR".
		host.call(() -> VK.SendAppNotification("42", "Help me!", "request", "tower"));
		assertEquals("Invalid user id", host.last("NotificationDone"));
		host.call(() -> VK.GroupJoin("404", "0"));
		assertTrue(host.last("GroupJoinDone").contains("group_id is undefined"));
	}

	@Test
	public void networkFailuresReachUnityAsError() throws Exception {
		signIn();
		// UnityHost still sends api.vk.com to this address, so every request now fails to connect
		// rather than getting an API error.
		host.server.stop();
		host.call(() -> VK.SendAppNotification("3", "Help me!", "request", "tower"));
		assertEquals("ERROR", host.last("NotificationDone"));
		host.call(() -> VK.GroupJoin("77", "0"));
		assertEquals("ERROR", host.last("GroupJoinDone"));
		host.call(VK::DeleteAppRequests);
		host.call(() -> VK.FirstRun("4963200", "secret"));
		// DeleteAppRequests and FirstRun send no Unity message; their failure shows only as a log
		// line that names VKError.
		assertTrue(host.messages.get(host.messages.size() - 1).contains("VKError"));
	}

	@Test
	public void getFriends() throws Exception {
		signIn();
		host.call(() -> VK.GetFriends("city"));
		JSONObject friends = new JSONObject(host.last("GetFriendsDone")).getJSONObject("response");
		// Asking for fields makes page return full profiles instead of bare ids.
		assertEquals(3, friends.getJSONArray("items").length());
		assertEquals("Moscow", friends.getJSONArray("items").getJSONObject(0).getJSONObject("city").getString("title"));
	}

	@Test
	public void getAppFriends() throws Exception {
		signIn();
		host.call(() -> VK.GetAppFriends(""));
		// Only friends listed in app_users are returned, which here are users 2 and 3.
		assertEquals("{\"response\":[2,3]}", host.last("GetAppFriendsDone"));
	}

	@Test
	public void getFriendsListPages() throws Exception {
		signIn();
		// "request" lists friends who use the app, which are [2,3]. A page of one from offset 0
		// gives items [2], while count still reports both.
		host.call(() -> VK.GetFriendsList(0, 1, 0, "request", ""));
		assertEquals("{\"response\":{\"count\":2,\"items\":[2]}}", host.last("GetFriendsListDone"));
	}

	@Test
	public void deleteAppRequests() throws Exception {
		signIn();
		// The request is added straight to the server, addressed to user 1, and deleteAppRequests
		// removes every request whose user_id is the caller.
		host.server.requests.put(new JSONObject().put("id", 1).put("from_id", 2).put("user_id", 1));
		host.call(VK::DeleteAppRequests);
		assertEquals("VK SDK: Response done", host.messages.get(host.messages.size() - 1));
		assertEquals(0, host.server.requests.length());
	}

	@Test
	public void firstRunLogsItsOutcome() throws Exception {
		signIn();
		host.call(() -> VK.FirstRun("4963200", "secret"));
		assertEquals("VK SDK: FirstRun done", host.messages.get(host.messages.size() - 1));
		host.call(() -> VK.FirstRun("1", "secret"));
		assertTrue(host.messages.get(host.messages.size() - 1).contains("api_id is invalid"));
	}

	@Test
	public void groupJoin() throws Exception {
		signIn();
		// Group 77 starts with members 2 and 3, and joining appends 1.
		host.call(() -> VK.GroupJoin("77", "0"));
		assertEquals("{\"response\":1}", host.last("GroupJoinDone"));
		assertEquals("[2,3,1]", host.server.data.getJSONObject("groups").getJSONObject("77").getJSONArray("members").toString());
	}

	@Test
	public void consumePurchaseAnswersFalseWithoutBilling() throws Exception {
		signIn();
		assertFalse(host.call(() -> VK.ConsumePurchaseToVk(3, "purchase-token")));
	}

	@Test
	public void callVKRequestReportsToTheGivenCallback() throws Exception {
		signIn();
		host.call(() -> VK.CallVKRequest("friends.getAppUsers", "OnAppUsers"));
		assertEquals("{\"response\":[2,3]}", host.last("OnAppUsers"));
		// An unknown method gets error 3 from the server, but this callback receives "ERROR",
		// unlike the error text that NotificationDone received.
		host.call(() -> VK.CallVKRequest("apps.noSuchMethod", "OnNothing", "key", "value"));
		assertEquals("ERROR", host.last("OnNothing"));
	}
}
