package mobi.ixtevan.foochat.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import mobi.ixtevan.foochat.R;

/**
 * The two in-app sounds, for a sent and a received message. Silent while isSoundTurnedOff, which
 * follows the in-app sound setting.
 */
public class SoundManager {

	public static final int SOUNDPOOLSND_SEND = 1;
	public static final int SOUNDPOOLSND_RECEIVE = 2;

	public static boolean isSoundTurnedOff = false;

	private static SoundManager instance;

	private final SoundPool pool;
	private final int sendId, receiveId;
	private final AudioManager audio;

	private SoundManager(Context c) {
		pool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 0);
		sendId = pool.load(c, R.raw.send, 1);
		receiveId = pool.load(c, R.raw.receive, 1);
		audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
	}

	public static synchronized SoundManager getInstance(Context c) {
		if (instance == null)
			instance = new SoundManager(c.getApplicationContext());
		return instance;
	}

	/**
	 * sound: SOUNDPOOLSND_SEND or SOUNDPOOLSND_RECEIVE; played at the notification volume.
	 */
	public void playSound(int sound) {
		if (isSoundTurnedOff)
			return;
		float volume = (float) audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
				/ audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		pool.play(sound == SOUNDPOOLSND_SEND ? sendId : receiveId, volume, volume, 1, 0, 1f);
	}
}
