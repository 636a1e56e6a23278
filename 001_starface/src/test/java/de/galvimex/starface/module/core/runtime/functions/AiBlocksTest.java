/*
 * Chains five speech blocks in one function. Text is synthesised by one service, transcribed by
 * the other, synthesised again and transcribed back, then passed to the chat block. Each step
 * reads the previous step's output variable by reference. The test then checks that the first
 * audio file is named after the given file name with .wav added and is 8 kHz mono, and that the
 * text comes back unchanged after every round trip, the chat answer included.
 */
package de.galvimex.starface.module.core.runtime.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.module.core.model.VariableType;

import java.io.File;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

/**
 * The AI blocks (OpenAI and local Whisper) on the speech services of the host; the text-to-speech
 * blocks convert with sox.
 */
class AiBlocksTest {

	/**
	 * Module ids under which the registry holds the built-in blocks; BlockFlow.call looks each
	 * block up by module id and block id.
	 */
	private static final String OPENAI = "starface.openai";
	private static final String WHISPER = "starface.whisper";

	@Test
	void speechIsConvertedForTheTelephoneAndReadBack() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// The first block reads this input by reference; run fills it from the map.
			flow.param("text", VariableType.STRING);
			flow.call(OPENAI, "TextToSpeech").ref("text", "text").in("voice", "nova").in("apiKey", "key").in("fileName", "greeting")
					.out("file", "openAiFile")
					.then(WHISPER, "SpeechToText").ref("fileName", "openAiFile").in("model", "base").out("text", "heard")
					.then(WHISPER, "TextToSpeech").ref("text", "heard").in("voice", "female-1").in("fileName", "again").out("file", "whisperFile")
					.then(OPENAI, "SpeechToText").ref("fileName", "whisperFile").in("apiKey", "key").out("text", "heardAgain")
					.then(OPENAI, "Chat").ref("text", "heardAgain").in("apiKey", "key").out("answer", "answer");
			Map<String, Object> out = flow.run(Map.of("text", "Guten Tag, Frau Müller"));

			// The output is a path; only its name and its audio header are checked.
			File openAiFile = new File((String) out.get("openAiFile"));
			assertEquals("greeting.wav", openAiFile.getName());
			AudioFormat format = AudioSystem.getAudioFileFormat(openAiFile).getFormat();
			// AudioSystem reads the header of the converted file: 8000 Hz, one channel.
			assertEquals(8000f, format.getSampleRate());
			assertEquals(1, format.getChannels());
			assertTrue(((String) out.get("whisperFile")).endsWith("again.wav"));
			assertEquals("Guten Tag, Frau Müller", out.get("heard"));
			assertEquals("Guten Tag, Frau Müller", out.get("heardAgain"));
			assertEquals("Guten Tag, Frau Müller", out.get("answer"));
		}
	}
}
