package app.core.android.util;

import android.content.Intent;
import android.speech.RecognizerIntent;

/**
 * Intents that screens start for a result: speech input and picking an image from the gallery.
 */
public final class Database {
    private Database() {
    }

    /** Speech recognition in free form; the text comes back in RecognizerIntent.EXTRA_RESULTS. */
    public static Intent createIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        return intent;
    }

    /** One image from the gallery or another content provider. */
    public static Intent createGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /** Picking a folder (a document tree) whose files the app may then read and write. */
    public static Intent createDocumentIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    }
}
