package com.mivorio.dev640283.app691518;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it with a MediaPlayer: an asset under the playlist's folder,
 * or a remote file or live stream by its uri. The screens bind it (action audio.action.START),
 * start its play, pause, stop, next and previous actions and follow it through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing runs from load() until onPrepared; only Playing and Paused mean a prepared track,
     * as isTrackLoaded() reads it.
     */
    public enum State { Playing, Paused, Preparing, Stopped }

    /**
     * Where the next track to be prepared starts, in ms. A seek asked for before the track is
     * ready is kept here; it is 0 again once used.
     */
    public int resumePosition;

    /**
     * Null until setPlaylist(); without one, play, next and previous do nothing and repeat
     * settings are dropped.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private State state = State.Stopped;
    /** Whether a track being prepared starts once it is ready: play sets it, pause clears it. */
    private boolean playWhenReady;
    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        // One player for the service's life: load() and stop() reset it instead of making a new
        // one, and only onDestroy() releases it.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        player.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            // A missing extra gives -1, which is never valid, so the current item stays or the
            // first one is chosen.
            int index = intent.getIntExtra("com.mivorio.dev640283.app691518.extra.TRACK_INDEX", -1);
            if (playlist != null && playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
            } else if (playlist != null && playlist.getCurrentItem() == null) {
                // No track is chosen yet: the first in play order.
                playlist.next(Playlist.AdvanceReason.MANUAL);
            }
            play();
        } else if (getPauseAction().equals(action)) {
            // Cleared even while a track is preparing, so that track stays paused once it is
            // ready.
            playWhenReady = false;
            if (isPlaying()) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            play();
        } else if (getPreviousAction().equals(action) && playlist != null) {
            playlist.previous();
            play();
        }
        // After the system kills the service it is not restarted unless a new start arrives.
        return START_NOT_STICKY;
    }

    /**
     * Plays the playlist's current item. The loaded track, if it is that item, goes on from where
     * it is paused.
     */
    private void play() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item != null) {
            playWhenReady = true;
            // A track still preparing is not loaded, so asking to play the same item again starts
            // its preparing over.
            if (isTrackLoaded() && item.isSameAs(currentItem)) {
                // Already playing: nothing changes.
                if (isPaused()) {
                    player.start();
                    setState(State.Playing);
                }
            } else {
                load(item);
            }
        }
    }

    private void load(AudioItem item) {
        // setDataSource works only on an idle player; reset() brings it there from any state, an
        // error included.
        player.reset();
        currentItem = item;
        nowPlayingText = TextUtils.isEmpty(item.title) ? item.uri : item.title;
        // The screens hear of the new track before its source is set, so they learn of it even
        // when it fails to open.
        Intent intent = new Intent("com.mivorio.dev640283.app691518.broadcast.TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
        intent = new Intent("com.mivorio.dev640283.app691518.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640283.app691518.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(intent);
        setState(State.Preparing);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves
                // the uri alone.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed as soon as setDataSource returns.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // onPrepared or onError follows later on this service's listeners.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void stop() {
        playWhenReady = false;
        // reset() rather than MediaPlayer.stop(), so the next load() can set a source at once;
        // currentItem stays.
        player.reset();
        setState(State.Stopped);
    }

    /** Stops, then tells the screens the track cannot be played. */
    private void fail() {
        // STATE_CHANGED with Stopped goes out before ERROR.
        stop();
        Intent intent = new Intent("com.mivorio.dev640283.app691518.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640283.app691518.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, nowPlayingText));
        sendBroadcast(intent);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the player's state too.
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.mivorio.dev640283.app691518.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640283.app691518.extra.STATE", newState.name());
        intent.putExtra("com.mivorio.dev640283.app691518.extra.PLAYER_TYPE",
                PodcastPreferences.getPlayerType(this).ordinal());
        // Null until the first load().
        intent.putExtra("com.mivorio.dev640283.app691518.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A seek kept from before the track was ready; it is cleared so the next track starts at
        // 0.
        if (resumePosition != 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        if (playWhenReady) {
            mp.start();
            setState(State.Playing);
        } else {
            // Prepared but held: a later play resumes it through start().
            setState(State.Paused);
        }
    }

    /**
     * ONE_TRACK plays the track again; otherwise the next track in play order follows, and under
     * OFF playback stops after the last one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // Starting a completed player plays it again from the start; the state stays Playing
            // and no broadcast goes out.
            mp.start();
        } else {
            int index = playlist.getCurrentIndex();
            // Under OFF a step stays on the last item, so an unchanged index means the list has
            // ended. Under ALL_TRACKS a one-item list wraps to the same index and loads that track
            // again.
            playlist.next(Playlist.AdvanceReason.MANUAL);
            if (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.getCurrentIndex() == index) {
                stop();
            } else {
                // playWhenReady is still true from the track that ended, so the next one starts by
                // itself.
                load(playlist.getCurrentItem());
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so the player does not then call onCompletion.
        return true;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /** The item the player has loaded, or last had: not always the playlist's current item. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when the loaded item is a live stream. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    /** True once the track is prepared, until it is stopped. */
    public boolean isTrackLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    /** The track's length in ms, or -1 while unknown. */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /** The position in the track in ms, or -1 while unknown. */
    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (isTrackLoaded()) {
            player.seekTo(ms);
            Intent intent = new Intent("com.mivorio.dev640283.app691518.broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev640283.app691518.extra.SEEK_POSITION", ms);
            sendBroadcast(intent);
        } else {
            // Kept for whatever track is prepared next, even while stopped; no POSITION_CHANGED
            // goes out then.
            resumePosition = ms;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** The playlist's play mode. */
    public Playlist.PlayMode getShuffleMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return "com.mivorio.dev640283.app691518.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev640283.app691518.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev640283.app691518.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev640283.app691518.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev640283.app691518.audio.action.PREVIOUS";
    }
}
