package com.zensanex.dailyprogress.host;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host patch for Robolectric (a stand-in of the device's APK verifier, registered in
 * robolectric.properties):
 * android.util.apk.MemoryMappedFileDataSource builds a libcore-only java.nio.DirectByteBuffer, which
 * the JVM refuses (IllegalAccessError). This shadow feeds the same bytes through a positional read.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
  @RealObject private Object realObject;

  @Implementation
  protected void feedIntoDataDigester(
      @ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
      throws Exception {
    FileDescriptor fd = (FileDescriptor) field("mFd");
    long start = (Long) field("mFilePosition") + offset;
    ByteBuffer buffer = ByteBuffer.allocate(size);
    // Not closed on purpose: closing would close the verifier's descriptor.
    FileChannel channel = new FileInputStream(fd).getChannel();
    while (buffer.hasRemaining()) {
      int n = channel.read(buffer, start + buffer.position());
      if (n < 0) throw new IOException("unexpected end of APK");
    }
    buffer.flip();
    Class<?> type = Class.forName("android.util.apk.DataDigester", false, realObject.getClass().getClassLoader());
    Method consume = type.getDeclaredMethod("consume", ByteBuffer.class);
    consume.setAccessible(true);
    try {
      consume.invoke(digester, buffer);
    } catch (java.lang.reflect.InvocationTargetException e) {
      throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
    }
  }

  private Object field(String name) throws ReflectiveOperationException {
    Field f = realObject.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(realObject);
  }
}
