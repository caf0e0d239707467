package au.lorronia;

import au.quatetia.EMException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tratamiento de recepción de información en un archivo descargarle desde la URL que se recibe
 * por parámetro.
 *
 * Las implementaciones concretas de esta clase pueden variar en el uso del {@link
 * #ParseDidEnd(ByteArrayOutputStream, EMException)} para almacenar el archivo en una ubicación
 * definida pero lo implementado por defecto permite que la actividad se encargue de hacerlo.
 */
public class EMFileDownloader extends EMDataRequest<ByteArrayOutputStream, ByteArrayOutputStream> {

    public EMFileDownloader(String url) {
        super(url);
    }

    public EMFileDownloader(String url, boolean implicitBackground) {
        super(url, implicitBackground);
        // Only this constructor adds the Content-Type header; the one-argument constructor sends
        // none.
        __requestHeaders.put("Content-Type", "application/json;  charset=utf-8");
    }

    @Override
    public EMFileDownloader _SetCallback(EMIRequestResultHandler<ByteArrayOutputStream> delegate) {
        __delegate = delegate;
        return this;
    }

    @Override
    protected ByteArrayOutputStream ReadRequestStream(InputStream reader, int contentLength) throws IOException {
        long total = 0;
        byte data[] = new byte[4096];
        int count;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {
            // Cancellation is checked after each chunk; the stream is closed and null is returned.
            while ((count = reader.read(data)) != -1) {
                if (isCancelled()) {
                    reader.close();
                    return null;
                }
                total += count;

                // publishing the progress....
                if (contentLength > 0)
                    publishProgress((int) (total * 100 / contentLength));
                // Only count bytes are written, so a short final read adds no padding.
                buffer.write(data, 0, count);
            }
            // Closing a ByteArrayOutputStream has no effect; its bytes can still be read
            // afterwards.
            buffer.close();
        } catch (IOException e) {
            // Rethrown, so the request saves it as a read error and a failed download is not
            // taken for a cancelled one.
            e.printStackTrace();
            throw e;
        }

        return buffer;
    }

    @Override
    protected ByteArrayOutputStream ParseDidEnd(ByteArrayOutputStream reader, EMException error) {
        // Delega en la actividad la conversión del ByteArrayOutputStream en un File.
        return reader;
    }
}
