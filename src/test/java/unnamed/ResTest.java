/*
 * Checks the jar's resources through the program's own loaders: every image id, animation set,
 * text id and sound the code requests must load, and images must have sizes their slicing divides
 * evenly. Later tests pin the loaders' rules: a sprite request fails as a whole, slots follow
 * request order, unknown text ids come back null per slot, collected image data is reference
 * counted, record stores are rewritten whole, and length-prefixed arrays are read fully even from
 * a stream that returns one byte per read.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Players.get;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The jar's packs, texts and sounds read through the program's own loaders, with every id the code
 * asks for; then the loaders' rules.
 */
@RunWith(Emu.class)
public class ResTest {

	/**
	 * Order matters because the test indexes the result: game[0] is id 7, game[1] id 8, game[2] id
	 * 1, game[4] id 17 and game[6] id 19. Together with the other /five.pak requests below (4, 3
	 * and 2), every id from 0 to 60 is requested.
	 */
	static final int[] GAME_SPRITES = { 7, 8, 1, 16, 17, 18, 19, 20, 21, 24, 22, 27, 26, 46, 47, 48, 49, 53, 54, 52,
			58, 28, 50, 51, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 15, 25, 9, 0, 10, 11, 12, 23, 55, 30, 31,
			32, 56, 57, 59, 60, 29, 13, 14, 5, 45, 6 };

	static Image[] images(int[] ids, String pack) {
		// loadImages returns one slot per id in request order; the loop then requires every slot
		// to be decoded with a positive width and height.
		Image[] images = SafeBrowserView.loadImages(ids, pack);
		assertEquals(ids.length, images.length);
		for (int i = 0; i < ids.length; i++) {
			assertNotNull(pack + " id " + ids[i], images[i]);
			assertTrue(pack + " id " + ids[i], images[i].getWidth() > 0 && images[i].getHeight() > 0);
		}
		return images;
	}

	static Image image(int id, String pack) {
		return images(new int[] { id }, pack)[0];
	}

	@Test
	public void everyImageTheCodeAsksForDecodesAtASizeItsSlicingAccepts() {
		// login page, browser fold icons, browser load-failure icon
		images(new int[] { 9, 0, 1 }, "/local.pak");
		images(new int[] { 7, 4 }, "/local.pak");
		images(new int[] { 6 }, "/local.pak");
		assertEquals(0, image(1, "/local.pak").getWidth() % 2);
		// chat icons (three side by side), help icon (two frames), hall banner
		assertEquals(0, image(13, "comm.pak").getWidth() % 3);
		assertEquals(0, image(16, "comm.pak").getWidth() % 2);
		image(14, "comm.pak");
		// the table: Game's sprites, the player panel, the chess menu
		Image[] game = images(GAME_SPRITES, "/five.pak");
		images(new int[] { 4, 3 }, "/five.pak");
		// menu[0] is id 9 and menu[6] is id 2, used below as blank and chess.
		Image[] menu = images(new int[] { 9, 0, 10, 11, 12, 23, 2 }, "/five.pak");
		Image frame = game[0];
		// The frame is cut into a three by three grid, so both sides must divide by 3.
		assertEquals(0, frame.getWidth() % 3);
		assertEquals(0, frame.getHeight() % 3);
		assertEquals(0, game[1].getWidth() % 11); // timer digits
		assertEquals(0, game[2].getWidth() % 12); // level strip
		assertEquals(0, game[4].getWidth() % 11); // clock digits
		Image counter = game[6];
		assertEquals(0, counter.getWidth() % 11);
		// counter digits are cut as squares of the cell width
		assertTrue(counter.getHeight() >= counter.getWidth() / 11);
		Image chess = menu[6];
		Image blank = menu[0];
		// The chess image's height must split into nine equal rows, and the blank image must be at
		// least as large as the whole chess image in both directions.
		assertEquals(0, chess.getHeight() % 9);
		assertTrue(blank.getWidth() >= chess.getWidth() && blank.getHeight() >= chess.getHeight());
	}

	static Animation child(GameDataStore store, int set, int index) {
		// A null set or child fails the test with its set and index in the message rather than
		// with a later NullPointerException.
		AnimationSet s = (AnimationSet) store.getItem(4, set);
		assertNotNull("set " + set, s);
		Animation frame = (Animation) s.getChild(index);
		assertNotNull("set " + set + " child " + index, frame);
		return frame;
	}

	/** Collects the animation's images, paints it and returns its panel as the callers use it. */
	static Widget show(GameDataStore store, Animation animation) {
		// The images are collected before painting; the assert below shows the paint is what
		// decodes the sprite's image, reached through the first child's first SpriteNode.
		store.collectOne(animation);
		animation.reset(0);
		Image canvas = Image.createImage(240, 320);
		animation.paintAt(canvas.getGraphics(), 0, 0);
		LazyImage source = ((SpriteNode) animation.getChild(0).getChild(0)).sprite.imageSource;
		assertNotNull("image decoded when painted", source.image);
		Widget panel = animation.createPanel();
		// The panel must have the animation's exact size and sit at 0,0.
		assertEquals(animation.getWidth(), panel.getWidth());
		assertEquals(animation.getHeight(), panel.getHeight());
		assertEquals(0, panel.getX());
		assertEquals(0, panel.getY());
		return panel;
	}

	@Test
	public void animationPacksResolveEverySetAndFrameTheCodeAsksFor() {
		GameDataStore fly = GameDataStore.load("/fiveAnim.pak");
		assertNotNull(fly);
		Animation own = child(fly, 1, 0);
		Animation opponent = child(fly, 0, 0);
		// Both flying animations are collected together first; show then collects each once more.
		fly.collectAll(new AnimNode[] { own, opponent });
		assertTrue(show(fly, own).getWidth() > 0);
		assertTrue(show(fly, opponent).getHeight() > 0);

		GameDataStore over = GameDataStore.load("/fiveGameOverAni.pak");
		assertNotNull(over);
		Animation win = child(over, 0, 0);
		// The game-over set must hold at least three children, indices 0 to 2.
		child(over, 0, 1);
		child(over, 0, 2);
		// the result label sits two lines above the first sprite's bottom
		assertTrue(win.getBaseHeight() > 2 * Font.getDefaultFont().getHeight());
		for (int i = 0; i < 3; i++)
			show(over, child(over, 0, i));

		GameDataStore wait = GameDataStore.load("/localAni.pak");
		assertNotNull(wait);
		assertTrue(show(wait, child(wait, 0, 0)).getWidth() > 0);
	}

	@Test
	public void everyTextTheCodeReadsIsThere() {
		int[][] uses = { { 5, 4, 3, 1, 0, 11, 10, 9, 8, 6 }, // results
				{ 15 }, // leave after a round
				{ 16, 17, 18, 19, 20, 21, 22, 23 }, // preset chat phrases
				{ 31, 30, 29, 28, 35, 36, 27, 26, 25, 24, 34, 33, 32 }, // hints
				{ 37, 39, 40, 41, 42 } }; // help topics and the about text
		for (int u = 0; u < uses.length; u++) {
			// loadTexts returns one string per id in request order; each must be non-null and
			// non-empty.
			String[] texts = SafeBrowserView.loadTexts(uses[u]);
			for (int i = 0; i < texts.length; i++)
				assertTrue("text " + uses[u][i], texts[i] != null && texts[i].length() > 0);
		}
		// The single-id loader must agree with the array loader for the same id.
		assertEquals(SafeBrowserView.loadTexts(new int[] { 40 })[0], SafeBrowserView.loadText(40));
	}

	@Test
	public void everySoundIsAValidMidiFile() throws Exception {
		String[] sounds = { "/du.mid", "/five.mid", "/begin.mid", "/win.mid", "/over.mid", "/msg.mid" };
		for (int i = 0; i < sounds.length; i++) {
			InputStream in = SafeBrowserView.openResource(sounds[i]);
			assertNotNull(sounds[i], in);
			// Each file must parse as a standard MIDI sequence with exactly one track.
			javax.sound.midi.Sequence seq = javax.sound.midi.MidiSystem.getSequence(new java.io.BufferedInputStream(in));
			assertEquals(sounds[i], 1, seq.getTracks().length);
		}
	}

	@Test
	public void oneMissingIdFailsTheWholeImageRequest() {
		// Id 61 lies past the 0 to 60 the first test requests; one unknown id makes readSpritePack
		// return null for the whole request, and loadImages then returns a full-length array of
		// nulls rather than a shorter one.
		assertNull(SafeBrowserView.readSpritePack(new int[] { 0, 61 }, "/five.pak", 0));
		Image[] images = SafeBrowserView.loadImages(new int[] { 0, 61 }, "/five.pak");
		assertEquals(2, images.length);
		assertNull(images[0]);
		assertNull(images[1]);
		// A missing pack and an empty id list both give null as well.
		assertNull(SafeBrowserView.readSpritePack(new int[] { 0 }, "/none.pak", 0));
		assertNull(SafeBrowserView.readSpritePack(new int[0], "/five.pak", 0));
	}

	@Test
	public void slotsFollowTheRequestOrderAndThePathMayLackItsSlash() {
		// The same bytes come back with or without the leading slash, and slot i holds the id at
		// position i of the request, so swapping the ids swaps the slots.
		byte[][] a = SafeBrowserView.readSpritePack(new int[] { 9, 0 }, "local.pak", 0);
		byte[][] b = SafeBrowserView.readSpritePack(new int[] { 0, 9 }, "/local.pak", 0);
		assertArrayEquals(a[0], b[1]);
		assertArrayEquals(a[1], b[0]);
		// Ids 9 and 0 differ, so the swap check above cannot pass by accident.
		assertFalse(java.util.Arrays.equals(a[0], a[1]));
	}

	@Test
	public void textsOutsideTheTableComeBackNull() {
		// Unlike images, an unknown text id fails only its own slot: 500 gives null while 0 still
		// loads.
		String[] texts = SafeBrowserView.loadTexts(new int[] { 500, 0 });
		assertNull(texts[0]);
		assertNotNull(texts[1]);
	}

	@Test
	public void aMissingAnimationPackLoadsAsNull() {
		// A missing pack loads as null and leaves nothing behind in getLoading.
		assertNull(GameDataStore.load("/none.pak"));
		assertNull(GameDataStore.getLoading());
	}

	@Test
	public void imageDataIsKeptUntilEveryCollectIsReleased() {
		GameDataStore store = GameDataStore.load("/localAni.pak");
		Animation frame = child(store, 0, 0);
		LazyImage source = ((SpriteNode) frame.getChild(0).getChild(0)).sprite.imageSource;
		// Image data is absent until the first collect.
		assertNull(source.data);
		store.collectOne(frame);
		// Collected twice, so it takes two releases: after the first the data stays, after the
		// second both the raw data and the decoded image are dropped.
		store.collectOne(frame);
		assertNotNull(source.data);
		store.releaseOne(frame);
		assertNotNull(source.data);
		store.releaseOne(frame);
		assertNull(source.data);
		assertNull(source.image);
	}

	@Test
	public void recordsRoundTripAndAShorterWriteDropsTheRest() {
		String name = "ResTest_records";
		// A store that was never written reads as null.
		assertNull(SafeBrowserView.readRecords(name));
		assertTrue(SafeBrowserView.writeRecords(name, new byte[][] { { 1 }, { 2, 2 }, { 3 } }));
		byte[][] read = SafeBrowserView.readRecords(name);
		assertEquals(3, read.length);
		assertArrayEquals(new byte[] { 2, 2 }, read[1]);
		// Writing one record over three leaves only one; the others are dropped, not kept.
		assertTrue(SafeBrowserView.writeRecords(name, new byte[][] { { 7 } }));
		read = SafeBrowserView.readRecords(name);
		assertEquals(1, read.length);
		assertArrayEquals(new byte[] { 7 }, read[0]);
		// With the arguments 1 and 2 the store ends with its single record holding the first two
		// bytes, {4, 5}.
		assertTrue(SafeBrowserView.writeRecord(name, new byte[] { 4, 5, 6 }, 1, 2));
		read = SafeBrowserView.readRecords(name);
		assertEquals(1, read.length);
		assertArrayEquals(new byte[] { 4, 5 }, read[0]);
	}

	/** A stream over the bytes that hands out at most one byte per read call, as network input may. */
	static DataInputStream trickle(byte[] bytes) {
		return new DataInputStream(new ByteArrayInputStream(bytes) {
			public int read(byte[] b, int off, int len) {
				// Caps every bulk read at one byte, so a reader that expects one read to fill its
				// buffer comes up short, while one that loops until full passes.
				return super.read(b, off, Math.min(len, 1));
			}
		});
	}

	@Test
	public void byteArraysAreReadWholeAndALengthOf65535IsFollowedByTheRealOne() throws Exception {
		// Length 3, the bytes 1, 2, 3, then a trailing short 7 that is read back only if exactly
		// five bytes were consumed.
		DataInputStream in = trickle(new byte[] { 0, 3, 1, 2, 3, 0, 7 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) GameDataStore.readArray(in, 0, 3));
		assertEquals(7, in.readShort());
		// Layout: 0xFFFF at bytes 0 and 1, then 00 01 00 00 at bytes 2 to 5, the real length 65536
		// as a big-endian int, then 65536 data bytes ending in 9, then a trailing short 7.
		byte[] entry = new byte[6 + 65536 + 2];
		entry[0] = entry[1] = (byte) 0xff;
		entry[3] = 1;
		entry[6 + 65535] = 9;
		entry[entry.length - 1] = 7;
		for (int i = 0; i < 2; i++) {
			in = new DataInputStream(new ByteArrayInputStream(entry));
			// Both readers must treat the escaped length the same way and stop right after the
			// data.
			byte[] bytes = (byte[]) (i == 0 ? SafeBrowserView.readTyped(in, 0, 3) : GameDataStore.readArray(in, 0, 3));
			assertEquals(65536, bytes.length);
			assertEquals(9, bytes[65535]);
			assertEquals(7, in.readShort());
		}
	}

	@Test
	public void aWrapperWithoutAViewIsNotDisposedAndSkipsSetText() {
		SafeBrowserView wrapper = new SafeBrowserView();
		// A wrapper created without a view reports not disposed, and setText on it returns without
		// throwing.
		assertFalse(wrapper.isDisposed());
		wrapper.setText("name", null, "text");
	}

	@Test
	public void musicKeepsItsLoopCountAndZeroOnlyPrefetches() throws Exception {
		// Everything is stopped and the default volume set first, so state left by other tests
		// does not affect the check.
		SoundPlayer.stopAll();
		SoundPlayer.setMusicVolume(SoundPlayer.defaultVolume);
		// A loop count of 0 only prefetches the player, whose state is read from the static
		// musicPlayer field by reflection.
		SoundPlayer.playMusic("/du.mid", 0, true);
		assertEquals(Player.PREFETCHED, ((Player) get(SoundPlayer.class, "musicPlayer")).getState());
		SoundPlayer.stopAll();
	}
}
