/*
 * Serves one mixer through the javax.sound service lookup, built as a dynamic proxy, and every
 * line that mixer hands out is another proxy made by the same line method. Each proxy answers
 * calls by method name: line queries report only SourceDataLine and Clip, write blocks for the
 * sound's playing time, and everything else returns an empty array, zero, false or null.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A stand-in for the sound device, which the machines that run the tests lack: a mixer whose
 * lines take the sound and play it to nobody, in real time. With it the emulator's players open
 * and start as on a phone. Registered for the tests in META-INF/services.
 */
public class SilentMixer extends MixerProvider {
	/**
	 * Declared as an anonymous subclass because the Mixer.Info constructor is protected.
	 */
	static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "a mixer that plays to nobody", "1") {
	};
	/**
	 * Made once, and getMixer returns this same object for any info it is asked about, null
	 * included.
	 */
	static final Mixer MIXER = (Mixer) line(Mixer.class);

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		return MIXER;
	}

	/**
	 * Each proxy keeps its own format holder: any call whose first argument is an AudioFormat,
	 * such as an open with a format, replaces it. Later getFormat and write timing then use that
	 * format, and the default is 44.1 kHz, 16-bit, stereo, signed little-endian, which is 4 bytes
	 * a frame.
	 */
	static Object line(final Class<?> type) {
		final AudioFormat[] format = { new AudioFormat(44100f, 16, 2, true, false) };
		return Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
			String name = method.getName();
			Class<?> result = method.getReturnType();
			if (args != null && args.length > 0 && args[0] instanceof AudioFormat) {
				format[0] = (AudioFormat) args[0];
			}
			if (name.equals("getMixerInfo")) {
				return INFO;
			} else if (name.equals("getSourceLineInfo") && args == null) {
				return new Line.Info[] { new DataLine.Info(SourceDataLine.class, format[0]),
						new DataLine.Info(Clip.class, format[0]) };
			} else if (name.equals("isLineSupported")) {
				Class<?> wanted = ((Line.Info) args[0]).getLineClass();
				return wanted == SourceDataLine.class || wanted == Clip.class;
			} else if (name.equals("getLine")) {
				return line(((Line.Info) args[0]).getLineClass());
			} else if (name.equals("getLineInfo")) {
				return new Line.Info(type);
			} else if (name.equals("getFormat")) {
				return format[0];
			} else if (name.equals("write")) {
				// Written sound takes its playing time.
				int length = (Integer) args[2];
				// With the default format, 4096 bytes are 1024 frames, and 1024000 / 44100 gives
				// 23 ms, plus 1, so the caller waits 24 ms.
				Thread.sleep((long) (1000f * length / format[0].getFrameSize() / format[0].getFrameRate()) + 1L);
				return length;
			} else if (name.equals("getBufferSize") || name.equals("available")) {
				return 4096;
			} else if (name.equals("getMaxLines")) {
				// A maximum of -1 is the value javax.sound uses for no fixed limit.
				return -1;
			} else if (name.equals("hashCode")) {
				return System.identityHashCode(proxy);
			} else if (name.equals("equals")) {
				return proxy == args[0];
			} else if (name.equals("toString")) {
				return "silent " + type.getSimpleName();
			} else if (result.isArray()) {
				// Any other array-returning call, such as getControls, gets an empty array of the
				// right component type rather than null.
				return Array.newInstance(result.getComponentType(), 0);
			}
			return defaultValue(result);
		});
	}

	/**
	 * Primitive results need a boxed value, because a null returned for an int or boolean result
	 * would fail on unboxing. Void and object results get null.
	 */
	static Object defaultValue(Class<?> type) {
		if (type == int.class) {
			return 0;
		} else if (type == long.class) {
			return 0L;
		} else if (type == float.class) {
			return 0f;
		} else if (type == boolean.class) {
			return false;
		}
		return null;
	}
}
