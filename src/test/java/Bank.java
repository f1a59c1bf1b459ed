/*
 * Test helper: writes sprite banks in the layout loadData reads and reads back drawn pixels.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.microedition.lcdui.Image;

final class Bank {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final int flags;

    // the 2-byte header and the flags
    Bank(int flags) {
        this.flags = flags;
        u16(0, flags & 0xffff, flags >>> 16);
    }

    Bank u8(int... values) {
        for(int value : values)
            out.write(value);
        return this;
    }

    Bank u16(int... values) {
        for(int value : values)
            u8(value, value >> 8);
        return this;
    }

    // width and height of each image, after srcX and srcY with flag 2
    Bank images(int... values) {
        u16(values.length / ((flags & 2) != 0 ? 4 : 2));
        return u8(values);
    }

    // image, x, y and flags of each frame entry
    Bank entries(int... values) {
        u16(values.length / 4);
        for(int i = 0; i < values.length; i += 4)
        {
            u8(values[i]);
            if((flags & 0x400) != 0)
                u16(values[i + 1], values[i + 2]);
            else
                u8(values[i + 1], values[i + 2]);
            u8(values[i + 3]);
        }
        return this;
    }

    // entry count of each frame group
    Bank groups(int... counts) {
        return u16(counts.length).u8(counts);
    }

    // frame group, frame, x, y and flags of each element
    Bank elements(int... values) {
        return u16(values.length / 5).u8(values);
    }

    Bank sequences(int... lengths) {
        return u16(lengths.length).u8(lengths);
    }

    // colors of every palette, four bytes each with tag 0x8888, else two
    Bank palettes(int tag, int colors, int... values) {
        u16(tag).u8(values.length / colors, colors);
        for(int value : values)
            if(tag == 0x8888)
                u16(value, value >>> 16);
            else
                u16(value);
        return this;
    }

    // the mode, then each image's size-prefixed block
    Bank pixels(int mode, int[]... blocks) {
        u16(mode);
        for(int[] block : blocks)
            u16(block.length).u8(block);
        return this;
    }

    byte[] bytes() {
        return out.toByteArray();
    }

    SpriteFont load() {
        SpriteFont font = new SpriteFont();
        font.loadData(bytes(), 0);
        return font;
    }

    // an 8-bit indexed PNG of palette 0, then each palette's PLTE and tRNS data (3 and 1 bytes a
    // color) with their CRCs, as buildPaletteImages patches them in after IHDR
    Bank png(int width, int height, byte[] indices, byte[]... palettes) throws IOException {
        int colors = palettes[0].length / 4;
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(rows);
        for(int y = 0; y < height; y++)
        {
            deflater.write(0);
            deflater.write(indices, y * width, width);
        }
        deflater.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] { (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        png.write(chunk("IHDR", new byte[] { 0, 0, 0, (byte)width, 0, 0, 0, (byte)height, 8, 3, 0, 0, 0 }));
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        for(byte[] palette : palettes)
        {
            byte[] plte = chunk("PLTE", Arrays.copyOf(palette, colors * 3));
            byte[] trns = chunk("tRNS", Arrays.copyOfRange(palette, colors * 3, colors * 4));
            if(palette == palettes[0])
            {
                png.write(plte);
                png.write(trns);
            }
            records.write(plte, 8, plte.length - 8);
            records.write(trns, 8, trns.length - 8);
        }
        png.write(chunk("IDAT", rows.toByteArray()));
        png.write(chunk("IEND", new byte[0]));
        u16(png.size());
        png.writeTo(out);
        u8(palettes.length, colors);
        records.writeTo(out);
        return this;
    }

    // a PNG chunk: length, type, data and the CRC of type and data
    private static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream chunk = new DataOutputStream(bytes);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        chunk.writeInt(data.length);
        chunk.writeBytes(type);
        chunk.write(data);
        chunk.writeInt((int)crc.getValue());
        return bytes.toByteArray();
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
