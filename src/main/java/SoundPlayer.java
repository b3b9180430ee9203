/*
 * Manages game audio through MMAPI using static state only. The players array is indexed by track,
 * and its last slot (index Host.trackCount) holds menu or music-file audio. start creates the
 * instance used for resource lookup, checks WAV support, preloads a player for each slot and
 * launches a low-priority worker thread. requestTrack either hands an index to that worker through
 * requestedIndex or plays it at once. startTrack stops the other tracks, prepares the chosen
 * player, and sets its loop count and volume before starting it. A change of prefix makes
 * startTrack reload the game tracks.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable
{
    /**
     * When true, stopTrack closes each player it stops, and startTrack ignores a request for the
     * track that is already playing.
     */
    static boolean closeOnStop;
    static boolean skipSameTrack;
    /**
     * When true and a track is playing, a request for a lower index than the current one is
     * ignored. The exceptions are when the current track is the menu slot or is listed in
     * exemptTracks.
     */
    static boolean skipLowerTracks;
    /**
     * When true, the constructors, init, loadVariant and applyDefaultIndex overwrite
     * Host.trackCount with defaultIndex. That sets the player array length to defaultIndex + 1.
     */
    static boolean overrideEnabled;
    static int defaultIndex;
    /**
     * Used only with lazyLoad: lets the worker deallocate its last track once nothing is queued
     * and nothing is playing.
     */
    static boolean releaseWhenIdle;
    static boolean threadedPlayback;
    static boolean running;
    static boolean started;
    /**
     * Slot that playMusic filled with a music file. While it is set, that slot loops
     * repeatLoopCount times, and the next requestTrack for it reloads a regular variant.
     */
    static int pendingIndex;
    /**
     * Handoff from requestTrack to run, where -1 means no request. The worker copies the value and
     * resets it before playing.
     */
    static int requestedIndex;
    /**
     * When >= 0, the worker prepares this track without starting it, once the last played track
     * has stopped and differs from it.
     */
    static int queuedIndex;
    /**
     * Index of the last track accepted by startTrack, or -1 if there has been none.
     */
    static int currentIndex;
    /**
     * Passed to VolumeControl.setLevel, whose scale runs from 0 to 100.
     */
    static int volume;
    static int loopTrack;
    static int menuLoopCount;
    static int repeatLoopCount;
    static int singleLoopTrack;
    static int singleLoopCount;
    static int[] exemptTracks;
    static String[] customPaths;
    /**
     * Prepended to every track name except the menu slot's. preloadAll records it in lastPrefix so
     * that startTrack can detect a change.
     */
    static String prefix;
    static String lastPrefix;
    /**
     * Cached variant count per slot, where -1 means not counted yet.
     */
    static int[] variantCounts;
    /**
     * loadRandomVariant draws a variant number from 0 to randomRange - 1.
     */
    static int randomRange;
    static String fileVariant;
    static boolean variantEnabled;
    static Random random;
    /**
     * When true, loadTrack only realizes players, leaving the prefetch to prepareTrack, and
     * startTrack deallocates the track it replaces.
     */
    static boolean lazyLoad;
    static SoundPlayer instance;
    static Thread worker;
    static String[] trackNames;
    static Player[] players;
    static String basePath;
    /**
     * Cached number of numbered music files under basePath, where -1 means not counted yet.
     */
    static int musicFileCount;
    static boolean wavSupported;
    static long vibrateUntil;
    /**
     * Packed characters that normalizePath appends to names without a dot. unpackWords expands
     * them.
     */
    static int[] suffixData;
    
    static {
        SoundPlayer.closeOnStop = true;
        SoundPlayer.skipSameTrack = false;
        SoundPlayer.skipLowerTracks = true;
        SoundPlayer.overrideEnabled = true;
        SoundPlayer.defaultIndex = 6;
        SoundPlayer.releaseWhenIdle = false;
        SoundPlayer.threadedPlayback = true;
        SoundPlayer.running = true;
        SoundPlayer.started = false;
        SoundPlayer.pendingIndex = -1;
        SoundPlayer.requestedIndex = -1;
        SoundPlayer.queuedIndex = -1;
        SoundPlayer.currentIndex = -1;
        SoundPlayer.volume = 100;
        SoundPlayer.loopTrack = -1;
        SoundPlayer.menuLoopCount = 3;
        SoundPlayer.repeatLoopCount = 100;
        SoundPlayer.singleLoopTrack = -1;
        SoundPlayer.singleLoopCount = 1;
        SoundPlayer.exemptTracks = null;
        SoundPlayer.customPaths = null;
        SoundPlayer.prefix = "";
        SoundPlayer.lastPrefix = "";
        SoundPlayer.randomRange = 8;
        SoundPlayer.fileVariant = "v";
        SoundPlayer.variantEnabled = true;
        SoundPlayer.random = new Random();
        SoundPlayer.lazyLoad = true;
        SoundPlayer.basePath = "/mm";
        SoundPlayer.musicFileCount = -1;
        SoundPlayer.vibrateUntil = 0L;
        suffixData = new int[] { 778922340 };
    }
    
    public SoundPlayer() {
        if (SoundPlayer.overrideEnabled) {
            Host.trackCount = SoundPlayer.defaultIndex;
        }
    }
    
    private SoundPlayer(final Host host) {
        if (SoundPlayer.overrideEnabled) {
            Host.trackCount = SoundPlayer.defaultIndex;
        }
    }
    
    /**
     * Compares strings character by character. Two nulls count as equal, and null against any
     * string is unequal.
     */
    private static boolean sameString(final String s, final String s2) {
        if (s == null || s2 == null) {
            return s == null && s2 == null;
        }
        if (s.length() != s2.length()) {
            return false;
        }
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) != s2.charAt(i)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Builds a player for a slot. It tries MP3, WAV and AMR resources in that order, then falls
     * back to MIDI, and stores the player with the path actually used. The slot is nulled first,
     * so if every attempt fails it stays null.
     */
    private static void loadTrack(String name, final int index) {
        if (SoundPlayer.prefix != null && index != Host.trackCount) {
            name = new String(String.valueOf(new StringBuffer().append(SoundPlayer.prefix).append(name)));
        }
        String path = normalizePath(name);
        SoundPlayer.players[index] = null;
        InputStream resourceAsStream = null;
        try {
            // Swaps the last four characters for ".mp3", so "/3.mid" becomes "/3.mp3". A name
            // shorter than four characters throws, and the path is then kept as it was.
            path = String.valueOf(new StringBuffer().append(path.substring(0, path.length() - 4)).append(".mp3"));
        }
        catch (Exception ex) {}
        try {
            try {
                if (resourceSize(path) > 0) {
                    resourceAsStream = SoundPlayer.instance.getClass().getResourceAsStream(path);
                }
            }
            catch (Exception ex) {}
            try {
                // Each probe runs only while no stream is open. It reassigns path inside the
                // condition, so later probes and the media type follow the last name tried.
                // Because of the earlier rename, this MP3 probe runs only if that rename failed.
                if (resourceAsStream == null && !path.endsWith(".mp3") && resourceSize(path = String.valueOf(new StringBuffer().append(path.substring(0, path.length() - 4)).append(".mp3"))) > 0) {
                    resourceAsStream = SoundPlayer.instance.getClass().getResourceAsStream(path);
                }
            }
            catch (Exception ex2) {}
            try {
                if (resourceAsStream == null && !path.endsWith(".wav") && resourceSize(path = String.valueOf(new StringBuffer().append(path.substring(0, path.length() - 4)).append(".wav"))) > 0) {
                    resourceAsStream = SoundPlayer.instance.getClass().getResourceAsStream(path);
                }
            }
            catch (Exception ex3) {}
            try {
                if (resourceAsStream == null && !path.endsWith(".amr") && resourceSize(path = String.valueOf(new StringBuffer().append(path.substring(0, path.length() - 4)).append(".amr"))) > 0) {
                    resourceAsStream = SoundPlayer.instance.getClass().getResourceAsStream(path);
                }
            }
            catch (Exception ex4) {}
        }
        catch (OutOfMemoryError outOfMemoryError) {}
        // Up to four passes: attempts goes 1 to 4 and the loop stops once it exceeds 3 or retry is
        // false.
        boolean retry = true;
        int attempts = 0;
        // Fall back to a MIDI file and create the player, retrying a few times
        do {
            ++attempts;
            try {
                try {
                    // With no stream yet, the extension becomes .mid. Clearing retry makes this
                    // MIDI pass the last one.
                    if (resourceAsStream == null && !path.endsWith(".mid")) {
                        retry = false;
                        if (resourceSize(path = String.valueOf(new StringBuffer().append(path.substring(0, path.length() - 4)).append(".mid"))) > 0) {
                            resourceAsStream = SoundPlayer.instance.getClass().getResourceAsStream(path);
                        }
                    }
                }
                catch (Exception ex5) {}
                try {
                    // The media type follows the final extension and defaults to MIDI. For WAV,
                    // audio/x-wav is used only when the platform lists it.
                    String type = "audio/midi";
                    if (path.endsWith(".amr")) {
                        type = "audio/amr";
                    }
                    if (path.endsWith(".wav")) {
                        type = (SoundPlayer.wavSupported ? "audio/x-wav" : "audio/wav");
                    }
                    if (path.endsWith(".mp3")) {
                        type = "audio/mpeg";
                    }
                    final Player player = Manager.createPlayer(resourceAsStream, type);
                    if (SoundPlayer.players[index] != null) {
                        closePlayer(index);
                    }
                    SoundPlayer.players[index] = player;
                    SoundPlayer.trackNames[index] = path;
                    SoundPlayer.players[index].realize();
                    // Players are realized here. Prefetching happens now only when lazyLoad is
                    // off.
                    if (!SoundPlayer.lazyLoad) {
                        SoundPlayer.players[index].prefetch();
                    }
                    retry = false;
                }
                catch (Exception ex6) {
                    // On a creation failure the stream is closed and dropped. The next pass then
                    // sees no stream and falls back to MIDI.
                    try {
                        resourceAsStream.close();
                    }
                    catch (Exception ex7) {}
                    resourceAsStream = null;
                }
            }
            catch (OutOfMemoryError outOfMemoryError2) {}
        } while (retry && attempts <= 3);
    }
    
    /**
     * Picks the resource name for a slot and loads it, unless the slot already holds a player that
     * is not closed. The default name is "/<index>.mp3", the menu slot uses "/mm.mid", and
     * customPaths overrides both.
     */
    private static void loadVariant(final int index, int variantIndex) {
        if (!SoundPlayer.started) {
            start();
        }
        if (SoundPlayer.overrideEnabled) {
            Host.trackCount = SoundPlayer.defaultIndex;
        }
        if (SoundPlayer.players == null) {
            SoundPlayer.players = new Player[Host.trackCount + 1];
        }
        if (SoundPlayer.players[index] != null && SoundPlayer.players[index].getState() != Player.CLOSED) {
            return;
        }
        String path = String.valueOf(new StringBuffer().append("/").append(index).append(".mp3"));
        if (index == Host.trackCount) {
            path = "/mm.mid";
        }
        if (SoundPlayer.customPaths != null && index < SoundPlayer.customPaths.length) {
            path = new String(SoundPlayer.customPaths[index]);
        }
        if (SoundPlayer.variantEnabled) {
            // Counts files named base + fileVariant + number. For slot 3 with the defaults it
            // probes "/3v0.mid", "/3v0.amr" and so on.
            final int variants = countVariants(String.valueOf(new StringBuffer().append(stripExtension(path)).append(SoundPlayer.fileVariant)), index);
            if (variants > 0) {
                // Folds the requested variant into range by subtraction. With 3 variants, 7
                // becomes 7 - 3 - 3 = 1.
                while (variantIndex >= variants) {
                    variantIndex -= variants;
                }
                path = normalizePath(String.valueOf(new StringBuffer().append(stripExtension(path)).append(SoundPlayer.fileVariant).append(variantIndex)));
            }
        }
        loadTrack(path, index);
    }
    
    private static void loadRandomVariant(final int index) {
        // The remainder lies between -(randomRange - 1) and randomRange - 1, so its absolute value
        // gives 0 to randomRange - 1.
        loadVariant(index, Math.abs(SoundPlayer.random.nextInt() % SoundPlayer.randomRange));
    }
    
    /**
     * Sets started before any loading because loadVariant calls start when started is false.
     * Setting it first stops preloadAll from re-entering here. running is set back to true, so a
     * start after release restarts the worker loop.
     */
    public static void start() {
        SoundPlayer.started = true;
        if (SoundPlayer.instance == null) {
            init(NET_Lizard.host);
        }
        if (SoundPlayer.instance == null) {
            applyDefaultIndex();
        }
        checkWavSupport();
        if (SoundPlayer.players == null) {
            preloadAll();
        }
        if (SoundPlayer.threadedPlayback) {
            SoundPlayer.running = true;
            if (SoundPlayer.worker == null) {
                (SoundPlayer.worker = new Thread(SoundPlayer.instance)).start();
            }
            if (SoundPlayer.worker.getPriority() != Thread.MIN_PRIORITY) {
                SoundPlayer.worker.setPriority(Thread.MIN_PRIORITY);
            }
        }
    }
    
    /**
     * Allocates trackCount + 1 slots and loads each empty one. When customPaths is set, slots past
     * its length are skipped, except the menu slot.
     */
    private static void preloadAll() {
        if (SoundPlayer.players == null) {
            SoundPlayer.players = new Player[Host.trackCount + 1];
        }
        if (SoundPlayer.trackNames == null) {
            SoundPlayer.trackNames = new String[Host.trackCount + 1];
        }
        int index = 0;
        while (index < SoundPlayer.players.length) {
            if ((SoundPlayer.customPaths == null || index < SoundPlayer.customPaths.length || index >= Host.trackCount) && SoundPlayer.players[index] == null) {
                loadRandomVariant(index);
            }
            ++index;
        }
        // Recording the prefix here keeps startTrack from reloading everything again on its next
        // call.
        SoundPlayer.lastPrefix = SoundPlayer.prefix;
    }
    
    /**
     * Creates the cache filled with -1 on first use. countFiles probes only for a negative cached
     * value, so each slot is counted once.
     */
    private static int countVariants(final String name, final int index) {
        final String path = stripExtension(name);
        if (SoundPlayer.variantCounts == null) {
            SoundPlayer.variantCounts = new int[Host.trackCount + 1];
            for (int i = 0; i < SoundPlayer.variantCounts.length; ++i) {
                SoundPlayer.variantCounts[i] = -1;
            }
        }
        return SoundPlayer.variantCounts[index] = countFiles(path, SoundPlayer.variantCounts[index]);
    }
    
    /**
     * Ensures a leading slash, so an empty name becomes "/". If the name contains no '.' anywhere,
     * including in directory parts, the unpacked suffix is appended.
     */
    private static String normalizePath(String path) {
        try {
            if (path.length() > 0) {
                if (path.charAt(0) != '/') {
                    path = new String(String.valueOf(new StringBuffer().append('/').append(path)));
                }
            }
            else {
                path = new String(String.valueOf(new StringBuffer().append('/').append(path)));
            }
            boolean noExtension = true;
            for (int i = 0; i < path.length(); ++i) {
                if (path.charAt(i) == '.') {
                    noExtension = false;
                }
            }
            if (noExtension) {
                path = String.valueOf(new StringBuffer().append(path).append(unpackWords(SoundPlayer.suffixData)));
            }
        }
        catch (Exception ex) {}
        return path;
    }
    
    /**
     * Cuts at the last '.', so "/3.mp3" becomes "/3". Names without a dot come back unchanged.
     */
    private static String stripExtension(final String path) {
        try {
            boolean noExtension = true;
            int end = 0;
            for (int i = 0; i < path.length(); ++i) {
                if (path.charAt(i) == '.') {
                    noExtension = false;
                    end = i;
                }
            }
            if (!noExtension) {
                return path.substring(0, end);
            }
        }
        catch (Exception ex) {}
        return path;
    }
    
    /**
     * Measures a resource by reading it to the end. size starts at -1 and also counts the final -1
     * read, so an empty resource gives 0. A missing resource or a read failure gives -1.
     */
    private static int resourceSize(final String name) {
        final String path = normalizePath(name);
        int size = -1;
        int currentByte = 0;
        try {
            final InputStream resourceAsStream = SoundPlayer.instance.getClass().getResourceAsStream(path);
            if (resourceAsStream == null) {
                return -1;
            }
            while (currentByte != -1) {
                currentByte = resourceAsStream.read();
                ++size;
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {
            size = -1;
        }
        return size;
    }
    
    // Each int holds up to four characters, high byte first; a zero byte ends the text
    private static String unpackWords(final int[] array) {
        // Negative words are lifted into the unsigned range by adding 2^32, so the masks and
        // shifts work on the full 32 bits. The first byte of each word is appended without the
        // zero check.
        String s = new String();
        for (int i = 0; i < array.length; ++i) {
            long n = array[i];
            if (n < 0L) {
                n += 4294967296L;
            }
            s = String.valueOf(new StringBuffer().append(s).append((char)((n & 0xFF000000L) >> 24)));
            final byte b = (byte)((n & 0xFF0000L) >> 16);
            if (b == 0) {
                break;
            }
            s = String.valueOf(new StringBuffer().append(s).append((char)b));
            final byte b2 = (byte)((n & 0xFF00L) >> 8);
            if (b2 == 0) {
                break;
            }
            s = String.valueOf(new StringBuffer().append(s).append((char)b2));
            final byte b3 = (byte)(n & 0xFFL);
            if (b3 == 0) {
                break;
            }
            s = String.valueOf(new StringBuffer().append(s).append((char)b3));
        }
        return s;
    }
    
    /**
     * Caches how many numbered files exist under basePath. With "/mm" it probes "/mm0.mid",
     * "/mm0.amr" and so on.
     */
    private static final int countMusicFiles() {
        SoundPlayer.musicFileCount = countFiles(SoundPlayer.basePath, SoundPlayer.musicFileCount);
        return SoundPlayer.musicFileCount;
    }
    
    /**
     * A non-negative count is returned untouched. A negative one triggers probing of numbers 0, 1,
     * 2… until no MIDI, AMR, MP3 or WAV file with a positive size exists. With files 0 and 1
     * present and 2 missing, the result is 2, and any numbers after a gap are not counted.
     */
    private static int countFiles(String path, int fileCount) {
        path = stripExtension(path);
        if (fileCount < 0) {
            fileCount = 0;
            while (true) {
                if (ImageLoader.resources.resourceSize(String.valueOf(new StringBuffer().append(path).append(fileCount).append(".mid"))) <= 0) {
                    if (ImageLoader.resources.resourceSize(String.valueOf(new StringBuffer().append(path).append(fileCount).append(".amr"))) <= 0) {
                        if (ImageLoader.resources.resourceSize(String.valueOf(new StringBuffer().append(path).append(fileCount).append(".mp3"))) <= 0) {
                            if (ImageLoader.resources.resourceSize(String.valueOf(new StringBuffer().append(path).append(fileCount).append(".wav"))) <= 0) {
                                break;
                            }
                        }
                    }
                }
                ++fileCount;
            }
        }
        return fileCount;
    }
    
    /**
     * Loads numbered music file index into the menu slot and plays it at once, bypassing the
     * worker. A negative index counts as 0, and indexes past the count wrap, so 5 with 2 files
     * gives file 1. With no files found, the menu slot plays whatever it already holds. Returns
     * the path stored for that slot.
     */
    static final String playMusic(final int index) {
        if (SoundPlayer.players == null) {
            start();
        }
        countMusicFiles();
        int fileNumber = (index < 0) ? 0 : index;
        stopAll();
        final int slot = Host.trackCount;
        if (SoundPlayer.musicFileCount > 0) {
            while (fileNumber >= SoundPlayer.musicFileCount) {
                fileNumber -= SoundPlayer.musicFileCount;
            }
            closePlayer(slot);
            loadTrack(String.valueOf(new StringBuffer().append(SoundPlayer.basePath).append(fileNumber).append(".mid")), slot);
            // Marking the slot pending gives it repeatLoopCount loops, and makes the next
            // requestTrack for it reload the regular variant.
            SoundPlayer.pendingIndex = slot;
        }
        playTrack(Host.trackCount);
        return SoundPlayer.trackNames[slot];
    }
    
    @Override
    public void run() {
        if (SoundPlayer.players == null) {
            preloadAll();
        }
        int last = -1;
        while (SoundPlayer.running) {
            // A queued track starts only after the worker has played something and that track has
            // stopped. Without last >= 0 it would start before any request.
            if (SoundPlayer.queuedIndex >= 0 && last >= 0 && last != SoundPlayer.queuedIndex && !isPlaying()) {
                startTrack(SoundPlayer.queuedIndex, false);
                SoundPlayer.currentIndex = (last = SoundPlayer.queuedIndex);
            }
            if (SoundPlayer.lazyLoad && SoundPlayer.releaseWhenIdle && SoundPlayer.queuedIndex < 0 && last >= 0 && !isPlaying()) {
                deallocateTrack(last);
                last = -1;
            }
            try {
                Thread.sleep(3L);
            }
            catch (Exception ex) {}
            // The request is copied to a local and cleared before playing. A new request arriving
            // during play then stays for the next cycle.
            final int requested = SoundPlayer.requestedIndex;
            if (requested >= 0) {
                SoundPlayer.requestedIndex = -1;
                playTrack(requested);
                last = requested;
            }
            try {
                // Together with the 3 ms sleep, each cycle takes about 20 ms. release waits 33 ms,
                // which is longer than one cycle.
                Thread.sleep(17L);
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Affects only a track that is playing. Otherwise a new volume takes effect at the next
     * startTrack.
     */
    public static final void applyVolume() {
        if (isPlaying()) {
            try {
                ((VolumeControl)SoundPlayer.players[SoundPlayer.currentIndex].getControl("VolumeControl")).setLevel(SoundPlayer.volume);
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Returns the slot's stored path right away, even when threaded playback will start the track
     * later.
     */
    public static final String requestTrack(final int index) {
        if (!SoundPlayer.started) {
            start();
        }
        // release nulls players but leaves started true, so this second check restarts everything
        // after a release.
        if (SoundPlayer.players == null) {
            start();
        }
        // Replaces a music file that playMusic loaded into this slot with a fresh random variant.
        if (index == SoundPlayer.pendingIndex) {
            closePlayer(index);
            loadRandomVariant(index);
            SoundPlayer.pendingIndex = -1;
        }
        if (SoundPlayer.threadedPlayback) {
            SoundPlayer.requestedIndex = index;
        }
        else {
            playTrack(index);
        }
        return SoundPlayer.trackNames[index];
    }
    
    private static final void playTrack(final int index) {
        if (!SoundPlayer.started) {
            start();
        }
        if (SoundPlayer.players == null) {
            start();
        }
        startTrack(index, true);
    }
    
    /**
     * Stops a started player before closing it. Any exception, including an empty slot, is
     * swallowed, and the slot is nulled either way.
     */
    private static void closePlayer(final int index) {
        try {
            if (SoundPlayer.players[index].getState() == Player.STARTED) {
                SoundPlayer.players[index].stop();
            }
            SoundPlayer.players[index].close();
        }
        catch (Exception ex) {}
        SoundPlayer.players[index] = null;
    }
    
    /**
     * Clears pending requests and stops the worker loop by clearing running, then sleeps so the
     * worker can see the flag. Players are closed and the array dropped, so the next start
     * rebuilds them.
     */
    public static void release() {
        SoundPlayer.requestedIndex = -1;
        SoundPlayer.queuedIndex = -1;
        if (SoundPlayer.threadedPlayback) {
            SoundPlayer.running = false;
            try {
                Thread.sleep(33L);
            }
            catch (Exception ex) {}
            SoundPlayer.worker = null;
        }
        if (SoundPlayer.players != null) {
            try {
                for (int i = 0; i < SoundPlayer.players.length; ++i) {
                    closePlayer(i);
                }
            }
            catch (Exception ex2) {}
        }
        SoundPlayer.players = null;
    }
    
    /**
     * Only a PREFETCHED player is returned to REALIZED. An empty slot or a -1 index throws and is
     * ignored.
     */
    private static void deallocateTrack(final int index) {
        try {
            if (SoundPlayer.players[index] != null && SoundPlayer.players[index].getState() == Player.PREFETCHED) {
                SoundPlayer.players[index].deallocate();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Brings a slot up to PREFETCHED in one call. A missing or closed player is reloaded, because
     * closeOnStop closes stopped players; the player is then realized and prefetched in turn.
     */
    private static void prepareTrack(final int index) {
        try {
            if (SoundPlayer.players[index] == null) {
                loadRandomVariant(index);
            }
            if (SoundPlayer.players[index] != null) {
                if (SoundPlayer.players[index].getState() == Player.CLOSED) {
                    loadRandomVariant(index);
                }
                if (SoundPlayer.players[index].getState() == Player.UNREALIZED) {
                    SoundPlayer.players[index].realize();
                }
                if (SoundPlayer.players[index].getState() == Player.REALIZED) {
                    SoundPlayer.players[index].prefetch();
                }
            }
        }
        catch (Exception ex) {}
    }
    
    private static final void startTrack(final int index, final boolean now) {
        if (!SoundPlayer.started) {
            start();
        }
        // The game tracks are reloaded under the new prefix. The menu slot is kept because its
        // name never takes the prefix.
        if (!sameString(SoundPlayer.prefix, SoundPlayer.lastPrefix)) {
            try {
                stopAll();
                for (int i = 0; i < Host.trackCount; ++i) {
                    closePlayer(i);
                }
                preloadAll();
            }
            catch (Exception ex) {}
            SoundPlayer.lastPrefix = SoundPlayer.prefix;
        }
        // The requested track is already playing
        if ((SoundPlayer.skipSameTrack || SoundPlayer.closeOnStop) && isPlaying() && index == SoundPlayer.currentIndex) {
            return;
        }
        // For example, with track 4 playing, a request for 2 is ignored unless track 4 is the menu
        // slot or is exempt.
        if (SoundPlayer.skipLowerTracks && isPlaying() && index < SoundPlayer.currentIndex) {
            boolean keepCurrent = true;
            if (SoundPlayer.currentIndex == Host.trackCount) {
                keepCurrent = false;
            }
            if (SoundPlayer.exemptTracks != null) {
                for (int j = 0; j < SoundPlayer.exemptTracks.length; ++j) {
                    if (SoundPlayer.exemptTracks[j] == SoundPlayer.currentIndex) {
                        keepCurrent = false;
                    }
                }
            }
            if (keepCurrent) {
                return;
            }
        }
        stopAll();
        if (SoundPlayer.lazyLoad && index != SoundPlayer.currentIndex) {
            deallocateTrack(SoundPlayer.currentIndex);
        }
        prepareTrack(index);
        try {
            // Rewinds the track, since MMAPI clamps a negative media time to zero.
            SoundPlayer.players[index].setMediaTime(-1L);
        }
        catch (Exception ex2) {}
        if (now) {
            try {
                // Later checks override earlier ones. The menu slot gets menuLoopCount, the loop
                // or pending track gets repeatLoopCount, and singleLoopTrack wins over both. A
                // menu slot that is also pending gets repeatLoopCount.
                int loops = 1;
                if (index == Host.trackCount) {
                    loops = SoundPlayer.menuLoopCount;
                }
                if (index == SoundPlayer.loopTrack || index == SoundPlayer.pendingIndex) {
                    loops = SoundPlayer.repeatLoopCount;
                }
                if (index == SoundPlayer.singleLoopTrack) {
                    loops = SoundPlayer.singleLoopCount;
                    // The single-loop setting applies once and is then cleared.
                    SoundPlayer.singleLoopTrack = -1;
                }
                SoundPlayer.players[index].setLoopCount(loops);
            }
            catch (Exception ex3) {}
        }
        try {
            ((VolumeControl)SoundPlayer.players[index].getControl("VolumeControl")).setLevel(SoundPlayer.volume);
        }
        catch (Exception ex4) {}
        try {
            // With now false the track is only prepared, but it still becomes current. The worker
            // relies on this for queued tracks.
            if (now) {
                SoundPlayer.players[index].start();
            }
            SoundPlayer.currentIndex = index;
        }
        catch (Exception ex5) {}
    }
    
    private static void applyDefaultIndex() {
        if (SoundPlayer.overrideEnabled) {
            Host.trackCount = SoundPlayer.defaultIndex;
        }
    }
    
    /**
     * The instance supplies the class whose getResourceAsStream is used for every resource lookup.
     */
    public static final void init(final Host host) {
        SoundPlayer.instance = new SoundPlayer(host);
        if (SoundPlayer.overrideEnabled) {
            Host.trackCount = SoundPlayer.defaultIndex;
        }
    }
    
    /**
     * Any exception, such as a missing players array, is reported as not playing.
     */
    public static final boolean isPlaying() {
        try {
            return SoundPlayer.currentIndex >= 0 && SoundPlayer.players[SoundPlayer.currentIndex] != null && SoundPlayer.players[SoundPlayer.currentIndex].getState() == Player.STARTED;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    private static void stopTrack(final int index) {
        if (index >= 0 && SoundPlayer.players[index] != null) {
            try {
                // Only started players are stopped. With closeOnStop they are also closed, so
                // prepareTrack must reload them before the next play.
                if (SoundPlayer.players[index].getState() == Player.STARTED) {
                    SoundPlayer.players[index].stop();
                    if (SoundPlayer.closeOnStop) {
                        SoundPlayer.players[index].close();
                    }
                }
            }
            catch (Exception ex) {}
        }
    }
    
    public static void stopAll() {
        if (SoundPlayer.players != null) {
            try {
                for (int i = 0; i < SoundPlayer.players.length; ++i) {
                    stopTrack(i);
                }
            }
            catch (Exception ex) {}
        }
    }
    
    private static void checkWavSupport() {
        try {
            // A null protocol asks for the content types of every protocol. If the query throws,
            // wavSupported keeps its earlier value.
            final String[] supportedContentTypes = Manager.getSupportedContentTypes(null);
            SoundPlayer.wavSupported = false;
            for (int i = 0; i < supportedContentTypes.length; ++i) {
                if (supportedContentTypes[i].equals("audio/x-wav")) {
                    SoundPlayer.wavSupported = true;
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Calls are ignored until the previous vibration plus 7 ms has passed. For example,
     * vibrate(110) at time 1000 blocks further calls until 1117.
     */
    public static void vibrate(final int time) {
        final long now = System.currentTimeMillis();
        if (now < SoundPlayer.vibrateUntil) {
            return;
        }
        try {
            Display.getDisplay(NET_Lizard.midlet).vibrate(time);
        }
        catch (Exception ex) {}
        SoundPlayer.vibrateUntil = now + time + 7L;
    }
    
    public static void vibrateTick() {
        // Fixed short pulse of 110 ms, subject to the same throttle.
        vibrate(110);
    }
}
