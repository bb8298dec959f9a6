/*
 * Speaks a given non-blank string aloud through the Android text-to-speech engine, building a new
 * engine on every call after shutting down the previous one. Speech starts only inside the
 * engine's asynchronous init callback, once initialization succeeds and the device default locale
 * is usable; failures are logged, not thrown.
 */
package br.evvotec.gisagri.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

public class TextSpeech {
    Context context;
    private TextToSpeech textToSpeechSystem;


    public TextSpeech(Context context) {
        this.context = context;
    }

    public void speak(final String textForSpeech) {
        try {
            if (textForSpeech != null) {
                if (!textForSpeech.trim().isEmpty()) {
                    // Releases the engine from an earlier call before replacing it, so each call
                    // leaves at most one live engine held by this object.
                    if (textToSpeechSystem != null) {
                        textToSpeechSystem.shutdown();
                    }
                    // The init callback runs after construction, so it reads the field rather than
                    // a local variable, and all speaking happens inside it.
                    textToSpeechSystem = new TextToSpeech(context, status -> {
                        try {
                            int result;
                            if (status == TextToSpeech.SUCCESS) {
                                result = textToSpeechSystem.setLanguage(Locale.getDefault());
                                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                    Log.e("error", "This Language is not supported");
                                } else {
                                    // QUEUE_FLUSH discards anything still queued on this engine
                                    // before the new text is spoken.
                                    textToSpeechSystem.speak(textForSpeech, TextToSpeech.QUEUE_FLUSH, null);
                                }
                            } else {
                                Log.e("error", "Initilization Failed!");
                            }
                        } catch (Exception e) {
                            ExceptionManager.writeLog(getClass().getName(), "OnInitListener", e);
                        }
                    });
                }
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "speak", e);
        }
    }

}
