package org.welrano.pitchbox;

import org.welrano.decklight.bouncelets.audio.line.FileReader;

/**
 * The File source of an Engine, shared by every input of the effect it feeds. A class of its
 * own so that a graph listener tells file errors (this source) from sound card errors.
 */
public class SharedFileReader extends FileReader {
}
