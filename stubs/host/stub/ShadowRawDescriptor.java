/*
 * Stand-in for the device part of ParcelFileDescriptor that Robolectric's own shadow lacks:
 * detachFd() hands the number to its new owner, and fromFd() wraps a raw descriptor (a socket the
 * AWG engine stand-in opened) without taking it over. All else is Robolectric's shadow.
 */
package stub;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowRawDescriptor extends ShadowParcelFileDescriptor {
	@RealObject private ParcelFileDescriptor real;
	private FileDescriptor raw;
	private boolean released;

	@Implementation
	protected static ParcelFileDescriptor fromFd(int fd) throws IOException, IllegalAccessException {
		ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
		pipe[1].close();
		ShadowRawDescriptor shadow = Shadow.extract(pipe[0]);
		shadow.raw = new FileDescriptor();
		number().setInt(shadow.raw, fd);
		return pipe[0];
	}

	@Implementation
	protected int detachFd() throws IllegalAccessException {
		// A descriptor that Robolectric's dup() made holds the real number; one of its files, getFd().
		FileDescriptor descriptor = raw != null ? raw : ReflectionHelpers.getField(real, "mFd");
		int fd = number().getInt(descriptor);
		if (fd < 0) fd = getFd();
		released = true;
		return fd;
	}

	private static Field number() throws IllegalAccessException {
		try {
			Field number = FileDescriptor.class.getDeclaredField("fd");
			number.setAccessible(true);
			return number;
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	@Override
	protected FileDescriptor getFileDescriptor() {
		return raw != null ? raw : super.getFileDescriptor();
	}

	@Implementation
	@Override
	protected void close() throws IOException {
		if (!released) super.close();
		released = true;
	}
}
