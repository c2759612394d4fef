import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Player control.
 *
 */
public final class SoundManager
{
    /** Defined volume levels. */
    private static int[]	volumeLevels = new int[] { 0, 40
                                                   , 60, 80
                                                   , 100 };

    /** Current volume level. */
    static byte		volumeIndex = 0;

    /** Used for MIDI and MP3 playing. */
    private static byte[][]	sounds = null;

    /** Used for MIDI and MP3 playing. */
    private static Player		player = null;

    /** Used for MIDI and MP3 playing. */
    private static InputStream          stream = null;

    /** Index of the sound loaded into the player. */
    private static int loadedIndex = -1;

    /** Used for MIDI and MP3 playing. */
    private static VolumeControl volumeControl = null;

    /** Currnet sound index. */
    private static int currentIndex = -1;

    /** When this flag is set, sound will be played by loop. */
    private static boolean looping = true;

 //########################################################################
 // Constructor
 //########################################################################

    /**
     * Constructor.
     */
    public SoundManager()
    {
        // Set default state.
        reset();
    }

    /*=======================================================================
     ** reset
     **=====================================================================*/
    /**
     * Release all resources.
     */
    private static void reset()
    {
        // Release all Objects.
        release();

        // Release data if set.
        if ( sounds != null )
        {
            // release each elemment of array.
            for ( int index = 0; index < sounds.length; index++ )
            {
                // All fields are static, so constructing any SoundManager drops the sounds and the
                // player that every caller shares.
                sounds[ index ] = null;
            }

            // release array reference.
            sounds = null;
        }

        return;
    }

    /*=======================================================================
     ** setSounds
     **=====================================================================*/
    /**
     * Set sound data.
     *
     * @param snd Sound data.
     */
    static void setSounds(byte[][] snd)
    {
        // Check parameter.
        if ( snd.length <= 0 )
        {
            // An empty array keeps the previous sounds; a null array throws here before any state
            // changes.
            return;
        }

        // If sound data has been ready, reset ready status.
        if ( sounds != null )
        {
            // The open player may still be reading the old data, so it is closed along with the
            // old array before the new one is stored.
            reset();
        }

        // Allocate sound array.
        sounds = new byte[ snd.length ][];

        // Copy each sound data.
        for ( int index = 0; index < snd.length; index++ )
        {
            // Only the outer array is new; each byte array is still the caller's, so changing one
            // after this call changes what later plays.
            sounds[ index ] = snd[ index ];
        }

        return;
    }

 //########################################################################
 // Internal method
 //########################################################################

    /*=======================================================================
     ** release
     **=====================================================================*/
    /**
     * Release all resources.
     */
    private static void release()
    {
        // release resources of sound player.
        if ( player != null )
        {
            // close player.
            player.close();
        }
        // Cleared even when there was no player, so player, volumeControl and stream are always
        // null together after a release.
        player = null;

        // release volume controll.
        volumeControl = null;

        // release stream resource.
        if ( stream != null )
        {
            // close stream.
            try
            {
                stream.close();
            }
            catch (Exception e)
            {
                // Not handled.
                e.printStackTrace();
            }
        }
        stream = null;

        // Set default status.
        loadedIndex = -1;

        // currentIndex is kept here; stop() is what forgets the current sound.
        return;
    }

 //########################################################################
 // External interface
 //########################################################################

    /*=======================================================================
     ** stop
     **=====================================================================*/
    /**
     * Stop current sound.
     *
     * @param index Sound index.
     */
    static void stop( int index )
    {
        // Release the player.
        release();

        // Set current sound index to none.
        currentIndex = -1;

        // The index argument is not read; whatever sound is open is released.
        return;
    }

    /*=======================================================================
     ** play
     **=====================================================================*/
    /**
     * Play sound data with specified index.
     *
     * @param index Sound array's index.
     * @param playtime Loop count; zero loops forever.
     */
    static void play( int index, int playtime )
    {
        // Remember whether this sound loops forever.
        if ( playtime == 0 )
        {
            // Recorded even while muted, so resumePlayback can later tell whether this sound
            // should come back when the volume is raised.
            looping = true;
        }
        else
        {
            looping = false;
        }

        // If current volume status is zero, do not play any sound but record current sound index.
        if ( volumeIndex == 0 )
        {
            // Record current sound index.
            currentIndex = index;
            // Muted: no player is built; only the index is kept, so raising the volume can resume
            // this sound.
            return;
        }

        // If Player is used, check member variable 'loadedIndex'.
        if ( player != null )
        {
            // If the playing sound is same as the request one, it does not to be stoped.
            if ( loadedIndex == index )
            {
                // If the sound has not started, start it.
                if ( player.getState() != Player.STARTED )
                {
                    // reset play time before playing.
                    try
                    {
                        // Rewind so a stopped or finished sound starts from the beginning rather
                        // than where it ended.
                        player.setMediaTime( 0L );
                    }
                    catch ( Exception ex )
                    {
                        ex.printStackTrace();
                    }

                    // check loop.
                    if ( playtime == 0 )
                    {
                        // set loop.
                        playtime = -1;
                    }

                    // set loop count.
                    player.setLoopCount( playtime );

                    // Start playing.
                    try
                    {
                        // The loop count was set just above: a caller's 0 becomes -1, which plays
                        // until stopped, while a count of 2 plays twice.
                        player.start();
                    }
                    catch ( Exception ex )
                    {
                        ex.printStackTrace();
                    }

                    // set volume level again.
                    if ( volumeControl != null )
                    {
                        volumeControl.setLevel( volumeLevels[volumeIndex] );
                    }
                }

                // The same sound is already loaded: it is started if idle and otherwise left
                // running, never reloaded.
                return;
            }
            else
            {
                // Stop and deallocate plaeyr.
                player.deallocate();

                // Release player.
                player.close();
                // A different sound was loaded; its player and stream are torn down before the new
                // one is built.
                player = null;

                // release stream.
                try
                {
                    stream.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                stream = null;

                // Clear volume controller.
                volumeControl = null;

                // Reset loaded sound index to player.
                loadedIndex = -1;
            }
        }

        // Check sound data.
        if ( sounds == null )
        {
            return;
        }
        else if ( index < 0 || index >= sounds.length )
        {
            // Out-of-range or empty slots are ignored, leaving no player and loadedIndex at -1.
            return;
        }
        else if ( sounds[index] == null )
        {
            return;
        }

        // mediaType indexes this array: 0 is WAV, 1 is MP3, 2 is MIDI.
        final String[]   mimeType = new String[] { "audio/x-wav"
                                                       , "audio/mpeg"
                                                       , "audio/midi" };
        // Sniffing needs 4 bytes for a MIDI file and 12 for anything else; shorter data throws
        // ArrayIndexOutOfBoundsException. 'MThd' at bytes 0-3 means MIDI, 'WAVE' at bytes 8-11
        // means WAV, and everything else is played as MP3.
        int mediaType;

        // Get MIME type from the header bytes.
        if ( sounds[index][0] == 77 && sounds[index][1] == 84 && sounds[index][2] == 104 && sounds[index][3] == 100 ) // 'MThd'
        {
            // MIDI format.
            mediaType = 2;
        }
        else if ( sounds[index][8] == 87 && sounds[index][9] == 65 && sounds[index][10] == 86 && sounds[index][11] == 69 ) // 'WAVE'
        {
            // WAV format.
            mediaType = 0;
        }
        else
        {
            // MP3 format.
            mediaType = 1;
        }

        // Use array in map as data resource.
        stream = new ByteArrayInputStream( sounds[index] );
        // Set resource of playing.
        try
        {
            // The stream stays open for the player's lifetime and is closed together with it.
            player = Manager.createPlayer( stream, mimeType[mediaType] );
        }
        catch (Exception e)
        {
            // No player: the sound is left out and nothing below runs.
            e.printStackTrace();
            return;
        }

        // Make player ready.
        try
        {
            // The player is realized and prefetched here but not started; a second play() with the
            // same index takes the start branch above.
            player.realize();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Manager prepares player.
        try
        {
            player.prefetch();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Get volume control interface from the player; a player may have none.
        volumeControl = (VolumeControl) player.getControl( "VolumeControl" );

        // Applied before the first start so the sound begins at the chosen level; index 2 gives
        // level 60.
        if ( volumeControl != null )
        {
            volumeControl.setLevel( volumeLevels[volumeIndex] );
        }

        // Store index.
        currentIndex = index;
        // loadedIndex is what lets the next call with this index start the player instead of
        // rebuilding it.
        loadedIndex = currentIndex;

        return;
    }

    /*=======================================================================
     ** playLoop: play a sound in an endless loop.
     **=====================================================================*/
    static void playLoop( int index, int playtime )
    {
        // volumeLevels doubles as the lock for every entry point. The playtime argument is not
        // read; the sound always loops.
        synchronized ( volumeLevels )
        {
            // play by lopp.
            play( index, 0 );
        }

        return;
    }

    /*=======================================================================
     ** playOrRestart: perform a sound playback.
     **=====================================================================*/
    static void playOrRestart( int index, int playtime )
    {
        synchronized ( volumeLevels )
        {
            // A sound that is not loaded yet is loaded first.
            if ( loadedIndex != index )
            {
                // An unloaded index needs two calls: this one only prepares the player, the next
                // one starts it. A loaded index needs only the second call, which restarts it if
                // stopped.
                play( index, playtime );
            }

            // Start the loaded sound.
            play( index, playtime );
        }

        return;
    }

    /*=======================================================================
     ** setVolume: change sound volume.
     **=====================================================================*/
    /**
     * Set player's volume by different input value.
     */
    static void setVolume( int value )
    {
        // value must be 0 to 4 because it indexes volumeLevels; 0 mutes by closing the player.
        synchronized ( volumeLevels )
        {
            // Store the new volume level index.
            volumeIndex = (byte) value;

            // If new vloume level is zero.
            if ( volumeIndex == 0 )
            {
                // release player if it has been created, or do nothing otherwise.
                if ( player != null )
                {
                    // Release player.
                    player.close();
                    // currentIndex and looping survive muting, so the sound can be resumed when
                    // the volume comes back.
                    player = null;

                    try
                    {
                        stream.close();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    stream = null;

                    // Clear volume controller.
                    volumeControl = null;

                    // Reset loaded sound index to player.
                    loadedIndex = -1;
                }
            }
            else
            {
                // If restored from zero volume and there is current sound, resume it.
                if ( ( currentIndex != -1 ) && ( player == null ) )
                {
                    // continue playing current sound.
                    resumePlayback();
                }

                // Set new vloume level.
                if ( volumeControl != null )
                {
                    // Runs after any resume, so a freshly built player also gets the new level.
                    volumeControl.setLevel( volumeLevels[volumeIndex] );
                }
            }
        }

        return;
    }

    /*=======================================================================
     ** pausePlayback: stop the sound and keep its index for resumePlayback.
     **=====================================================================*/
    /**
     * Stop the current sound but keep its index.
     */
    static void pausePlayback()
    {
        synchronized ( volumeLevels )
        {
            // stopSound clears currentIndex; restoring it lets a later resumePlayback start the
            // same sound again.
            final int lastIndex = currentIndex;

            // Stop current playing.
            stopSound( currentIndex );

            // Keep the index for later playing.
            currentIndex = lastIndex;
        }

        return;
    }

    /**
     * Play the current sound again if it loops.
     */
    static void resumePlayback()
    {
        // If playing status has been enabled, resume playing current sound.
        if ( looping )
        {
            // Only endless sounds come back; a sound with a fixed count stays silent after
            // unmuting. setVolume already holds the lock, and Java monitors are reentrant, so the
            // nested synchronized block does not wait.
            playOrRestart( currentIndex, 0 );
        }
        return;
    }

    /*=======================================================================
     ** stopPlayback
     **=====================================================================*/
    /**
     * Stop the current sound and disable resuming it.
     */
    static void stopPlayback()
    {
        // With looping cleared, a later setVolume will not restart this sound.
        synchronized ( volumeLevels )
        {
            // Set not to interpret looping parameter when starting sound playback.
            looping = false;

            // Stop current sound.
            stopSound( currentIndex );
        }
        return;
    }

    /*=======================================================================
     ** stopSoundOnce: Stop current sound.
     **=====================================================================*/
    /**
     * Stop sound once.
     *
     * @param index Sound index.
     * @param disableLoop Unused.
     */
    static void stopSoundOnce( int index, final boolean disableLoop )
    {
        synchronized ( volumeLevels )
        {
            // Set not to interpret looping parameter when starting sound playback.
            looping = false;

            // Stop current sound.
            stopSound( index );
        }

        return;
    }

    /*=======================================================================
     ** stopSound: Stop current sound.
     **=====================================================================*/
    /**
     * Stop the sound with the given index if it is the current one.
     */
    private static void stopSound( int index )
    {
        // Check sound data.
        if ( sounds == null )
        {
            // Does nothing for an invalid index, or when no player is open or index is not the
            // current sound; currentIndex then stays unchanged.
            return;
        }
        else if ( index < 0 || index >= sounds.length )
        {
            return;
        }
        else if ( sounds[index] == null )
        {
            return;
        }

        // Release the player if it holds this sound.
        if ( ( player != null ) && ( currentIndex == index ) )
        {
            // Set current sound to none.
            currentIndex = -1;

            // Stop and deallocate plaeyr.
            player.deallocate();


            // Release player.
            player.close();
            player = null;

            // Release stream.
            try
            {
                stream.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            stream = null;

            // Clear volume controller.
            volumeControl = null;

            // Reset loaded sound index to player.
            loadedIndex = -1;
        }

        return;
    }
}
