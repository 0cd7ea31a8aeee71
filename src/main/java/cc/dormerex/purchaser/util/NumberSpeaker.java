/*
 * Speaks text in Chinese through Android's TextToSpeech. Text given before the engine reports a
 * successful init is held in pending and spoken once init succeeds; only the latest such text is
 * kept.
 */
package cc.dormerex.purchaser.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class NumberSpeaker {

    private TextToSpeech tts;
    private boolean ready = false;
    private String pending;

    public NumberSpeaker(Context context) {
        tts = new TextToSpeech(context, status -> {
            if (status != TextToSpeech.SUCCESS)
                return;
            tts.setLanguage(Locale.CHINESE);
            ready = true;
            if (pending != null)
                speak(pending);
        });
    }

    public void speak(String text) {
        if (!ready) {
            // 引擎尚未就绪，就绪后再读
            pending = text;
            return;
        }
        // QUEUE_ADD plays calls one after another, and the text doubles as the utterance id.
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, text);
    }
}
