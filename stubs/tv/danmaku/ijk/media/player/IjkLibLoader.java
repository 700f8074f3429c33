/* Stand-in for ijkplayer's (tv.danmaku.ijk.media.player) IjkLibLoader: written for this project. */
package tv.danmaku.ijk.media.player;

/** Loads a native library of the player by name. */
public interface IjkLibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
