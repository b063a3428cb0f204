/*
 * Builds the screen-navigation graphs of the manager app. Each static factory creates Scene
 * objects that pair an activity class with a layout, links them with named forward Segue entries
 * (each with its own transition) and named Unwind entries (back to an earlier activity), and
 * returns a Storyboard holding the scenes and its starting scene. initialize registers on
 * Navigation which activity classes answer which unwind names, plus a per-scene handler for
 * AdvancedSummaryActivity. The SEGUE_, UNWIND_ and PROP_ constants are the vocabulary shared
 * between these graphs and the activities.
 */
package com.briveto.manager.nav;

import com.briveto.manager.R;
import com.briveto.manager.advanced.AdvancedActivity;
import com.briveto.manager.advanced.AdvancedSummaryActivity;
import com.briveto.manager.advanced.EditSettingActivity;
import com.briveto.manager.flows.common.BeaconPhotoActivity;
import com.briveto.manager.flows.common.CameraActivity;
import com.briveto.manager.flows.common.DetectBeaconActivity;
import com.briveto.manager.flows.common.FloorplanActivity;
import com.briveto.manager.flows.common.InstallCompleteActivity;
import com.briveto.manager.flows.common.MarkPhotoActivity;
import com.briveto.manager.flows.common.PinBeaconActivity;
import com.briveto.manager.flows.common.RotateLandscapeActivity;
import com.briveto.manager.flows.common.RotatePortraitActivity;
import com.briveto.manager.flows.common.SelectBeaconActivity;
import com.briveto.manager.flows.common.SelectPlacementActivity;
import com.briveto.manager.flows.common.SummaryActivity;
import com.briveto.manager.flows.common.UpdateFailedActivity;
import com.briveto.manager.flows.common.UpdatingActivity;
import com.briveto.manager.flows.install.PlaceBeaconActivity;
import com.briveto.manager.flows.install.PowerUpActivity;
import com.briveto.manager.flows.maintain.ReplaceBatteriesActivity;
import com.briveto.manager.main.AppOutOfDateActivity;
import com.briveto.manager.main.ChooseLocationActivity;
import com.briveto.manager.main.ChoosePartnerActivity;
import com.briveto.manager.main.ConfirmLocationActivity;
import com.briveto.manager.main.HelpActivity;
import com.briveto.manager.main.HelpItemActivity;
import com.briveto.manager.main.HomeActivity;
import com.briveto.manager.main.LoginActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A Storyboard instance only holds an ordered scene list, a starting scene and a default
 * transition; the graph itself lives in the segues attached to each scene.
 */
public class Storyboard 
{

	/**
	 * Set implicitly by the first addScene call and replaceable with setInitialScene; it stays
	 * null until a scene is added or set.
	 */
	private Scene mInitialScene;
	/**
	 * 50 is only the ArrayList's starting capacity and the list grows past it; the largest graph
	 * built here, createInstall, adds 20 scenes.
	 */
	private List<Scene> mScenes = new ArrayList<Scene>(50);
	/**
	 * Only createMain changes this, to NONE; the other factories keep COVER_VERTICAL. Every segue
	 * built in this class passes its own transition explicitly.
	 */
	private Transition mTransition = Transition.COVER_VERTICAL;
	
	
	/**
	 * Segue names a screen can trigger. The same name, such as SEGUE_NEXT, leads somewhere
	 * different in each scene, so its meaning comes from the scene that owns it.
	 */
	public static final String SEGUE_QUIT = "quit";
	public static final String SEGUE_SKIP = "skipStep";
	public static final String SEGUE_PREVIOUS = "toPrevious";
	public static final String SEGUE_NEXT = "toNext";
	public static final String SEGUE_TO_BEACON_PHOTO_1 = "toBeaconPhoto1";
	public static final String SEGUE_TO_DETECT_BEACON = "toDetectBeacon";
	public static final String SEGUE_TO_UPDATING = "toUpdating";
	public static final String SEGUE_TO_UPDATE_FAILED = "toUpdateFailed";
	public static final String SEGUE_TO_REPLACE_BATTERIES = "toReplaceBatteries";
	public static final String SEGUE_TO_CONNECT = "toConnect";
	public static final String SEGUE_TRY_AGAIN = "tryAgain";
	public static final String SEGUE_APP_OUT_OF_DATE = "toAppOutOfDate";
	public static final String SEGUE_CHOOSE_LOCATION = "toChooseLocation";
	public static final String SEGUE_CHOOSE_PARTNER = "toChoosePartner";
	
	/**
	 * Unwind names: each Unwind built in the factories carries one of these, and initialize lists
	 * which activity classes answer it. FROM names are registered on every class that pushes the
	 * named screen; for example, UNWIND_FROM_BEACON_PHOTO_1 is registered on the three screens
	 * that push beaconPhoto1.
	 */
	public static final String UNWIND_TO_LOGIN = "unwindToLogin";
	public static final String UNWIND_TO_CONFIRM_LOCATION = "unwindToConfirmLocation";
	public static final String UNWIND_FROM_CHOOSE_LOCATION = "unwindFromChooseLocation";
	public static final String UNWIND_FROM_HELP = "unwindFromHelp";
	public static final String UNWIND_TO_HOME = "unwindToHome";
	public static final String UNWIND_TO_HELP = "unwindToHelp";
	public static final String UNWIND_TO_DETECT_BEACON = "unwindToDetectBeacon";
	public static final String UNWIND_TO_SELECT_PLACEMENT = "unwindToSelectPlacement";
	public static final String UNWIND_FROM_BEACON_PHOTO_1 = "unwindFromBeaconPhoto1";
	public static final String UNWIND_TO_PLACE_BEACON = "unwindToPlaceBeacon";
	public static final String UNWIND_TO_PIN_BEACON = "unwindToPinBeacon";
	public static final String UNWIND_TO_BEACON_PHOTO = "unwindToBeaconPhoto";
	public static final String UNWIND_TO_CAMERA = "unwindToCamera";
	public static final String UNWIND_TO_MARK_PHOTO = "unwindToMarkPhoto";
	public static final String UNWIND_FROM_MARK_PHOTO = "unwindFromMarkPhoto";
	public static final String UNWIND_TO_SUMMARY = "unwindToSummary";
	public static final String UNWIND_FROM_DETECT_BEACON = "unwindFromDetectBeacon";
	public static final String UNWIND_TO_UPDATING = "unwindToUpdating";
	public static final String UNWIND_TO_SELECT_BEACON = "unwindToSelectBeacon";
	public static final String UNWIND_TO_ADVANCED = "unwindToAdvanced";
	public static final String UNWIND_TO_EDIT_SETTING = "unwindToEditSetting";
	public static final String UNWIND_TO_ADVANCED_SUMMARY = "unwindToAdvancedSummary";
	/**
	 * The _QUIT and _BACK variants are never passed to setUnwinds; only the
	 * AdvancedSummaryActivity handler in initialize interprets them.
	 */
	public static final String UNWIND_TO_ADVANCED_SUMMARY_QUIT = "unwindToAdvancedSummary_quit";
	public static final String UNWIND_TO_ADVANCED_SUMMARY_BACK = "unwindToAdvancedSummary_back";
	public static final String UNWIND_FROM_EDIT_SETTING = "unwindFromEditSetting";
	
	/**
	 * Keys for per-scene properties. PROP_IS_RESET_SCREEN separates the first-detection and reset
	 * roles of DetectBeaconActivity, PROP_IMAGE_NUMBER (1 or 2) tells the photo screens which
	 * photo they handle, and PROP_EDITABLE is a Boolean read by the AdvancedSummaryActivity unwind
	 * handler.
	 */
	public static final String PROP_IS_RESET_SCREEN = "isResetScreen";
	public static final String PROP_IMAGE_NUMBER = "imageNumber";
	public static final String PROP_EDITABLE = "editable";
	
	
	
	/** Adds a scene to the storyboard */
	public void addScene(Scene scene)
	{
		// Scenes keep their insertion order; adding the same scene twice stores it twice.
		mScenes.add(scene);
		
		// Only the very first addition sets the initial scene. Every factory here adds its
		// starting scene first and then also calls setInitialScene with that same scene, so the
		// two routes agree.
		if (mScenes.size() == 1)
			mInitialScene = scene;
	}
	
	/** Sets the initial scene */
	public void setInitialScene(Scene initialScene)
	{
		// Replaces the implicit choice made by addScene. It does not check that the scene is in
		// mScenes.
		mInitialScene = initialScene;
	}
	
	/** Returns the initial scene */
	public Scene getInitialScene()
	{
		return mInitialScene;
	}
	
	/** 
	 * Sets the default transition if none is specified in the segue
	 */
	public void setTransition(Transition transition)
	{
		mTransition = transition;
	}
	
	/** Returns the default transition */
	public Transition getTransition()
	{
		return mTransition;
	}
	
	
	
	/**
	 * The Unwind entries created in the factories carry only names, so these registrations are
	 * what tie each name to activity classes. An unwind name that is used in a factory but missing
	 * here has no class listed against it.
	 */
	public static void initialize()
	{
		// Unwind mappings: allows us to call unwindees without referencing them directly
		Navigation.setUnwinds(LoginActivity.class, UNWIND_TO_LOGIN);
		// Both ConfirmLocationActivity and HomeActivity take UNWIND_FROM_CHOOSE_LOCATION, matching
		// the two scenes in createMain that push chooseLocation.
		Navigation.setUnwinds(ConfirmLocationActivity.class, UNWIND_TO_CONFIRM_LOCATION, UNWIND_FROM_CHOOSE_LOCATION);
		// UNWIND_FROM_HELP is shared with SelectPlacementActivity (registered below), so the help
		// scene's SEGUE_PREVIOUS in createHelp has two possible targets.
		Navigation.setUnwinds(ChooseLocationActivity.class, UNWIND_FROM_HELP);
		Navigation.setUnwinds(HomeActivity.class, UNWIND_TO_HOME, UNWIND_FROM_CHOOSE_LOCATION);
		Navigation.setUnwinds(HelpActivity.class, UNWIND_TO_HELP);
		Navigation.setUnwinds(DetectBeaconActivity.class, UNWIND_TO_DETECT_BEACON);
		// SelectPlacement, PlaceBeacon and PinBeacon all take UNWIND_FROM_BEACON_PHOTO_1. In
		// createInstall each of them leads to beaconPhoto1: by SEGUE_TO_BEACON_PHOTO_1, by
		// SEGUE_SKIP, or, after PinBeacon, through the rotate and floorplan scenes.
		Navigation.setUnwinds(SelectPlacementActivity.class, UNWIND_TO_SELECT_PLACEMENT, UNWIND_FROM_BEACON_PHOTO_1, UNWIND_FROM_HELP);
		Navigation.setUnwinds(PlaceBeaconActivity.class, UNWIND_TO_PLACE_BEACON, UNWIND_FROM_BEACON_PHOTO_1);
		Navigation.setUnwinds(PinBeaconActivity.class, UNWIND_TO_PIN_BEACON, UNWIND_FROM_BEACON_PHOTO_1);
		// UNWIND_TO_MARK_PHOTO is also registered on MarkPhotoActivity, and UNWIND_FROM_MARK_PHOTO
		// also on CameraActivity. Both the TO names (install) and the FROM names (modify) are used
		// by the photo scenes.
		Navigation.setUnwinds(BeaconPhotoActivity.class, UNWIND_TO_BEACON_PHOTO, UNWIND_FROM_MARK_PHOTO, UNWIND_TO_MARK_PHOTO);
		Navigation.setUnwinds(CameraActivity.class, UNWIND_TO_CAMERA, UNWIND_FROM_MARK_PHOTO);
		Navigation.setUnwinds(MarkPhotoActivity.class, UNWIND_TO_MARK_PHOTO);
		// UNWIND_FROM_DETECT_BEACON is used only by detectBeacon in createMaintain. That scene is
		// reached either straight from summary or after replaceBatteries.
		Navigation.setUnwinds(SummaryActivity.class, UNWIND_TO_SUMMARY, UNWIND_FROM_DETECT_BEACON);
		Navigation.setUnwinds(UpdatingActivity.class, UNWIND_TO_UPDATING);
		Navigation.setUnwinds(SelectBeaconActivity.class, UNWIND_TO_SELECT_BEACON);
		Navigation.setUnwinds(AdvancedActivity.class, UNWIND_TO_ADVANCED);
		Navigation.setUnwinds(EditSettingActivity.class, UNWIND_TO_EDIT_SETTING);
		
		// Special case: AdvancedSummary: sometimes we're unwinding from past App flow, so 
		// to handle this we use a handler
		Navigation.setUnwindHandler(AdvancedSummaryActivity.class, new Navigation.UnwindHandler() {
			
			// Returns whether this AdvancedSummaryActivity scene accepts the named unwind. Any
			// name other than the three checked returns false, so names such as UNWIND_TO_HOME or
			// UNWIND_TO_ADVANCED are never accepted here.
			@Override
			public boolean canPerformUnwind(Scene scene, String unwindSegue) {
				// equals is called on unwindSegue, so a null name throws instead of falling
				// through to false.
				if (unwindSegue.equals(UNWIND_TO_ADVANCED_SUMMARY_QUIT))
				{
					// unwinding to summary via quit
					boolean editable = (Boolean) scene.getProperty(PROP_EDITABLE);
					return !editable;	// hard-coded reference to this action
				}
				else if (unwindSegue.equals(UNWIND_TO_ADVANCED_SUMMARY_BACK) || unwindSegue.equals(UNWIND_FROM_EDIT_SETTING))
				{
					// unwinding to summary via back from Connect screen or through Edit Setting screen
					return true;	// hard-coded reference to this action
				}
				return false;
			}
			
		});
	}
	
	
	/**
	 * Login flow. Login pushes confirmLocation or covers with appOutOfDate; confirmLocation pushes
	 * home or covers with the partner or location pickers; home can reopen chooseLocation or
	 * unwind to LoginActivity.
	 */
	public static Storyboard createMain()
	{
		Storyboard storyboard = new Storyboard();
		
		Scene login = new Scene(LoginActivity.class, R.layout.activity_login);
		Scene appOutOfDate = new Scene(AppOutOfDateActivity.class, R.layout.activity_appoutofdate);
		Scene confirmLocation = new Scene(ConfirmLocationActivity.class, R.layout.activity_confirmlocation);
		Scene choosePartner = new Scene(ChoosePartnerActivity.class, R.layout.activity_choosepartner);
		Scene chooseLocation = new Scene(ChooseLocationActivity.class, R.layout.activity_chooselocation);
		Scene home = new Scene(HomeActivity.class, R.layout.activity_home);
		
		// Login screen
		login.addSegue(new Segue(SEGUE_NEXT, confirmLocation, Transition.PUSH));
		login.addSegue(new Segue(SEGUE_APP_OUT_OF_DATE, appOutOfDate, Transition.COVER_VERTICAL));
		storyboard.addScene(login);
		// appOutOfDate is added to the list but gets no outgoing segues in this factory.
		storyboard.addScene(appOutOfDate);
		
		// Confirm Location screen
		confirmLocation.addSegue(new Segue(SEGUE_NEXT, home, Transition.PUSH));
		confirmLocation.addSegue(new Segue(SEGUE_CHOOSE_PARTNER, choosePartner, Transition.COVER_VERTICAL));
		confirmLocation.addSegue(new Segue(SEGUE_CHOOSE_LOCATION, chooseLocation, Transition.COVER_VERTICAL));
		storyboard.addScene(confirmLocation);
		
		// Choose Partner screen
		choosePartner.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_CONFIRM_LOCATION));
		storyboard.addScene(choosePartner);
		
		// Choose Location screen
		chooseLocation.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_FROM_CHOOSE_LOCATION));
		// chooseLocation returns with a FROM name rather than a TO name, because both
		// confirmLocation and home push it.
		storyboard.addScene(chooseLocation);
		
		// Home screen
		home.addSegue(new Segue(SEGUE_CHOOSE_LOCATION, chooseLocation, Transition.COVER_VERTICAL));
		// This unwind uses UNWIND_TO_LOGIN as both its segue name and its unwind name, so home
		// triggers it by that name, not by SEGUE_PREVIOUS.
		home.addSegue(new Unwind(UNWIND_TO_LOGIN, UNWIND_TO_LOGIN));
		storyboard.addScene(home);
		
		storyboard.setInitialScene(login);
		// NONE replaces the COVER_VERTICAL default for this storyboard only.
		storyboard.setTransition(Transition.NONE);
		
		return storyboard;
	}
	
	
	/**
	 * Two-scene help graph that keeps the COVER_VERTICAL default. help pushes helpItem, helpItem
	 * unwinds to HelpActivity, and help leaves with UNWIND_FROM_HELP, which ChooseLocationActivity
	 * and SelectPlacementActivity are registered for.
	 */
	public static Storyboard createHelp()
	{
		Storyboard storyboard = new Storyboard();
		
		Scene help = new Scene(HelpActivity.class, R.layout.activity_help);
		Scene helpItem = new Scene(HelpItemActivity.class, R.layout.activity_helpitem);
		
		// Help screen
		help.addSegue(new Segue(SEGUE_NEXT, helpItem, Transition.PUSH));
		help.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_FROM_HELP));
		storyboard.addScene(help);
		
		// Help item screen
		helpItem.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_HELP));
		storyboard.addScene(helpItem);
		
		storyboard.setInitialScene(help);
		return storyboard;
	}
	
	
	
	/**
	 * Install flow: power up, detect the beacon, choose a placement, place and pin it, rotate to a
	 * floorplan, take up to two marked photos, review a summary and update. Most screens' QUIT
	 * unwinds to HomeActivity, whose scene belongs to createMain, so those unwinds cross
	 * storyboards.
	 */
	public static Storyboard createInstall()
	{
		Storyboard storyboard = new Storyboard();
		
		Scene powerup = new Scene(PowerUpActivity.class, R.layout.activity_powerup);
		Scene detectBeacon = new Scene(DetectBeaconActivity.class, R.layout.activity_detectbeacon);
		Scene selectPlacement = new Scene(SelectPlacementActivity.class, R.layout.activity_selectplacement);
		Scene placeBeacon = new Scene(PlaceBeaconActivity.class, R.layout.activity_placebeacon);
		Scene pinBeacon = new Scene(PinBeaconActivity.class, R.layout.activity_pinbeacon);
		Scene rotateLandscape = new Scene(RotateLandscapeActivity.class, R.layout.activity_rotatelandscape);
		Scene floorplan = new Scene(FloorplanActivity.class, R.layout.activity_floorplan);
		// Two separate scenes share RotatePortraitActivity and its layout so that floorplan's NEXT
		// and PREVIOUS can lead to different places: forward to beaconPhoto1, or back by unwinding
		// to PinBeaconActivity.
		Scene rotatePortraitNext = new Scene(RotatePortraitActivity.class, R.layout.activity_rotateportrait);
		Scene rotatePortraitPrevious = new Scene(RotatePortraitActivity.class, R.layout.activity_rotateportrait);
		// beaconPhoto1 and beaconPhoto2 share a class but not a layout. The PROP_IMAGE_NUMBER
		// values set below tell the shared photo, camera and mark classes which photo they handle.
		Scene beaconPhoto1 = new Scene(BeaconPhotoActivity.class, R.layout.activity_beaconphoto1);
		Scene camera1 = new Scene(CameraActivity.class, R.layout.activity_camera1);
		Scene markPhoto1 = new Scene(MarkPhotoActivity.class, R.layout.activity_markphoto1);
		Scene beaconPhoto2 = new Scene(BeaconPhotoActivity.class, R.layout.activity_beaconphoto2);
		Scene camera2 = new Scene(CameraActivity.class, R.layout.activity_camera2);
		Scene markPhoto2 = new Scene(MarkPhotoActivity.class, R.layout.activity_markphoto2);
		Scene summary = new Scene(SummaryActivity.class, R.layout.activity_summary);
		Scene updating = new Scene(UpdatingActivity.class, R.layout.activity_updating);
		Scene updateFailed = new Scene(UpdateFailedActivity.class, R.layout.activity_updatefailed);
		// resetBeacon reuses DetectBeaconActivity with its own layout and PROP_IS_RESET_SCREEN
		// true, which separates it from detectBeacon.
		Scene resetBeacon = new Scene(DetectBeaconActivity.class, R.layout.activity_resetbeacon);
		Scene installComplete = new Scene(InstallCompleteActivity.class, R.layout.activity_installcomplete);
		
		// Power up
		powerup.addSegue(new Segue(SEGUE_NEXT, detectBeacon, Transition.PUSH));
		powerup.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(powerup);
		
		// Detect beacon: initial screen upon entry from installation flow
		detectBeacon.setProperty(PROP_IS_RESET_SCREEN, false);
		// PROP_IS_RESET_SCREEN was just set false to mark this as the first detection.
		// detectBeacon has no PREVIOUS, only NEXT and QUIT.
		detectBeacon.addSegue(new Segue(SEGUE_NEXT, selectPlacement, Transition.PUSH));
		detectBeacon.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(detectBeacon);
		
		// Select Placement
		selectPlacement.addSegue(new Segue(SEGUE_NEXT, placeBeacon, Transition.PUSH));
		selectPlacement.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		// SEGUE_TO_BEACON_PHOTO_1 jumps to the first photo without placing or pinning.
		// beaconPhoto1's PREVIOUS then uses UNWIND_FROM_BEACON_PHOTO_1, which
		// SelectPlacementActivity answers.
		selectPlacement.addSegue(new Segue(SEGUE_TO_BEACON_PHOTO_1, beaconPhoto1, Transition.PUSH));
		storyboard.addScene(selectPlacement);
		
		// Place Beacon
		placeBeacon.addSegue(new Segue(SEGUE_NEXT, pinBeacon, Transition.PUSH));
		placeBeacon.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_SELECT_PLACEMENT));
		placeBeacon.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		placeBeacon.addSegue(new Segue(SEGUE_TO_BEACON_PHOTO_1, beaconPhoto1, Transition.PUSH));
		storyboard.addScene(placeBeacon);
		
		// Pin Beacon
		pinBeacon.addSegue(new Segue(SEGUE_NEXT, rotateLandscape, Transition.PUSH));
		pinBeacon.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_PLACE_BEACON));
		pinBeacon.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		// SKIP from pinBeacon also goes to beaconPhoto1, bypassing rotateLandscape, floorplan and
		// the portrait scene.
		pinBeacon.addSegue(new Segue(SEGUE_SKIP, beaconPhoto1, Transition.PUSH));
		storyboard.addScene(pinBeacon);
		
		// Rotate Landscape
		rotateLandscape.addSegue(new Segue(SEGUE_NEXT, floorplan, Transition.PUSH));
		rotateLandscape.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_PIN_BEACON));
		rotateLandscape.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(rotateLandscape);
		
		// Floorplan
		floorplan.addSegue(new Segue(SEGUE_NEXT, rotatePortraitNext, Transition.PUSH));
		// PREVIOUS here is a forward push to rotatePortraitPrevious, not an unwind. That portrait
		// scene is shown first, and its NEXT then unwinds to PinBeaconActivity.
		floorplan.addSegue(new Segue(SEGUE_PREVIOUS, rotatePortraitPrevious, Transition.PUSH));
		storyboard.addScene(floorplan);
		
		// Rotate Portrait
		rotatePortraitPrevious.addSegue(new Unwind(SEGUE_NEXT, UNWIND_TO_PIN_BEACON));
		storyboard.addScene(rotatePortraitPrevious);
		
		rotatePortraitNext.addSegue(new Segue(SEGUE_NEXT, beaconPhoto1, Transition.PUSH));	// TODO: consolidate with rotatePortraitPrevious
		// rotatePortraitNext is reached only from floorplan's NEXT and carries the flow on to
		// beaconPhoto1.
		storyboard.addScene(rotatePortraitNext);
		
		// Beacon Photo 1
		beaconPhoto1.setProperty(PROP_IMAGE_NUMBER, 1);
		// Photo 1 path: NEXT goes beaconPhoto1, then camera1, then markPhoto1, then beaconPhoto2.
		// SKIP below jumps straight to beaconPhoto2.
		beaconPhoto1.addSegue(new Segue(SEGUE_NEXT, camera1, Transition.PUSH));
		beaconPhoto1.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_FROM_BEACON_PHOTO_1));
		beaconPhoto1.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		beaconPhoto1.addSegue(new Segue(SEGUE_SKIP, beaconPhoto2, Transition.PUSH));
		storyboard.addScene(beaconPhoto1);
		
		// Camera 1
		camera1.setProperty(PROP_IMAGE_NUMBER, 1);
		camera1.addSegue(new Segue(SEGUE_NEXT, markPhoto1, Transition.PUSH));
		// UNWIND_TO_BEACON_PHOTO is registered only on BeaconPhotoActivity, so camera1 goes back
		// to a beacon photo scene.
		camera1.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_BEACON_PHOTO));
		camera1.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(camera1);
		
		// Mark Photo 1
		markPhoto1.setProperty(PROP_IMAGE_NUMBER, 1);
		markPhoto1.addSegue(new Segue(SEGUE_NEXT, beaconPhoto2, Transition.PUSH));
		// In this flow markPhoto1 goes back with UNWIND_TO_CAMERA; createModify uses
		// UNWIND_FROM_MARK_PHOTO for the same step.
		markPhoto1.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_CAMERA));
		markPhoto1.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(markPhoto1);
		
		// Beacon Photo 2
		beaconPhoto2.setProperty(PROP_IMAGE_NUMBER, 2);
		beaconPhoto2.addSegue(new Segue(SEGUE_NEXT, camera2, Transition.PUSH));
		// MarkPhotoActivity and BeaconPhotoActivity are both registered for UNWIND_TO_MARK_PHOTO.
		// On the SKIP path from beaconPhoto1, no MarkPhotoActivity scene comes before this one,
		// but a BeaconPhotoActivity scene does.
		beaconPhoto2.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_MARK_PHOTO));
		beaconPhoto2.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		// SKIP goes to summary without a second photo.
		beaconPhoto2.addSegue(new Segue(SEGUE_SKIP, summary, Transition.PUSH));
		storyboard.addScene(beaconPhoto2);
		
		// Camera 2
		camera2.setProperty(PROP_IMAGE_NUMBER, 2);
		camera2.addSegue(new Segue(SEGUE_NEXT, markPhoto2, Transition.PUSH));
		camera2.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_BEACON_PHOTO));
		camera2.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(camera2);
		
		// Mark Photo 2
		markPhoto2.setProperty(PROP_IMAGE_NUMBER, 2);
		// markPhoto2's NEXT and beaconPhoto2's SKIP both arrive at this same summary scene object.
		markPhoto2.addSegue(new Segue(SEGUE_NEXT, summary, Transition.PUSH));
		markPhoto2.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_CAMERA));
		markPhoto2.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(markPhoto2);
		
		// Summary
		summary.addSegue(new Segue(SEGUE_NEXT, updating, Transition.PUSH));
		// summary goes back with the same UNWIND_TO_MARK_PHOTO name that beaconPhoto2 uses.
		summary.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_MARK_PHOTO));
		summary.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(summary);
		
		// Updating
		updating.addSegue(new Segue(SEGUE_NEXT, installComplete, Transition.PUSH));
		updating.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_SUMMARY));
		updating.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		// On failure, updating pushes updateFailed. TRY_AGAIN there unwinds to this updating scene
		// instead of pushing a new one.
		updating.addSegue(new Segue(SEGUE_TO_UPDATE_FAILED, updateFailed, Transition.PUSH));
		storyboard.addScene(updating);
		
		// Update failed
		updateFailed.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_SUMMARY));
		updateFailed.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		updateFailed.addSegue(new Unwind(SEGUE_TRY_AGAIN, UNWIND_TO_UPDATING));
		// TO_DETECT_BEACON pushes resetBeacon, whose NEXT pushes updating again.
		updateFailed.addSegue(new Segue(SEGUE_TO_DETECT_BEACON, resetBeacon, Transition.PUSH));
		storyboard.addScene(updateFailed);
		
		// Reset beacon
		resetBeacon.setProperty(PROP_IS_RESET_SCREEN, true);
		// resetBeacon's NEXT pushes the same updating scene object as a new step, not as an
		// unwind.
		resetBeacon.addSegue(new Segue(SEGUE_NEXT, updating, Transition.PUSH));
		resetBeacon.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_SUMMARY));
		resetBeacon.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(resetBeacon);
		
		// Install Complete
		installComplete.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		// installComplete offers only QUIT, so this flow ends at HomeActivity.
		storyboard.addScene(installComplete);
		
		
		storyboard.setInitialScene(powerup);
		
		return storyboard;
	}
	
	
	/**
	 * Modify flow for an existing beacon: select it, view summary1, then repeat placement, pinning
	 * and photos before summary2, a reset-mode connection and the update. Unlike createInstall,
	 * there is no placeBeacon, selectPlacement's NEXT goes straight to pinBeacon, and the mark
	 * photo scenes go back through UNWIND_FROM_MARK_PHOTO.
	 */
	public static Storyboard createModify()
	{
		Storyboard storyboard = new Storyboard();
		
		Scene selectBeacon = new Scene(SelectBeaconActivity.class, R.layout.activity_selectbeacon);
		// summary1 and summary2 below are distinct SummaryActivity scenes with the same layout;
		// only their segues differ.
		Scene summary1 = new Scene(SummaryActivity.class, R.layout.activity_summary);
		Scene selectPlacement = new Scene(SelectPlacementActivity.class, R.layout.activity_selectplacement);
		Scene pinBeacon = new Scene(PinBeaconActivity.class, R.layout.activity_pinbeacon);
		Scene rotateLandscape = new Scene(RotateLandscapeActivity.class, R.layout.activity_rotatelandscape);
		Scene floorplan = new Scene(FloorplanActivity.class, R.layout.activity_floorplan);
		Scene rotatePortraitNext = new Scene(RotatePortraitActivity.class, R.layout.activity_rotateportrait);
		Scene rotatePortraitPrevious = new Scene(RotatePortraitActivity.class, R.layout.activity_rotateportrait);
		Scene beaconPhoto1 = new Scene(BeaconPhotoActivity.class, R.layout.activity_beaconphoto1);
		Scene camera1 = new Scene(CameraActivity.class, R.layout.activity_camera1);
		Scene markPhoto1 = new Scene(MarkPhotoActivity.class, R.layout.activity_markphoto1);
		Scene beaconPhoto2 = new Scene(BeaconPhotoActivity.class, R.layout.activity_beaconphoto2);
		Scene camera2 = new Scene(CameraActivity.class, R.layout.activity_camera2);
		Scene markPhoto2 = new Scene(MarkPhotoActivity.class, R.layout.activity_markphoto2);
		Scene summary2 = new Scene(SummaryActivity.class, R.layout.activity_summary);
		Scene updating = new Scene(UpdatingActivity.class, R.layout.activity_updating);
		Scene updateFailed = new Scene(UpdateFailedActivity.class, R.layout.activity_updatefailed);
		Scene resetBeacon = new Scene(DetectBeaconActivity.class, R.layout.activity_resetbeacon);
		Scene installComplete = new Scene(InstallCompleteActivity.class, R.layout.activity_installcomplete);
		
		// Select beacon: initial screen of modification app flow
		selectBeacon.addSegue(new Segue(SEGUE_NEXT, summary1, Transition.PUSH));
		selectBeacon.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(selectBeacon);
		
		// Summary 1 scene
		summary1.addSegue(new Segue(SEGUE_NEXT, selectPlacement, Transition.PUSH));
		summary1.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_SELECT_BEACON));
		summary1.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(summary1);
		
		// Select placement
		selectPlacement.addSegue(new Segue(SEGUE_NEXT, pinBeacon, Transition.PUSH));
		// Here selectPlacement can go back to SummaryActivity; in createInstall it has no
		// PREVIOUS.
		selectPlacement.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_SUMMARY));
		selectPlacement.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		selectPlacement.addSegue(new Segue(SEGUE_TO_BEACON_PHOTO_1, beaconPhoto1, Transition.PUSH));
		storyboard.addScene(selectPlacement);
		
		// Pin Beacon
		pinBeacon.addSegue(new Segue(SEGUE_NEXT, rotateLandscape, Transition.PUSH));
		// With no placeBeacon scene, pinBeacon's PREVIOUS unwinds to SelectPlacementActivity.
		pinBeacon.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_SELECT_PLACEMENT));
		pinBeacon.addSegue(new Segue(SEGUE_SKIP, beaconPhoto1, Transition.PUSH));
		pinBeacon.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(pinBeacon);
		
		// Rotate Landscape
		rotateLandscape.addSegue(new Segue(SEGUE_NEXT, floorplan, Transition.PUSH));
		rotateLandscape.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_PIN_BEACON));
		rotateLandscape.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(rotateLandscape);
		
		// Floorplan
		floorplan.addSegue(new Segue(SEGUE_NEXT, rotatePortraitNext, Transition.PUSH));
		floorplan.addSegue(new Segue(SEGUE_PREVIOUS, rotatePortraitPrevious, Transition.PUSH));
		storyboard.addScene(floorplan);
		
		// Rotate Portrait
		rotatePortraitPrevious.addSegue(new Unwind(SEGUE_NEXT, UNWIND_TO_PIN_BEACON));
		storyboard.addScene(rotatePortraitPrevious);
		
		rotatePortraitNext.addSegue(new Segue(SEGUE_NEXT, beaconPhoto1, Transition.PUSH));	// TODO: consolidate with rotatePortraitPrevious
		storyboard.addScene(rotatePortraitNext);
		
		// Beacon Photo 1
		beaconPhoto1.setProperty(PROP_IMAGE_NUMBER, 1);
		beaconPhoto1.addSegue(new Segue(SEGUE_NEXT, camera1, Transition.PUSH));
		beaconPhoto1.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_FROM_BEACON_PHOTO_1));
		beaconPhoto1.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		beaconPhoto1.addSegue(new Segue(SEGUE_SKIP, beaconPhoto2, Transition.PUSH));
		storyboard.addScene(beaconPhoto1);
		
		// Camera 1
		camera1.setProperty(PROP_IMAGE_NUMBER, 1);
		camera1.addSegue(new Segue(SEGUE_NEXT, markPhoto1, Transition.PUSH));
		camera1.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_BEACON_PHOTO));
		camera1.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(camera1);
		
		// Mark Photo 1
		markPhoto1.setProperty(PROP_IMAGE_NUMBER, 1);
		markPhoto1.addSegue(new Segue(SEGUE_NEXT, beaconPhoto2, Transition.PUSH));
		// UNWIND_FROM_MARK_PHOTO is answered by BeaconPhotoActivity and CameraActivity, unlike the
		// UNWIND_TO_CAMERA used in createInstall.
		markPhoto1.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_FROM_MARK_PHOTO));
		markPhoto1.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(markPhoto1);
		
		// Beacon Photo 2
		beaconPhoto2.setProperty(PROP_IMAGE_NUMBER, 2);
		beaconPhoto2.addSegue(new Segue(SEGUE_NEXT, camera2, Transition.PUSH));
		beaconPhoto2.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_MARK_PHOTO));
		beaconPhoto2.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		beaconPhoto2.addSegue(new Segue(SEGUE_SKIP, summary2, Transition.PUSH));
		storyboard.addScene(beaconPhoto2);
		
		// Camera 2
		camera2.setProperty(PROP_IMAGE_NUMBER, 2);
		camera2.addSegue(new Segue(SEGUE_NEXT, markPhoto2, Transition.PUSH));
		camera2.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_BEACON_PHOTO));
		camera2.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(camera2);
		
		// Mark Photo 2
		markPhoto2.setProperty(PROP_IMAGE_NUMBER, 2);
		markPhoto2.addSegue(new Segue(SEGUE_NEXT, summary2, Transition.PUSH));
		markPhoto2.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_FROM_MARK_PHOTO));
		markPhoto2.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(markPhoto2);
		
		// Summary 2 screen
		summary2.addSegue(new Segue(SEGUE_NEXT, resetBeacon, Transition.PUSH));
		summary2.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_MARK_PHOTO));
		summary2.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		// NEXT and TO_CONNECT both push the same resetBeacon scene. updating is pushed only from
		// resetBeacon, never directly from summary2.
		summary2.addSegue(new Segue(SEGUE_TO_CONNECT, resetBeacon, Transition.PUSH));
		storyboard.addScene(summary2);
		
		// Updating
		updating.addSegue(new Segue(SEGUE_NEXT, installComplete, Transition.PUSH));
		updating.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_SUMMARY));
		updating.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		updating.addSegue(new Segue(SEGUE_TO_UPDATE_FAILED, updateFailed, Transition.PUSH));
		storyboard.addScene(updating);
		
		// Update failed
		updateFailed.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_SUMMARY));
		updateFailed.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		updateFailed.addSegue(new Unwind(SEGUE_TRY_AGAIN, UNWIND_TO_UPDATING));
		updateFailed.addSegue(new Segue(SEGUE_TO_DETECT_BEACON, resetBeacon, Transition.PUSH));
		storyboard.addScene(updateFailed);
		
		// Reset beacon
		resetBeacon.setProperty(PROP_IS_RESET_SCREEN, true);
		resetBeacon.addSegue(new Segue(SEGUE_NEXT, updating, Transition.PUSH));
		resetBeacon.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_SUMMARY));
		resetBeacon.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(resetBeacon);
		
		// Install complete
		installComplete.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(installComplete);
		
		// selectBeacon was also the first scene added, so this matches the implicit choice.
		storyboard.setInitialScene(selectBeacon);
		
		return storyboard;
	}
	
	
	/**
	 * Maintain flow: select a beacon, then from its summary either detect it directly or replace
	 * the batteries first, then update. updating, updateFailed, resetBeacon and installComplete
	 * are wired the same way as in createInstall.
	 */
	public static Storyboard createMaintain()
	{
		Storyboard storyboard = new Storyboard();
		
		Scene selectBeacon = new Scene(SelectBeaconActivity.class, R.layout.activity_selectbeacon);
		Scene summary = new Scene(SummaryActivity.class, R.layout.activity_summary);
		Scene detectBeacon = new Scene(DetectBeaconActivity.class, R.layout.activity_detectbeacon);
		Scene replaceBatteries = new Scene(ReplaceBatteriesActivity.class, R.layout.activity_replacebatteries);
		Scene updating = new Scene(UpdatingActivity.class, R.layout.activity_updating);
		Scene updateFailed = new Scene(UpdateFailedActivity.class, R.layout.activity_updatefailed);
		Scene resetBeacon = new Scene(DetectBeaconActivity.class, R.layout.activity_resetbeacon);
		Scene installComplete = new Scene(InstallCompleteActivity.class, R.layout.activity_installcomplete);
		
		// Select beacon: initial screen upon entering Maintain flow
		selectBeacon.addSegue(new Segue(SEGUE_NEXT, summary, Transition.PUSH));
		selectBeacon.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(selectBeacon);
		
		// Summary screen
		summary.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_SELECT_BEACON));
		summary.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		// summary has no NEXT; it leaves forward only through SEGUE_TO_DETECT_BEACON or
		// SEGUE_TO_REPLACE_BATTERIES.
		summary.addSegue(new Segue(SEGUE_TO_DETECT_BEACON, detectBeacon, Transition.PUSH));
		summary.addSegue(new Segue(SEGUE_TO_REPLACE_BATTERIES, replaceBatteries, Transition.PUSH));
		storyboard.addScene(summary);
		
		// Replace Batteries
		replaceBatteries.addSegue(new Segue(SEGUE_NEXT, detectBeacon, Transition.PUSH));
		replaceBatteries.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_SUMMARY));
		replaceBatteries.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(replaceBatteries);
		
		// Detect beacon
		detectBeacon.setProperty(PROP_IS_RESET_SCREEN, false);	// the first time we get here, it is not in reset mode
		// detectBeacon is reached from summary and from replaceBatteries. Its PREVIOUS uses
		// UNWIND_FROM_DETECT_BEACON, which only SummaryActivity is registered for;
		// ReplaceBatteriesActivity is registered for no unwind names.
		detectBeacon.addSegue(new Segue(SEGUE_NEXT, updating, Transition.PUSH));
		detectBeacon.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_FROM_DETECT_BEACON));
		detectBeacon.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(detectBeacon);
		
		// Updating
		updating.addSegue(new Segue(SEGUE_NEXT, installComplete, Transition.PUSH));
		updating.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_SUMMARY));
		updating.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		updating.addSegue(new Segue(SEGUE_TO_UPDATE_FAILED, updateFailed, Transition.PUSH));
		storyboard.addScene(updating);
		
		// Update failed
		updateFailed.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_SUMMARY));
		updateFailed.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		updateFailed.addSegue(new Unwind(SEGUE_TRY_AGAIN, UNWIND_TO_UPDATING));
		updateFailed.addSegue(new Segue(SEGUE_TO_DETECT_BEACON, resetBeacon, Transition.PUSH));
		storyboard.addScene(updateFailed);
		
		// Reset Beacon
		resetBeacon.setProperty(PROP_IS_RESET_SCREEN, true);
		resetBeacon.addSegue(new Segue(SEGUE_NEXT, updating, Transition.PUSH));
		resetBeacon.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_SUMMARY));
		resetBeacon.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(resetBeacon);
		
		// Install complete
		installComplete.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(installComplete);
		
		storyboard.setInitialScene(selectBeacon);
		
		return storyboard;
	}
	
	
	/**
	 * Advanced settings flow: advanced, a read-only summary1, connecting to the beacon, an
	 * editable summary2, then editing a setting and updating. Back and quit paths to
	 * AdvancedSummaryActivity go through the handler in initialize, which sends QUIT only to
	 * summary1. installComplete returns to AdvancedActivity instead of home.
	 */
	public static Storyboard createAdvanced()
	{
		Storyboard storyboard = new Storyboard();
		
		Scene advanced = new Scene(AdvancedActivity.class, R.layout.activity_advanced);
		Scene summary1 = new Scene(AdvancedSummaryActivity.class, R.layout.activity_advancedsummary);
		// connectBeacon reuses DetectBeaconActivity with the normal detection layout and
		// PROP_IS_RESET_SCREEN false.
		Scene connectBeacon = new Scene(DetectBeaconActivity.class, R.layout.activity_detectbeacon);
		Scene summary2 = new Scene(AdvancedSummaryActivity.class, R.layout.activity_advancedsummary);
		Scene editSetting = new Scene(EditSettingActivity.class, R.layout.activity_editsetting);
		Scene updating = new Scene(UpdatingActivity.class, R.layout.activity_updating);
		Scene updateFailed = new Scene(UpdateFailedActivity.class, R.layout.activity_updatefailed);
		Scene resetBeacon = new Scene(DetectBeaconActivity.class, R.layout.activity_resetbeacon);
		Scene installComplete = new Scene(InstallCompleteActivity.class, R.layout.activity_installcomplete);
		
		// Advanced: initial screen
		advanced.addSegue(new Segue(SEGUE_NEXT, summary1, Transition.PUSH));
		advanced.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(advanced);
		
		// Summary 1
		summary1.setProperty(PROP_EDITABLE, false);	// not editable from this state
		summary1.addSegue(new Segue(SEGUE_NEXT, connectBeacon, Transition.PUSH));
		summary1.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_ADVANCED));
		summary1.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(summary1);
		
		// Connect Beacon
		connectBeacon.setProperty(PROP_IS_RESET_SCREEN, false);
		connectBeacon.addSegue(new Segue(SEGUE_NEXT, summary2, Transition.PUSH));
		connectBeacon.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_ADVANCED_SUMMARY_QUIT));	// back from here unwinds via SUMMARY_QUIT to the non-editable summary
		storyboard.addScene(connectBeacon);
		
		// Summary 2
		summary2.setProperty(PROP_EDITABLE, true);	// editable from this app flow
		// summary2's NEXT pushes editSetting, while TO_UPDATING goes to updating without editing.
		summary2.addSegue(new Segue(SEGUE_NEXT, editSetting, Transition.PUSH));
		// QUIT from summary2 unwinds to summary1 through the handler, because summary2's
		// PROP_EDITABLE is true.
		summary2.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_ADVANCED_SUMMARY_QUIT));
		summary2.addSegue(new Segue(SEGUE_TO_UPDATING, updating, Transition.PUSH));
		storyboard.addScene(summary2);
		
		// Edit Setting screen
		editSetting.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_FROM_EDIT_SETTING));
		// editSetting goes back with UNWIND_FROM_EDIT_SETTING, which either summary scene accepts,
		// or pushes updating.
		editSetting.addSegue(new Segue(SEGUE_TO_UPDATING, updating, Transition.PUSH));
		storyboard.addScene(editSetting);
		
		// Updating
		updating.addSegue(new Segue(SEGUE_NEXT, installComplete, Transition.PUSH));
		// The _BACK variant is accepted by either summary scene, unlike _QUIT, which only summary1
		// accepts.
		updating.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_ADVANCED_SUMMARY_BACK));
		updating.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		updating.addSegue(new Segue(SEGUE_TO_UPDATE_FAILED, updateFailed, Transition.PUSH));
		storyboard.addScene(updating);
		
		// Update failed
		updateFailed.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_ADVANCED_SUMMARY_BACK));
		// updateFailed's QUIT goes to summary1 rather than home, unlike the same scene in the
		// other flows.
		updateFailed.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_ADVANCED_SUMMARY_QUIT));
		updateFailed.addSegue(new Unwind(SEGUE_TRY_AGAIN, UNWIND_TO_UPDATING));
		updateFailed.addSegue(new Segue(SEGUE_TO_DETECT_BEACON, resetBeacon, Transition.PUSH));
		storyboard.addScene(updateFailed);
		
		// Reset Beacon
		resetBeacon.setProperty(PROP_IS_RESET_SCREEN, true);
		resetBeacon.addSegue(new Segue(SEGUE_NEXT, updating, Transition.PUSH));
		resetBeacon.addSegue(new Unwind(SEGUE_PREVIOUS, UNWIND_TO_ADVANCED_SUMMARY_BACK));
		// resetBeacon's QUIT still unwinds to HomeActivity, unlike updateFailed's QUIT in this
		// flow.
		resetBeacon.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_HOME));
		storyboard.addScene(resetBeacon);
		
		// Install Complete
		installComplete.addSegue(new Unwind(SEGUE_QUIT, UNWIND_TO_ADVANCED));
		// installComplete's QUIT unwinds to AdvancedActivity, the start of this storyboard, not to
		// HomeActivity.
		storyboard.addScene(installComplete);
		
		storyboard.setInitialScene(advanced);
		
		return storyboard;
	}
	
}
