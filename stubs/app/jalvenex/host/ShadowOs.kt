// Stand-in for the C library's descriptor calls of android.system.Os under Robolectric, which gives
// no descriptor from dup, closes nothing and keeps lseek offsets in a map, so that ExifInterface
// can read and save through a file descriptor. dup opens a real second descriptor of the same file
// (through /proc/self/fd) at the same offset, lseek moves the real offset and close closes. On a
// device, FileInputStream(FileDescriptor) and FileOutputStream(FileDescriptor) leave the descriptor
// open when they are closed, while the JVM's close it: a descriptor closed that way is opened again
// on its file when it is next seeked. sysconf keeps Robolectric's answers.
package app.jalvenex.host

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(Os::class)
class ShadowOs {
    companion object {
        private val fdField = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }
        private val closedField = FileDescriptor::class.java.getDeclaredField("closed").apply { isAccessible = true }
        private val setFd = FileDescriptor::class.java.getDeclaredMethod("set", Int::class.javaPrimitiveType).apply { isAccessible = true }

        /** The file and access mode of each descriptor seen open. */
        private val files = Collections.synchronizedMap(WeakHashMap<FileDescriptor, Pair<String, String>>())

        /** A descriptor keeps its file for life, so /proc is read once for each. */
        private fun fileOf(fd: FileDescriptor): Pair<String, String> = files[fd] ?: run {
            val n = fdField.getInt(fd)
            val path = Files.readSymbolicLink(Path.of("/proc/self/fd/$n")).toString()
            val flags = File("/proc/self/fdinfo/$n").readLines().first { it.startsWith("flags:") }.substringAfter(':').trim().toInt(8)
            (path to if (flags and 3 == 0) "r" else "rw").also { files[fd] = it }
        }

        /** Opens the file of [fd], closed by a stream, into [fd] again. */
        private fun reopen(fd: FileDescriptor) {
            val (path, mode) = files[fd] ?: throw ErrnoException("lseek", OsConstants.EBADF)
            val fresh = RandomAccessFile(path, mode).fd
            val n = fdField.getInt(fresh)
            setFd.invoke(fresh, -1) // so that its cleaner leaves the descriptor open
            setFd.invoke(fd, n)
            closedField.setBoolean(fd, false)
        }

        @JvmStatic @Implementation fun dup(fd: FileDescriptor): FileDescriptor {
            val (path, mode) = fileOf(fd)
            val copy = RandomAccessFile(path, mode)
            copy.seek(lseek(fd, 0, OsConstants.SEEK_CUR))
            return copy.fd
        }

        @JvmStatic @Implementation fun lseek(fd: FileDescriptor, offset: Long, whence: Int): Long {
            if (fd.valid()) fileOf(fd) else reopen(fd)
            val channel = FileInputStream(fd).channel
            val position = offset + when (whence) {
                OsConstants.SEEK_CUR -> channel.position()
                OsConstants.SEEK_END -> channel.size()
                else -> 0L
            }
            channel.position(position)
            return position
        }

        @JvmStatic @Implementation fun close(fd: FileDescriptor) {
            if (fd.valid()) FileInputStream(fd).close()
        }

        @JvmStatic @Implementation fun sysconf(name: Int): Long = ReflectionHelpers.callStaticMethod(
            org.robolectric.shadows.ShadowOs::class.java, "sysconf", ClassParameter.from(Int::class.javaPrimitiveType, name))
    }
}
