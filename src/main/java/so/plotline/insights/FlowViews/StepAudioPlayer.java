/*
 * Plays a flow step's separate audio track through a MediaPlayer. The constructor creates the
 * player and resolves the file path only when the step names an audio source, audio is not
 * disabled and no layout node is a video; otherwise play and stop do nothing. play loads, prepares
 * and starts the source synchronously. stop, also run on completion, resets the player so a later
 * play can set the source again.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StepLayout;

public class StepAudioPlayer {
    public MediaPlayer player;
    public boolean isPlaying = false;
    public String audioUrl;

    public StepAudioPlayer(Context context, FlowStep flowStep) {
        // No separate audio when the step is muted or its layout contains a video
        if (!flowStep.audioSource.isEmpty() && !flowStep.audioDisabled && !containsVideo(flowStep.layout)) {
            audioUrl = DimensionUtils.getAudioFilePath(context, flowStep.audioSource);
            player = new MediaPlayer();
            if (flowStep.loopAudio) {
                player.setLooping(true);
            }

            // With looping on, playback never completes, so this reset only follows a non-looping
            // track.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                }
            });
        }

    }

    public void play() {
        if (audioUrl == null || audioUrl.isEmpty()) {
            return;
        }

        if (isPlaying) {
            return;
        }

        try {
            // Use the music stream and set the audio source
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // setDataSource is valid only on an idle player, which is why stop and the IOException
            // path both reset it.
            player.setDataSource(audioUrl);

            // Prepare the player
            player.prepare();

            // Start playback
            player.start();
            isPlaying = true;

        } catch (IOException e) {
            player.reset();
            DebugHelper.logException(e);
        }
    }

    public void stop() {
        if (isPlaying) {
            player.stop();
            player.reset();
            isPlaying = false;
        }
    }


    /**
     * Depth-first search of the layout tree for any node of type VIDEO; a null node counts as no
     * video.
     */
    public final Boolean containsVideo(StepLayout stepLayout) {
        if (stepLayout == null)
            return false;
        if (stepLayout.layoutType.equals("VIDEO")) {
            return true;
        }

        for (StepLayout child : stepLayout.children) {
            if (containsVideo(child)) {
                return true;
            }
        }

        return false;
    }
}
