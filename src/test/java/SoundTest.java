/*
 * Drives the game from start through the menus and, through reflection, checks the sound manager's
 * static current track, its music player and the musicOn and soundOn flags. Interruption is
 * simulated with hideNotify and showNotify. Then the emulator's Device is wrapped so each vibrate
 * call is recorded, and the real device is put back afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundTest {
	@Test
	public void yesStartsTheMusicTheOptionStopsItAndVibrationFollowsItsOption() throws Exception {
		Game.start();
		Game.waitScreen(40);
		Game.press(Game.SELECT);
		Game.waitScreen(19);
		Game.press(Game.SELECT);
		Game.waitScreen(1);
		Object sound = Game.get("soundMgr");
		assertTrue((Boolean) Game.get("musicOn"));
		// The current track is a static field, read with a null owner; 0 is the track started
		// here.
		assertEquals(0, Game.field(sound.getClass(), "current").get(null));
		assertEquals(Player.STARTED, music(sound).getState());
		Game.waitScreen(6);
		// An interruption stops the music, and the resume screen starts it again.
		Game.call("hideNotify");
		// Right after hideNotify the player reference is already cleared.
		assertNull(Game.field(sound.getClass(), "music").get(sound));
		Game.call("showNotify");
		Game.waitScreen(18);
		Game.press(Game.SELECT);
		Game.waitScreen(6);
		Player player = music(sound);
		assertEquals(Player.STARTED, player.getState());
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.waitScreen(8);
		Game.press(Game.SELECT);
		assertEquals(0, Game.i("soundOn"));
		assertFalse((Boolean) Game.get("musicOn"));
		// The player taken before the option change is now closed, not merely stopped.
		assertEquals(Player.CLOSED, player.getState());
		// With sound off, asking for track 0 starts nothing and leaves the current track at -1.
		Game.invoke(sound, "playMusic", 0, -1);
		assertNull(Game.field(sound.getClass(), "music").get(sound));
		assertEquals(-1, Game.field(sound.getClass(), "current").get(null));
		// The phone's vibration is the device's: a device that notes each call stands in for it.
		final Device device = DeviceFactory.getDevice();
		final List<Object> vibrations = new ArrayList<Object>();
		// Every call is forwarded to the original device. The InvocationTargetException is
		// unwrapped so callers see the device's own exception.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
				(proxy, method, args) -> {
					if (method.getName().equals("vibrate")) {
						vibrations.add(args[0]);
					}
					try {
						return method.invoke(device, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));
		try {
			Game.set("vibrateOn", 0);
			Game.invoke(sound, "play", -1);
			assertEquals(0, vibrations.size());
			Game.set("vibrateOn", 1);
			Game.invoke(sound, "play", -1);
			assertEquals(1, vibrations.size());
		} finally {
			// Restored in finally so that a failing assertion leaves no recording device behind
			// for other tests.
			DeviceFactory.setDevice(device);
		}
	}

	static Player music(Object sound) throws Exception {
		return (Player) Game.field(sound.getClass(), "music").get(sound);
	}
}
