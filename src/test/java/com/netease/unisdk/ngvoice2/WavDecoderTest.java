/*
 * Round-trip test of WavDecoder. WavRecorder writes 4000 PCM bytes at 16000 Hz to a file, and a
 * trailing LIST chunk is appended. The file is then decoded asynchronously into a Collector, and
 * the test checks the bytes, the block sizes and the header fields. The same decoder then gets an
 * empty non-WAV file and must report an error.
 */
package com.netease.unisdk.ngvoice2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WavDecoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Gathers all PCM bytes and the length of each block. The latch is released by done or by
     * error, whichever comes first, so one await covers both outcomes.
     */
    private static class Collector implements WavDecoder.DecodeCallback {
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        final List<Integer> blocks = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Set on the decoder's thread. CountDownLatch's await guarantees that the test sees the
         * value written before countDown.
         */
        String error;

        @Override
        public void onPcmData(byte[] data, int length) {
            pcm.write(data, 0, length);
            blocks.add(length);
        }

        @Override
        public void onDecodeDone() {
            done.countDown();
        }

        @Override
        public void onError(String errorMessage) {
            error = errorMessage;
            done.countDown();
        }
    }

    @Test
    public void decodesTheWavWrittenByWavRecorderInBlocks() throws Exception {
        String path = new File(folder.getRoot(), "voice.wav").getPath();
        byte[] pcm = new byte[4000];
        for (int i = 0; i < pcm.length; i++) {
            // A varying byte pattern, so a lost, reordered or doubled block would change the
            // result.
            pcm[i] = (byte) (i * 7);
        }
        WavRecorder recorder = new WavRecorder(16000, path);
        recorder.start();
        recorder.onReceiveData(pcm);
        recorder.finish();
        try (FileOutputStream out = new FileOutputStream(path, true)) {
            // A LIST chunk with a declared size of 9 ("\t") and 9 bytes of content. Since the
            // decoded bytes must equal only the 4000 PCM bytes, this chunk must not reach the
            // callback as audio.
            out.write("LIST\t\0\0\0INFOisft\0".getBytes(StandardCharsets.US_ASCII));
        }

        WavDecoder decoder = new WavDecoder();
        Collector collector = new Collector();
        decoder.decodeAsync(path, collector);
        assertTrue(collector.done.await(5, TimeUnit.SECONDS));
        assertArrayEquals(pcm, collector.pcm.toByteArray());
        // 4000 bytes arrive as one block of 3072 and a remainder of 928.
        assertEquals(List.of(3072, 928), collector.blocks);
        assertEquals(16000, decoder.getSampleRate());
        assertEquals(1, decoder.getChannels());
        assertEquals(16, decoder.getBitsPerSample());

        Collector bad = new Collector();
        // newFile creates an empty file, so there is no header to read.
        decoder.decodeAsync(folder.newFile("not.wav").getPath(), bad);
        assertTrue(bad.done.await(5, TimeUnit.SECONDS));
        assertTrue(bad.error.startsWith("Decode error"));
    }
}
