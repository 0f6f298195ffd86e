/*
 * Stand-in for two ParcelFileDescriptor calls on the app's path that Robolectric leaves out or
 * fakes: fromFd duplicates a descriptor, which /proc/self/fd gives for the files used here, and
 * createPipe makes a real pipe (a FIFO), whose reader waits for the writer, where Robolectric's
 * own pipe is a plain file that a reader may find still empty. robolectric.properties registers it.
 */
package com.jaltetra.app.standin;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class StandInParcelFileDescriptorShadow extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
        return ParcelFileDescriptor.open(new File("/proc/self/fd/" + fd), ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        File directory = RuntimeEnvironment.getTempDirectory().createIfNotExists("StandInPipes").toFile();
        File fifo = new File(directory, UUID.randomUUID().toString());
        try {
            if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) {
                throw new IOException("unable to create a pipe");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while creating a pipe", e);
        }
        // The writing end opens first, so opening the reading end does not wait for a writer.
        ParcelFileDescriptor writer = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        ParcelFileDescriptor reader = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        fifo.delete();
        return new ParcelFileDescriptor[] {reader, writer};
    }
}
