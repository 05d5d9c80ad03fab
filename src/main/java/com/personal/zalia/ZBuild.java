/*
 * Turns a Windows game zip plus a patch file into an Android game zip, and can later rebuild that
 * zip from a saved copy of the original game code and a newer patch. build streams the source zip
 * and uses relative() to pick entries. The game code goes through patchData, which applies a
 * binary diff to the code, redraws the picture pages and copies the audio section. The music entry
 * goes through addMusic, and every other kept entry is copied under assets/. update does the same
 * work from an already built zip read with ZipFile. Both write to a .tmp file, add game.droid last
 * through addGame, and rename over the output only on success; Work turns progress into
 * thousandths for Log.
 */
package com.personal.zalia;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Builds the Android game zip from the ZALiA Windows zip and a patch file.
 *
 * Building reads the Windows zip as a stream. The updater reads an already
 * built zip as a file and rebuilds it with a new patch.
 */
public class ZBuild {

    /**
     * Pixels of surrounding source copied around every part; patchData draws these borders in a
     * first pass (g = 2) and the exact parts in a second pass (g = 0).
     */
    static final int BORDER = 2;

    /**
     * Names relative() looks for; entries ending in "/" match any path below that folder, the
     * others must be the whole last part of the path.
     */
    static final String[] TOP = {"data.win", "audiogroup1.dat",
            "audiogroup2.dat", "other/", "ow_tile_data/", "rm_tile_data/"};

    /** Per picture page: width, height, unknown word, and how its parts are placed. */
    static class Patch {
        String version;                  // version this patch was made for
        /**
         * zdiff is the diff applyDiff turns into the code before TXTR; md5Data checks the whole
         * input game code, md5Audio1 the music entry as read, and md5Prefix the patched code.
         */
        byte[] zdiff, md5Data, md5Audio1, md5Prefix;
        /**
         * Indexed by page number t, like items.
         */
        int[] pageW, pageH, pageUnknown;
        short[][] items;                 // seven numbers per part: x, y, width, height, texture (negative: patch art, index next), offsetX, offsetY
        /**
         * PNG files, decoded by patchData and drawn for parts whose texture is negative.
         */
        byte[][] art;
    }

    /** Reads a patch file. */
    static Patch readPatch(byte[] p) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(p));
        // The first four bytes must match this fixed tag, so another kind of file is rejected
        // before any field is read.
        if (in.readInt() != 0x5A324531) throw new IOException("bad patch file");
        Patch r = new Patch();
        // readUTF takes a two-byte length and then modified UTF-8.
        r.version = in.readUTF();
        r.md5Data = new byte[16];
        in.readFully(r.md5Data);
        r.md5Audio1 = new byte[16];
        in.readFully(r.md5Audio1);
        r.md5Prefix = new byte[16];
        in.readFully(r.md5Prefix);
        // The diff is length-prefixed; a truncated file makes readFully throw EOFException.
        r.zdiff = new byte[in.readInt()];
        in.readFully(r.zdiff);
        int pages = in.readInt();
        r.pageW = new int[pages];
        r.pageH = new int[pages];
        r.pageUnknown = new int[pages];
        r.items = new short[pages][];
        for (int t = 0; t < pages; t++) {
            r.pageW[t] = in.readInt();
            r.pageH[t] = in.readInt();
            r.pageUnknown[t] = in.readInt();
            int n = in.readInt();
            // Seven shorts per part, so a page with 3 parts reads 21 shorts.
            r.items[t] = new short[n * 7];
            // DataInputStream reads big-endian, unlike the little-endian game data.
            for (int i = 0; i < r.items[t].length; i++) r.items[t][i] = in.readShort();
        }
        r.art = new byte[in.readInt()][];
        for (int i = 0; i < r.art.length; i++) {
            r.art[i] = new byte[in.readInt()];
            in.readFully(r.art[i]);
        }
        return r;
    }

    /** Reads the version a patch file was made for, so its name can be shown to the player. */
    public static String patchVersion(byte[] p) throws IOException {
        // The whole patch is parsed, so a fault anywhere in it throws even though only the version
        // is returned.
        return readPatch(p).version;
    }

    // Builds the game zip; dataWin, if given, gets a copy of the original game code.
    public static void build(InputStream zip, byte[] patchBytes, File output,
                             File dataWin, ZAudio.Encoder enc, Log log)
            throws Exception {
        // The patch is parsed before any file is created, so a bad patch leaves nothing behind.
        Patch patch = readPatch(patchBytes);

        File dest = new File(output.getPath() + ".tmp");
        File audio = new File(output.getPath() + ".music.tmp");
        Work work = new Work(log, enc != null);
        // shown starts at -1, so adding 0 reports 0 at once.
        work.add(0);
        ZipOutputStream out = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(dest), 65536));
        boolean done = false;
        try {
            out.setLevel(Deflater.BEST_SPEED);
            // Entries arrive in whatever order the zip holds them, so the game code and the music
            // flags are collected and game.droid is written only after the loop.
            ZipInputStream in = new ZipInputStream(zip);
            byte[] buf = new byte[65536];
            byte[] game = null;
            boolean[] isOgg = null;
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String name = relative(e.getName());
                if (name == null) continue;
                if (name.equals("data.win")) {
                    log.log("Reading the game code...");
                    // The whole entry is held in memory because patchData reads chunks by absolute
                    // offset.
                    byte[] data = readAll(in, buf);
                    if (!Arrays.equals(md5(data), patch.md5Data))
                        throw new UserError("This is not ZALiA 1.7.12 for Windows. "
                                + "Please download that version from game-maker.example/download");
                    game = patchData(data, patch, log, work);
                    if (dataWin != null) { // keep the original game code for later updates
                        FileOutputStream fo = new FileOutputStream(dataWin);
                        try { fo.write(data); } finally { fo.close(); }
                    }
                } else if (name.equals("audiogroup1.dat")) {
                    log.log("Converting the music. This is the longest step...");
                    // The digest is taken over the bytes as the converter reads them, so the check
                    // only happens after the music is converted and packed; a mismatch then throws
                    // and the finally removes the temp files.
                    MessageDigest sha = MessageDigest.getInstance("MD5");
                    isOgg = addMusic(new DigestInputStream(in, sha), out, audio, enc, buf, work);
                    if (!Arrays.equals(sha.digest(), patch.md5Audio1))
                        throw new UserError("The music file in that zip does not match "
                                + "ZALiA 1.7.12.");
                } else {
                    log.log("Copying level data...");
                    // Other kept entries keep their path from the top folder, under assets/.
                    out.putNextEntry(new ZipEntry("assets/" + name));
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    out.closeEntry();
                    work.add(Work.FILE);
                }
            }
            // Both the game code and the music must have been seen; a zip missing either is
            // refused here.
            if (game == null || isOgg == null)
                throw new UserError("That file is not the ZALiA 1.7.12 Windows zip. "
                        + "Please choose the zip downloaded from game-maker.example/download");
            // The game goes last because markOgg needs the flags that music conversion returned.
            addGame(game, isOgg, out);
            // Closing writes the zip's central directory; it must happen before the rename.
            out.close();
            // The old output is deleted first because File.renameTo may fail onto an existing file
            // on some platforms.
            if (output.exists()) output.delete();
            if (!dest.renameTo(output)) throw new IOException("could not save the game data");
            // Set only after the rename, so the finally block deletes the temp zip on every
            // failure but not on success.
            done = true;
            work.done();
        } finally {
            audio.delete();
            if (!done) {
                // Errors from closing are ignored so the exception already in flight is the one
                // thrown.
                try { out.close(); } catch (Exception ignore) {}
                dest.delete();
            }
        }
    }

    /** Converts one file of music, packs it into the zip and takes it off the disk. */
    static boolean[] addMusic(InputStream in, ZipOutputStream out, File audio,
                              ZAudio.Encoder enc, byte[] buf, Work work) throws IOException {
        // Converts into the temp file, passing its folder, and returns the flags later handed to
        // markOgg.
        boolean[] isOgg = ZAudio.convert(in, audio, audio.getAbsoluteFile()
                .getParentFile(), enc, work);
        out.putNextEntry(new ZipEntry("assets/audiogroup1.dat"));
        FileInputStream fi = new FileInputStream(audio);
        // Copies exactly audio.length() bytes into the open entry.
        try { ZAudio.copy(fi, out, audio.length(), buf); }
        finally { fi.close(); }
        out.closeEntry();
        audio.delete(); // it is inside the zip now
        return isOgg;
    }

    /** Adds the patched game to a zip that already holds the rest of it. */
    static void addGame(byte[] game, boolean[] isOgg, ZipOutputStream out) throws IOException {
        // markOgg gets the game bytes before they are written, so any change it makes ends up in
        // the entry.
        ZAudio.markOgg(game, isOgg);
        out.putNextEntry(new ZipEntry("assets/game.droid"));
        out.write(game);
        out.closeEntry();
    }

    /**
     * Rebuilds an already built game zip with a new patch, using the saved
     * original game code instead of the Windows zip.
     */
    public static void update(File zip, File game, byte[] patchBytes, File output,
                              ZAudio.Encoder enc, Log log) throws Exception {
        Patch patch = readPatch(patchBytes);

        byte[] buf = new byte[65536];
        FileInputStream fi = new FileInputStream(game);
        // Reads the saved original game code, not the built game.droid, so the diff always starts
        // from the same bytes.
        byte[] data;
        try { data = readAll(fi, buf); } finally { fi.close(); }
        if (!Arrays.equals(md5(data), patch.md5Data))
            throw new UserError("The saved game files do not match. "
                    + "Please choose the ZALiA zip again.");

        // Encoding is counted only with an encoder and a zip over 250 MiB (262,144,000 bytes).
        Work work = new Work(log, enc != null && zip.length() > 250 * 1024 * 1024);
        work.add(0);
        // Patching happens before the output is opened, so a bad patch leaves no temp file.
        byte[] newGame = patchData(data, patch, log, work);

        File dest = new File(output.getPath() + ".tmp");
        File audio = new File(output.getPath() + ".music.tmp");
        ZipFile in = new ZipFile(zip);
        ZipOutputStream out;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dest), 65536));
        } catch (IOException x) {
            in.close();
            throw x;
        }
        boolean done = false;
        try {
            out.setLevel(Deflater.BEST_SPEED);
            log.log("Copying the music and level data...");
            Enumeration<? extends ZipEntry> es = in.entries();
            boolean[] isOgg = null;
            while (es.hasMoreElements()) {
                ZipEntry e = es.nextElement();
                // The old game.droid is skipped because a newly patched one is added at the end;
                // other names are already under assets/.
                if (e.isDirectory() || e.getName().equals("assets/game.droid")) continue;
                InputStream ein = in.getInputStream(e);
                if (e.getName().equals("assets/audiogroup1.dat")) {
                    // The music is converted again from the built zip's copy, so the flags come
                    // from this run.
                    isOgg = addMusic(ein, out, audio, enc, buf, work);
                    ein.close();
                } else {
                    out.putNextEntry(new ZipEntry(e.getName()));
                    int n;
                    while ((n = ein.read(buf)) > 0) out.write(buf, 0, n);
                    ein.close();
                    out.closeEntry();
                    work.add(Work.FILE);
                }
            }
            if (isOgg == null)
                throw new UserError("The saved game files are not complete. "
                        + "Please choose the ZALiA zip again.");
            addGame(newGame, isOgg, out);
            out.close();
            // The source zip is closed before the output is deleted, which lets main update a zip
            // onto its own path.
            in.close();
            if (output.exists()) output.delete();
            if (!dest.renameTo(output)) throw new IOException("could not save the game data");
            done = true;
            work.done();
        } finally {
            audio.delete();
            if (!done) {
                try { out.close(); } catch (Exception ignore) {}
                try { in.close(); } catch (Exception ignore) {}
                dest.delete();
            }
        }
    }

    /** The entry's path from the game's top folder, or null if it is not needed. */
    static String relative(String name) {
        // Backslash paths are made into slash paths so the same matching works on both.
        name = name.replace('\\', '/');
        String low = name.toLowerCase();
        // This extension check uses lower case, but the names in TOP are matched case-sensitively.
        if (low.endsWith(".exe") || low.endsWith(".dll") || low.endsWith("options.ini")) return null;
        // Start of the earliest match among all names in TOP; -1 when none fits.
        int at = -1;
        for (String t : TOP) {
            // A match must be at the start or right after a slash; indexOf finds only the first
            // such place.
            int i = name.startsWith(t) ? 0 : name.indexOf("/" + t);
            if (i >= 0) {
                // Skips the slash, so "Game/data.win" gives i = 5.
                if (!name.startsWith(t)) i++;
                // For "Game/data.win" (13 chars), 8 + 5 = 13, so at = 5 and "data.win" is
                // returned; "Game/data.win.bak" fails the length test, and "Game/other/a.png"
                // gives "other/a.png".
                if ((t.endsWith("/") || t.length() + i == name.length()) && (at < 0 || i < at)) at = i;
            }
        }
        return at < 0 ? null : name.substring(at);
    }

    static byte[] readAll(InputStream in, byte[] buf) throws IOException {
        // Starts with an 8 MiB buffer (8 << 20) to avoid regrowing for large entries.
        ByteArrayOutputStream bo = new ByteArrayOutputStream(8 << 20);
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    static byte[] md5(byte[] b) throws Exception {
        // A new MessageDigest each call, so calls share no state.
        return MessageDigest.getInstance("MD5").digest(b);
    }

    // ------------------------------------------------------------------
    // Patching the game
    // ------------------------------------------------------------------

    static byte[] patchData(byte[] data, Patch patch, Log log, Work work) throws Exception {
        // The game data is little-endian; all ints here are read at absolute offsets.
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int txtr = -1, audo = -1;
        // After the 8-byte FORM header each chunk is a 4-byte tag, a 4-byte length and its body; a
        // chunk at 8 with length 100 puts the next at 116.
        for (int pos = 8; pos < data.length; ) {
            String tag = new String(data, pos, 4, "US-ASCII");
            int len = buf.getInt(pos + 4);
            if (tag.equals("TXTR")) txtr = pos;
            if (tag.equals("AUDO")) audo = pos;
            pos += 8 + len;
        }
        // The code before TXTR is diffed and AUDO is copied after the new TXTR, so TXTR must exist
        // and AUDO must follow it.
        if (txtr < 0 || audo < txtr) throw new IOException("unexpected data.win layout");

        log.log("Patching the game code...");
        // The diff source is every byte between the FORM header and TXTR.
        byte[] code = applyDiff(data, 8, txtr - 8, patch.zdiff);
        if (!Arrays.equals(md5(code), patch.md5Prefix))
            throw new IOException("patching the game code failed");

        log.log("Rebuilding the graphics...");
        work.add(Work.CODE / 8);
        // Picture count, followed by a table of absolute offsets to each picture's entry.
        int pics = buf.getInt(txtr + 8);
        byte[][] pix = new byte[pics][];
        int[] picW = new int[pics], picH = new int[pics];
        for (int i = 0; i < pics; i++) {
            int start = buf.getInt(txtr + 12 + i * 4);
            int dataPos = buf.getInt(start + 4); // the rest of the entry is not needed
            int[] wh = new int[2];
            pix[i] = pngDecode(data, dataPos, wh);
            picW[i] = wh[0];
            picH[i] = wh[1];
            // Integer division spreads three-eighths of CODE evenly over the pictures.
            work.add(Work.CODE * 3 / 8 / pics);
        }
        int arts = patch.art.length;
        byte[][] artPix = new byte[arts][];
        int[] artW = new int[arts], artH = new int[arts];
        for (int i = 0; i < arts; i++) {
            int[] wh = new int[2];
            artPix[i] = pngDecode(patch.art[i], 0, wh);
            artW[i] = wh[0];
            artH[i] = wh[1];
        }

        int pages = patch.pageW.length;
        byte[][] pagePng = new byte[pages][];
        for (int t = 0; t < pages; t++) {
            int w = patch.pageW[t], h = patch.pageH[t];
            // A new int array is all zero, so the canvas starts fully transparent.
            byte[] canvas = new byte[w * h * 4];
            short[] items = patch.items[t];
            // first every part with a border of its surrounding pixels, then the parts themselves on top
            for (int g = BORDER; g >= 0; g -= BORDER)
                for (int i = 0; i < items.length; i += 7) {
                    // In the border pass a 10x6 part at (20,30) copies a 14x10 block to (18,28),
                    // taken from two pixels up and left of its source offset.
                    int x = items[i], y = items[i + 1], bw = items[i + 2], bh = items[i + 3];
                    int tex = items[i + 4];
                    if (tex >= 0) {
                        blit(pix[tex], picW[tex], picH[tex], items[i + 5] - g, items[i + 6] - g,
                                canvas, w, h, x - g, y - g, bw + g * 2, bh + g * 2);
                    } else {
                        int ai = items[i + 5];
                        // Art is read from BORDER - g, so in the border pass it starts at 0 and in
                        // the part pass at 2; art pictures therefore carry their own 2-pixel
                        // border.
                        int di = BORDER - g;
                        blit(artPix[ai], artW[ai], artH[ai], di, di, canvas, w, h,
                                x - g, y - g, bw + g * 2, bh + g * 2);
                    }
                }
            pagePng[t] = pngEncode(canvas, w, h);
            work.add(Work.CODE / 2 / pages);
        }

        int tracks = buf.getInt(audo + 8);

        ByteArrayOutputStream bo = new ByteArrayOutputStream(code.length + (2 << 20));
        Out out = new Out(bo);
        out.raw("FORM");
        // Length placeholders like this one are filled in once the final positions are known.
        out.i32(0);
        // Everything before TXTR is the patched code as it came from applyDiff.
        out.bytes(code, 0, code.length);
        int txtrOut = out.pos;
        out.raw("TXTR");
        out.i32(0);
        out.i32(pages);
        int pagesTable = out.pos;
        // Table of absolute page header offsets, filled in afterwards.
        for (int t = 0; t < pages; t++) out.i32(0);
        int[] pageHdr = new int[pages], pageData = new int[pages];
        for (int t = 0; t < pages; t++) {
            pageHdr[t] = out.pos;
            // Each page header keeps the patch's unknown word, then a placeholder for the page's
            // PNG offset.
            out.i32(patch.pageUnknown[t]);
            out.i32(0);
        }
        for (int t = 0; t < pages; t++) {
            out.pad(128); // each page's PNG starts on a 128-byte boundary
            pageData[t] = out.pos;
            out.bytes(pagePng[t], 0, pagePng[t].length);
        }
        // TXTR ends on a 16-byte boundary, and AUDO starts right there.
        out.pad(16);
        int txtrEnd = out.pos;
        int audoOut = out.pos;
        out.raw("AUDO");
        out.i32(0);
        out.i32(tracks);
        int trackTable = out.pos;
        for (int i = 0; i < tracks; i++) out.i32(0);
        int[] trackStart = new int[tracks];
        for (int i = 0; i < tracks; i++) {
            // Each track starts on a 4-byte boundary; its length word and bytes are copied from
            // the original data.
            out.pad(4);
            trackStart[i] = out.pos;
            int start = buf.getInt(audo + 12 + i * 4);
            int len = buf.getInt(start);
            out.i32(len);
            out.bytes(data, start + 4, len);
        }

        byte[] newData = bo.toByteArray();
        ByteBuffer nb = ByteBuffer.wrap(newData).order(ByteOrder.LITTLE_ENDIAN);
        // All offsets written here are absolute from the file start, as the original tables were
        // read; FORM's length excludes its own 8 header bytes.
        nb.putInt(4, newData.length - 8);
        // TXTR's length runs from after its header to the end of its padding.
        nb.putInt(txtrOut + 4, txtrEnd - txtrOut - 8);
        for (int i = 0; i < pages; i++) {
            nb.putInt(pagesTable + i * 4, pageHdr[i]);
            nb.putInt(pageHdr[i] + 4, pageData[i]);
        }
        // AUDO runs to the end of the file.
        nb.putInt(audoOut + 4, newData.length - audoOut - 8);
        for (int i = 0; i < tracks; i++) nb.putInt(trackTable + i * 4, trackStart[i]);
        return newData;
    }

    /** Copies one picture's pixels onto a page's canvas, skipping anywhere outside either. */
    static void blit(byte[] pix, int pw, int ph, int ox, int oy,
                     byte[] canvas, int W, int H, int dx, int dy, int width, int height) {
        // Picture positions outside the source become transparent, while canvas positions outside
        // the page are skipped; ox = -2 makes the first two columns transparent.
        for (int r = 0; r < height; r++) {
            int sy = oy + r, cy = dy + r;
            if (cy < 0 || cy >= H) continue;
            for (int c = 0; c < width; c++) {
                int sx = ox + c, cx = dx + c;
                if (cx < 0 || cx >= W) continue;
                // Four bytes per pixel; s may point outside pix but is used only after the bounds
                // test.
                int s = (sy * pw + sx) * 4, d = (cy * W + cx) * 4;
                if (sx < 0 || sx >= pw || sy < 0 || sy >= ph) { // outside the picture: transparent
                    canvas[d + 3] = canvas[d + 2] = canvas[d + 1] = canvas[d] = 0;
                    continue;
                }
                canvas[d] = pix[s];
                canvas[d + 1] = pix[s + 1];
                canvas[d + 2] = pix[s + 2];
                canvas[d + 3] = pix[s + 3];
            }
        }
    }

    /** Puts back a block of the program given a small change to the block it came from. */
    static byte[] applyDiff(byte[] data, int srcStart, int srcLen, byte[] patch) throws Exception {
        // The diff holds a tag, the output length, then three deflated streams: control triples,
        // bytes to add, and bytes to copy.
        ByteBuffer p = ByteBuffer.wrap(patch).order(ByteOrder.LITTLE_ENDIAN);
        if (p.getInt() != 0x3146445A) throw new IOException("bad diff");
        int outLen = p.getInt();
        byte[][] part = new byte[3][];
        for (int i = 0; i < 3; i++) {
            int rawLen = p.getInt(), zLen = p.getInt();
            Inflater inf = new Inflater();
            inf.setInput(patch, p.position(), zLen);
            part[i] = new byte[rawLen];
            int done = 0;
            while (done < rawLen) {
                int n = inf.inflate(part[i], done, rawLen - done);
                // inflate returns 0 when the stream ends early or needs a dictionary, so a short
                // stream is rejected instead of looping.
                if (n <= 0) { throw new IOException("bad diff data"); }
                done += n;
            }
            // Frees the inflater's native memory.
            inf.end();
            p.position(p.position() + zLen);
        }
        ByteBuffer c = ByteBuffer.wrap(part[0]).order(ByteOrder.LITTLE_ENDIAN);
        byte[] adds = part[1], extra = part[2];
        byte[] out = new byte[outLen];
        int o = 0, oldPos = 0, a = 0, e = 0;
        while (c.hasRemaining()) {
            // Each triple says: add diff bytes to the old block, copy copy bytes from extra, then
            // move the old position by diff + seek (seek may be negative).
            int diff = (int) c.getLong(), copy = (int) c.getLong(), seek = (int) c.getLong();
            if (o + diff + copy > outLen || oldPos + diff > srcLen)
                throw new IOException("diff does not fit");
            // Bytes add modulo 256; diff = 3, copy = 2, seek = -1 writes 3 sums and 2 extra bytes,
            // then o grows by 5 and oldPos by 2.
            for (int i = 0; i < diff; i++) out[o + i] = (byte) (adds[a + i] + data[srcStart + oldPos + i]);
            a += diff;
            System.arraycopy(extra, e, out, o + diff, copy);
            e += copy;
            o += diff + copy;
            oldPos += diff + seek;
        }
        // The control triples must fill the output exactly.
        if (o != outLen) throw new IOException("diff did not fill the output");
        return out;
    }

    // ------------------------------------------------------------------
    // Pictures, in just enough of PNG for this job
    // ------------------------------------------------------------------

    static byte[] pngDecode(byte[] png, int pos, int[] wh) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(png);
        // Skips the 8-byte PNG signature.
        pos += 8;
        int w = 0, h = 0;
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        while (true) {
            // Each chunk is a length, a type, the data and a CRC, which is 12 bytes beyond the
            // data.
            int len = b.getInt(pos);
            String kind = new String(png, pos + 4, 4, "US-ASCII");
            if (kind.equals("IHDR")) {
                w = b.getInt(pos + 8);
                h = b.getInt(pos + 12);
                // Only 8-bit RGBA without interlace is accepted: bit depth, colour type and
                // interlace sit at data offsets 8, 9 and 12.
                if (png[pos + 16] != 8 || png[pos + 17] != 6 || png[pos + 20] != 0)
                    throw new IOException("unexpected PNG type");
            } else if (kind.equals("IDAT")) {
                // IDAT chunks are joined, because their data forms one deflate stream.
                idat.write(png, pos + 8, len);
            } else if (kind.equals("IEND")) {
                break;
            }
            pos += 12 + len;
        }
        int stride = w * 4;
        // Each row has one filter byte before its pixels; a width of 2 gives 8 bytes of pixels and
        // 9 in all.
        byte[] inflated = new byte[(1 + stride) * h];
        Inflater inf = new Inflater();
        inf.setInput(idat.toByteArray());
        int done = 0;
        while (done < inflated.length) {
            int n = inf.inflate(inflated, done, inflated.length - done);
            if (n <= 0) throw new IOException("bad PNG data");
            done += n;
        }
        inf.end();
        byte[] px = new byte[stride * h];
        int src = 0, dst = 0;
        for (int y = 0; y < h; y++) {
            int filter = inflated[src++];
            for (int i = 0; i < stride; i++) {
                // a is the same channel one pixel left, u the one above, c the one above-left;
                // outside the image they count as 0.
                int a = i >= 4 ? px[dst + i - 4] & 255 : 0;
                int u = y > 0 ? px[dst - stride + i] & 255 : 0;
                int c = i >= 4 && y > 0 ? px[dst - stride + i - 4] & 255 : 0;
                int v = inflated[src + i] & 255;
                // Filter 0 and any unknown filter value leave the byte as stored.
                switch (filter) {
                    case 1: v += a; break;
                    case 2: v += u; break;
                    case 3: v += (a + u) >> 1; break;
                    case 4: {
                        // Paeth picks whichever neighbour is closest to a + u - c, preferring a,
                        // then u.
                        int p = a + u - c, pa = Math.abs(p - a), pb = Math.abs(p - u), pc = Math.abs(p - c);
                        v += pa <= pb && pa <= pc ? a : (pb <= pc ? u : c);
                        break;
                    }
                }
                // The cast keeps the sum modulo 256.
                px[dst + i] = (byte) v;
            }
            src += stride;
            dst += stride;
        }
        wh[0] = w;
        wh[1] = h;
        return px;
    }

    static byte[] pngEncode(byte[] px, int w, int h) throws IOException {
        int stride = w * 4;
        Deflater def = new Deflater(6);
        ByteArrayOutputStream raw = new ByteArrayOutputStream(1 << 20);
        byte[] buf = new byte[65536];
        for (int y = 0; y < h; y++) {
            // Every row gets filter 0 followed by its raw pixels, so no prediction is needed.
            def.setInput(new byte[1], 0, 1); // "no filter"
            drain(def, raw, buf);
            def.setInput(px, y * stride, stride);
            drain(def, raw, buf);
        }
        // finish and the last drain flush the deflate stream's end.
        def.finish();
        drain(def, raw, buf);
        def.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream(raw.size() + 64);
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteBuffer ihdr = ByteBuffer.allocate(13);
        // The 13 IHDR bytes give width, height, bit depth 8, colour type 6, and 0 for compression,
        // filter and interlace, which is what pngDecode accepts.
        ihdr.putInt(w).putInt(h).put((byte) 8).put((byte) 6).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", ihdr.array());
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void drain(Deflater def, OutputStream out, byte[] buf) throws IOException {
        while (true) {
            // The loop continues while the buffer fills, so more than 64 KiB of output is handled;
            // it stops once the deflater is finished, or gives nothing and needs input.
            int n = def.deflate(buf);
            if (n > 0) out.write(buf, 0, n);
            if (def.finished() || (n == 0 && def.needsInput())) break;
        }
    }

    static void chunk(OutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        // The CRC covers the type and data, not the length.
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // ByteBuffer is big-endian by default, as PNG needs.
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** How far along a build is, reported in thousandths. */
    static class Work {
        static final long WAV = 1024L * 1024L * 168L;
        static final int ENCODE = 8;
        static final long MUSIC = 1024L * 1024L * 304L;
        static final long CODE = 1024L * 1024L * 500;
        static final long FILES = 1024L * 1024L * 60;
        static final long FILE = 89877; // progress for each copied file
        final Log log;
        final long total;
        long done;
        int shown = -1;
        Work(Log log, boolean enc) {
            this.log = log;
            // With an encoder the total is 168 * 8 + 304 + 500 + 60 = 2208 MiB; without one it is
            // 864 MiB.
            total = (enc ? WAV * ENCODE : 0L) + MUSIC + CODE + FILES;
        }
        void add(long n) {
            done += n;
            // After adding CODE / 8 with no encoder, 62.5 MiB of 864 gives 72; the 990 cap leaves
            // 1000 to done().
            int permil = (int) Math.min(990, done * 1000 / total);
            // Only larger values are reported, so progress never moves back.
            if (permil > shown) {
                shown = permil;
                log.progress(permil);
            }
        }
        void done() { log.progress(1000); }
    }

    /** Tells the user what is happening, and how far along a build is. */
    public interface Log {
        void log(String text);
        void progress(int permil);
    }

    /** A problem the person should be told about, kept apart from bugs. */
    public static class UserError extends Exception {
        public UserError(String msg) { super(msg); }
    }

    static class Out {
        final ByteArrayOutputStream o;
        /**
         * Bytes written so far, so it is the absolute offset of the next write.
         */
        int pos;
        Out(ByteArrayOutputStream o) { this.o = o; }
        void raw(String s) { for (int i = 0; i < s.length(); i++) o.write(s.charAt(i)); pos += s.length(); }
        /**
         * write(int) keeps the low 8 bits, so this writes little-endian.
         */
        void i32(int v) { o.write(v); o.write(v >> 8); o.write(v >> 16); o.write(v >>> 24); pos += 4; }
        void bytes(byte[] b, int off, int len) { o.write(b, off, len); pos += len; }
        /**
         * Writes zeros up to the next multiple; pos 130 with pad(128) ends at 256.
         */
        void pad(int to) { while (pos % to != 0) { o.write(0); pos++; } }
    }

    /** Arguments: Windows zip, patch file, output zip; a fourth argument updates the output zip instead. */
    public static void main(String[] args) throws Exception {
        byte[] patch = Files.readAllBytes(new File(args[1]).toPath());
        Log log = new Log() {
            public void log(String s) { System.out.println(s); }
            // Progress is ignored on the command line.
            public void progress(int permil) { }
        };
        // The saved original game code sits beside the output zip.
        File dataWin = new File(args[2] + ".official.win");
        if (args.length > 3) {
            // Reads and writes the same zip; the temp file and the ZipFile closing early let that
            // work.
            update(new File(args[2]), dataWin, patch, new File(args[2]), null, log);
            return;
        }
        // No encoder is given, so encoding is not counted in the progress.
        build(new FileInputStream(args[0]), patch, new File(args[2]), dataWin, null, log);
    }
}
