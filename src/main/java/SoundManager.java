import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements Runnable {

	static String basePath = "/mm"; // base name of the numbered music files

	static SoundManager instance; // used to look up resources
	static Player[] players; // one player per track slot
	static int[] exemptTracks = null; // playing tracks that a lower track may interrupt

	// per-slot file names that replace the default "/<index>" names
	static String[] pathOverrides = null;
	static String[] loadedNames; // file names of the currently loaded tracks
	// upper bound for the random variant number
	static int variantLimit = 8;
	static int[] variantCounts; // cached number of variants per slot, -1 if not counted yet
	static int[] extensionData = new int[] { 778922340 }; // packed characters appended to paths
															// without an extension
	static String pathPrefix = ""; // prefix for all track paths except the music slot
	static String lastPrefix = "";
	static int pendingTrack = -1; // music slot loaded by playMusic
	static int queuedTrack = -1; // slot to start once the current track has ended
	static int requestedTrack = -1; // slot the player thread should start
	static boolean wavSupported = false;
	static Thread playerThread; // thread that starts and stops the players
	static boolean started = false;
	static int currentTrack = -1; // slot that was started last
	static boolean useNumberedFiles = true; // pick one of several numbered variants per slot
	static String separator = "v"; // between the base name and the variant number
	static Random random = new Random(); // for variant selection
	static boolean skipLowerTracks = true;
	static boolean running = true; // setting to false ends the player thread
	static boolean skipSameTrack = false;
	static long nextVibrateTime = 0;
	static boolean closeOnStop = true; // close players after stopping them
	static boolean lazyLoad = true;
	static boolean threaded = true;
	static boolean releaseWhenIdle = false;
	static boolean forceCount = true;
	static int oneShotTrack = -1; // index of track that's played just once
	static int oneShotLoops = 1;
	static int repeatLoops = 100;
	static int musicLoops = 3; // loop count of the music slot
	static int repeatTrack = -1;
	static int defaultSlots = 6;
	static int volumeLevel = 100;
	static int musicFileCount = -1;

	public static void init() {
		started = true;
		if (instance == null) {
			initWith(NET_Lizard.engine);
		}
		if (instance == null) {
			applySize();
		}
		detectWavSupport();
		if (players == null) {
			preloadAll();
		}
		if (threaded) {
			running = true; // makes the play thread run
			if (playerThread == null) {
				playerThread = new Thread(instance);
				playerThread.start();
			}
			if (playerThread.getPriority() != Thread.MIN_PRIORITY) {
				playerThread.setPriority(Thread.MIN_PRIORITY);
			}
		}
	}

	public SoundManager() {
		if (forceCount) {
			Engine.musicIndex = defaultSlots;
		}
	}

	private SoundManager(Engine parent) {
		if (forceCount) {
			Engine.musicIndex = defaultSlots;
		}
	}

	private static boolean sameString(String s1, String s2) {
		if (s1 == null || s2 == null) {
			if (s1 == null && s2 == null) {
				return true;
			}
			return false;
		}
		if (s1.length() != s2.length()) {
			return false;
		}
		for (int i = 0; i < s1.length(); i++) {
			if (s1.charAt(i) != s2.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tries the mp3 name first, then mp3, wav and amr again, then midi, keeping the first resource
	 * with a non-zero length. Each swap replaces the last four characters, so the path is assumed
	 * to end in a four-character extension like ".mid".
	 */
	private static void loadTrack(String path, int index) {
		// the music slot gets no prefix
		if (pathPrefix != null && index != Engine.musicIndex) {
			path = new String(pathPrefix + path);
		}
		path = resolvePath(path);
		players[index] = null;
		InputStream is = null;
		try {
			// Any incoming extension is swapped for ".mp3" before the first lookup. A path shorter
			// than four characters throws here and is kept unchanged.
			path = path.substring(0, path.length() - 4) + ".mp3";
		} catch (Exception e) {
		}
		try {
			try {
				if (resourceLength(path) > 0) {
					is = instance.getClass().getResourceAsStream(path);
				}
			} catch (Exception e) {
			}
			try {
				if (is == null) {
					if (!path.endsWith(".mp3")) {
						path = path.substring(0, path.length() - 4) + ".mp3";
						if (resourceLength(path) > 0) {
							is = instance.getClass().getResourceAsStream(path);
						}
					}
				}
			} catch (Exception e) {
			}
			try {
				if (is == null) {
					if (!path.endsWith(".wav")) {
						path = path.substring(0, path.length() - 4) + ".wav";
						if (resourceLength(path) > 0) {
							is = instance.getClass().getResourceAsStream(path);
						}
					}
				}
			} catch (Exception e) {
			}
			try {
				if (is == null) {
					if (!path.endsWith(".amr")) {
						path = path.substring(0, path.length() - 4) + ".amr";
						if (resourceLength(path) > 0) {
							is = instance.getClass().getResourceAsStream(path);
						}
					}
				}
			} catch (Exception e) {
			}
		} catch (OutOfMemoryError e) {

		}
		// retried while neither a player was created nor the midi fallback was tried
		boolean done = false;
		int times = 0;
		// Runs at most four times. A failed createPlayer clears the stream so the next pass can
		// fall back to the midi file. Once the midi name has been tried, done is already true and
		// the loop ends after that pass.
		do {
			times++;
			try {
				try {
					if (is == null) {
						if (!path.endsWith(".mid")) {
							done = true;
							path = path.substring(0, path.length() - 4) + ".mid";
							if (resourceLength(path) > 0) {
								is = instance.getClass().getResourceAsStream(path);
							}
						}
					}
				} catch (Exception e) {
				}
				try {
					String type = "audio/midi";
					if (path.endsWith(".amr")) {
						type = "audio/amr";
					}
					if (path.endsWith(".wav")) {
						if (wavSupported) {
							type = "audio/x-wav";
						} else {
							type = "audio/wav";
						}
					}
					if (path.endsWith(".mp3")) {
						type = "audio/mpeg";
					}
					Player newPlayer = Manager.createPlayer(is, type);
					// The old player in this slot is closed only after the new one has been
					// created, so a failed creation leaves the slot as it was before the midi
					// retry.
					if (players[index] != null) {
						closePlayer(index);
					}
					players[index] = newPlayer;
					loadedNames[index] = path;
					players[index].realize();
					// Prefetch is done here only when lazyLoad is false. Otherwise
					// prepareForPlay prefetches just before starting.
					if (!lazyLoad) {
						players[index].prefetch();
					}
					done = true;
				} catch (Exception e) {
					try {
						is.close();
					} catch (Exception ee) {
					}
					is = null;
				}
			} catch (OutOfMemoryError e) {

			}
		} while (!done && times <= 3);
	}

	private static void loadVariant(int index, int variantIndex) {
		if (!started) {
			init();
		}
		if (forceCount) {
			Engine.musicIndex = defaultSlots;
		}
		if (players == null) {
			players = new Player[Engine.musicIndex + 1];
		}
		// only load a slot that is empty or closed
		if (players[index] == null || players[index].getState() == Player.CLOSED) {
			String path = new StringBuffer().append("/").append(index).append(".mp3").toString();
			if (index == Engine.musicIndex) {
				path = "/mm.mid";
			}
			if (pathOverrides != null && index < pathOverrides.length) {
				path = new String(pathOverrides[index]);
			}
			if (useNumberedFiles) {
				int variants;
				if ((variants = countVariants(new StringBuffer().append(stripExtension(path)).append(separator).toString(),
						index)) > 0) {
					// Wraps variantIndex into 0..variants-1, e.g. variantIndex 7 with 3 variants
					// becomes 1.
					while (variantIndex >= variants) {
						variantIndex -= variants;
					}
					path = resolvePath(new StringBuffer().append(stripExtension(path)).append(separator).append(variantIndex)
							.toString());
				}
			}
			loadTrack(path, index);
		}
	}

	private static void loadRandomVariant(int index) {
		// The absolute value of the remainder keeps variantIndex in 0..variantLimit-1 even when
		// nextInt returns a negative number.
		int variantIndex = Math.abs(random.nextInt() % variantLimit);
		loadVariant(index, variantIndex);
	}

	static void preloadAll() {
		if (players == null) {
			players = new Player[Engine.musicIndex + 1];
		}
		if (loadedNames == null) {
			loadedNames = new String[Engine.musicIndex + 1];
		}
		for (int index = 0; index < players.length; index++) {
			// Slots without an override are skipped only while pathOverrides exists and is shorter
			// than the slot index. The music slot (index musicIndex and above) is always loaded.
			if (pathOverrides == null || index < pathOverrides.length || index >= Engine.musicIndex) {
				if (players[index] == null) {
					loadRandomVariant(index);
				}
			}
		}
		lastPrefix = pathPrefix;
	}

	private static int countVariants(String path, int index) {
		path = stripExtension(path);
		if (variantCounts == null) {
			variantCounts = new int[Engine.musicIndex + 1];
			for (int i = 0; i < variantCounts.length; i++) {
				variantCounts[i] = -1;
			}
		}
		// The count is cached per slot. countFiles only counts again while the cached value is
		// negative.
		variantCounts[index] = countFiles(path, variantCounts[index]);
		return variantCounts[index];
	}

	private static String resolvePath(String s) {
		try {
			if (s.length() > 0) {
				if (s.charAt(0) != '/') {
					s = new String("/" + s);
				}
			} else {
				s = new String("/" + s);
			}
			boolean noExtension = true;
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == '.') {
					noExtension = false;
				}
			}
			if (noExtension) {
				// Adds the packed extension only when the path has no dot anywhere in it.
				s = s + intsToString(extensionData);
			}
		} catch (Exception e) {
		}
		return s;
	}

	private static String stripExtension(String str) {
		try {
			boolean noExtension = true;
			int end = 0;
			for (int i = 0; i < str.length(); i++) {
				if (str.charAt(i) == '.') {
					noExtension = false;
					end = i;
				}
			}
			if (!noExtension) {
				str = str.substring(0, end);
			}
		} catch (Exception e) {
		}
		return str;
	}

	/**
	 * Reads the whole stream byte by byte to get the length. A missing resource or a read failure
	 * gives -1, and an empty resource gives 0.
	 */
	private static int resourceLength(String path) {
		path = resolvePath(path);
		int length = -1;
		try {
			InputStream is = instance.getClass().getResourceAsStream(path);
			if (is == null) {
				return -1;
			}
			int currentByte = 0;
			// The loop also counts the final -1 read, and length starts at -1, so the result
			// equals the number of bytes.
			while (currentByte != -1) {
				currentByte = is.read();
				length++;
			}
			is.close();
		} catch (Exception e) {
			length = -1;
		}
		return length;
	}

	// each int holds up to four characters, most significant byte first; a zero byte ends the text
	static String intsToString(int source[]) {
		int i;
		String returnstring = new String();
		long longvalue;
		byte one;
		for (i = 0; i < source.length; i++) {
			longvalue = source[i];
			// Adds 2^32 so a negative int is treated as unsigned and the top byte shifts out
			// correctly.
			if (longvalue < 0) {
				longvalue = longvalue + 4294967296L;
			}
			// The first byte of each int is always appended. Only the three lower bytes are
			// checked for the zero terminator.
			returnstring = returnstring + (char) ((longvalue & 0xFF000000) >> 24);
			one = (byte) ((longvalue & 0xFF0000) >> 16);
			if (one != 0) {
				returnstring = returnstring + (char) one;
			} else {
				break;
			}
			one = (byte) ((longvalue & 0xFF00) >> 8);
			if (one != 0) {
				returnstring = returnstring + (char) one;
			} else {
				break;
			}
			one = (byte) (longvalue & 0x00FF);
			if (one != 0) {
				returnstring = returnstring + (char) one;
			} else {
				break;
			}
		}
		return returnstring;
	}

	private static final int countMusicFiles() {
		musicFileCount = countFiles(basePath, musicFileCount);
		return musicFileCount;
	}

	private static int countFiles(String path, int fileCount) {
		path = stripExtension(path);
		if (fileCount < 0) {
			// not counted yet: count the numbered files that exist in any format
			fileCount = 0;
			// Counts consecutive numbers from 0 and stops at the first number with no file in any
			// of the four formats. For example, x0.mid, x1.wav and x3.mid give 2.
			while (ResourceLoader.resourceSize(new StringBuffer().append(path).append(fileCount).append(".mid").toString()) > 0
					|| ResourceLoader.resourceSize(new StringBuffer().append(path).append(fileCount).append(".amr").toString()) > 0
					|| ResourceLoader.resourceSize(new StringBuffer().append(path).append(fileCount).append(".mp3").toString()) > 0
					|| ResourceLoader.resourceSize(new StringBuffer().append(path).append(fileCount).append(".wav").toString()) > 0)
				fileCount++;
		}
		return fileCount;
	}

	/**
	 * loads music file number index (wrapped to the available count) and plays it
	 */
	final static String playMusic(int index) {
		if (players == null) {
			init();
		}
		countMusicFiles();
		if (index < 0) {
			index = 0;
		}
		stopPlayers();
		int slot = Engine.musicIndex;
		if (musicFileCount > 0) {
			// Wraps the index into 0..musicFileCount-1. When no numbered files exist, the music slot
			// is left unchanged.
			while (index >= musicFileCount) {
				index -= musicFileCount;
			}
			closePlayer(slot);
			loadTrack(new StringBuffer().append(basePath).append(index).append(".mid").toString(), slot);
			pendingTrack = slot;
		}
		playNow(Engine.musicIndex);
		return loadedNames[slot];
	}

	public final void run() {
		if (players == null) {
			preloadAll();
		}
		int last = -1;
		while (running) {
			// A queued track starts only when it differs from the last started track and nothing
			// is playing.
			if (queuedTrack >= 0) {
				if (last >= 0 && last != queuedTrack) {
					if (!isPlaying()) {
						startTrack(queuedTrack, false);
						currentTrack = last = queuedTrack;
					}
				}
			}
			if (lazyLoad) {
				// With releaseWhenIdle set, the resources of a finished track are released once
				// nothing is queued.
				if (releaseWhenIdle && queuedTrack < 0 && last >= 0 && !isPlaying()) {
					deallocatePlayer(last);
					last = -1;
				}
			}
			try {
				Thread.sleep(3);
			} catch (Exception e) {
			}
			// Playback requested from other threads through requestedTrack is started here, so the
			// players are only handled on this thread.
			// The request is taken before playing, so one made meanwhile waits for the next pass.
			int track = requestedTrack;
			if (track >= 0) {
				requestedTrack = -1;
				playNow(track);
				last = track;
			}
			try {
				Thread.sleep(17);
			} catch (Exception e) {
			}
		}
	}

	public static final void adjustVolume() {
		if (isPlaying()) {
			try {
				(((VolumeControl) players[currentTrack].getControl("VolumeControl"))).setLevel(volumeLevel);
			} catch (Exception e) {
			}
		}
	}

	public static final String requestTrack(int index) {
		if (!started) {
			init();
		}
		if (players == null) {
			init();
		}

		// A music slot loaded by playMusic is replaced by a fresh random variant when it is
		// requested here.
		if (index == pendingTrack) {
			closePlayer(index);
			loadRandomVariant(index);
			pendingTrack = -1;
		}
		if (threaded) {
			requestedTrack = index;
		} else {
			playNow(index);
		}
		return loadedNames[index];
	}

	private static final void playNow(int index) {
		if (!started) {
			init();
		}
		if (players == null) {
			init();
		}
		startTrack(index, true);
	}

	private static void closePlayer(int index) {
		try {

			if (players[index].getState() == Player.STARTED) {
				players[index].stop();
			}
			players[index].close();
		} catch (Exception e) {
		}
		players[index] = null;
	}

	public static void stopAll() {
		requestedTrack = -1;
		queuedTrack = -1;
		if (threaded) {
			// The player thread checks running about every 20 ms. The 33 ms sleep gives it time to
			// leave its loop before the players are closed.
			running = false;
			try {
				Thread.sleep(33);
			} catch (Exception e) {
			}
			playerThread = null;
		}
		if (players != null) {
			try {
				for (int i = 0; i < players.length; i++)
					closePlayer(i);
			} catch (Exception e) {
			}
		}
		players = null;
	}

	private static void deallocatePlayer(int index) {
		try {
			if (players[index] != null && players[index].getState() == Player.PREFETCHED) {
				players[index].deallocate();
			}
		} catch (Exception e) {
		}
	}

	private static void prepareForPlay(int index) {
		try {
			if (players[index] == null) {
				loadRandomVariant(index);
			}
			if (players[index] != null) {
				if (players[index].getState() == Player.CLOSED) {
					loadRandomVariant(index);
				}
				if (players[index].getState() == Player.UNREALIZED) {
					players[index].realize();
				}
				if (players[index].getState() == Player.REALIZED) {
					players[index].prefetch();
				}
			}
		} catch (Exception e) {
		}
	}

	private final static void startTrack(int index, boolean now) {
		if (!started) {
			init();
		}
		// reload all tracks when the path prefix has changed
		if (!sameString(pathPrefix, lastPrefix)) {
			try {
				stopPlayers();
				// Slots below musicIndex are closed, so the music slot keeps its player, which has
				// no prefix.
				for (int i = 0; i < Engine.musicIndex; i++) {
					closePlayer(i);
				}
				preloadAll();
			} catch (Exception e) {
			}
			lastPrefix = pathPrefix;
		}
		// don't restart a sound that is playing
		if ((!skipSameTrack && !closeOnStop) || !isPlaying() || index != currentTrack) {
			// a lower track does not interrupt a playing one unless that one is exempt
			if (skipLowerTracks && isPlaying() && index < currentTrack && currentTrack != Engine.musicIndex) {
				boolean keepCurrent = true;
				if (exemptTracks != null) {
					for (int i = 0; i < exemptTracks.length; i++) {
						if (exemptTracks[i] == currentTrack) {
							keepCurrent = false;
						}
					}
				}
				if (keepCurrent) {
					return;
				}
			}
			stopPlayers(); // don't permit sounds to overlap
			if (lazyLoad && index != currentTrack) {
				deallocatePlayer(currentTrack);
			}
			prepareForPlay(index);
			try {
				// Resets the media time so the track starts from its beginning. Players that
				// refuse this are left as they are.
				players[index].setMediaTime(-1);
			} catch (Exception e) {
			}
			if (now) {
				try {
					int loops = 1;
					if (index == Engine.musicIndex) {
						loops = musicLoops;
					}
					// Priority of loop counts: oneShotTrack beats repeatTrack or pendingTrack,
					// which beat the music slot's musicLoops. A one-shot setting is used once and
					// then cleared.
					if (index == repeatTrack || index == pendingTrack) {
						loops = repeatLoops;
					}
					if (index == oneShotTrack) {
						loops = oneShotLoops;
						oneShotTrack = -1;
					}
					players[index].setLoopCount(loops);
				} catch (Exception e) {
				}
			}
			try {
				(((VolumeControl) players[index].getControl("VolumeControl"))).setLevel(volumeLevel);
			} catch (Exception e) {
			}
			try {
				if (now) {
					players[index].start();
				}
				// currentTrack is updated even when now is false, so isPlaying refers to this slot
				// afterwards.
				currentTrack = index;
			} catch (Exception e) {
			}
		}
	}

	private final static void applySize() {
		if (forceCount) {
			Engine.musicIndex = defaultSlots;
		}
	}

	public final static void initWith(Engine parent) {
		instance = new SoundManager(parent);
		if (forceCount) {
			Engine.musicIndex = defaultSlots;
		}
	}

	public final static boolean isPlaying() {
		try {
			if (currentTrack >= 0 && players[currentTrack] != null
					&& players[currentTrack].getState() == Player.STARTED) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	private static void stopPlayer(int index) {
		if (index >= 0 && players[index] != null) {
			try {
				if (players[index].getState() == Player.STARTED) {
					players[index].stop();
					if (closeOnStop) {
						players[index].close();
					}
				}
			} catch (Exception e) {
			}
		}
	}

	public static void stopPlayers() {
		if (players != null) {
			try {
				for (int i = 0; i < players.length; i++)
					stopPlayer(i);
			} catch (Exception e) {
			}
		}
	}

	private static void detectWavSupport() {
		try {
			String types[] = Manager.getSupportedContentTypes(null);
			wavSupported = false;
			for (int i = 0; i < types.length; i++) {
				if (types[i].equals("audio/x-wav")) {
					wavSupported = true;
					return;
				}
			}
		} catch (Exception e) {
		}
	}

	// ignored while a previous vibration is still running
	public static void vibrateFor(int time) {
		long now;
		// A new vibration is ignored until the previous one plus a 7 ms gap has passed. For
		// example, 110 ms started at t=1000 blocks calls until t=1117.
		if ((now = System.currentTimeMillis()) < nextVibrateTime) {
			return;
		}
		try {
			Display.getDisplay(NET_Lizard.instance).vibrate(time);
		} catch (Exception e) {
		}
		nextVibrateTime = now + time + 7;
	}

	public static void vibrateClick() {
		int duration = 110;
		vibrateFor(duration);
	}
}
