import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundListener implements PlayerListener {
	public final void playerUpdate(Player player, String event, Object data) {
		// Music that reaches its end is no longer playing, so the next playMusic starts it again.
		if (PlayerListener.END_OF_MEDIA.equals(event)) {
			SoundManager.current = -1;
		}
	}
}
