import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable
{
    static boolean closeOnStop;
    static boolean forceRestart;
    static boolean skipLowerTracks;
    static boolean overrideEnabled;
    static int defaultIndex;
    static boolean deallocPending;
    static boolean threadedPlayback;
    static boolean running;
    static boolean started;
    static int pendingIndex;
    static int requestedIndex;
    static int queuedIndex;
    static int currentIndex;
    static int volume;
    static int loopTrack;
    static int menuLoopCount;
    static int repeatLoopCount;
    static int singleLoopTrack;
    static int singleLoopCount;
    static int[] protectedTracks;
    static String[] customPaths;
    static String prefix;
    static String lastPrefix;
    static int[] variantCounts;
    static int randomRange;
    static String fileVariant;
    static boolean variantEnabled;
    static Random random;
    static boolean lazyLoad;
    static SoundPlayer instance;
    static Thread worker;
    static String[] trackNames;
    static Player[] players;
    static String basePath;
    static int midCount;
    static boolean wavSupported;
    static long vibrateUntil;
    static int[] suffixData;
    
    static {
        SoundPlayer.closeOnStop = true;
        SoundPlayer.forceRestart = false;
        SoundPlayer.skipLowerTracks = true;
        SoundPlayer.overrideEnabled = true;
        SoundPlayer.defaultIndex = 6;
        SoundPlayer.deallocPending = false;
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
        SoundPlayer.protectedTracks = null;
        SoundPlayer.customPaths = null;
        SoundPlayer.prefix = "";
        SoundPlayer.lastPrefix = "";
        SoundPlayer.randomRange = 8;
        SoundPlayer.fileVariant = "v";
        SoundPlayer.variantEnabled = true;
        SoundPlayer.random = new Random();
        SoundPlayer.lazyLoad = true;
        SoundPlayer.basePath = "/mm";
        SoundPlayer.midCount = -1;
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
    
    private static void loadTrack(String substring, final int n) {
        if (SoundPlayer.prefix != null && n != Host.trackCount) {
            substring = new String(String.valueOf(new StringBuffer().append(SoundPlayer.prefix).append(substring)));
        }
        String normalizePath = normalizePath(substring);
        SoundPlayer.players[n] = null;
        InputStream resourceAsStream = null;
        try {
            normalizePath = String.valueOf(new StringBuffer().append(normalizePath.substring(0, normalizePath.length() - 4)).append(".mp3"));
        }
        catch (Exception ex) {}
        try {
            try {
                if (resourceSize(normalizePath) > 0) {
                    resourceAsStream = SoundPlayer.instance.getClass().getResourceAsStream(normalizePath);
                }
            }
            catch (Exception ex) {}
            try {
                if (resourceAsStream == null && !normalizePath.endsWith(".mp3") && resourceSize(normalizePath = String.valueOf(new StringBuffer().append(normalizePath.substring(0, normalizePath.length() - 4)).append(".mp3"))) > 0) {
                    resourceAsStream = SoundPlayer.instance.getClass().getResourceAsStream(normalizePath);
                }
            }
            catch (Exception ex2) {}
            try {
                if (resourceAsStream == null && !normalizePath.endsWith(".wav") && resourceSize(normalizePath = String.valueOf(new StringBuffer().append(normalizePath.substring(0, normalizePath.length() - 4)).append(".wav"))) > 0) {
                    resourceAsStream = SoundPlayer.instance.getClass().getResourceAsStream(normalizePath);
                }
            }
            catch (Exception ex3) {}
            try {
                if (resourceAsStream == null && !normalizePath.endsWith(".amr") && resourceSize(normalizePath = String.valueOf(new StringBuffer().append(normalizePath.substring(0, normalizePath.length() - 4)).append(".amr"))) > 0) {
                    resourceAsStream = SoundPlayer.instance.getClass().getResourceAsStream(normalizePath);
                }
            }
            catch (Exception ex4) {}
        }
        catch (OutOfMemoryError outOfMemoryError) {}
        boolean b = true;
        int n2 = 0;
        // Fall back to a MIDI file and create the player, retrying a few times
        do {
            ++n2;
            try {
                try {
                    if (resourceAsStream == null && !normalizePath.endsWith(".mid")) {
                        b = false;
                        if (resourceSize(normalizePath = String.valueOf(new StringBuffer().append(normalizePath.substring(0, normalizePath.length() - 4)).append(".mid"))) > 0) {
                            resourceAsStream = SoundPlayer.instance.getClass().getResourceAsStream(normalizePath);
                        }
                    }
                }
                catch (Exception ex5) {}
                try {
                    String substring2 = "audio/midi";
                    if (normalizePath.endsWith(".amr")) {
                        substring2 = "audio/amr";
                    }
                    if (normalizePath.endsWith(".wav")) {
                        substring2 = (SoundPlayer.wavSupported ? "audio/x-wav" : "audio/wav");
                    }
                    if (normalizePath.endsWith(".mp3")) {
                        substring2 = "audio/mpeg";
                    }
                    final Player player = Manager.createPlayer(resourceAsStream, substring2);
                    if (SoundPlayer.players[n] != null) {
                        closePlayer(n);
                    }
                    SoundPlayer.players[n] = player;
                    SoundPlayer.trackNames[n] = normalizePath;
                    SoundPlayer.players[n].realize();
                    if (!SoundPlayer.lazyLoad) {
                        SoundPlayer.players[n].prefetch();
                    }
                    b = false;
                }
                catch (Exception ex6) {
                    try {
                        resourceAsStream.close();
                    }
                    catch (Exception ex7) {}
                    resourceAsStream = null;
                }
            }
            catch (OutOfMemoryError outOfMemoryError2) {}
        } while (b && n2 <= 3);
    }
    
    private static void playVariant(final int n, int n2) {
        if (!SoundPlayer.started) {
            start();
        }
        if (SoundPlayer.overrideEnabled) {
            Host.trackCount = SoundPlayer.defaultIndex;
        }
        if (SoundPlayer.players == null) {
            SoundPlayer.players = new Player[Host.trackCount + 1];
        }
        if (SoundPlayer.players[n] != null && SoundPlayer.players[n].getState() != 0) {
            return;
        }
        String s = String.valueOf(new StringBuffer().append("/").append(n).append(".mp3"));
        if (n == Host.trackCount) {
            s = "/mm.mid";
        }
        if (SoundPlayer.customPaths != null && n < SoundPlayer.customPaths.length) {
            s = new String(SoundPlayer.customPaths[n]);
        }
        if (SoundPlayer.variantEnabled) {
            final int countVariants = countVariants(String.valueOf(new StringBuffer().append(stripExtension(s)).append(SoundPlayer.fileVariant)), n);
            if (countVariants > 0) {
                while (n2 >= countVariants) {
                    n2 -= countVariants;
                }
                s = normalizePath(String.valueOf(new StringBuffer().append(stripExtension(s)).append(SoundPlayer.fileVariant).append(n2)));
            }
        }
        loadTrack(s, n);
    }
    
    private static void playRandomVariant(final int n) {
        playVariant(n, Math.abs(SoundPlayer.random.nextInt() % SoundPlayer.randomRange));
    }
    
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
            if (SoundPlayer.worker.getPriority() != 1) {
                SoundPlayer.worker.setPriority(1);
            }
        }
    }
    
    private static void preloadAll() {
        if (SoundPlayer.players == null) {
            SoundPlayer.players = new Player[Host.trackCount + 1];
        }
        if (SoundPlayer.trackNames == null) {
            SoundPlayer.trackNames = new String[Host.trackCount + 1];
        }
        int n = 0;
        while (n < SoundPlayer.players.length) {
            if ((SoundPlayer.customPaths == null || n < SoundPlayer.customPaths.length || n >= Host.trackCount) && SoundPlayer.players[n] == null) {
                playRandomVariant(n);
            }
            ++n;
        }
        SoundPlayer.lastPrefix = SoundPlayer.prefix;
    }
    
    private static int countVariants(final String s, final int n) {
        final String stripExtension = stripExtension(s);
        if (SoundPlayer.variantCounts == null) {
            SoundPlayer.variantCounts = new int[Host.trackCount + 1];
            for (int i = 0; i < SoundPlayer.variantCounts.length; ++i) {
                SoundPlayer.variantCounts[i] = -1;
            }
        }
        return SoundPlayer.variantCounts[n] = countFiles(stripExtension, SoundPlayer.variantCounts[n]);
    }
    
    private static String normalizePath(String s) {
        try {
            if (s.length() > 0) {
                if (s.charAt(0) != '/') {
                    s = new String(String.valueOf(new StringBuffer().append('/').append(s)));
                }
            }
            else {
                s = new String(String.valueOf(new StringBuffer().append('/').append(s)));
            }
            boolean b = true;
            for (int i = 0; i < s.length(); ++i) {
                if (s.charAt(i) == '.') {
                    b = false;
                }
            }
            if (b) {
                s = String.valueOf(new StringBuffer().append(s).append(unpackWords(SoundPlayer.suffixData)));
            }
        }
        catch (Exception ex) {}
        return s;
    }
    
    private static String stripExtension(final String s) {
        try {
            boolean b = true;
            int n = 0;
            for (int i = 0; i < s.length(); ++i) {
                if (s.charAt(i) == '.') {
                    b = false;
                    n = i;
                }
            }
            if (!b) {
                return s.substring(0, n);
            }
        }
        catch (Exception ex) {}
        return s;
    }
    
    private static int resourceSize(final String s) {
        final String normalizePath = normalizePath(s);
        int n = -1;
        int read = 0;
        try {
            final InputStream resourceAsStream = SoundPlayer.instance.getClass().getResourceAsStream(normalizePath);
            if (resourceAsStream == null) {
                return -1;
            }
            while (read != -1) {
                read = resourceAsStream.read();
                ++n;
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {
            n = -1;
        }
        return n;
    }
    
    // Each int holds up to four characters, high byte first; a zero byte ends the text
    private static String unpackWords(final int[] array) {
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
    
    private static final int refreshMidCount() {
        SoundPlayer.midCount = countFiles(SoundPlayer.basePath, SoundPlayer.midCount);
        return SoundPlayer.midCount;
    }
    
    private static int countFiles(String stripExtension, int n) {
        stripExtension = stripExtension(stripExtension);
        if (n < 0) {
            n = 0;
            while (true) {
                if (ImageLoader.resources.resourceSize(String.valueOf(new StringBuffer().append(stripExtension).append(n).append(".mid"))) <= 0) {
                    if (ImageLoader.resources.resourceSize(String.valueOf(new StringBuffer().append(stripExtension).append(n).append(".amr"))) <= 0) {
                        if (ImageLoader.resources.resourceSize(String.valueOf(new StringBuffer().append(stripExtension).append(n).append(".mp3"))) <= 0) {
                            if (ImageLoader.resources.resourceSize(String.valueOf(new StringBuffer().append(stripExtension).append(n).append(".wav"))) <= 0) {
                                break;
                            }
                        }
                    }
                }
                ++n;
            }
        }
        return n;
    }
    
    static final String selectTrack(final int n) {
        if (SoundPlayer.players == null) {
            start();
        }
        refreshMidCount();
        final int n2 = (n < 0) ? 0 : n;
        stopAll();
        final int trackCount = Host.trackCount;
        int n3 = n2;
        if (SoundPlayer.midCount > 0) {
            while (n3 >= SoundPlayer.midCount) {
                n3 -= SoundPlayer.midCount;
            }
            closePlayer(trackCount);
            loadTrack(String.valueOf(new StringBuffer().append(SoundPlayer.basePath).append(n3).append(".mid")), trackCount);
            SoundPlayer.pendingIndex = trackCount;
        }
        playTrack(Host.trackCount);
        return SoundPlayer.trackNames[trackCount];
    }
    
    @Override
    public void run() {
        if (SoundPlayer.players == null) {
            preloadAll();
        }
        int queuedIndex = -1;
        while (SoundPlayer.running) {
            if (SoundPlayer.queuedIndex >= 0 && queuedIndex >= 0 && queuedIndex != SoundPlayer.queuedIndex && !isPlaying()) {
                startTrack(SoundPlayer.queuedIndex, false);
                SoundPlayer.currentIndex = (queuedIndex = SoundPlayer.queuedIndex);
            }
            if (SoundPlayer.lazyLoad && SoundPlayer.deallocPending && SoundPlayer.queuedIndex < 0 && queuedIndex >= 0 && !isPlaying()) {
                deallocateTrack(queuedIndex);
                queuedIndex = -1;
            }
            try {
                Thread.sleep(3L);
            }
            catch (Exception ex) {}
            final int requested = SoundPlayer.requestedIndex;
            if (requested >= 0) {
                SoundPlayer.requestedIndex = -1;
                playTrack(requested);
                queuedIndex = requested;
            }
            try {
                Thread.sleep(17L);
            }
            catch (Exception ex2) {}
        }
    }
    
    public static final void applyVolume() {
        if (isPlaying()) {
            try {
                ((VolumeControl)SoundPlayer.players[SoundPlayer.currentIndex].getControl("VolumeControl")).setLevel(SoundPlayer.volume);
            }
            catch (Exception ex) {}
        }
    }
    
    public static final String requestTrack(final int n) {
        if (!SoundPlayer.started) {
            start();
        }
        if (SoundPlayer.players == null) {
            start();
        }
        if (n == SoundPlayer.pendingIndex) {
            closePlayer(n);
            playRandomVariant(n);
            SoundPlayer.pendingIndex = -1;
        }
        if (SoundPlayer.threadedPlayback) {
            SoundPlayer.requestedIndex = n;
        }
        else {
            playTrack(n);
        }
        return SoundPlayer.trackNames[n];
    }
    
    private static final void playTrack(final int n) {
        if (!SoundPlayer.started) {
            start();
        }
        if (SoundPlayer.players == null) {
            start();
        }
        startTrack(n, true);
    }
    
    private static void closePlayer(final int n) {
        try {
            if (SoundPlayer.players[n].getState() == 400) {
                SoundPlayer.players[n].stop();
            }
            SoundPlayer.players[n].close();
        }
        catch (Exception ex) {}
        SoundPlayer.players[n] = null;
    }
    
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
    
    private static void deallocateTrack(final int n) {
        try {
            if (SoundPlayer.players[n] != null && SoundPlayer.players[n].getState() == 300) {
                SoundPlayer.players[n].deallocate();
            }
        }
        catch (Exception ex) {}
    }
    
    private static void prepareTrack(final int n) {
        try {
            if (SoundPlayer.players[n] == null) {
                playRandomVariant(n);
            }
            if (SoundPlayer.players[n] != null) {
                if (SoundPlayer.players[n].getState() == 0) {
                    playRandomVariant(n);
                }
                if (SoundPlayer.players[n].getState() == 100) {
                    SoundPlayer.players[n].realize();
                }
                if (SoundPlayer.players[n].getState() == 200) {
                    SoundPlayer.players[n].prefetch();
                }
            }
        }
        catch (Exception ex) {}
    }
    
    private static final void startTrack(final int n, final boolean b) {
        if (!SoundPlayer.started) {
            start();
        }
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
        if ((SoundPlayer.forceRestart || SoundPlayer.closeOnStop) && isPlaying() && n == SoundPlayer.currentIndex) {
            return;
        }
        if (SoundPlayer.skipLowerTracks && isPlaying() && n < SoundPlayer.currentIndex) {
            boolean b2 = true;
            if (SoundPlayer.currentIndex == Host.trackCount) {
                b2 = false;
            }
            if (SoundPlayer.protectedTracks != null) {
                for (int j = 0; j < SoundPlayer.protectedTracks.length; ++j) {
                    if (SoundPlayer.protectedTracks[j] == SoundPlayer.currentIndex) {
                        b2 = false;
                    }
                }
            }
            if (b2) {
                return;
            }
        }
        stopAll();
        if (SoundPlayer.lazyLoad && n != SoundPlayer.currentIndex) {
            deallocateTrack(SoundPlayer.currentIndex);
        }
        prepareTrack(n);
        try {
            SoundPlayer.players[n].setMediaTime(-1L);
        }
        catch (Exception ex2) {}
        if (b) {
            try {
                int repeatLoopCount = 1;
                if (n == Host.trackCount) {
                    repeatLoopCount = SoundPlayer.menuLoopCount;
                }
                if (n == SoundPlayer.loopTrack || n == SoundPlayer.pendingIndex) {
                    repeatLoopCount = SoundPlayer.repeatLoopCount;
                }
                if (n == SoundPlayer.singleLoopTrack) {
                    repeatLoopCount = SoundPlayer.singleLoopCount;
                    SoundPlayer.singleLoopTrack = -1;
                }
                SoundPlayer.players[n].setLoopCount(repeatLoopCount);
            }
            catch (Exception ex3) {}
        }
        try {
            ((VolumeControl)SoundPlayer.players[n].getControl("VolumeControl")).setLevel(SoundPlayer.volume);
        }
        catch (Exception ex4) {}
        try {
            if (b) {
                SoundPlayer.players[n].start();
            }
            SoundPlayer.currentIndex = n;
        }
        catch (Exception ex5) {}
    }
    
    private static void applyDefaultIndex() {
        if (SoundPlayer.overrideEnabled) {
            Host.trackCount = SoundPlayer.defaultIndex;
        }
    }
    
    public static final void init(final Host host) {
        SoundPlayer.instance = new SoundPlayer(host);
        if (SoundPlayer.overrideEnabled) {
            Host.trackCount = SoundPlayer.defaultIndex;
        }
    }
    
    public static final boolean isPlaying() {
        try {
            return SoundPlayer.currentIndex >= 0 && SoundPlayer.players[SoundPlayer.currentIndex] != null && SoundPlayer.players[SoundPlayer.currentIndex].getState() == 400;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    private static void stopTrack(final int n) {
        if (n >= 0 && SoundPlayer.players[n] != null) {
            try {
                if (SoundPlayer.players[n].getState() == 400) {
                    SoundPlayer.players[n].stop();
                    if (SoundPlayer.closeOnStop) {
                        SoundPlayer.players[n].close();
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
    
    public static void vibrate(final int n) {
        final long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis < SoundPlayer.vibrateUntil) {
            return;
        }
        try {
            Display.getDisplay(NET_Lizard.midlet).vibrate(n);
        }
        catch (Exception ex) {}
        SoundPlayer.vibrateUntil = currentTimeMillis + n + 7L;
    }
    
    public static void vibrateTick() {
        vibrate(110);
    }
}
