import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Replaces the splash flow: loads the logo and frames, asks about sound, plays a 24000-step
 * animation, then returns 1 with sound or 2 without. enter then shows an ending screen unless exit
 * has already requested the link.
 */
public final class LogoScreen extends SplashScreen
{
    /**
     * Selects the ending screen's left soft key row: 3 when set, 0 (hidden) otherwise. Only when
     * it is set does the left key request the link.
     */
    private boolean linkKeyEnabled = true;
    // Footer images.
    private Image softImage;
    private Image lastImage;
    /**
     * Rows of softImage shown in the footer, 17 px each; row 0 hides the key.
     */
    private int[] bottomOffsets = new int[ 2 ];
    // Logo image.
    private Image gameLogo;
    private Image starImage;
    // Intro image for sound selecting.
    private Image soundImage;
    // Frame images.
    private Image[] frames = null;
    // Loading index.
    private int frameIndex;
    /**
     * Grows by a fixed 62 per update, not by real time.
     */
    private int elapsed;
    // MIDI player.
    private Player player = null;
    private boolean soundOn;
    // Frame index for each 8 second step.
    private int[] frameMap = { 0, 1, 2 };
    // Global state.
    private int phase = 0;
    // Ending screen state.
    private int subPhase = 0;

    /**
     * Request opening the link page.
     *
     * @see SplashScreen#onExit()
     */
    public final void onExit()
    {
        // SplashScreen.exit lands here; onEnter then skips the ending screen and goes straight to
        // the link request.
        super.linkRequested =  true;

        return;
    }

    /**
     * Set the soft key image rows.
     *
     */
    private void setBottomOffsets( int index0, int index1 )
    {
        bottomOffsets[ 0 ] = index0;
        bottomOffsets[ 1 ] = index1;

        return;
    }

    /**
     * Draw soft key area.
     *
     * @param g Graphics context.
     */
    private void drawFooter( final Graphics g )
    {
        // The clip keeps only the bottom 17 px, and the image top is placed row*17 above the
        // bottom. Row 2 therefore shows image lines 17 to 33, and row 0 draws entirely below the
        // clip.
        if ( softImage != null )
        {
            // Set soft key region as clip region.
            g.setClip( 0, super.height - 17, super.width, 17 );

            // Fill left key.
            g.drawImage( softImage, 0, super.height - ( bottomOffsets[ 0 ] * 17 ), Graphics.TOP | Graphics.LEFT );

            // Fill right.
            g.drawImage( softImage, super.width, super.height - ( bottomOffsets[ 1 ] * 17 ), Graphics.TOP | Graphics.RIGHT );

            // Restore clip.
            g.setClip( 0, 0, super.width, super.height );
        }

        return;
    }

    // ---------------------------------------------------------------------
    // Override methods
    // ---------------------------------------------------------------------

    public final int update()
    {
        switch ( phase )
        {
        case 0:
            frames = new Image[imagePaths.length];

            // load ready copied image.
            try
            {
                starImage = Image.createImage("/standard/star.png");
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            // load ready copied image.
            try
            {
                // A failure here leaves this and the later images null; a missing logo is drawn as
                // a message instead.
                softImage = Image.createImage("/standard/soft.png");
                soundImage = Image.createImage("/standard/sound.png");
                gameLogo = Image.createImage("/logo/gamelogo.png");
            }
            catch( Exception ex )
            {
                // not handled.
            }

            frameIndex = 0;
            elapsed = 0;
            phase = 1;
            break;
        case 1:
            // One frame loads per update, so the logo stays on screen while loading.
            if ( frameIndex < frames.length )
            {
                // Create image.
                try
                {
                    frames[frameIndex] = Image.createImage( imagePaths[ frameIndex ] );
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
                // Load next one.
                frameIndex++;
            }
            else
            {
                // load sound
                try
                {
                    // The absolute path does not depend on which class looks it up.
                    player = Manager.createPlayer(getClass().getResourceAsStream("/standard/sound.mid"),"audio/midi");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                // Make player ready; without a player these fail and are printed like the rest.
                try
                {
                    player.realize();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                // Manager prepares player.
                try
                {
                    player.prefetch();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                // Show the sound prompt soft keys.
                phase = 2;
                // The player is prefetched here but started only if sound is chosen.
                setBottomOffsets( 1, 2 );
            }
            break;
        case 2:
            if ( ( super.leftPressed ) ||
                 ( super.okPressed ) )
            {
                soundOn = true;

                // A player that could not be created leaves the logo silent.
                if ( player != null )
                {
                    // get sound controller.
                    VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
                    vol.setLevel(volume);

                    // START MIDI.
                    try
                    {
                        player.start();
                    }
                    catch(MediaException e)
                    {
                        e.printStackTrace();
                    }
                }

                // Create Logo bg animation.
                phase = 4;
                setBottomOffsets( 0, 0 );
            }
            else if ( super.rightPressed )
            {
                soundOn = false;

                // Create Logo bg animation.
                phase = 4;
                setBottomOffsets( 0, 0 );
            }
            break;
        case 4:
            // Change state by different conditions.
            elapsed += 62;

            // Three 8000 windows make 24000. At 62 per update this ends after 388 updates, since
            // 62 × 388 = 24056.
            if ( elapsed <= 8000 * frameMap.length )
            {
                // nothing
            }
            else
            {
                // Clear all loaded resource.
                // Release image data.
                softImage = null;
                gameLogo = null;
                soundImage = null;
                starImage = null;

                // Release frames data.
                for ( int index = 0; index < frames.length; index++ )
                {
                    frames[ index ] = null;
                }
                frames = null;
                // Static, so this also clears the paths SplashScreen would use.
                imagePaths = null;

                // release sound player.
                if ( player != null )
                {
                    player.close();
                }
                player = null;

                // reset each halfway states.
                phase = 0;
                System.gc();

                // Finished, go back to basic layer, return game state.
                super.finished = true;

                // Sound be operated.
                if ( soundOn )
                {
                    return 1;
                }

                // Sound be ignored.
                return 2;
            }

            break;
        default:
            // Not handled.
            break;
        }

        // Normal.
        return 0;
    }

    public final void drawScreen(final Graphics g)
    {
        final int centerX = super.width >> 1;
        final int centerY = super.height >> 1;

        // Clear bg.
        g.setColor( 0x000000 );
        g.fillRect( 0, 0, super.width, super.height );

        // Draw content by state.
        switch ( phase )
        {
        // Sound selecting screen
        case 2:
            g.drawImage( soundImage, centerX, super.height - 17, Graphics.BOTTOM | Graphics.HCENTER );
            // Go down to case 1.
        case 1:
            // Draw logo.
            if ( gameLogo == null )
            {
                // Ask for the logo resource to be added.
                g.setColor( 0xFFFFFF );
                g.drawString( "请在/logo/目录下添加", centerX, centerY - ( 20 * 2 ), Graphics.BOTTOM | Graphics.HCENTER );
                g.drawString( "gamelogo.png", centerX, ( centerY - ( 20 * 2 ) ) + 22, Graphics.BOTTOM | Graphics.HCENTER );
            }
            else
            {
                // Draw logo picture.
                g.drawImage( gameLogo, centerX, centerY - 10, Graphics.BOTTOM | Graphics.HCENTER );
            }
            // Draw star.
            g.drawImage( starImage, centerX, centerY, Graphics.TOP | Graphics.HCENTER );
            break;

        // frameMap[elapsed / 8000] gives 0, 1, 2 for the three windows, so frames must hold at
        // least three images. The < check keeps the index at 2 or below.
        case 4:            // Draw bg animation.
            // Draw animation.
            if ( ( frames != null ) && ( elapsed < ( 8000 * frameMap.length ) ) )
            {
                // Retrieve image index for current frame.
                g.drawImage( frames[frameMap[ elapsed / 8000 ]], centerX, centerY, Graphics.VCENTER | Graphics.HCENTER );
            }
            break;

        // Nothing
        case 0:
        case 3:
        default:
            break;
        }

        // Draw bottom area.
        drawFooter( g );

        return;
    }

    /**
     * Runs its own blocking loop with currentScreen 3, so paint calls drawOverlay. It ignores
     * orientation and only skips updates while hidden.
     */
    public final void onEnter()
    {
        // Show the ending screen unless the link was already requested.
        if (!super.linkRequested) {
            Display display = Display.getDisplay(super.midlet);
            display.setCurrent(this);
            currentScreen = 3;
            // Clears presses left over from the previous screen so they do not answer the ending
            // screen at once.
            super.leftPressed = ( this.rightPressed = this.okPressed = false);
            while (!super.finished)
            {
                try
                {
                    Thread.sleep(1L);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                if (!super.hidden)
                {
                    updateEnding();
                    this.repaint();
                    this.serviceRepaints();
                }
            }

            // Reset so the screen can be shown again.
            super.finished = false;
            elapsed = 0;
            currentScreen = -1;
            phase = 0;
            subPhase = 0;
        }
        // True either because exit set it or because the left key on the ending screen did.
        if (super.linkRequested)
        {
            // Open the link page.
            try
            {
                super.midlet.platformRequest("http://portal.example/go");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Update the ending screen.
     *
     */
    private int updateEnding()
    {
        // onEnter does not read the returned code; finished is what ends its loop.
        switch ( subPhase )
        {
        case 0:                                    // Create pictures.
            // load ready copied image.
            try
            {
                softImage = Image.createImage("/standard/soft.png");
                lastImage = Image.createImage("/standard/last.png");
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }

            // Prepare animations.
            subPhase = 1;
            if(linkKeyEnabled)
            {
                setBottomOffsets( 3, 4 );
            }
            else
            {
                setBottomOffsets( 0, 4 );
            }
            break;

        case 1:                                    // Wait user action.
            // Check user input.
            if ( ( linkKeyEnabled ) && ( super.leftPressed ) )
            {
                // Request opening the link page.
                super.linkRequested = true;

                // Release image data.
                softImage = null;
                lastImage = null;

                // Finished, go back to basic layer, return control.
                super.finished = true;

                return 1;
            }
            else if ( super.rightPressed )
            {
                // Release image data.
                softImage = null;
                lastImage = null;

                // Finished, go back to basic layer, return control.
                super.finished = true;

                return 0;
            }
            break;
        default:
            // Not handled.
            break;
        }

        // Still waiting.
        return 2;
    }

    /**
     * Overlay the ending screen.
     *
     * @param g Graphics context.
     */
    public final void drawOverlay( final Graphics g )
    {
        // Clear bg.
        g.setColor( 0x000000 );
        // Stays black until lastImage has loaded in subPhase 0.
        g.fillRect( 0, 0, super.width, super.height );

        // Draw conditions.
        if ( lastImage != null )
        {
            // Draw content according to current state.
            switch ( subPhase )
            {
                // Draw ending screen.
            case 1:
                g.drawImage( lastImage, super.width >> 1, 0, Graphics.TOP | Graphics.HCENTER );
                drawFooter( g );
                break;

            default:
                // Not handled.
                break;
            }
        }

        return;
    }

    // ---------------------------------------------------------------------

}
