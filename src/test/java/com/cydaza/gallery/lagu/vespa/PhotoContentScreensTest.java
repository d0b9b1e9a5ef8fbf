/*
 * Runs every test once per gallery name, finding the index and content activity classes by
 * reflection and their string arrays by resource name, so the four photo screens share one set of
 * checks. open installs a TestMediaStore, builds the content screen with an index_position extra
 * and drains the main looper; later the wallpaper test reads mediaStore to see what the copy
 * registered. Pages are reached by asking the pager's adapter for the fragment at a position.
 * Share and wallpaper checks unwrap the chooser intent the screen starts and compare its target
 * with the photo file under the gallery's asset folder.
 */
package com.cydaza.gallery.lagu.vespa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * The four photo screens (Gallery119949_Content included), opened the way their index screens open
 * them: the pager on the passed photo, swiping, the captions toggle, wallpaper and share from the
 * options menu and from a long press on the photo, and Up.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PhotoContentScreensTest {

	/**
	 * The name pattern puts the gallery name into each test's display name, so a failure shows
	 * which of the four screens broke.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> galleries() {
		return Arrays.asList(new Object[][] {{"Gallery119949"}, {"Gallery119950"}, {"Gallery119952"}, {"Gallery119953"}});
	}

	/**
	 * Set once per run by the runner; every class name, resource name and asset path below is
	 * built from it.
	 */
	private final String gallery;
	/**
	 * Assigned only by open, so tests that build the screen directly leave it null; only the
	 * wallpaper test reads it.
	 */
	private TestMediaStore mediaStore;

	public PhotoContentScreensTest(String gallery) {
		this.gallery = gallery;
	}

	/**
	 * Looks the array up by name at runtime, e.g. "Gallery119950" plus "_photo_titles"; an unknown
	 * name gives id 0, and getStringArray then throws, so a missing array fails the test instead
	 * of yielding empty data.
	 */
	private String[] array(String suffix) {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		return res.getStringArray(res.getIdentifier(gallery + suffix, "array", "com.cydaza.gallery.lagu.vespa"));
	}

	/**
	 * An empty suffix gives the index screen and "_Content" the photo screen; asSubclass throws if
	 * the loaded class is not an Activity.
	 */
	private Class<? extends Activity> screen(String suffix) throws ClassNotFoundException {
		return Class.forName("com.cydaza.gallery.lagu.vespa." + gallery + suffix).asSubclass(Activity.class);
	}

	/**
	 * Runs everything posted to the main looper; results posted from background work only reach
	 * the views once this has run.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The media store is installed before the activity is built, so any insert the screen makes
	 * lands in it; the closing idle lets posted work finish before pages are inspected.
	 */
	private ActivityController<? extends Activity> open(int position) throws Exception {
		mediaStore = TestMediaStore.install();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen("_Content"));
		intent.putExtra("index_position", position);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen("_Content"), intent).setup();
		idle();
		return controller;
	}

	private static PhotoViewPager pager(Activity screen) {
		return (PhotoViewPager) screen.findViewById(R.id.pager);
	}

	/**
	 * Goes through the adapter rather than the pager's child views, so a page is found by its
	 * position and not by child order.
	 */
	private static View page(Activity screen, int position) {
		PhotoViewPager pager = pager(screen);
		return ((PhotoViewerFragment) pager.getAdapter().instantiateItem(pager, position)).getView();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static View panel(View page) {
		return page.findViewById(R.id.caption_panel);
	}

	/**
	 * Builds a fresh menu and lets the screen inflate into it, so every call gives new MenuItem
	 * objects; the result is null when the screen's menu has no item with that id.
	 */
	private static MenuItem optionsItem(Activity screen, int id) {
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		return menu.findItem(id);
	}

	/**
	 * getNextStartedActivity consumes the intent it returns, so each call must pair with exactly
	 * one start; the real action is checked on the intent wrapped in EXTRA_INTENT.
	 */
	private Intent chooserTarget(Activity screen, String action) {
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(action, target.getAction());
		return target;
	}

	/**
	 * Folder example: "Gallery119950".substring(7) is "119950", so the stream must be the provider
	 * uri for Gallery119950/gallery_723988_495624_119950/ followed by the file name at the given
	 * position.
	 */
	private void assertSharesPhoto(Activity screen, int position) {
		Intent send = chooserTarget(screen, Intent.ACTION_SEND);
		assertEquals("image/jpeg", send.getType());
		String folder = gallery + "/gallery_723988_495624_" + gallery.substring(7) + "/";
		assertEquals(Uri.parse("content://com.cydaza.gallery.lagu.vespa.provider.FileAssetProvider/" + folder
				+ array("_photo_files")[position]), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void opensFromItsIndexScreenOnTheTappedPhotoWithTitleCaptionAndImage() throws Exception {
		// The real index screen is built so that the intent tested is exactly what tapping its
		// grid sends.
		Activity index = Robolectric.buildActivity(screen("")).setup().get();
		idle();
		RecyclerView grid = (RecyclerView) index.findViewById(R.id.recycler);
		// Position 1 is tapped so the pager must move off its default of 0, which proves the
		// passed position is read.
		grid.findViewHolderForAdapterPosition(1).itemView.performClick();
		Intent intent = shadowOf(index).getNextStartedActivity();
		assertEquals(screen("_Content").getName(), intent.getComponent().getClassName());

		Activity screen = Robolectric.buildActivity(screen("_Content"), intent).setup().get();
		idle();
		// The expected title is looked up by name too, as gallery plus "_activity_title".
		assertEquals(screen.getString(screen.getResources().getIdentifier(gallery + "_activity_title", "string",
				screen.getPackageName())), screen.getTitle().toString());
		assertEquals(array("_photo_files").length, pager(screen).getAdapter().getCount());
		assertEquals(1, pager(screen).getCurrentItem());
		View page = page(screen, 1);
		assertEquals(array("_photo_titles")[1], text(page, R.id.photo_title));
		assertEquals(array("_photo_captions")[1], text(page, R.id.photo_caption));
		assertEquals(View.VISIBLE, panel(page).getVisibility());

		// The full-size photo is decoded off the main thread and then shown.
		ImageView photo = (ImageView) page.findViewById(R.id.photo);
		// Polls up to 200 times at 10 ms, about two seconds, draining the looper each round so a
		// decode finished on another thread can post its drawable.
		for (int i = 0; i < 200 && photo.getDrawable() == null; i++) {
			Thread.sleep(10);
			idle();
		}
		assertNotNull(photo.getDrawable());
		// Full size: the photo takes the page's width and keeps its aspect ratio.
		idle();
		int w = photo.getDrawable().getIntrinsicWidth(), h = photo.getDrawable().getIntrinsicHeight();
		assertEquals(page.getWidth(), photo.getWidth());
		// The expected height is width × h / w; e.g. a 1000×750 drawable on a 480-pixel-wide page
		// gives 360, with one pixel allowed for rounding.
		assertEquals(photo.getWidth() * h / (double) w, photo.getHeight(), 1);
		// The caption panel's marker takes the tint its layout gives it.
		assertNotNull(((ImageView) page.findViewById(R.id.caption_marker)).getColorFilter());

		// Without index_position the pager stays on the first photo.
		Activity plain = Robolectric.buildActivity(screen("_Content")).setup().get();
		assertEquals(0, pager(plain).getCurrentItem());
	}

	@Test
	public void swipingPagesToTheNextPhotoWithItsTitleAndCaption() throws Exception {
		Activity screen = open(0).get();
		PhotoViewPager pager = pager(screen);
		// Ten drags of a fifteenth of the width each move the pager two thirds of a page to the
		// left, enough for it to settle on the next page when the drag ends.
		pager.beginFakeDrag();
		for (int i = 0; i < 10; i++) {
			pager.fakeDragBy(-pager.getWidth() / 15f);
		}
		pager.endFakeDrag();
		// A second of looper time lets the settling scroll finish before the current item is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, pager.getCurrentItem());
		View page = page(screen, 1);
		assertEquals(array("_photo_titles")[1], text(page, R.id.photo_title));
		assertEquals(array("_photo_captions")[1], text(page, R.id.photo_caption));
	}

	@Test
	public void captionsToggleHidesAndShowsThePanelOnEveryPageAndSurvivesRecreation() throws Exception {
		ActivityController<? extends Activity> controller = open(0);
		Activity screen = controller.get();
		MenuItem captions = optionsItem(screen, R.id.captions);
		// Both panels are taken before the toggle, so the checks follow the same views through the
		// change.
		View current = panel(page(screen, 0));
		View next = panel(page(screen, 1));

		assertTrue(screen.onOptionsItemSelected(captions));
		// The current page slides its panel out; the neighbour hides at once.
		assertNotNull(current.getAnimation());
		assertEquals(View.GONE, next.getVisibility());
		// A second of looper time outlasts the slide-out animation, after which the current panel
		// must be GONE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, current.getVisibility());

		// "CaptionState" brings the choice back after recreation, on restored pages and on a page
		// made afterwards.
		controller.recreate();
		idle();
		// After recreate the controller holds a new activity; the old reference points at the
		// destroyed one.
		screen = controller.get();
		assertEquals(View.GONE, panel(page(screen, pager(screen).getCurrentItem())).getVisibility());
		// The last index is length - 1; passing false skips the smooth scroll so one idle is
		// enough before the page is read.
		pager(screen).setCurrentItem(array("_photo_files").length - 1, false);
		idle();
		assertEquals(View.GONE, panel(page(screen, array("_photo_files").length - 1)).getVisibility());

		// Toggling again on the recreated screen must show the panel, which holds only if the
		// hidden state was carried over and not reset.
		screen.onOptionsItemSelected(optionsItem(screen, R.id.captions));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, panel(page(screen, array("_photo_files").length - 1)).getVisibility());
	}

	@Test
	public void optionsMenuSharesTheCurrentPhotoAndUpReturnsHome() throws Exception {
		// Opening on position 2 means the shared stream must name the third file.
		Activity screen = open(2).get();
		MenuItem share = optionsItem(screen, R.id.share);
		assertNotNull(optionsItem(screen, R.id.captions));
		assertNotNull(optionsItem(screen, R.id.set_as_wallpaper));
		// The share item must come with an icon and the options_menu_share title.
		assertNotNull(share.getIcon());
		assertEquals(screen.getString(R.string.options_menu_share), share.getTitle().toString());

		assertTrue(screen.onOptionsItemSelected(share));
		assertSharesPhoto(screen, 2);

		// android.R.id.home is the id of the action bar's Up button.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		// Up both starts HomeActivity and finishes this screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void wallpaperFromOptionsMenuAsksForStorageThenOffersTheCopyToSetAs() throws Exception {
		Activity screen = open(1).get();
		// With the rationale flag set, choosing wallpaper must show the dialog below before any
		// permission request.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		assertTrue(screen.onOptionsItemSelected(optionsItem(screen, R.id.set_as_wallpaper)));

		// The rationale dialog: only its positive button asks for the permission.
		android.support.v7.app.AlertDialog dialog =
				(android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The negative button must leave no permission request behind; the action is then chosen
		// again to bring the dialog back.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(screen).getLastRequestedPermission());
		screen.onOptionsItemSelected(optionsItem(screen, R.id.set_as_wallpaper));
		((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		// The request code is 2; the result below must be delivered with the same code to reach
		// the copying step.
		assertEquals(2, request.requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// Robolectric records the permission request as a started activity with this action, which
		// also clears it from the started-activity queue before the chooser is read.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).getNextStartedActivity().getAction());

		// Granted: the photo of the current page is copied to Pictures and offered to "set as".
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The result is handed in directly with the permissions that were asked for and a granted
		// result.
		screen.onRequestPermissionsResult(2, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		Intent attach = chooserTarget(screen, Intent.ACTION_ATTACH_DATA);
		assertEquals("image/*", attach.getType());
		// The ATTACH_DATA target carries a media-store uri, not the file path of the copy.
		assertEquals(Uri.parse("content://media/external/images/media/1"), attach.getData());
		String photo = array("_photo_files")[1];
		// The copy is named "wallpaper" plus the photo's extension; e.g. a photo "x.jpg" becomes
		// Pictures/Gallery & Lagu Vespa/wallpaper.jpg.
		java.io.File copy = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
				android.os.Environment.DIRECTORY_PICTURES), "Gallery & Lagu Vespa/wallpaper" + photo.substring(photo.lastIndexOf('.')));
		assertTrue(copy.exists());
		// Equal length with the asset's file descriptor shows the whole asset was copied.
		assertEquals(RuntimeEnvironment.getApplication().getAssets().openFd(
				gallery + "/gallery_723988_495624_" + gallery.substring(7) + "/" + photo).getLength(), copy.length());
		// The last row inserted into the media store must point at the copy's absolute path.
		assertEquals(copy.getAbsolutePath(), mediaStore.last().getAsString(android.provider.MediaStore.Images.Media.DATA));
	}

	@Test
	public void longPressOnThePhotoOffersWallpaperAndShare() throws Exception {
		Activity screen = open(1).get();
		// The permission is granted up front, so the wallpaper choice below goes straight to the
		// chooser without a dialog.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		View photo = page(screen, 1).findViewById(R.id.photo);

		// performLongClick returns true only when a listener consumed the long press.
		assertTrue(photo.performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.photo_context_menu_title), shadowOf(menu).getTitle().toString());
		// The items come in this order, wallpaper at 0 and share at 1, which the clicks below rely
		// on.
		assertEquals(Arrays.asList(screen.getString(R.string.photo_context_menu_wallpaper),
				screen.getString(R.string.photo_context_menu_share)), titles(shadowOf(menu).getAdapter()));
		shadowOf(menu).clickOnItem(1);
		idle();
		assertSharesPhoto(screen, 1);

		// The second long press builds a new dialog, which getLatestAlertDialog then returns.
		assertTrue(photo.performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		chooserTarget(screen, Intent.ACTION_ATTACH_DATA);
	}

	/**
	 * Reads the dialog adapter's titles in order; every item is cast to MenuItem, so any other
	 * item type throws.
	 */
	private static java.util.List<String> titles(android.widget.Adapter items) {
		java.util.List<String> titles = new java.util.ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
		}
		return titles;
	}
}
