package stubserver;

import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stands in for Amazon Polly's SynthesizeSpeech (POST polly.us-east-1.amazonaws.com/v1/speech): a
 * speech renderer is not rebuilt, so a well-formed request (a voice, an engine, text, mp3 output)
 * is answered with a short silent mp3, one frame per few characters of the text; anything else
 * gets Polly's 400 ValidationException.
 */
public class PollyService implements ReplacementServer.Service {
	private static final List<String> ENGINES = Arrays.asList("standard", "neural");

	public PollyService(ReplacementServer server) {
	}

	@Override
	public byte[] serve(ReplacementServer.Request request) {
		if (!request.path.equals("/polly.us-east-1.amazonaws.com/v1/speech"))
			return null;
		Object parsed = JSONValue.parse(request.text());
		JSONObject speech = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
		String text = String.valueOf(speech.get("Text")).replaceAll("<[^>]*>", "").trim();
		if (!request.method.equals("POST") || speech.get("VoiceId") == null || !ENGINES.contains(speech.get("Engine"))
				|| !"mp3".equals(speech.get("OutputFormat")) || speech.get("Text") == null || text.length() == 0)
			throw new ReplacementServer.Status(400, "{\"__type\":\"ValidationException\",\"message\":\"Invalid SynthesizeSpeech request.\"}");
		// MPEG-1 Layer III frames of 128 kbit/s at 44.1 kHz (417 bytes each), silent.
		byte[] mp3 = new byte[417 * (1 + text.length() / 4)];
		for (int frame = 0; frame < mp3.length; frame += 417) {
			mp3[frame] = (byte) 0xFF;
			mp3[frame + 1] = (byte) 0xFB;
			mp3[frame + 2] = (byte) 0x90;
			mp3[frame + 3] = (byte) 0x64;
		}
		return mp3;
	}
}
