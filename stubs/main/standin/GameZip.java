/*
 * Stand-in for the player's Windows zip of ZALiA 1.7.12 and for the release patch that goes with
 * it, neither of which can be had here. The build runs it: it writes a small game zip laid out like
 * the real one (data.win, audiogroup1.dat, audiogroup2.dat, other/, rm_tile_data/, and the .exe,
 * .dll and options.ini that the installer drops) and the patch for that zip in the form that
 * ZBuild.readPatch reads, the same bytes every time. The app ships that patch as z2e/patch.bin.
 *
 * Arguments: the game zip to write, the patch to write.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameZip
{
	static final String VERSION = "Z2E Plus 1.0 for ZALiA 1.7.12";
	static final String TOP = "ZALiA_1.7.12/";
	// the patch turns the first title into the second: same length, other bytes
	static final String TITLE = "ZALiA 1.7.12 for Windows", PATCHED = "ZALiA 1.7.12 for Android";

	public static void main(String[] args) throws Exception
	{
		byte[] picture = png(32, 32, new int[] {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00});
		byte[] dataWin = dataWin(TITLE, picture, wav(22050, 64, 300));
		byte[] music1 = music(wav(22050, 33075, 440), wav(22050, 8, 440), ogg());
		byte[] music2 = music(wav(11025, 200, 220));

		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(args[0]));
		put(zip, "data.win", dataWin);
		put(zip, "audiogroup1.dat", music1);
		put(zip, "audiogroup2.dat", music2);
		put(zip, "other/credits.txt", "Stand-in game files.\n".getBytes(StandardCharsets.US_ASCII));
		put(zip, "rm_tile_data/rm_001.dat", new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
		put(zip, "ZALiA.exe", "MZ stand-in program".getBytes(StandardCharsets.US_ASCII));
		put(zip, "runner.dll", "MZ stand-in library".getBytes(StandardCharsets.US_ASCII));
		put(zip, "options.ini", "[Windows]\n".getBytes(StandardCharsets.US_ASCII));
		zip.close();

		// the game code before TXTR, as the patch leaves it
		int txtr = indexOf(dataWin, "TXTR");
		byte[] code = Arrays.copyOfRange(dataWin, 8, txtr);
		byte[] patched = code.clone();
		int title = indexOf(code, TITLE);
		System.arraycopy(PATCHED.getBytes(StandardCharsets.US_ASCII), 0, patched, title, PATCHED.length());

		DataOutputStream patch = new DataOutputStream(new FileOutputStream(args[1]));
		patch.writeInt(0x5A324531);
		patch.writeUTF(VERSION);
		patch.write(md5(dataWin));
		patch.write(md5(music1));
		patch.write(md5(patched));
		byte[] diff = diff(code, patched);
		patch.writeInt(diff.length);
		patch.write(diff);
		// one 64x32 page: a 16x16 part of the picture, and a 12x12 patch art with its 2-pixel border
		short[][] parts = {{4, 4, 16, 16, 0, 8, 8}, {36, 4, 12, 12, -1, 0, 0}};
		patch.writeInt(1);
		patch.writeInt(64);
		patch.writeInt(32);
		patch.writeInt(0);
		patch.writeInt(parts.length);
		for (short[] part : parts)
			for (short value : part)
				patch.writeShort(value);
		byte[] art = png(16, 16, new int[] {0xFF00FF, 0xFFFFFF, 0x00FFFF, 0xFF8000});
		patch.writeInt(1);
		patch.writeInt(art.length);
		patch.write(art);
		patch.close();
	}

	static void put(ZipOutputStream zip, String name, byte[] data) throws IOException
	{
		ZipEntry entry = new ZipEntry(TOP + name);
		entry.setTime(1700000000000L);
		zip.putNextEntry(entry);
		zip.write(data);
		zip.closeEntry();
	}

	static ByteBuffer le(int size)
	{
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	static int chunk(ByteBuffer b, String tag)
	{
		b.put(tag.getBytes(StandardCharsets.US_ASCII)).putInt(0);
		return b.position();
	}

	static void end(ByteBuffer b, int body)
	{
		b.putInt(body - 4, b.position() - body);
	}

	// FORM with GEN8, CODE, SOND, TXTR and AUDO; all offsets are absolute
	static byte[] dataWin(String title, byte[] picture, byte[] track)
	{
		ByteBuffer b = le(1 << 20);
		b.put("FORM".getBytes(StandardCharsets.US_ASCII)).putInt(0);
		int gen = chunk(b, "GEN8");
		b.put(title.getBytes(StandardCharsets.US_ASCII));
		end(b, gen);
		int code = chunk(b, "CODE");
		for (int i = 0; i < 256; i++)
			b.put((byte) (i * 7));
		end(b, code);
		// group and track of each sound: three of music group 1, one of group 0
		int[][] sounds = {{1, 0}, {1, 1}, {1, 2}, {0, 0}};
		int sond = chunk(b, "SOND");
		b.putInt(sounds.length);
		int table = b.position();
		for (int i = 0; i < sounds.length; i++)
			b.putInt(0);
		for (int i = 0; i < sounds.length; i++)
		{
			b.putInt(table + i * 4, b.position());
			// name, flags (low bits 1), type, file, effects, volume, pitch, group, track
			b.putInt(0).putInt(0x65).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
			b.putInt(sounds[i][0]).putInt(sounds[i][1]);
		}
		end(b, sond);
		int txtr = chunk(b, "TXTR");
		b.putInt(1);
		int entry = b.position() + 4;
		b.putInt(entry);
		b.putInt(0).putInt(entry + 8);
		b.put(picture);
		end(b, txtr);
		int audo = chunk(b, "AUDO");
		b.putInt(1);
		b.putInt(b.position() + 4);
		b.putInt(track.length).put(track);
		end(b, audo);
		b.putInt(4, b.position() - 8);
		return Arrays.copyOf(b.array(), b.position());
	}

	// FORM/AUDO with a table of track offsets; each track is its length and its bytes, 4-byte aligned
	static byte[] music(byte[]... tracks)
	{
		ByteBuffer b = le(1 << 20);
		b.put("FORM".getBytes(StandardCharsets.US_ASCII)).putInt(0);
		int audo = chunk(b, "AUDO");
		b.putInt(tracks.length);
		int table = b.position();
		b.position(table + tracks.length * 4);
		for (int i = 0; i < tracks.length; i++)
		{
			while (b.position() % 4 != 0)
				b.put((byte) 0);
			b.putInt(table + i * 4, b.position());
			b.putInt(tracks[i].length).put(tracks[i]);
		}
		end(b, audo);
		b.putInt(4, b.position() - 8);
		return Arrays.copyOf(b.array(), b.position());
	}

	// a mono 16-bit PCM wav of a tone
	static byte[] wav(int rate, int samples, double hertz)
	{
		ByteBuffer b = le(44 + samples * 2);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2);
		b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
		b.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2);
		b.putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
		for (int i = 0; i < samples; i++)
			b.putShort((short) (8000 * Math.sin(2 * Math.PI * hertz * i / rate)));
		return b.array();
	}

	// a track that is already Ogg: only its first bytes matter, it is copied as it is
	static byte[] ogg()
	{
		byte[] track = new byte[200];
		System.arraycopy("OggS".getBytes(StandardCharsets.US_ASCII), 0, track, 0, 4);
		for (int i = 4; i < track.length; i++)
			track[i] = (byte) i;
		return track;
	}

	// an 8-bit RGBA PNG in four coloured quarters, half transparent in the last one; stored without
	// compression, so that its bytes are the same on every machine
	static byte[] png(int w, int h, int[] quarters) throws IOException
	{
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++)
		{
			raw.write(0);
			for (int x = 0; x < w; x++)
			{
				int i = (y < h / 2 ? 0 : 2) + (x < w / 2 ? 0 : 1);
				int rgb = quarters[i];
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
				raw.write(i < 3 ? 255 : 128);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		pngChunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 6).array());
		pngChunk(out, "IDAT", deflate(raw.toByteArray(), Deflater.NO_COMPRESSION));
		pngChunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
	{
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.write(ByteBuffer.allocate(8).putInt(data.length).put(type.getBytes(StandardCharsets.US_ASCII)).array());
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	static byte[] deflate(byte[] data, int level)
	{
		Deflater deflater = new Deflater(level);
		deflater.setInput(data);
		deflater.finish();
		byte[] z = new byte[data.length + 1024];
		int n = deflater.deflate(z);
		deflater.end();
		return Arrays.copyOf(z, n);
	}

	// a ZDF1 diff: one step that adds to the bytes both share and copies what the new one has more
	static byte[] diff(byte[] old, byte[] now)
	{
		int same = Math.min(old.length, now.length);
		byte[] adds = new byte[same];
		for (int i = 0; i < same; i++)
			adds[i] = (byte) (now[i] - old[i]);
		byte[] control = le(24).putLong(same).putLong(now.length - same).putLong(0).array();
		byte[][] parts = {control, adds, Arrays.copyOfRange(now, same, now.length)};
		ByteBuffer b = le(64 + now.length * 2 + 1024);
		b.putInt(0x3146445A).putInt(now.length);
		for (byte[] part : parts)
		{
			byte[] z = deflate(part, Deflater.NO_COMPRESSION);
			b.putInt(part.length).putInt(z.length).put(z);
		}
		return Arrays.copyOf(b.array(), b.position());
	}

	static int indexOf(byte[] data, String text)
	{
		byte[] t = text.getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i + t.length <= data.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + t.length), t))
				return i;
		throw new IllegalStateException(text + " not found");
	}

	static byte[] md5(byte[] data) throws Exception
	{
		return MessageDigest.getInstance("MD5").digest(data);
	}
}
