package emulator.nes.classic.games.arcade.finalrelease.one;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
