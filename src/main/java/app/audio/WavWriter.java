/*
 * Produces WAV files by placing a 44-byte little-endian RIFF header in front of raw 16-bit PCM
 * bytes. convertRawToWav reads the whole raw file into memory, writes a fixed 16 kHz mono header
 * with the DataOutputStream helpers, then writes the samples. addWavHeader instead fills a
 * WavHeader for 44.1 kHz stereo, serializes it with toBytes, and streams the source after it in
 * 100 KiB blocks. Both paths go through the Companion, reached via the shared static companion
 * instance.
 */
package app.audio;

import android.os.Environment;
import android.text.format.Time;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.jetbrains.annotations.NotNull;

public final class WavWriter {

    /**
     * Mutable model of the canonical 44-byte header; toBytes emits the fields in declaration
     * order, matching the offset comments. Numeric fields start at zero, so a caller must set
     * every size and format field before serializing. Any replacement ID array must hold exactly
     * four ASCII chars to keep the 44-byte layout.
     */
    public static final class WavHeader
    {
        // 00
        @NotNull
        public final char[] riffId = new char[]{'R','I','F','F'}; // "RIFF"
        // 04
        public int chunkSize;
        // 08
        @NotNull
        public char[] waveId = new char[]{'W','A','V','E'}; // "WAVE"
        // 12
        @NotNull
        public char[] fmtId = new char[]{'f','m','t',' '}; // "fmt "
        // 16
        public int subchunk1Size;
        // 20
        public short audioFormat;
        // 22
        public short numChannels;
        // 24
        public int sampleRate;
        // 28
        public int byteRate;
        // 32
        public short blockAlign;
        // 34
        public short bitsPerSample;
        // 36
        @NotNull
        public char[] dataId = new char[]{'d','a','t','a'}; // "data"
        // 40
        public int subchunk2Size;

        public final short getBitsPerSample() {
            return bitsPerSample;
        }

        public final void setBitsPerSample(short bitsPerSample) {
            this.bitsPerSample = bitsPerSample;
        }

        public final short getBlockAlign() {
            return blockAlign;
        }

        public final void setBlockAlign(short blockAlign) {
            this.blockAlign = blockAlign;
        }

        public final int getByteRate() {
            return byteRate;
        }

        public final void setByteRate(int byteRate) {
            this.byteRate = byteRate;
        }

        public final short getNumChannels() {
            return numChannels;
        }

        public final void setNumChannels(short numChannels) {
            this.numChannels = numChannels;
        }

        public final short getAudioFormat() {
            return audioFormat;
        }

        public final void setAudioFormat(short audioFormat) {
            this.audioFormat = audioFormat;
        }

        public final int getSampleRate() {
            return sampleRate;
        }

        public final void setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        @NotNull
        public final char[] getFmtId() {
            return fmtId;
        }

        @NotNull
        public final char[] getWaveId() {
            return waveId;
        }

        @NotNull
        public final char[] getRiffId() {
            return riffId;
        }

        @NotNull
        public final char[] getDataId() {
            return dataId;
        }

        public final void setDataId(@NotNull char[] dataId) {
            this.dataId = dataId;
        }

        public final int getSubchunk1Size() {
            return subchunk1Size;
        }

        public final void setSubchunk1Size(int subchunk1Size) {
            this.subchunk1Size = subchunk1Size;
        }

        public final int getChunkSize() {
            return chunkSize;
        }

        public final void setChunkSize(int chunkSize) {
            this.chunkSize = chunkSize;
        }

        public final int getSubchunk2Size() {
            return subchunk2Size;
        }

        public final void setSubchunk2Size(int subchunk2Size) {
            this.subchunk2Size = subchunk2Size;
        }

        public final void setWaveId(@NotNull char[] waveId) {
            this.waveId = waveId;
        }

        public final void setFmtId(@NotNull char[] fmtId) {
            this.fmtId = fmtId;
        }

        /**
         * Emits only the low byte of each char, so each four-letter ASCII ID becomes four bytes.
         */
        private final void writeChars(ByteArrayOutputStream stream, char[] chars)
        {
            for (char ch: chars)
                stream.write((int)ch);
        }

        /**
         * Splits value into little-endian bytes. The left shift moves the wanted byte to the top,
         * the arithmetic right shift by 24 brings it to the bottom, and the byte cast keeps it.
         * For 0x12345678 the stream gets 78 56 34 12.
         */
        private final void writeInt32(ByteArrayOutputStream stream, int value) throws IOException {
            byte[]  bys = new byte[4];
            bys[3] = (byte) (value >> 24);
            bys[2] = (byte) (value << 8 >> 24);
            bys[1] = (byte) (value << 16 >> 24);
            bys[0] = (byte) (value << 24 >> 24);
            stream.write(bys);
        }

        /**
         * Same shifting as writeInt32 but for the low two bytes only; higher bits are dropped, so
         * 16 is written as 10 00.
         */
        private final void writeInt16(ByteArrayOutputStream stream, int value) throws IOException {
            byte[]  bys = new byte[2];
            bys[1] = (byte) (value << 16 >> 24);
            bys[0] = (byte) (value << 24 >> 24);
            stream.write(bys);
        }

        /**
         * Serializes the header; the field widths 4+4+4+4+4+2+2+4+4+2+2+4+4 add up to 44 bytes.
         */
        @NotNull
        public final byte[] toBytes() throws IOException {

            // 44 byte
            ByteArrayOutputStream bs = new ByteArrayOutputStream();

            this.writeChars(bs, this.riffId);
            this.writeInt32(bs, this.chunkSize);
            this.writeChars(bs, this.waveId);
            this.writeChars(bs, this.fmtId);
            this.writeInt32(bs, this.subchunk1Size);
            this.writeInt16(bs, (int) this.audioFormat);
            this.writeInt16(bs, (int) this.numChannels);
            this.writeInt32(bs, this.sampleRate);
            this.writeInt32(bs, this.byteRate);
            this.writeInt16(bs, (int) this.blockAlign);
            this.writeInt16(bs, (int) this.bitsPerSample);
            this.writeChars(bs, this.dataId);
            this.writeInt32(bs, this.subchunk2Size);

            // Flushing and closing a ByteArrayOutputStream have no effect; the array is complete
            // once the last field is written.
            bs.flush();
            byte[] r = bs.toByteArray();
            bs.close();
            return r;
        }
    }

    public static final class Companion {

        private final File createTimestampedFile(String suffix){
            Time time = new Time();
            time.setToNow();
            return new File(Environment.getExternalStorageDirectory(), time.format("%Y%m%d%H%M%S")+suffix);
        }

        /**
         * DataOutputStream.write(int) keeps only the low 8 bits, so each shift emits one byte,
         * least significant first; 16000 (0x3E80) is written as 80 3E 00 00.
         */
        private void writeIntLE(DataOutputStream stream, int x) throws IOException {
            stream.write(x >> 0);
            stream.write(x >> 8);
            stream.write(x >> 16);
            stream.write(x >> 24);
        }

        /**
         * Two-byte little-endian form of s: the short is widened to int before shifting, and only
         * the low byte of each result is written.
         */
        private void writeShortLE(DataOutputStream stream, short s) throws IOException {
            stream.write(s >> 0);
            stream.write(s >> 8);
        }

        /**
         * Writes one byte per char (its low 8 bits), which is exact for ASCII tags such as RIFF.
         */
        private void writeAscii(DataOutputStream stream, String s) throws IOException {
            int len = s.length();
            for(int i = 0; i < len; i++){
                stream.write(s.charAt(i));
            }
        }

        /**
         * Loads rawFile whole, so its length must fit in an int and in memory; any existing
         * waveFile is overwritten.
         */
        public final void convertRawToWav(@NotNull File rawFile, @NotNull File waveFile) throws IOException {
            //reads the whole raw file
            int rawLength = (int)rawFile.length();
            byte[] rawData = new byte[rawLength];

            DataInputStream input = null;

            try
            {
                input = new DataInputStream(new FileInputStream(rawFile));
                input.read( rawData );
            }
            finally {
                if (input != null )
                    input.close();
            }
            DataOutputStream output = null;
            try {
                output = new DataOutputStream(new FileOutputStream(waveFile));
                // WAVE header
                writeAscii(output, "RIFF");
                // The RIFF chunk size counts everything after this field, which is the 36
                // remaining header bytes plus the data; 32000 raw bytes give 32036.
                writeIntLE(output, 36+rawLength);

                writeAscii(output, "WAVE");
                writeAscii(output, "fmt ");
                // The fmt section describes PCM: a 16-byte fmt body, format 1 (PCM), 1 channel,
                // 16000 Hz, byte rate 16000 × 1 channel × 2 bytes = 32000, block align of 2 bytes
                // per frame, and 16 bits per sample.
                writeIntLE( output, 16);
                writeShortLE(output, (short)(1));
                writeShortLE(output, (short)(1));
                writeIntLE(output, 16000);
                writeIntLE(output, 32000);
                writeShortLE(output, (short)(2));
                writeShortLE( output,(short)(16));
                writeAscii(output, "data");
                writeIntLE(output, rawLength);
                // Decodes the bytes as little-endian 16-bit samples, which are re-encoded
                // little-endian below, so with this order the sample bytes are copied unchanged.
                // Choosing a different order here swaps the two bytes of every sample.
                ShortBuffer shorts = ByteBuffer.wrap(rawData).order(ByteOrder.LITTLE_ENDIAN) // if the file is big endian, should be BIG_ENDIAN
                        .asShortBuffer();
                // Integer division gives the sample count, so 32000 bytes become 16000 samples.
                short[] buffer = new short[rawLength/2];
                shorts.get(buffer);
                ByteBuffer bb = ByteBuffer.allocate(buffer.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                for (short s : buffer) {
                    bb.putShort(s);
                }
                output.write(bb.array());
           }
            finally {
                if (output != null)
                    output.close();
            }
        }


        /**
         * Reads src twice: first to count its bytes for the header sizes, then to copy them after
         * the header. The file must not change between the two passes. Any exception is rethrown
         * unchecked, so callers learn that target was not fully written.
         */
        public final void addWavHeader(@NotNull String src, @NotNull String target)
        {
            File input = new File(src);
            try {
                FileInputStream in = new FileInputStream(input);
                int totalSize = 0;
                byte[] bytes = new byte[100*1024];
                int size = in.read(bytes);
                while ((size) != -1) {
                    totalSize += size;
                    size = in.read(bytes);
                }
                in.close();
                WavHeader header = new WavHeader();
                // 36 is the number of header bytes after the chunk-size field, so chunkSize equals
                // the final file length minus 8.
                header.setChunkSize( + totalSize + 36);
                header.setSubchunk1Size(16);
                header.setBitsPerSample((short)16);
                header.setNumChannels((short)2);
                header.setAudioFormat((short)1);
                header.setSampleRate(44100);

                // Derived values for 2 channels at 16 bits: blockAlign = 2 × 16 / 8 = 4 bytes per
                // frame, and byteRate = 4 × 44100 = 176400.
                header.setBlockAlign((short) ((short) (header.getNumChannels() * header.getBitsPerSample()) / 8));
                header.setByteRate(header.getBlockAlign() * header.getSampleRate());

                header.setSubchunk2Size(totalSize);

                byte[] h = header.toBytes();
                // Checked only when Java assertions are enabled; otherwise a header of the wrong
                // length is not detected here.
                assert h.length == 44 : "Assertion failed";
                File out = new File(target);
                // Any earlier contents of target are discarded when the FileOutputStream opens it.
                if (!out.exists())
                    out.createNewFile();
                FileOutputStream path = new FileOutputStream(out);
                FileInputStream temp = new FileInputStream(input);
                // The first block is read before the header is written, but the header still comes
                // first in target because nothing is written before it. The buffer from the
                // counting pass is reused.
                int size2 = temp.read(bytes);
                path.write(h, 0, h.length);
                while ((size2) != -1)
                {
                    path.write(bytes, 0, size2);
                    size2 = temp.read(bytes);
                }
                path.close();
                temp.close();
            }
            catch (Exception e )
            {
                throw new RuntimeException(e);
            }
        }
    }
    /**
     * Single shared entry point to the Companion methods; Companion declares no fields, so callers
     * share no state through it.
     */
    public static final WavWriter.Companion companion = new WavWriter.Companion();
}
