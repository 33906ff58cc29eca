package app.ralrevel.preview

import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * The host's part: a phone's kernel opens a directory read-only (the app fsyncs its folders after
 * writing files into them); Robolectric's ShadowLinux opens paths as files only. The kernel's
 * posix_fallocate gives the file its length (the app reserves space with it); Robolectric leaves it empty.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class HostLinux : ShadowLinux() {
    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)

    @Implementation
    fun posix_fallocate(fd: FileDescriptor, offset: Long, length: Long) {
        FileOutputStream(fd).channel.run { if (size() < offset + length) write(ByteBuffer.allocate(1), offset + length - 1) }
    }
}
