/*
 * Drives the group pages and group operations against the stub service: navigation, creating,
 * renaming and removing groups, inviting and removing members, accepting an invitation and
 * choosing the group a user shows himself in. Setup that no page offers goes straight to the
 * service, with mine in the app user's name or as in another user's. Group names are built from
 * unique emails so tests sharing one service process never pick a taken name.
 */
package com.dratara.projetisima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest extends JobTest {

	static final String PAGES = "file:///android_asset/";

	@Test
	public void navigationLoadsEachPage() throws Exception {
		js.openAddGroupPage();
		await(PAGES + "addgroupe.html");
		js.openListeGroupPage();
		await(PAGES + "listegroupe.html");
		js.openDemandePage();
		await(PAGES + "demande.html");
		js.openRetourPage();
		await(PAGES + "htmlMap.html");
		// Pages about one group get its name as the nom query parameter.
		js.passer_parametre("g1");
		await(PAGES + "mongroupe.html?nom=g1");
		js.onbtnDetail("g1");
		await(PAGES + "detail.html?nom=g1");
		js.update_meeting("g1");
		await(PAGES + "modifiernom.html?nom=g1");
		js.Addamitogroupe("g1");
		await(PAGES + "amigroupe.html?nom=g1");
		js.deleteAmiGroupe("g1");
		await(PAGES + "deleteami.html?nom=g1");
	}

	@Test
	public void groupsAreCreatedRenamedAndRemoved() throws Exception {
		String email = appUser("chef");
		// Creating a group opens the page for adding friends to it, with its name in the query.
		js.onbtnAddGroupe("a" + email);
		await(PAGES + "amigroupe.html?nom=a" + email);
		js.onbtnAfficherGroupes();
		assertTrue(await("javascript:printGroups(").contains("a" + email));
		js.UpdateNameMeeting("a" + email, "b" + email);
		await(PAGES + "groups.html");
		js.onbtnAfficherGroupes();
		String groups = await("javascript:printGroups(");
		assertTrue(groups, groups.contains("b" + email) && !groups.contains("a" + email));
		js.onbtnRemoveGroupe("b" + email);
		await(PAGES + "groups.html");
		js.onbtnAfficherGroupes();
		// After removal the group list reaches the page as an empty array.
		assertTrue(await("javascript:printGroups(").contains("[]"));
	}

	@Test
	public void membersAreInvitedListedAndRemoved() throws Exception {
		String email = appUser("admin");
		String friend = otherUser("invite");
		String group = "m" + email;
		// Created by the app's user, who is therefore its admin and first member.
		mine("createMeeting", "nom", group);
		js.AddToGroupe(friend, group);
		await(PAGES + "groups.html");
		// The friend accepts in his own name, and the service answers true only for a pending
		// invitation.
		assertTrue(as(friend, "accepterajoutGroupe", "meetingName", group).contains("true"));
		js.printGroupeFriends(group);
		String members = await("javascript:printdetails(");
		assertTrue(members, members.contains(email) && members.contains(friend));
		js.AfficherAmiGroupe(group);
		assertTrue(await("javascript:afficheramigroupedetails(").contains(friend));
		js.printAdmin(group);
		String admin = await("javascript:printgroupeadmin(");
		// Only the creator is listed as admin, not the member who joined.
		assertTrue(admin, admin.contains(email) && !admin.contains(friend));
		js.DeleteFromGroupe(friend, group);
		await(PAGES + "groups.html");
		js.printGroupeFriends(group);
		assertTrue(!await("javascript:printdetails(").contains(friend));
	}

	@Test
	public void invitationIsListedAndAccepted() throws Exception {
		appUser("invite");
		String owner = otherUser("proprio");
		as(owner, "createMeeting", "nom", "i" + owner);
		// The owner invites the app's user, whose email is read from the activity's session
		// preferences.
		as(owner, "inviteMeetingFriend", "email1", owner, "meetingName", "i" + owner,
				"email2", session().getString("email", null));
		js.AfficherDemandeAjout();
		assertTrue(await("javascript:alldemandeajout(").contains("i" + owner));
		js.AcceptToGroupe("i" + owner);
		await(PAGES + "groups.html");
		js.onbtnAfficherGroupes();
		assertTrue(await("javascript:printGroups(").contains("i" + owner));
	}

	@Test
	public void visibilityInAGroup() throws Exception {
		String email = appUser("visible");
		mine("createMeeting", "nom", "v" + email);
		mine("createMeeting", "nom", "w" + email);
		// IsVisible answers at once with "oui" or "non" rather than through a page load.
		assertEquals("non", js.IsVisible("v" + email));
		js.MakeVisible("v" + email);
		await(PAGES + "groups.html");
		assertEquals("oui", js.IsVisible("v" + email));
		// The greedy leading .* makes the pattern keep the idMeeting that comes right before the
		// name starting with w, and the whole answer is replaced by that id.
		String id = mine("findMeeting").replaceAll(".*<idMeeting>([^<]*)</idMeeting><nameMeeting>w.*", "$1");
		js.rendreVisiblePourMeeting(id);
		await("javascript:openListeGroupPage()");
		assertEquals("oui", js.IsVisible("w" + email));
		// Showing himself in the w group ends his visibility in the v group, so a user is visible
		// in one group at a time.
		assertEquals("non", js.IsVisible("v" + email));
	}
}
