/*
 * Drives the map and friend flows against the stub service: the device's GPS position is set
 * through Robolectric's LocationManager shadow, friends, positions and groups are set up directly
 * on the service, and the activity's periodic tasks are run by hand. Results are read from the
 * JavaScript urls the WebView is asked to load; changes that show nothing on the page are polled
 * on the service with eventually.
 */
package com.dratara.projetisima;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest extends JobTest {

	// Gives the device a last known GPS position
	void gps(double latitude, double longitude) {
		// A GPS fix stamped with the current time, which simulateLocation makes the provider's
		// last known position.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	// The app's user and a friend, both showing themselves in one group, at two positions
	String meetingOfTwo() throws Exception {
		String friend = otherUser("membre");
		mine("createMeeting", "nom", "rdv" + friend);
		mine("inviteMeetingFriend", "email1", session().getString("email", null), "meetingName", "rdv" + friend,
				"email2", friend);
		as(friend, "accepterajoutGroupe", "meetingName", "rdv" + friend);
		mine("makeVisibleInGroupe", "meetingName", "rdv" + friend);
		as(friend, "makeVisibleInGroupe", "meetingName", "rdv" + friend);
		mine("insertCoordonnee", "coord_x", "45.0", "coord_y", "3.0");
		as(friend, "insertCoordonnee", "coord_x", "46.0", "coord_y", "4.0");
		return friend;
	}

	@Test
	public void friendsOnTheMap() throws Exception {
		appUser("carte");
		String friend = otherUser("ami");
		// The friendship is made in the app user's name; the friend then gets a position so he is
		// drawn.
		mine("addFriend", "email1", session().getString("email", null), "email2", friend, "nom", "N", "prenom", "P");
		as(friend, "insertCoordonnee", "coord_x", "45.7", "coord_y", "3.1");
		js.onCalculateUsers();
		String map = await("javascript:printUsersOnMap(");
		assertTrue(map, map.contains(friend) && map.contains("45.7") && map.contains("3.1"));
	}

	@Test
	public void meetingOnTheMapWithItsCentre() throws Exception {
		appUser("meeting");
		js.getMeetingUsers();
		// With no group yet, the app reports an empty meeting instead of drawing the map.
		await("javascript:afficherInfo('<span style=\"color:blue\">groupe meeting vide</span>')");
		String friend = meetingOfTwo();
		js.getMeetingUsers();
		String map = await("javascript:printUsersOnMap(");
		// The centre (45.5, 3.5) is passed last to printUsersOnMap.
		assertTrue(map, map.contains(friend) && map.endsWith(",\"45.5\",\"3.5\")"));
		assertTrue(await("javascript:afficherInfo(").contains("Meeting actuel : rdv" + friend));
		await("javascript:afficherInfo('<span style=\"color:blue\">Localisation GPS en cours.</span>')");
		// After the device reports (45.2, 3.2) and the task sends it, the centre becomes
		// ((45.2+46.0)/2, (3.2+4.0)/2) = (45.6, 3.6).
		gps(45.2, 3.2);
		activity.new ScheduledTask().run();
		eventually(() -> mine("getPointMeeting").contains("45.6"));
		js.getMeetingUsers();
		// The route goes from the device's own position to the new centre.
		await("javascript:Afficher_itineraire(45.2,3.2,45.6,3.6)");
	}

	@Test
	public void positionIsSentWhenGpsHasOne() throws Exception {
		appUser("gps");
		String friend = otherUser("voit");
		mine("addFriend", "email1", session().getString("email", null), "email2", friend, "nom", "N", "prenom", "P");
		activity.new ScheduledTask().run();
		// Without a last known position the task shows the no-signal message instead of sending a
		// position.
		await("javascript:afficherInfo(\"<span style ='color:blue'>pas de signal gps</span>\")");
		gps(44.5, 2.5);
		activity.new ScheduledTask().run();
		// The position is checked from the friend's side, since sending it shows nothing on the
		// page.
		eventually(() -> as(friend, "getUserFriendsWithCoordoonnee")
				.contains("<XCoord>44.5</XCoord><YCoord>2.5</YCoord>"));
	}

	@Test
	public void meetingRefreshRedrawsTheMeetingMap() throws Exception {
		String email = appUser("refresh");
		meetingOfTwo();
		// Logging in again leads back to the map page, now with the group made above.
		js.onbtnAuthentificationClick(email, PASSWORD);
		await("file:///android_asset/htmlMap.html");
		js.getMeetingUsers();
		await("javascript:printUsersOnMap(");
		js.openRetourPage();
		await("file:///android_asset/htmlMap.html");
		activity.new MeetingUpdateTask().run();
		// The periodic redraw passes 'non_actualisation' after the centre.
		assertTrue(await("javascript:printUsersOnMap(").endsWith(",\"45.5\",\"3.5\",'non_actualisation')"));
	}

	@Test
	public void meetingFollowUpDrawsRoadThenMovesMarkers() throws Exception {
		String email = appUser("suivi");
		js.onbtnAuthentificationClick(email, PASSWORD);
		await("file:///android_asset/htmlMap.html");
		// This message is awaited so that later awaits only look at loads made after it.
		await("javascript:afficherInfo('UsersUpdateTask");
		meetingOfTwo();
		// The first run draws the road to the group, with the user's email last; the second only
		// moves the markers.
		activity.new UsersUpdateTask().run();
		String road = await("javascript:printRoadOfMeeting(");
		assertTrue(road, road.contains("45.5") && road.endsWith(",\"" + email + "\")"));
		activity.new UsersUpdateTask().run();
		await("javascript:updateMarkersOnMap(");
	}

	@Test
	public void friendsAreAddedListedAndDeleted() throws Exception {
		appUser("amis");
		String one = otherUser("un"), two = otherUser("deux");
		// An unknown email must not end up in the friend list.
		js.ajoutFriend("inconnu@test.fr", "N", "P");
		js.ajoutFriend(one, "N", "P");
		await("javascript:getAmis()");
		js.getAllFriends();
		String friends = await("javascript:getFriends(");
		assertTrue(friends, friends.contains(one) && !friends.contains("inconnu"));
		js.printMyFriends();
		assertTrue(await("javascript:printfriends(").contains(one));
		js.deleteFriend(one);
		// deleteFriend shows nothing, so the friendship is polled on the service.
		eventually(() -> !mine("findUserFriendsByEmail").contains(one));
		js.ajoutFriend(one, "N", "P");
		await("javascript:getAmis()");
		js.ajoutFriend(two, "N", "P");
		await("javascript:getAmis()");
		// deleteFriends takes the emails joined by ";", and removing both leaves an empty list.
		js.deleteFriends(one + ";" + two);
		await("javascript:getAmis()");
		js.getAllFriends();
		assertTrue(await("javascript:getFriends(").contains("[]"));
	}
}
