/*
 * Rebuilds a music archive in one forward pass and then patches the game code to match. convert
 * copies tracks in ascending offset order into a new file with each track 4-byte aligned. Raw
 * audio tracks go through a temp wav and the pluggable Encoder, and are kept raw unless encode's
 * size and sample-count checks pass. The header sizes and offset table are then rewritten in
 * place, and the returned per-track flags feed markOgg. wavInfo and oggSamples parse only what
 * those checks need.
 */
package com.personal.zalia;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ZAudio
{
    /**
     * Encodes pcmBytes of 16-bit samples read from pcm into out; a false return makes encode keep
     * the raw wav.
     */
    interface Encoder
    {
        boolean encode(InputStream pcm, long pcmBytes, int channels, int sampleRate, File out);
    }

    /**
     * Fixed header bytes before the offset table: tag ints at 0 and 8, size ints at 4 and 12
     * patched after writing, and the track count at 16.
     */
    static final int HEAD = 20;

    // Rewrite the music file: tracks stored as raw audio ("RIFF") are re-encoded
    // to Ogg Vorbis when an encoder is available, all other tracks are copied
    // unchanged. Returns which tracks are Ogg Vorbis in the result.
    static boolean[] convert(InputStream src, File dst, File work,
                             Encoder encoder, ZBuild.Work progress) throws IOException
    {
        // Both temp files are reused for every track and removed in the outer finally.
        File wavTmp = new File(work, "track.wav.tmp");
        File oggTmp = new File(work, "track.ogg.tmp");
        byte[] junk = new byte[64 * 1024];
        DataInputStream in = new DataInputStream(src);
        // Counter gives the output position, so new offsets and padding need no seeking.
        Counter out = new Counter(new BufferedOutputStream(new FileOutputStream(dst), 65536));
        boolean[] isOgg;
        try
        {
            byte[] header = new byte[HEAD];
            in.readFully(header);
            ByteBuffer head = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int size = head.getInt(16);
            if (head.getInt(0) != 0x4D524F46 || head.getInt(8) != 0x4F445541
                    || size < 0 || size > 100000)
                throw new IOException("unexpected music file layout");
            // Each entry is the unsigned absolute offset of a track's 4-byte length field.
            byte[] oldTable = new byte[size * 4];
            in.readFully(oldTable);
            ByteBuffer oldEntries = ByteBuffer.wrap(oldTable).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer newEntries = ByteBuffer.allocate(oldTable.length).order(ByteOrder.LITTLE_ENDIAN);
            // Header and old table go out as placeholders to reserve space; both are overwritten
            // once the final sizes and offsets are known.
            out.write(header);
            out.write(oldTable);
            // Example: 3 tracks give a 12-byte table, so payloads start at 32 and out.count also
            // begins at 32.
            long at = HEAD + oldTable.length; // where the payloads start, and where we are
            isOgg = new boolean[size];
            for (int a = 0; a < size; a++)
            {
                int pos = a * 4;
                long start = oldEntries.getInt(pos) & 0xFFFFFFFFL;
                // The source is read forward only once, so a track placed before the current
                // position cannot be reached.
                if (start < at)
                    throw new IOException("unexpected music file order");
                skip(in, start - at, junk);
                byte[] four = new byte[4];
                in.readFully(four);
                long length = ByteBuffer.wrap(four).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
                // A track shorter than 4 bytes gives a short magic that matches neither tag, so it
                // is copied unchanged.
                byte[] magicBytes = new byte[(int) Math.min(4, length)];
                in.readFully(magicBytes);
                String magic = new String(magicBytes, "US-ASCII");
                long remaining = length - magicBytes.length;
                // Example: if the previous track ended at count 1037, three zero bytes are written
                // and this track's offset becomes 1040.
                while (out.count % 4 != 0)
                    out.write(0); // each track starts 4-byte aligned
                newEntries.putInt(pos, (int) out.count);
                // The assignment records the flag while testing it; Ogg tracks are copied byte for
                // byte.
                if (isOgg[a] = magic.equals("OggS"))
                {
                    out.writeInt32((int) length);
                    out.write(magicBytes);
                    copy(in, out, length - magicBytes.length, junk);
                }
                else if (magic.equals("RIFF") && encoder != null)
                {
                    // The whole track, magic included, goes to the temp file, so it is a complete
                    // wav for wavInfo and the encoder.
                    OutputStream wav = new BufferedOutputStream(new FileOutputStream(wavTmp), 65536);
                    try
                    {
                        wav.write(magicBytes);
                        copy(in, wav, remaining, junk);
                    }
                    finally
                    {
                        wav.close();
                    }
                    // If encode rejects the result, the raw wav is written and the flag stays
                    // false; the length field is the chosen file's size.
                    File use = (isOgg[a] = encode(wavTmp, oggTmp, encoder, progress)) ? oggTmp : wavTmp;
                    out.writeInt32((int) use.length());
                    FileInputStream enc = new FileInputStream(use);
                    try
                    {
                        copy(enc, out, use.length(), junk);
                    }
                    finally
                    {
                        enc.close();
                    }
                }
                else
                {
                    out.writeInt32((int) length);
                    out.write(magicBytes);
                    copy(in, out, remaining, junk);
                }
                // Source position just past this track's length field and payload, used for the
                // next gap.
                at = start + 4 + length;
                progress.add(length);
            }
            // Bytes after the last track are read and discarded, not copied.
            while (in.read(junk) > 0)
                ; // drain the rest of the input
            while (out.count % 4 != 0)
                out.write(0);
            long whole = out.count;
            // Closed before reopening so buffered bytes reach the file first.
            out.close();
            RandomAccessFile sealed = new RandomAccessFile(dst, "rw");
            try
            {
                // The size fields count from offsets 8 and 16: a 5000-byte file stores 4992 and
                // 4984.
                head.putInt(4, (int) (whole - 8));
                head.putInt(12, (int) (whole - 16));
                sealed.write(header);
                // Writing from position 0 replaces the placeholder header and table.
                sealed.write(newEntries.array());
            }
            finally
            {
                sealed.close();
            }
        }
        finally
        {
            // On failure a partial dst is left behind while both temp files are removed.
            try { out.close(); } catch (IOException ignored) { }
            wavTmp.delete();
            oggTmp.delete();
        }
        return isOgg;
    }

    // In the game code's "SOND" chunk, change the low flag bits from 1 to 2 for
    // every sound of group 1 whose track is now Ogg Vorbis.
    static void markOgg(byte[] data, boolean[] isOgg) throws IOException
    {
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Edits data in place, walking 8-byte tag and size chunk headers from offset 8; if no SOND
        // chunk is found, the walk runs off the end and throws.
        int pos = 8;
        for (;;)
        {
            if (pos + 8 > data.length)
                throw new IOException("unexpected game code layout");
            if (buf.getInt(pos) == 0x444E4F53) // "SOND"
                break;
            pos += 8 + buf.getInt(pos + 4);
        }
        // SOND holds a count and then that many absolute offsets, each pointing to a sound record.
        int total = buf.getInt(pos + 8);
        for (int i = 0; i < total; i++)
        {
            int sound = buf.getInt(pos + 12 + i * 4);
            int flagsAt = sound + 4;
            int flags = buf.getInt(flagsAt);
            int group = buf.getInt(sound + 28);
            int track = buf.getInt(sound + 32);
            // Flags sit at +4, the group at +28 and the track index at +32; out-of-range indexes
            // are ignored. Example: flags 0x15 have low bits 01 and become 0x16.
            if (group == 1 && track >= 0 && track < isOgg.length && isOgg[track]
                    && (flags & 0x3) == 1)
                buf.putInt(flagsAt, (flags & ~0x3) | 2);
        }
    }


    // Encode a wav file to Ogg Vorbis; true only if the result is smaller than
    // the wav and holds every sample.
    static boolean encode(File wav, File out, Encoder encoder, ZBuild.Work progress)
    {
        try
        {
            out.delete(); // a failed earlier attempt may have left a file
            // wavInfo uses its own random-access handle, closed before the sample stream opens.
            RandomAccessFile stream = new RandomAccessFile(wav, "r");
            int channels, rate;
            long pcm, pcmBytes;
            try
            {
                long[] info = wavInfo(stream);
                if (info == null)
                    return false;
                channels = (int) info[0];
                rate = (int) info[1];
                pcm = info[2];
                pcmBytes = info[3];
            }
            finally
            {
                stream.close();
            }
            boolean complete = false;
            // Each three-argument read, including the header skip and ZOgg's reads, adds 8 per
            // byte to progress.
            InputStream in = new FilterInputStream(new FileInputStream(wav))
            {
                @Override
                public int read(byte[] bytes, int offset, int length) throws IOException
                {
                    int n = super.read(bytes, offset, length);
                    if (n > 0)
                        progress.add(n * 8L);
                    return n;
                }
            };
            try
            {
                skip(in, pcm, new byte[4096]);
                complete = encoder.encode(in, pcmBytes, channels, rate, out);
            }
            finally
            {
                in.close();
            }
            if (!complete)
                return false;
            // sanity: it must be smaller, and really contain all of the samples
            return out.length() < wav.length()
                    && oggSamples(out) == pcmBytes / (channels * 2);
        }
        catch (IOException e)
        {
            // Any I/O failure, including a malformed wav, simply keeps the raw track.
            return false;
        }
    }

    /**
     * Walks chunks from offset 12 and returns channels, rate, data offset and usable bytes, or
     * null unless the file is 16-bit PCM mono or stereo; a data chunk that comes before fmt leaves
     * channels at 0 and gives null.
     */
    static long[] wavInfo(RandomAccessFile stream) throws IOException
    {
        long length = stream.length();
        byte[] bytes = new byte[24];
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        long pos = 12;
        int channels = 0, rate = 0;
        while (pos + 8 <= length)
        {
            stream.seek(pos);
            stream.readFully(bytes, 0, 8);
            int type = buf.getInt(0);
            long size = buf.getInt(4) & 0xFFFFFFFFL;
            if (type == 0x20746D66) // "fmt "
            {
                if (size < 16)
                    return null;
                // These 16 bytes land at bytes[8..24), putting format at 8, channels at 10, rate
                // at 12 and bits per sample at 22.
                stream.readFully(bytes, 8, 16);
                channels = buf.getShort(10);
                rate = buf.getInt(12);
                if (buf.getShort(8) != 1 || buf.getShort(22) != 16 // pcm, 16 bit
                        || channels < 1 || channels > 2)
                    return null;
            }
            else if (type == 0x61746164) // "data"
            {
                long data = pos + 8;
                // Data past the end of the file is clipped, then cut to whole frames: stereo with
                // 1003 bytes keeps 1000.
                long pcmBytes = Math.min(size, length - data);
                pcmBytes -= pcmBytes % (Math.max(1, channels) * 2);
                if (channels == 0 || pcmBytes == 0)
                    return null;
                return new long[] { channels, rate, data, pcmBytes };
            }
            // Chunks are padded to even length, so an odd size skips one extra byte.
            pos += 8 + size + (size & 1);
        }
        return null;
    }

    static long oggSamples(File file) throws IOException
    {
        RandomAccessFile stream = new RandomAccessFile(file, "r");
        try
        {
            int n = (int) Math.min(stream.length(), 128 * 1024);
            byte[] bytes = new byte[n];
            stream.seek(stream.length() - n);
            stream.readFully(bytes);
            // find the last page header; its granule position is the sample count
            for (int i = n - 27; i >= 0; i--)
                if (bytes[i] == 'O' && bytes[i + 1] == 'g' && bytes[i + 2] == 'g'
                        && bytes[i + 3] == 'S' && bytes[i + 4] == 0)
                {
                    // Scanning back from n-27, the smallest page header, takes the nearest "OggS"
                    // with version 0; header flag value 4 marks end of stream, and the granule is
                    // the 64-bit value at +6.
                    if ((bytes[i + 5] & 4) == 0)
                        return -1; // not the end-of-stream page
                    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getLong(i + 6);
                }
            // -1 never equals a positive sample count, so encode rejects the file.
            return -1;
        }
        finally
        {
            stream.close();
        }
    }

    /**
     * Copies exactly length bytes through junk and throws EOFException if in ends early; a length
     * of zero does nothing.
     */
    static void copy(InputStream in, OutputStream out, long length, byte[] junk) throws IOException
    {
        while (length > 0)
        {
            int n = in.read(junk, 0, (int) Math.min(junk.length, length));
            if (n <= 0)
                throw new EOFException("the music file ends too early");
            out.write(junk, 0, n);
            length -= n;
        }
    }

    /**
     * Discards exactly length bytes by reading them, with the same early-end check as copy.
     */
    static void skip(InputStream in, long length, byte[] junk) throws IOException
    {
        while (length > 0)
        {
            int n = in.read(junk, 0, (int) Math.min(junk.length, length));
            if (n <= 0)
                throw new EOFException("the music file ends too early");
            length -= n;
        }
    }

    /**
     * Pass-through stream that counts bytes; the inherited write(byte[]) routes through the
     * three-argument write, so those bytes are counted too.
     */
    static class Counter extends OutputStream
    {
        final OutputStream out;
        long count;

        Counter(OutputStream out)
        {
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException
        {
            out.write(b);
            count++;
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException
        {
            out.write(bytes, offset, length);
            count += length;
        }

        /**
         * Little-endian: 0x01020304 is written as 04 03 02 01, and write(int) keeps only the low 8
         * bits of each shifted value.
         */
        void writeInt32(int value) throws IOException
        {
            write(value);
            write(value >> 8);
            write(value >> 16);
            write(value >>> 24);
        }

        @Override
        public void flush() throws IOException
        {
            out.flush();
        }

        @Override
        public void close() throws IOException
        {
            out.close();
        }
    }
}
