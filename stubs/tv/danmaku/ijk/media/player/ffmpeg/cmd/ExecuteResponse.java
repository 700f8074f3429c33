/* Stand-in for the ijkplayer build's ffmpeg command (tv.danmaku.ijk.media.player.ffmpeg.cmd) ExecuteResponse: written for this project. */
package tv.danmaku.ijk.media.player.ffmpeg.cmd;

/** Callbacks of {@link FFmpeg#execute}: onStart, onProgress (seconds done), then onSuccess and onFinish, or only onFailure. */
public interface ExecuteResponse {
    void onStart();

    void onProgress(long seconds);

    void onSuccess();

    void onFailure(String message);

    void onFinish();
}
