// Stand-in for the PBX core: the speech services behind the AI functions (OpenAI, local Whisper); its speech is a tone code of the text, which its recogniser reads back.
package de.starface.bo.callhandling.actions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Each byte of the UTF-8 text is spoken as two tones of 40 ms, one per half byte, at 600 Hz plus
 * 150 Hz times its value (600 to 2850 Hz). That is within the telephone band, so the speech
 * survives a conversion to 8 kHz. Recognition finds the strongest of the 16 tones in the middle of
 * each 40 ms.
 */
final class ToneSpeech {

    private static final float RATE = 16000f;

    private static final double SYMBOL_SECONDS = 0.04;

    private static final double BASE_HZ = 600;

    private static final double STEP_HZ = 150;

    private ToneSpeech() {
    }

    /**
     * @return a new temporary WAV file (named with the extension) with the spoken text; null for a
     *         blank text, which has nothing to speak
     */
    static File speak(String text, String extension) throws IOException {
        if (text == null || text.isBlank()) {
            return null;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int symbol = (int) (RATE * SYMBOL_SECONDS);
        ByteBuffer pcm = ByteBuffer.allocate(bytes.length * 2 * symbol * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (byte b : bytes) {
            for (int value : new int[] {(b >> 4) & 0xf, b & 0xf}) {
                double hz = BASE_HZ + STEP_HZ * value;
                for (int i = 0; i < symbol; i++) {
                    pcm.putShort((short) (12000 * Math.sin(2 * Math.PI * hz * i / RATE)));
                }
            }
        }
        File file = File.createTempFile("speech-", "." + extension);
        AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
        try (AudioInputStream audio = new AudioInputStream(new ByteArrayInputStream(pcm.array()), format, pcm.capacity() / 2)) {
            AudioSystem.write(audio, AudioFileFormat.Type.WAVE, file);
        }
        return file;
    }

    /**
     * @return the text spoken in the sound file (first channel, any sample rate)
     */
    static String recognise(File file) throws IOException {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
            AudioFormat source = in.getFormat();
            AudioFormat format = new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true, false);
            ByteBuffer data = ByteBuffer.wrap(AudioSystem.getAudioInputStream(format, in).readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            int frame = 2 * format.getChannels();
            int symbol = Math.round(format.getSampleRate() * (float) SYMBOL_SECONDS);
            int symbols = data.capacity() / frame / symbol;
            byte[] bytes = new byte[symbols / 2];
            for (int s = 0; s < bytes.length * 2; s++) {
                int best = 0;
                double bestPower = -1;
                for (int value = 0; value < 16; value++) {
                    double coefficient = 2 * Math.cos(2 * Math.PI * (BASE_HZ + STEP_HZ * value) / format.getSampleRate());
                    double s1 = 0;
                    double s2 = 0;
                    for (int i = s * symbol + symbol / 4; i < s * symbol + 3 * symbol / 4; i++) {
                        double next = data.getShort(i * frame) + coefficient * s1 - s2;
                        s2 = s1;
                        s1 = next;
                    }
                    double power = s1 * s1 + s2 * s2 - coefficient * s1 * s2;
                    if (power > bestPower) {
                        bestPower = power;
                        best = value;
                    }
                }
                bytes[s / 2] |= (byte) (s % 2 == 0 ? best << 4 : best);
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (UnsupportedAudioFileException e) {
            throw new IOException("Not a sound file: " + file, e);
        }
    }
}
