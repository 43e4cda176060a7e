/*
 * Opens WallpaperPreview with the extras the feed passes and checks each thing the preview does:
 * showing the details and loading the image, saving to storage and the media store, setting the
 * home wallpaper, toggling a favourite, gating a pro-only wallpaper, ads and links, the upgrade
 * prompt and mailing low-rating feedback. The open helper builds the intent, so tests differ only
 * in id, pro level and image name. Each test starts from freshApp("oneplus", false) with the
 * external-storage write permission granted. Several tests wait on the isLoaded flag before
 * touching buttons that need the image. Static AppFile fields that a test sets shape the previews
 * it opens afterwards.
 */
package com.prisanex.propix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * WallpaperPreview opened with the extras the feed adapters pass (robolectric.properties
 * instruments it, which turns its System.loadLibrary into a no-op).
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.freshApp("oneplus", false);
        // The permission is granted before any preview opens, so writes to external storage are
        // allowed in the sandbox.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void showsTheDetailsAndLoadsTheImage() {
        WallpaperPreview preview = open("101", 0, "op_nature1.jpg");
        // The category extra shows as the title and desc as the description. Size and downloads
        // gain label prefixes, while res is shown unchanged.
        assertEquals("Nature", text(preview, R.id.previewTitle));
        assertEquals("green forest in the morning", text(preview, R.id.previewDescription));
        assertEquals("SIZE: 1.9 MB", text(preview, R.id.size));
        assertEquals("DOWNLOADS: 1520", text(preview, R.id.downloads));
        assertEquals("1080x2400", text(preview, R.id.aspectRatio));
        // The image loads asynchronously. Once isLoaded is set, the view holds a BitmapDrawable
        // and is clickable; in another test, a click on it opens ViewImage.
        TestSupport.waitUntil(() -> preview.isLoaded);
        ImageView image = preview.findViewById(R.id.image_v);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertTrue(image.isClickable());
    }

    @Test
    public void saveDownloadsTheFileAndOpensTheDoneScreen() {
        // Robolectric's media store refuses _data as scoped storage does; the app targets legacy storage.
        List<ContentValues> media = new ArrayList<>();
        // Registers a fake provider under the "media" authority. It records every inserted
        // ContentValues and returns the same uri, while its other operations return null or 0.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public Uri insert(Uri uri, ContentValues values) {
                media.add(values);
                return uri;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return null;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // Pro level 2 is used so that the pro extra on the done screen is checked against a
        // non-zero value.
        WallpaperPreview preview = open("102", 2, "op_space1.jpg");
        // The saved file is expected in a ProPix folder on external storage, named "propix"
        // followed by the image name. It is deleted first, so a non-zero length proves this run
        // wrote it.
        File file = new File(Environment.getExternalStorageDirectory(), "ProPix/propixop_space1.jpg");
        file.delete();
        preview.findViewById(R.id.save).performClick();
        // The test waits for both the written bytes and the start of the done screen, because both
        // happen after the click rather than during it.
        TestSupport.waitUntil(() -> file.length() > 0 && shadowOf(preview).peekNextStartedActivity() != null);
        Intent done = TestSupport.started(preview);
        assertEquals(download_loading.class.getName(), done.getComponent().getClassName());
        assertEquals("102", done.getStringExtra("id"));
        assertEquals(2, done.getIntExtra("pro", -1));
        // The inserted media row's _data column must hold the saved file's absolute path.
        assertEquals(file.getAbsolutePath(), media.get(0).getAsString(MediaStore.MediaColumns.DATA));
    }

    @Test
    public void setAsHomeScreenReachesTheWallpaperManager() {
        // The shadow is taken before the preview opens, so its stored bitmaps can be polled after
        // the click.
        ShadowWallpaperManager wallpapers = shadowOf(WallpaperManager.getInstance(app));
        WallpaperPreview preview = open("101", 0, "op_nature1.jpg");
        TestSupport.waitUntil(() -> preview.isLoaded);
        preview.findViewById(R.id.set).performClick();
        // Choosing l1 must set only the system wallpaper. The test checks that the system slot
        // holds exactly the preview's wallpaperBitmap and that the lock slot stays null.
        ShadowDialog.getLatestDialog().findViewById(R.id.l1).performClick();
        TestSupport.waitUntil(() -> wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        assertEquals(preview.wallpaperBitmap, wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK));
    }

    @Test
    public void favouriteAddsAndRemovesTheRow() {
        WallpaperPreview preview = open("101", 0, "op_nature1.jpg");
        DeviceHelper favourites = new DeviceHelper(app);
        preview.findViewById(R.id.favorite).performClick();
        // A separate DeviceHelper reads the same favourites store. The first click brings the
        // count for image 101 to 1 and stores the image name; the second click brings it back to
        // 0.
        assertEquals(1, favourites.countByImageId(101));
        assertEquals("op_nature1.jpg", favourites.getFavourites().get(0).getImg());
        preview.findViewById(R.id.favorite).performClick();
        assertEquals(0, favourites.countByImageId(101));
    }

    @Test
    public void aProOnlyWallpaperAsksForProInsteadOfSetting() {
        // Pro level 3 without a purchase: both save and set show the unlock dialog, the set dialog
        // has no l1 option, and unlock starts Pro_details.
        WallpaperPreview preview = open("109", 3, "op_abstract2.jpg");
        TestSupport.waitUntil(() -> preview.isLoaded);
        preview.findViewById(R.id.save).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.unlock));
        preview.findViewById(R.id.set).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNull(dialog.findViewById(R.id.l1));
        dialog.findViewById(R.id.unlock).performClick();
        assertEquals(Pro_details.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With isPro set directly, the same preview's set dialog now offers l1, and a newly opened
        // preview hides the ad frame.
        AppFile.isPro = true;
        preview.findViewById(R.id.set).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.l1));
        WallpaperPreview proPreview = open("109", 3, "op_abstract2.jpg");
        TestSupport.waitUntil(() -> proPreview.isLoaded);
        assertEquals(View.GONE, proPreview.findViewById(R.id.frame).getVisibility());
    }

    @Test
    public void theImageLinksAndBannerAdOpenForANonProUser() {
        WallpaperPreview preview = open("110", 1, "op_nature2.jpg");
        // For pro level 1 and an unpaid user, the test waits until the image has loaded and the ad
        // frame is visible. The native ad title and the originals link are then shown.
        TestSupport.waitUntil(() -> preview.isLoaded && preview.findViewById(R.id.frame).getVisibility() == View.VISIBLE);
        assertEquals("Placeholder advertiser", text(preview, R.id.native_ad_title));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.originals).getVisibility());

        // A click on the image starts ViewImage. Its img extra is the full image address built
        // from the image name.
        preview.findViewById(R.id.image_v).performClick();
        Intent full = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewImage.class.getName(), full.getComponent().getClassName());
        assertEquals("https://site.example/ProPix/CpanelPix/upop/op_nature2.jpg", full.getStringExtra("img"));
        // priv opens a rights page through a data URI. reportTxt opens a dialog whose report
        // button starts a chooser.
        preview.findViewById(R.id.priv).performClick();
        assertEquals("https://site.example/ProPix/Terms/rights.php", TestSupport.started(preview).getDataString());
        preview.findViewById(R.id.reportTxt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.report).performClick();
        assertEquals(Intent.ACTION_CHOOSER, TestSupport.started(preview).getAction());
    }

    @Test
    public void theUpgradePromptComesOnTheNthPreview() {
        // With an interval of 2, the first preview shows no dialog and the second shows the unlock
        // prompt. After that the interval reads 0.
        AppFile.showUpgradePrompt = true;
        AppFile.upgradePromptInterval = 2;
        open("101", 0, "op_nature1.jpg");
        assertNull(ShadowDialog.getLatestDialog());
        open("101", 0, "op_nature1.jpg");
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.unlock));
        assertEquals(0, AppFile.upgradePromptInterval);
    }

    @Test
    public void aLowRatingsFeedbackIsMailedToTheDeveloper() {
        // The session count is preset to 22 so that the rating dialog is up as soon as the preview
        // opens.
        TestSupport.prefs().edit().putInt("rating_dialog_session_count", 22).commit();
        WallpaperPreview preview = open("101", 0, "op_nature1.jpg");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        RatingBar stars = find(dialog, RatingBar.class);
        // Calls the rating listener as if a user had chosen 2 stars. The feedback typed into the
        // dialog's text field is then sent with Submit.
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 2, true);
        find(dialog, EditText.class).setText("too dark");
        ArrayList<View> submit = new ArrayList<>();
        dialog.findViewsWithText(submit, "Submit", View.FIND_VIEWS_WITH_TEXT);
        submit.get(0).performClick();

        // The started intent is a chooser that wraps the mail intent under EXTRA_INTENT, and the
        // feedback text is carried as that intent's EXTRA_TEXT.
        Intent mail = TestSupport.started(preview).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("too dark", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Depth-first search that returns the first view of the given type, including the root itself,
     * or null if there is none. The loop condition rechecks instanceof, so a view that is not a
     * group skips the loop.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Every preview gets the same category, description, downloads, size, resolution and dark grey
     * colour; only id, pro level and image name vary.
     */
    private WallpaperPreview open(String id, int pro, String img) {
        Intent intent = new Intent(app, WallpaperPreview.class)
                .putExtra("id", id).putExtra("pro", pro).putExtra("img", img)
                .putExtra("category", "Nature").putExtra("downloads", "1520")
                .putExtra("desc", "green forest in the morning").putExtra("size", "1.9 MB")
                .putExtra("res", "1080x2400").putExtra("color", Color.DKGRAY);
        return TestSupport.open(WallpaperPreview.class, intent);
    }

    private static String text(WallpaperPreview preview, int id) {
        return ((TextView) preview.findViewById(id)).getText().toString();
    }
}
