/*
 * Drives the card editor under Robolectric to put pictures and sounds on a card, the way a person
 * taps. Each step is checked by the files in the first deck's media folder and by the card's
 * stored Media_Notes. CardsTest helpers open the Spanish card list, add a card, tap rows and
 * popups, follow a started screen and go back. media() lists that folder with each picture's pixel
 * size or each sound's byte count, so the expected strings show what reached the disk. Pictures
 * come from a share, the picker, the camera and two web searches, and the searches are answered by
 * a ReplacementServer named in the preferences.
 */
package com.elrarix.flashcards.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.elrarix.flashcards.Launcher;
import com.elrarix.flashcards.activity2.ImageWebActivity;
import com.elrarix.flashcards.activity2.InstallOsFileActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import stubserver.ReplacementServer;

import app.card.Deck2;
import app.settings.AppSettings;

/** Pictures and sounds of a card, each job driven from the card editor as a person taps. */
@RunWith(RobolectricTestRunner.class)
public class CardMediaTest {
	/**
	 * Every JPEG in these tests is made here: a blank bitmap of the given size, written at quality
	 * 90.
	 */
	static void write(int width, int height, String path) throws Exception {
		// Parent folders are made first, because some paths point inside the app's data folders.
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Taps the side's picture row; the "Add Picture" popup it shows. */
	static View pictureMenu(ActivityController<? extends Activity> card, int side) throws Exception {
		// Picture rows are labelled "Picture 1", "Picture 2" and so on, one for each side.
		Screens.tapRow(card.get(), row -> ("Picture " + side).equals(row.getLabel()));
		return tall(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** The view laid out tall enough that its list shows every row. */
	static View tall(View view) {
		// 4000 pixels is far taller than the popup, so a list inside it builds a view for every
		// row, not just the rows that fit.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 4000);
		return view;
	}

	/** The deck's media files, each as name=width x height (pictures) or name=bytes (sounds). */
	static ArrayList<String> media() {
		ArrayList<String> files = new ArrayList<String>();
		// Only the first deck's folder is listed.
		String[] names = new File(((Deck2) AppSettings.getInstance().getAllDecks().get(0)).getMediaDir(false)).list();
		// Sorting keeps the listing in one fixed order for the expected strings.
		Arrays.sort(names);
		for (String name : names) {
			File file = new File(((Deck2) AppSettings.getInstance().getAllDecks().get(0)).getMediaDir(false), name);
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// Only the bounds are decoded, so outWidth and outHeight are filled without loading
			// any pixels.
			bounds.inJustDecodeBounds = true;
			if (name.endsWith(".jpg"))
				BitmapFactory.decodeFile(file.getPath(), bounds);
			// For example, a 1024 by 500 picture gives _0001_1p.jpg=1024x500, and a 1234-byte
			// sound gives _0001_1s.mp4=1234.
			files.add(name + "=" + (name.endsWith(".jpg") ? bounds.outWidth + "x" + bounds.outHeight : "" + file.length()));
		}
		return files;
	}

	@Test
	@Config(instrumentedPackages = "fresh.a")
	public void addViewAndRemovePictures() throws Exception {
		// With the camera feature on, the picture popup lists a Camera row.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// A share of a picture that carries no file ends with an error, back to the app.
		ActivityController<InstallOsFileActivity> empty = Robolectric.buildActivity(InstallOsFileActivity.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")).setup();
		assertTrue(empty.get().isFinishing());
		assertEquals("Error reading image file.", data.ClipboardImage.pictureError);
		// Another app shares a picture with this one: the card editor offers it as "Clipboard".
		String shared = RuntimeEnvironment.getApplication().getCacheDir() + "/shared.jpg";
		write(1200, 900, shared);
		// A real share of a 1200 by 900 picture, which the editor later offers from its Clipboard
		// row.
		Robolectric.buildActivity(InstallOsFileActivity.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
			.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(shared)))).setup();
		ActivityController<? extends Activity> list = CardsTest.cardList("Spanish");
		ActivityController<? extends Activity> card = CardsTest.addCard(list, "perro", "dog");

		// Library: the picked picture is shrunk to the max size.
		View popup = pictureMenu(card, 1);
		assertEquals("[Add Picture, Clipboard, Camera, Library, Online Search, Max size: 1024, Cancel]", Launcher.texts(popup).toString());
		CardsTest.tapIn(popup, "Library");
		// Library starts a pick for any image type, and the test gives the result itself through
		// receiveResult.
		Intent pick = shadowOf(card.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK + " image/*", pick.getAction() + " " + pick.getType());
		String picked = card.get().getCacheDir() + "/dog.jpg";
		// 2048 by 1000 fitted to 1024 keeps its ratio: 1000 * 1024 / 2048 = 500, so side 1 becomes
		// 1024x500.
		write(2048, 1000, picked);
		shadowOf(card.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picked))));
		CardsTest.idle();

		// Max size cycles 1024 → 1600 and stays; the camera's photo fits it.
		popup = pictureMenu(card, 2);
		// One tap moves the limit from 1024 to 1600.
		CardsTest.tapIn(popup, "Max size: 1024");
		// The popup is laid out again before its texts are checked, so the check reads the rows as
		// they stand after the tap.
		assertTrue(Launcher.texts(popup).toString(), Launcher.texts(tall(popup)).contains("Max size: 1600"));
		CardsTest.tapIn(popup, "Camera");
		Intent camera = shadowOf(card.get()).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries no data, so the photo is written to Temp/Camera.jpg under the
		// data path before the result arrives. Fitting 3200 by 2400 into 1600 gives 1600 by 1200
		// (2400 * 1600 / 3200).
		write(3200, 2400, AppSettings.getInstance().getDataPath() + "Temp/Camera.jpg");
		shadowOf(card.get()).receiveResult(camera, Activity.RESULT_OK, null);
		CardsTest.idle();
		// The temporary photo is deleted once it is on the card.
		assertFalse(new File(AppSettings.getInstance().getDataPath() + "Temp/Camera.jpg").exists());

		// Clipboard: the shared picture, within the limit, keeps its size; then it is used up.
		CardsTest.tapIn(pictureMenu(card, 3), "Clipboard");
		assertNull(data.ClipboardImage.image);
		// One file per side, 1p to 3p, with the sizes worked out above; the shared 1200x900
		// already fits within 1600 and is kept as it is.
		assertEquals("[_0001_1p.jpg=1024x500, _0001_2p.jpg=1600x1200, _0001_3p.jpg=1200x900]", media().toString());

		// View side 1's picture, then delete it.
		Screens.tapRow(card.get(), row -> "Picture 1".equals(row.getLabel()));
		// next opens the screen that the row tap started.
		ActivityController<? extends Activity> picture = CardsTest.next(card);
		assertEquals("[Picture, Delete Picture, Picture]", Screens.texts(picture.get()).toString());
		CardsTest.tap(picture, "Delete Picture");
		CardsTest.back(picture, card);
		// The file leaves the disk as soon as the picture screen is closed.
		assertEquals("[_0001_2p.jpg=1600x1200, _0001_3p.jpg=1200x900]", media().toString());
		CardsTest.back(card, list);
		// Media_Notes is read only after the editor is closed, since leaving the editor is the
		// step that stores the card.
		String stored = CardsTest.query("select Media_Notes from Card").get(0);
		assertTrue(stored, !stored.contains("_0001_1p.jpg") && stored.contains("_0001_2p.jpg") && stored.contains("_0001_3p.jpg"));
	}

	@Test
	@Config(instrumentedPackages = "fresh.b")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void recordPlayAndRemoveASound() throws Exception {
		ActivityController<? extends Activity> list = CardsTest.cardList("Spanish");
		ActivityController<? extends Activity> card = CardsTest.addCard(list, "perro", "dog");
		// Recording permission is granted before the Sound row is opened.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
		Screens.tapRow(card.get(), row -> "Sound 1".equals(row.getLabel()));
		ActivityController<? extends Activity> sound = CardsTest.next(card);
		ArrayList<ImageButton> buttons = Screens.all(sound.get(), ImageButton.class);
		// The four buttons are taken by their position on the screen.
		ImageButton record = buttons.get(0), stopRecord = buttons.get(1), play = buttons.get(2), stopPlay = buttons.get(3);
		// Play stays hidden while the side has no sound.
		assertEquals(View.INVISIBLE, play.getVisibility());
		Launcher.screenshot(sound.get(), "target/card-sound.png");
		record.performClick();
		assertEquals(View.VISIBLE, stopRecord.getVisibility());
		// The microphone fills the recorder's file while it records.
		try (FileOutputStream out = new FileOutputStream(AppSettings.getInstance().getDataPath() + "TempRecording.mp4")) {
			out.write(new byte[1234]);
		}
		// Stopping makes those 1234 bytes side 1's sound, a file of the same size.
		stopRecord.performClick();
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals("[_0001_1s.mp4=1234]", media().toString());

		// Play: the stop button shows until the sound ends.
		String path = ((Deck2) AppSettings.getInstance().getAllDecks().get(0)).getMediaDir(false) + "_0001_1s.mp4";
		// MediaInfo(500, 0) gives the shadow player a 500 ms sound with no preparation delay, so
		// one second of looper time plays it to the end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(500, 0));
		play.performClick();
		assertEquals(View.VISIBLE, stopPlay.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, play.getVisibility());
		CardsTest.back(sound, card);
		CardsTest.back(card, list);
		// After both screens close, the sound's name is stored in Media_Notes.
		assertTrue(CardsTest.query("select Media_Notes from Card").get(0).contains("_0001_1s.mp4"));

		// Remove it from the card again.
		CardsTest.tap(list, "perro");
		// The card is opened again from the list by its front word.
		card = CardsTest.next(list);
		Screens.tapRow(card.get(), row -> "Sound 1".equals(row.getLabel()));
		sound = CardsTest.next(card);
		CardsTest.tap(sound, "Delete Sound");
		CardsTest.back(sound, card);
		// The folder ends up empty, because the sound was its only file.
		assertEquals("[]", media().toString());
		CardsTest.back(card, list);
		assertFalse(CardsTest.query("select Media_Notes from Card").get(0).contains("_0001_1s.mp4"));
	}

	@Test
	@Config(instrumentedPackages = "fresh.c")
	public void searchPicturesOnline() throws Exception {
		// The ReplacementServer preference sends the app's requests to this server, and the
		// finally block stops the server on any outcome.
		ReplacementServer server = new ReplacementServer(0, null);
		RuntimeEnvironment.getApplication().getSharedPreferences("Flashcards", 0).edit().putString("ReplacementServer", server.getUrl()).commit();
		try {
			// The web's pictures.
			for (String name : new String[] {"brown-dog.jpg", "White-Dog.jpg", "cat.jpg"}) {
				String path = RuntimeEnvironment.getApplication().getCacheDir() + "/" + name;
				// Height follows name length: brown-dog.jpg and White-Dog.jpg, 13 characters each,
				// are 2000x1300, and cat.jpg is 2000x700. Fitted to 1024, 1300 * 1024 / 2000 =
				// 665.6, which gives 665.
				write(2000, name.length() * 100, path);
				// Each picture is served under a path that starts with the host of the URLs used
				// below.
				server.files.put("/images.example/" + name, java.nio.file.Files.readAllBytes(new File(path).toPath()));
			}
			ActivityController<? extends Activity> list = CardsTest.cardList("Spanish");
			ActivityController<? extends Activity> card = CardsTest.addCard(list, "perro", "dog");

			// Online Search: the WebView looks the words up; a long-pressed picture goes on the card.
			CardsTest.tapIn(pictureMenu(card, 1), "Online Search");
			ActivityController<? extends Activity> web = CardsTest.next(card);
			EditText field = CardsTest.find(web.get().getWindow().getDecorView(), EditText.class);
			field.setText("dog");
			field.onEditorAction(EditorInfo.IME_ACTION_DONE);
			WebView view = CardsTest.find(web.get().getWindow().getDecorView(), WebView.class);
			// The typed word goes into the q parameter of an image search with safe search on.
			assertEquals("https://www.google.com/search?tbm=isch&safe=active&q=dog", shadowOf(view).getLastLoadedUrl());
			CardsTest.answer(true);
			// The hit test reports that the long-pressed spot is brown-dog.jpg's image, which the
			// context menu then acts on.
			shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://images.example/brown-dog.jpg"));
			web.get().openContextMenu(view);
			// Waits up to 5 s (50 passes of 100 ms) for the download, until the search screen
			// finishes.
			for (int wait = 0; wait < 50 && !web.get().isFinishing(); wait++) {
				Thread.sleep(100);
				CardsTest.idle();
			}
			CardsTest.back(web, card);
			// 1024x665, as worked out where the pictures are written.
			assertEquals("[_0001_1p.jpg=1024x665]", media().toString());

			// The app server's image search, opened with the arguments the editor gives its twin.
			java.lang.reflect.Field item = CardActivity.class.getDeclaredField("card");
			// The editor keeps its card in a private field, read here by reflection for stashArgs,
			// because the Intent below carries no extras.
			item.setAccessible(true);
			app.settings.AppUtils.getInstance().stashArgs(null, false, 1024, item.get(card.get()), 1);
			card.get().startActivity(new Intent(card.get(), ImageWebActivity.class));
			web = CardsTest.next(card);
			field = CardsTest.find(web.get().getWindow().getDecorView(), EditText.class);
			field.setText("white DOG");
			field.onEditorAction(EditorInfo.IME_ACTION_DONE);
			// Waits up to 5 s for the results counter to read 1 / 1.
			for (int wait = 0; wait < 50 && !Screens.texts(web.get()).contains("1 / 1"); wait++) {
				Thread.sleep(100);
				CardsTest.idle();
			}
			// The search text reaches the server as typed, with its case kept.
			assertEquals("white DOG", server.last("/flashcards.example/api/ImageSearch").param("searchText"));
			assertTrue(Screens.texts(web.get()).toString(), Screens.texts(web.get()).contains("1 / 1"));
			// A tap counts once the picture has loaded.
			for (int wait = 0; wait < 50 && !web.get().isFinishing(); wait++) {
				Thread.sleep(100);
				CardsTest.idle();
				// The first row is tapped again on each pass, because a tap made before the
				// picture loads has no effect; the loop ends when the screen finishes.
				Screens.tapRow(web.get(), row -> row.getRowIndex() == 0);
			}
			CardsTest.back(web, card);
			CardsTest.back(card, list);
			// The server's picture is saved under its own name with an underscore in front, fitted
			// to 1024x665 like the first one.
			assertEquals("[_0001_1p.jpg=1024x665, _White-Dog.jpg=1024x665]", media().toString());
		} finally {
			server.stop();
		}
	}
}
