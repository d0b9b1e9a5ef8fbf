/*
 * Runs every test once per photo gallery. Each row gives the gallery's position in the home list
 * and its screen's class name, and folder is derived from that name. Each test opens the home
 * screen, clicks the entry and builds the started activity from that same intent, then works the
 * grid: thumbnail loading, the long-press menu, sharing through the provider, copying and setting
 * a wallpaper, and navigation. setUp installs a fresh TestMediaStore and clears the static fields
 * of RecordingWallpaperManager, which would otherwise carry over between tests and galleries.
 */
package com.cydaza.gallery.lagu.vespa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The four photo index screens, each opened from the home screen as the app does.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = GalleryIndexTest.RecordingWallpaperManager.class)
public class GalleryIndexTest {

	/**
	 * {1} labels each run with its gallery name instead of an index.
	 */
	@Parameters(name = "{1}")
	public static Collection<Object[]> galleries() {
		return Arrays.asList(new Object[][] {
				{0, "Gallery119949"}, {1, "Gallery119950"}, {2, "Gallery119952"}, {3, "Gallery119953"}});
	}

	/**
	 * Position of this gallery's row in the home screen's list.
	 */
	private final int homeEntry;
	private final String gallery;
	private final String folder;
	private Application app;
	private TestMediaStore mediaStore;

	public GalleryIndexTest(int homeEntry, String gallery) {
		this.homeEntry = homeEntry;
		this.gallery = gallery;
		// substring(7) drops the seven letters of "Gallery". For example, "Gallery119953" becomes
		// "Gallery119953/gallery_723988_495624_119953/".
		this.folder = gallery + "/gallery_723988_495624_" + gallery.substring(7) + "/";
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		mediaStore = TestMediaStore.install();
		// Static fields of the shadow persist across tests, so they are reset here.
		RecordingWallpaperManager.set = null;
		RecordingWallpaperManager.fail = false;
	}

	@Test
	public void gridShowsEachThumbnailSquareFromTheCache() throws Exception {
		List<Runnable> loads = new ArrayList<>();
		// AsyncTask work is collected instead of run, so the test decides when each thumbnail load
		// runs and in what order.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		Activity screen = openFromHome();
		RecyclerView grid = (RecyclerView) screen.findViewById(R.id.recycler);
		String[] thumbs = screen.getResources().getStringArray(
				screen.getResources().getIdentifier(gallery + "_photo_index_files", "array", app.getPackageName()));

		assertEquals(screen.getString(screen.getResources().getIdentifier(gallery + "_activity_title", "string",
				app.getPackageName())), screen.getTitle().toString());
		assertEquals(thumbs.length, grid.getAdapter().getItemCount());
		assertEquals(thumbs.length, grid.getChildCount());
		assertEquals(1, grid.getItemDecorationCount());
		// 320 px wide: thumbnails of min(320/3, 470/3) = 106 px fit 3.02 times, so 4 columns of 80 px
		assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
		ImageView firstCell = thumbnail(grid, 0);
		assertEquals(80, firstCell.getLayoutParams().width);
		assertEquals(80, firstCell.getLayoutParams().height);
		assertNull("loaded off the main thread", firstCell.getDrawable());
		// One load is queued for each cell the grid shows, and the drawables stay empty until the
		// loads run.
		assertEquals(thumbs.length, loads.size());

		// A cell rebound to another photo before its first image arrived shows only the new photo
		RecyclerView.Adapter adapter = grid.getAdapter();
		// An extra holder outside the grid is bound to photo 1, then photo 2, which puts their two
		// loads last in the list.
		RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(grid, 0);
		adapter.onBindViewHolder(holder, 1);
		adapter.onBindViewHolder(holder, 2);
		Runnable second = loads.remove(loads.size() - 1);
		Runnable first = loads.remove(loads.size() - 1);
		// The newer load runs first and the older one after it, so the stale result arrives last,
		// and the cell must still show photo 2.
		second.run();
		first.run();
		// Delivers the loads' results, which reach the views on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		ImageCache cache = ImageCache.getInstance(screen);
		ImageView cell = (ImageView) holder.itemView.findViewById(R.id.thumbnail);
		assertSame(cache.get(folder + thumbs[2], null), cell.getDrawable());

		run(loads);
		for (int i = 0; i < thumbs.length; i++) {
			BitmapDrawable cached = cache.get(folder + thumbs[i], null);
			assertNotNull(cached);
			assertSame(cached, thumbnail(grid, i).getDrawable());
			assertEquals("160 px thumbnail decoded at half size", 80, cached.getBitmap().getWidth());
		}
		// No load is queued for this rebind; the image must come straight from the cache.
		adapter.onBindViewHolder(holder, 1);
		assertSame("a cached image is shown at once", cache.get(folder + thumbs[1], null), cell.getDrawable());
	}

	@Test
	public void longPressSharesThePhotoThroughTheProvider() throws Exception {
		Activity screen = openFromHome();
		AlertDialog menu = longPress(screen, 1);
		assertEquals(2, menu.getListView().getCount());
		assertEquals("Set as wallpaper", menu.getListView().getItemAtPosition(0).toString());
		assertEquals("Share", menu.getListView().getItemAtPosition(1).toString());

		// Item 1 is Share, which starts a chooser around an ACTION_SEND.
		shadowOf(menu.getListView()).performItemClick(1);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share using", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.cydaza.gallery.lagu.vespa.provider.FileAssetProvider/" + folder + "photo_2.jpg",
				stream.toString());

		// What a receiving app reads
		byte[] photo = asset(folder + "photo_2.jpg");
		try (InputStream in = app.getContentResolver().openInputStream(stream)) {
			assertArrayEquals(photo, in.readAllBytes());
		}
		try (Cursor row = app.getContentResolver().query(stream, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("photo_2.jpg", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			// For an existing asset, the size column is present and equals the asset's length,
			// unlike the missing-asset query.
			assertEquals(photo.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
			assertEquals("image/jpeg", row.getString(row.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
		}

		// A device whose policy forbids changing the wallpaper offers share only
		UserManager users = (UserManager) app.getSystemService(android.content.Context.USER_SERVICE);
		// The restriction is read when the menu is built, so a new screen is opened after setting
		// it.
		shadowOf(users).setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_SET_WALLPAPER, true);
		menu = longPress(openFromHome(), 0);
		assertEquals(1, menu.getListView().getCount());
		assertEquals("Share", menu.getListView().getItemAtPosition(0).toString());
	}

	@Test
	public void setAsWallpaperAsksForStorageThenCopiesIntoPicturesAndOffersSetAs() throws Exception {
		// With the rationale flag set, the first attempt shows the explanation dialog instead of
		// asking for the permission.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		Activity screen = openFromHome();
		shadowOf(longPress(screen, 0).getListView()).performItemClick(0);

		// The rationale first; only its positive button asks
		android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.file_save_permission_request),
				((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
		assertNull(shadowOf(screen).getLastRequestedPermission());
		// Declining the rationale requests nothing; the long press below brings the dialog back.
		rationale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(screen).getLastRequestedPermission());
		shadowOf(longPress(screen, 0).getListView()).performItemClick(0);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Request code 2 is what the onRequestPermissionsResult calls below must carry to be
		// handled.
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		// Consumes the system's prompt, so later reads of started activities see only what the
		// screen itself starts.
		shadowOf(screen).getNextStartedActivity(); // the system's permission prompt

		// A denial does nothing
		File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Gallery & Lagu Vespa");
		String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		screen.onRequestPermissionsResult(2, permission, new int[] {PackageManager.PERMISSION_DENIED});
		// An empty results array counts as no grant, the same as an explicit denial.
		screen.onRequestPermissionsResult(2, permission, new int[0]);
		assertFalse(new File(pictures, "wallpaper.jpg").exists());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// The grant copies the photo under the first free numbered name and offers it to "set as"
		pictures.mkdirs();
		// Numbering starts from the plain name. wallpaper.jpg is free, so the first copy goes
		// there; with it and wallpaper1.jpg taken, the next copy goes to wallpaper2.jpg.
		new FileOutputStream(new File(pictures, "wallpaper1.jpg")).close();
		// Granted in the shadow too, so the second attempt below passes the permission check
		// without asking.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(2, permission, new int[] {PackageManager.PERMISSION_GRANTED});
		File copy = new File(pictures, "wallpaper.jpg");
		assertArrayEquals(asset(folder + "photo_1.jpg"), java.nio.file.Files.readAllBytes(copy.toPath()));
		// The copy is inserted into the media store once, with its path as DATA.
		assertEquals(1, mediaStore.rows.size());
		assertEquals(copy.getAbsolutePath(), mediaStore.last().getAsString(MediaStore.Images.Media.DATA));
		// The scan broadcast for the copy is the first broadcast the app sent.
		Intent scan = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(copy.getAbsolutePath(), scan.getData().getPath());
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals("Set as", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		// The Set as intent points at the store row, whose id comes from the test store's first
		// insert; the second copy gets id 2.
		assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), attach.getData());
		assertEquals("image/*", attach.getType());
		assertEquals("image/*", attach.getStringExtra("mimeType"));

		// With the permission held, a second photo goes straight on, past wallpaper1 to wallpaper2
		shadowOf(longPress(screen, 2).getListView()).performItemClick(0);
		assertArrayEquals(asset(folder + "photo_3.jpg"),
				java.nio.file.Files.readAllBytes(new File(pictures, "wallpaper2.jpg").toPath()));
		attach = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), attach.getData());
	}

	@Test
	public void withoutSetAsAppTheWallpaperIsSetDirectlyOrByThePicker() throws Exception {
		// With activity checks on, starting an intent that no activity resolves fails. The Set as
		// chooser therefore has nothing to open, and the screen sets the wallpaper itself.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app).checkActivities(true);
		Activity screen = openFromHome();

		shadowOf(longPress(screen, 1).getListView()).performItemClick(0);
		// The exact bytes of photo_2 reached setStream.
		assertArrayEquals(asset(folder + "photo_2.jpg"), RecordingWallpaperManager.set);
		screen.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		// The success toast waits for the wallpaper-changed broadcast rather than appearing when
		// setStream returns.
		assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		screen.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		// The second broadcast finds no change made by the app still pending, so no toast is
		// shown.
		assertNull("a change the app did not make shows nothing", ShadowToast.getLatestToast());

		// Makes setStream throw, and the screen reports the failure with a toast.
		RecordingWallpaperManager.fail = true;
		shadowOf(longPress(screen, 1).getListView()).performItemClick(0);
		assertEquals("Failed to set wallpaper", ShadowToast.getTextOfLatestToast());

		// A device with a wallpaper picker opens it instead
		ComponentName picker = new ComponentName("com.example.wallpapers", "com.example.wallpapers.Picker");
		// A picker that declares SET_WALLPAPER with the default category resolves, and the screen
		// opens it instead of setting the wallpaper itself.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
		shadowOf(longPress(screen, 1).getListView()).performItemClick(0);
		assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(screen).getNextStartedActivity().getAction());
	}

	@Test
	public void aBlankPhotoEntryIsNeitherCopiedNorShared() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Entry 1 of the photo list is blanked. Both menu items are then tried on it, and neither
		// may start, copy or store anything.
		Activity screen = openFromHome(1);
		shadowOf(longPress(screen, 1).getListView()).performItemClick(0);
		shadowOf(longPress(screen, 1).getListView()).performItemClick(1);

		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(0, mediaStore.rows.size());
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Gallery & Lagu Vespa").exists());
	}

	@Test
	public void tapOpensTheContentScreenAtThatPhoto() throws Exception {
		Activity screen = openFromHome();
		RecyclerView grid = (RecyclerView) screen.findViewById(R.id.recycler);
		assertTrue(grid.findViewHolderForAdapterPosition(2).itemView.performClick());
		Intent content = shadowOf(screen).getNextStartedActivity();
		assertEquals(app.getPackageName() + "." + gallery + "_Content", content.getComponent().getClassName());
		// The content screen receives the tapped position and is started with CLEAR_TOP.
		assertEquals(2, content.getIntExtra("index_position", -1));
		assertTrue((content.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void upReturnsToTheHomeScreen() throws Exception {
		Activity screen = openFromHome();
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}

	/**
	 * The menu appears only after the main looper runs, and every menu must carry the title
	 * "Photo".
	 */
	private AlertDialog longPress(Activity screen, int position) {
		RecyclerView grid = (RecyclerView) screen.findViewById(R.id.recycler);
		assertTrue(grid.findViewHolderForAdapterPosition(position).itemView.performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Photo", shadowOf(menu).getTitle().toString());
		return menu;
	}

	private byte[] asset(String path) throws IOException {
		try (InputStream in = app.getAssets().open(path)) {
			return in.readAllBytes();
		}
	}

	/**
	 * Runs the queued loads oldest first, then idles so their results reach the views.
	 */
	private static void run(List<Runnable> loads) {
		while (!loads.isEmpty()) {
			loads.remove(0).run();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ImageView thumbnail(RecyclerView grid, int position) {
		return (ImageView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbnail);
	}

	private Activity openFromHome() throws Exception {
		return openFromHome(-1);
	}

	/** blank: the photo whose photo_files entry is empty, read as the platform reads it, a string of its own (-1: none). */
	private Activity openFromHome(final int blank) throws Exception {
		// setup takes the home screen through its full lifecycle, so its list is populated and can
		// be clicked.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(homeEntry);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(app.getPackageName() + "." + gallery, intent.getComponent().getClassName());
		// Built from the home screen's own intent, so the gallery screen gets exactly the extras
		// home sent.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		if (blank >= 0) {
			final Resources real = app.getResources();
			final int photos = real.getIdentifier(gallery + "_photo_files", "array", app.getPackageName());
			// The activity's mResources field is replaced before setup, so when the screen reads
			// its photo list during creation it gets this wrapper. Every other array passes
			// through unchanged.
			Field resources = AppCompatActivity.class.getDeclaredField("mResources");
			resources.setAccessible(true);
			resources.set(controller.get(), new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					String[] array = super.getStringArray(id);
					if (id == photos) {
						array[blank] = new String();
					}
					return array;
				}
			});
		}
		// The activity must be visible for the grid to lay out its cells, which
		// findViewHolderForAdapterPosition needs.
		return controller.setup().visible().get();
	}

	/** WallpaperManager that keeps what it is given (Robolectric's own cannot load on SDK 35). */
	@Implements(WallpaperManager.class)
	public static class RecordingWallpaperManager {
		/**
		 * The bytes of the last setStream call, or null when none has happened since setUp. The
		 * field is static because Robolectric creates the shadow instances itself.
		 */
		static byte[] set;
		/**
		 * When true, setStream throws instead of recording the bytes.
		 */
		static boolean fail;

		/**
		 * Replaces WallpaperManager.setStream; it reads the whole stream and returns a nonzero id.
		 */
		@Implementation
		protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) throws IOException {
			if (fail) {
				throw new IOException("no wallpaper service");
			}
			set = data.readAllBytes();
			return 1;
		}
	}
}
