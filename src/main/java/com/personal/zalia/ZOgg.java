/*
 * Adapts a native Vorbis encoder from library z2eogg to ZAudio.Encoder. open returns a nonzero
 * handle for the output path, write feeds raw sample bytes, and close finishes the file. load
 * returns null when the library fails to load.
 */
package com.personal.zalia;

import java.io.File;
import java.io.InputStream;

class ZOgg implements ZAudio.Encoder
{
    static final float QUALITY = 0.4f;

    // null when the native encoder library can't be loaded
    static ZOgg load()
    {
        try
        {
            System.loadLibrary("z2eogg");
            return new ZOgg();
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    @Override
    public boolean encode(InputStream pcm, long pcmBytes, int channels, int sampleRate, File out)
    {
        long state = 0;
        boolean ok = true;
        try
        {
            state = open(out.getPath(), channels, sampleRate, QUALITY);
            if (state == 0)
                return false;
            byte[] buf = new byte[16 * 1024];
            while (ok && pcmBytes > 0)
            {
                int want = (int) Math.min(buf.length, pcmBytes);
                int got = 0;
                // Fills the chunk fully because reads may return fewer bytes; end of stream leaves
                // got short.
                while (got < want)
                {
                    int n = pcm.read(buf, got, want - got);
                    if (n <= 0)
                        break;
                    got += n;
                }
                // A short chunk or a failed native write ends the loop with ok false.
                ok = got == want && write(state, buf, got);
                pcmBytes -= got;
            }
        }
        catch (Throwable err)
        {
            if (state != 0)
                close(state);
            return false;
        }
        // close runs first, so the handle is released even when ok is false.
        return close(state) && ok;
    }


    static native long open(String path, int channels, int sampleRate, float quality);

    static native boolean write(long state, byte[] samples, int bytes);

    static native boolean close(long state);
}
