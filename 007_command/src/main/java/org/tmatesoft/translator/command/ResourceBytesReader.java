/*
 * Copies a stream fully into a byte array and stores it in the shared slot only while the slot is
 * empty, so the first archive read wins and later calls are ignored. A copy failure is logged and
 * leaves the slot null, so a later archive can still fill it.
 */
package org.tmatesoft.translator.command;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

class ResourceBytesReader implements StreamConsumer {

    final Object[] result;

    final FatJarLoader owner;

     ResourceBytesReader(FatJarLoader owner, Object[] result) {
        this.owner = owner;
        this.result = result;
    }

    public void readBytes(InputStream input) {
        if (this.result[0] == null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                FileUtil.copyStream(input, baos);
                this.result[0] = baos.toByteArray();
            } catch (GitKitException2 e) {
                org.tmatesoft.translator.log.Log.getInstance().logException(e);
            }
        }
    }

    @Override
    public void accept(Object object) {
        readBytes((InputStream) object);
    }
}
