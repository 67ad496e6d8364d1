package polly;

import app.settings.AppUtils;
import data.HttpResponse;
import org.json.simple.JSONObject;

import java.util.HashMap;
import java.util.Locale;

/**
 * Amazon Polly speech: one SynthesizeSpeech request whose mp3 reply is written to a file.
 */
public class PollyClient {
    private static final String SPEECH_URL = "https://polly.us-east-1.amazonaws.com/v1/speech";

    /** Speaks text with the voice at rate percent into filePath; false when nothing was written. */
    public static boolean fetchSample(String engine, String voiceName, int rate, String text, String filePath) {
        AppUtils util = AppUtils.getInstance();
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        JSONObject request = new JSONObject();
        request.put("Engine", engine);
        request.put("OutputFormat", "mp3");
        request.put("TextType", "ssml");
        request.put("Text", String.format(Locale.US, "<speak><prosody rate=\"%d%%\">%s</prosody></speak>", rate, escaped));
        request.put("VoiceId", voiceName);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        HttpResponse response = util.httpRequest("POST", SPEECH_URL, util.toBytes(request.toJSONString()), headers);
        return response.error == null && response.data.length > 0 && util.writeFile(response.data, filePath) == null;
    }
}
