/*
 * Stand-in for the platform's memory-mapped reads of an APK while its signature is verified:
 * android.util.apk.MemoryMappedFileDataSource maps the file and wraps the mapping in a buffer class
 * that a JVM keeps to itself, so under Robolectric getPackageArchiveInfo with signing certificates
 * fails. This reads the same region of the file instead and hands the same bytes to the digester.
 * Registered for every run by the shadows setting in src/test/resources/robolectric.properties.
 */
package apk;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    private FileDescriptor fd;
    private long filePosition;
    private long size;

    @Implementation
    protected void __constructor__(FileDescriptor fd, long position, long size) {
        this.fd = fd;
        this.filePosition = position;
        this.size = size;
    }

    @Implementation
    protected long size() {
        return size;
    }

    @Implementation
    protected void feedIntoDataDigester(
            @ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
            throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // The channel is left open: closing it would close the caller's descriptor.
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, filePosition + offset + buffer.position()) < 0) {
                throw new IOException("APK ended before " + (filePosition + offset + size));
            }
        }
        buffer.flip();
        Method consume = digester.getClass().getMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        try {
            consume.invoke(digester, buffer);
        } catch (InvocationTargetException error) {
            throw (Exception) error.getCause();
        }
    }
}
