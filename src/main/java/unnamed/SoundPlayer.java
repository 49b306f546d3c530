/*
 * Holds a SoundPool and one sound id behind play and release calls.
 */
package unnamed;

import android.media.SoundPool;

public class SoundPlayer {
	private SoundPool soundPool;
	private int soundId;

	public void play() {
	}

	public void release() {
	}
}
