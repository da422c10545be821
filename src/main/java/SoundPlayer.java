import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Manages loading and playback of WAV sounds via the media Player API.
 * Indices match sound file paths (0=title, 1-4=npc female, 5-7=npc male, 8-12=player SFX).
 * The most recently constructed instance is kept in {@link #instance}.
 */
public final class SoundPlayer {


    private Player[] players;
	private String[] soundPaths = {
	    "/title.wav",
	    "/npc/help_female.wav", 
	    "/npc/help2_female.wav",
	    "/npc/thankyou_female.wav",
	    "/npc/tooLate_female.wav",
	    "/npc/help_male.wav",
	    "/npc/thankyou_male.wav",
	    "/npc/tooLate_male.wav",   
	    "/player/attack.wav",
	    "/player/tentacle.wav",
	    "/player/web.wav",
	    "/player/webswing.wav",
	    "/player/jump.wav"
	     
	};
    
    private Player currentPlayer;
    /**
     * Starts as "", so the first play always selects a player.
     */
    private String currentPath = "";
    private byte currentIndex;
    public static SoundPlayer instance;
    
    public SoundPlayer(){
    	instance = this;
    }
    
    /** Load specified sound files as WAV players and prefetch them. */
	public final void loadSounds(byte[] indices) {
        try {
            for (int i = 0; i < indices.length; i++) {
            	// Each index must be 0-12. A failure is caught below and skips the remaining
            	// indices, while players loaded before it stay.
            	prefetch(indices[i], soundPaths[indices[i]], "audio/x-wav");
            }
        }
        catch (Exception e) {
            System.out.println("<<Exception occurs at SoundPlayer.initSound>>");
            System.out.println(e);
        }
    }
    
    /** Load the given files, one player each, at indices 0.. in the order given. */
    public final void load(String[] files, String[] types) {
        try {
            for (int i = 0; i < files.length; i++) {
                prefetch(i, files[i], types[i]);
            }
        }
        catch (Exception e) {
            System.out.println(e);
        }
    }

    /** Create, realize and prefetch the player at the given index from a resource file. */
    private void prefetch(int index, String path, String type) throws Exception {
        if (players == null) {
            // One slot per soundPaths entry. The array is created once, so later calls keep
            // players loaded earlier.
            players = new Player[13];
        }
        InputStream ins = getClass().getResourceAsStream(path);
        players[index] = Manager.createPlayer(ins, type);
        players[index].realize();
        players[index].prefetch();
        ins.close();
    }

    /** Stop the current sound and start the player at the given index, looping loops times. */
    public final void playLoop(int index, int loops) {
        try {
            stop();
            currentPlayer = players[index];
            currentPlayer.setLoopCount(loops);
            currentPlayer.start();
        }
        catch (Exception e) {
            System.out.println(e);
        }
    }

    /** Stop the current sound playback. */
    public final void stop() {
    	try{
    		if (currentPlayer!= null) {
    			currentPlayer.stop();
    		}
    	}
    	catch(Exception e){}
    }
    
    /** Stop current sound and play the sound at the given index. */
    public final void play(byte index) {
    	try {        	    
    		stop();    		
    		if(currentIndex != index){
    			currentIndex = index;
    		}
    		// Playing the same sound again reuses currentPlayer and rewinds it before start. An
    		// unloaded index gives a null player, and start then throws; that exception is caught
    		// below, and the next play picks the player again.
    		if (currentPlayer == null || currentPath!=null && !currentPath.equals(soundPaths[index])) {
    			currentPlayer = players[index];
    			currentPath = soundPaths[index];
    		}
    		currentPlayer.setMediaTime(0);
    		currentPlayer.start();
    	}
    	catch (Exception e) {
    		System.out.println("Exception occurs at <<SoundPlayer.soundPlayer>>");
    		System.out.println(e);
    	}
    }
}
