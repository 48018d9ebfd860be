/*
 * Plays the recorded sound of each syllable of a definition, one after another. play converts the
 * Chinese to Jyutping, looks up a raw resource for each syllable and prepares one pooled
 * MediaPlayer per sound found, asynchronously. When the last prepare completes, the players are
 * chained with setNextMediaPlayer, audio focus is requested and the first player starts. Below
 * Jelly Bean the completion listener starts each next player by hand, and the last counted
 * player's completion resets the used players and gives up focus. play and these callbacks share
 * mSoundsCount and mPreparedCount, and release frees the pool at the end.
 */
package com.talvatra.cantoneasy.mobile.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.talvatra.cantoneasy.mobile.models.DefinitionInfo;

import java.io.IOException;

/**
 * This class provides methods which assist the playing of a word's sounds
 */
public class JyutpingPlayer {

    private static final String LOG_TAG = "JyutpingPlayer";

    private final Context mContext;
    private RomanisationHelper mRomanisation;

    /**
     * This caps the syllables played per call, and extra syllables are dropped.
     */
    private final int POOL_SIZE = 10;
    private final MediaPlayer[] mMediaPlayerPool = new MediaPlayer[POOL_SIZE];
    /**
     * mSoundsCount is the number of players loaded by the current play call, and mPreparedCount is
     * how many of them have reported onPrepared. play resets both to 0.
     */
    private int mSoundsCount;
    private int mPreparedCount;

    private AudioManager mAudioManager;

    public JyutpingPlayer(Context context)
    {
        mContext = context;
        mRomanisation = new RomanisationHelper(mContext);
        // Romanisation type used to name the sound resources
        mRomanisation.setInstanceRomanisationType(RomanisationHelper.ROMANISATION_TYPE_JYUTPING);

        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

        // Init pool
        for (int i = 0; i < POOL_SIZE; i++) {
            mMediaPlayerPool[i] = new MediaPlayer();
            mMediaPlayerPool[i].setVolume(1f, 1f);
            mMediaPlayerPool[i].setOnPreparedListener(mOnPreparedListener);
            mMediaPlayerPool[i].setOnCompletionListener(mOnCompletionListener);
        }
    }

    /**
     * Finds the player by reference and returns its pool index, or -1 when the player is not in
     * the pool.
     */
    private int findPlayer(MediaPlayer player)
    {
        for (int i = 0; i < POOL_SIZE; i++) {
            if (mMediaPlayerPool[i] == player) {
                return i;
            }
        }
        return -1;
    }

    public void play(DefinitionInfo defInfo)
    {
        // Removes everything except letters, digits, underscores and spaces, so tone digits stay.
        // A result of "nei5 hou2" splits into "nei5" and "hou2", each the name of a raw resource.
        String jyutping =  mRomanisation.getRomanisation(defInfo.chinese).replaceAll("[^\\w\\d ]", "");

        Log.d(LOG_TAG, "Playing " + jyutping);

        String[] files = jyutping.split(" ");

        // Only the syllables that have a sound take a player, in order, up to the pool's size, so
        // every player counted is prepared and the chain has no gaps.
        mSoundsCount = 0;
        mPreparedCount = 0;

        if (files.length > 0) {
            for (int i = 0; i < files.length && mSoundsCount < POOL_SIZE; i++) {

                try {
                    // Now set sources
                    Resources resources = mContext.getResources();
                    // getIdentifier returns 0 when no resource has that name, and the syllable is
                    // then skipped without taking a player, so pool slots fill only with sounds
                    // that exist.
                    final int resourceId = resources.getIdentifier(files[i], "raw", "com.talvatra.cantoneasy");
                    if (resourceId == 0) {
                        continue;
                    }
                    mMediaPlayerPool[mSoundsCount].setDataSource(
                            mContext,
                            Uri.parse("android.resource://com.talvatra.cantoneasy/" + resourceId));

                    // The post-increment hands the next syllable the next player. An IOException
                    // from setDataSource skips the syllable without counting it.
                    mMediaPlayerPool[mSoundsCount++].prepareAsync();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } catch (IllegalStateException ise) {
                    // setDataSource throws IllegalStateException when a player is not idle, for
                    // example while the previous word is still playing, and the whole call then
                    // stops.
                    Log.i(LOG_TAG, "Trying to play too much: " + jyutping);
                    return;
                }
            }
        }
    }

    /**
     * Frees every pool player and drops audio focus. The slots become null, which the focus
     * listener checks for.
     */
    public void release()
    {
        Log.d(LOG_TAG, "Releasing resources and focus");

        for (int i = 0; i < POOL_SIZE; i++)
        {
            mMediaPlayerPool[i].release();
            mMediaPlayerPool[i] = null;
        }
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(afListener);
        } else {
            Log.w(LOG_TAG, "AudioManager went away");
        }
    }
    private AudioManager.OnAudioFocusChangeListener afListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(LOG_TAG, "Audio focus changed: " + Integer.toString(focusChange));

            // Only full loss and gain are handled, and other focus changes are only logged.
            switch (focusChange)
            {
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(LOG_TAG, "Pausing playback");
                    for (MediaPlayer player : mMediaPlayerPool) {
                        if (player != null) {
                            player.pause();
                        }
                    }
                    break;

                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(LOG_TAG, "Resuming playback");
                    // Playback resumes by starting the first player only.
                    if (mMediaPlayerPool[0] != null) { // in case player released early
                        mMediaPlayerPool[0].start();
                    }
                    break;
            }
        }
    };

    private final MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            ++mPreparedCount;
            // This runs once, when the number of prepared players reaches the number loaded. With
            // three sounds it links 0 to 1 and 1 to 2, then starts player 0 if focus is granted.
            if (mPreparedCount == mSoundsCount) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    for (int i = 0; i < mSoundsCount - 1; i++) {
                        mMediaPlayerPool[i].setNextMediaPlayer(mMediaPlayerPool[i + 1]);
                    }
                }
                if (mAudioManager.requestAudioFocus(
                        afListener,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request transient focus, others may duck.
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                    Log.d(LOG_TAG, "Starting");
                    mMediaPlayerPool[0].start();
                }
            }
        }
    };

    private final MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // No player chaining here, so start the next one manually
                int pos = findPlayer(mp);
                if (pos >= 0 && pos < mSoundsCount - 1) {
                    mMediaPlayerPool[pos + 1].start();
                }
            }
            // The completion of the last counted player ends the word, and reset returns each used
            // player to idle so the next play can set a new data source.
            if (mp == mMediaPlayerPool[mSoundsCount - 1]) {
                for (int i = 0; i < mSoundsCount; i++) {
                    mMediaPlayerPool[i].reset();
                }
                mAudioManager.abandonAudioFocus(afListener);
            }
        }
    };
}
