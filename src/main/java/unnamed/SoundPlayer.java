/*
 * Plays one music track and one sound effect through MMAPI Players, remembering each player with
 * its resource name. startPlayer serves both: it won't interrupt playing audio unless forced,
 * rewinds and restarts the same track when it can, and otherwise closes the old player and builds
 * a new one from a resource stream. The MIME type comes from the file extension. The volume
 * setters stop the matching player at zero or below, and otherwise apply the level through
 * VolumeControl.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	private static Player musicPlayer;
	private static String musicName;
	private static Player soundPlayer;
	private static String soundName;
	/**
	 * Only -1 lets setSoundVolume recreate the remembered sound after it was muted.
	 */
	private static int soundLoop;
	public static byte defaultVolume = 33;
	private static byte initialVolume;
	private static byte musicVolume;
	private static byte soundVolume;
	
	public static void stopAll() {
		stopMusic();
		stopSound();
		soundName = null;
		musicName = null;
	}
	
	/**
	 * Each step has its own try, so a failed stop still lets deallocate and close run.
	 */
	private static void closePlayer(Player player) {
		if(player != null) {
			try {
				player.stop();
			} catch(Exception e) {
			}
			
			try {
				player.deallocate();
			} catch(Exception e) {
			}
			
			try {
				player.close();
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * A null result, which comes from being blocked by playing audio without force, leaves the
	 * current player and name untouched.
	 */
	public static void playMusic(String name, int loopCount, boolean force) {
		Player player;
		if((player = startPlayer(musicPlayer, name, loopCount, force, musicVolume, musicName)) != null) {
			musicPlayer = player;
			musicName = name;
		}
	}
	
	private static Player startPlayer(Player player, String name, int loopCount, boolean force, int volume,
			String currentName) {
		// Blocked when either player is STARTED, whichever one is being replaced.
		if((!force) && (((musicPlayer != null) && (musicPlayer.getState() == Player.STARTED))
				|| ((soundPlayer != null) && (soundPlayer.getState() == Player.STARTED)))) {
			return null;
		}
		
		boolean sameTrack = (player != null) && (currentName != null) && name.equals(currentName);
		String format = "audio/midi";
		// At zero volume the existing player comes back unchanged, yet playMusic still records the
		// new name.
		if(volume <= 0) {
			return player;
		}
		
		if(name.endsWith(".wav")) {
			format = "audio/x-wav";
		} else if(name.endsWith(".mp3")) {
			format = "audio/mpeg";
		} else if(name.endsWith(".amr")) {
			format = "audio/amr";
		}
		
		// On a restart failure, control falls through to closing the player and creating a new
		// one.
		if(sameTrack) {
			try {
				player.stop();
			} catch(Exception e) {
			}
			
			try {
				player.setMediaTime(0L);
			} catch(Exception e) {
			}
			
			try {
				player.start();
				return player;
			} catch(Exception e) {
			}
		}
		
		closePlayer(player);
		
		try {
			InputStream stream;
			if((stream = SafeBrowserView.openResource(name)) == null) {
				return player;
			}
			
			player = Manager.createPlayer(stream, format);
			player.realize();
			player.prefetch();
			VolumeControl control;
			if((control = (VolumeControl) player.getControl("VolumeControl")) != null) {
				control.setLevel(volume);
			}
			
			// A loop count of 0 leaves the player prefetched but not started; -1 loops without end
			// under MMAPI.
			if(loopCount != 0) {
				player.setLoopCount(loopCount);
				player.start();
			}
		} catch(Exception e) {
		}
		
		// After an exception midway, the player as it stands at that point is returned, possibly
		// created but not started.
		return player;
	}
	
	public static void stopMusic() {
		closePlayer(musicPlayer);
		musicPlayer = null;
	}
	
	private static void stopSound() {
		closePlayer(soundPlayer);
		soundPlayer = null;
	}
	
	/**
	 * Raising the volume does not restart music that was stopped at zero.
	 */
	public static void setMusicVolume(byte volume) {
		if(musicVolume == volume) {
			return;
		}
		
		musicVolume = volume;
		if(volume <= 0) {
			stopMusic();
			return;
		}
		
		if(musicPlayer != null) {
			try {
				VolumeControl control;
				if((control = (VolumeControl) musicPlayer.getControl("VolumeControl")) != null) {
					control.setLevel(volume);
				}
			} catch(Exception e) {
			}
		}
	}
	
	public static void setSoundVolume(byte volume) {
		if(soundVolume == volume) {
			return;
		}
		
		soundVolume = volume;
		if(volume <= 0) {
			stopSound();
			return;
		}
		
		if(soundPlayer != null) {
			try {
				VolumeControl control;
				if((control = (VolumeControl) soundPlayer.getControl("VolumeControl")) != null) {
					control.setLevel(volume);
				}
			} catch(Exception e) {
			}
			
			return;
		}
		
		// Example: a looping sound muted to 0 is stopped; raising the level to 50 finds no player
		// and restarts it with force.
		if((soundLoop == -1) && (soundName != null)) {
			String path = soundName;
			int loopCount = soundLoop;
			Player player;
			if((player = startPlayer(soundPlayer, path, loopCount, true, soundVolume, soundName)) != null) {
				soundPlayer = player;
				soundName = path;
				soundLoop = loopCount;
			}
		}
	}
	
	public static void setVolume(byte volume) {
		setMusicVolume(volume);
		setSoundVolume(volume);
	}

	public static byte getMusicVolume() {
		return musicVolume;
	}
	
	public static byte getSoundVolume() {
		return soundVolume;
	}

	static {
		// Music starts at defaultVolume (33), while sound effects start at 0 and stay silent until
		// setSoundVolume raises them.
		musicVolume = defaultVolume;
		soundVolume = initialVolume;
		initialVolume = 0;
	}
}
