/*
 * Holds the audio setup (block size, sample rate, buffer count, device numbers, channel layout) in
 * one lazily created instance. The instance is loaded from the user preferences node for the
 * PitchBox package when it is created. Setters change only memory; nothing is stored until save()
 * writes every field and flushes. The file chooser's current directory sits in the same node, but
 * its static accessors write and sync immediately, without going through the instance.
 */
package org.welrano.pitchbox;

import java.io.File;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.welrano.decklight.audio.device.AudioIO;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SampleRate;

public class Settings {
  public static final String[] SUPPORTED_FORMATS = {
      ".mp3", ".ogg", ".wav", ".aif", ".aiff", ".aifc", ".au", ".flac"
  };
  public static final String FORMATS_DESCRIPTION = "Audio files (*.mp3, *.ogg, *.wav, *.aif, "
    + "*.au, *.flac)";

  /**
   * This node is shared by the instance fields and the static current-directory accessors.
   */
  private static Preferences prefs = Preferences.userNodeForPackage(PitchBox.class);
  private static Settings instance;

  /**
   * These initial values are the fallbacks load uses when a key has never been stored.
   */
  private PowerOf2 minBlockSize = PowerOf2.p1024;
  private boolean exactBlockSize = false;
  private SampleRate sampleRate = SampleRate.r44100;
  private int nbBuffers = 3;

  private int recordDeviceNum = 0;
  private int firstRecordChanIndex = 0;
  private int playDeviceNum = 0;
  private int firstPlayChanIndex = 0;
  private int numChans = 2;
  private boolean processMono = false;
  private boolean dupOutputChans = false;

  private Settings() {
    load();
  }

  /**
   * Synchronized so that concurrent first calls still create and load only one instance.
   */
  public static synchronized Settings instance() {
    if (instance == null)
      instance = new Settings();
    return instance;
  }

  private void load() {
    // Each stored key is read with the current field value as its default, so missing keys keep
    // the field's initial value.
    minBlockSize = PowerOf2.fromInt(prefs.getInt("minBlockSize", minBlockSize.intValue()));
    exactBlockSize = prefs.getBoolean("exactBlockSize", false);
    sampleRate = SampleRate.fromValue(prefs.getInt("sampleRate", sampleRate.value()));
    nbBuffers = prefs.getInt("nbBuffers", nbBuffers);

    recordDeviceNum = prefs.getInt("recordDeviceNum", recordDeviceNum);
    firstRecordChanIndex = prefs.getInt("firstRecordChanIndex", firstRecordChanIndex);
    playDeviceNum = prefs.getInt("playDeviceNum", playDeviceNum);
    firstPlayChanIndex = prefs.getInt("firstPlayChanIndex", firstPlayChanIndex);
    numChans = prefs.getInt("numChans", numChans);
    processMono = prefs.getBoolean("processMono", processMono);
    dupOutputChans = prefs.getBoolean("dupOutputChans", dupOutputChans);
  }

  public void save() {
    prefs.putInt("minBlockSize", minBlockSize.intValue());
    prefs.putBoolean("exactBlockSize", exactBlockSize);
    prefs.putInt("sampleRate", sampleRate.value());
    prefs.putInt("nbBuffers", nbBuffers);

    prefs.putInt("recordDeviceNum", recordDeviceNum);
    prefs.putInt("firstRecordChanIndex", firstRecordChanIndex);
    prefs.putInt("playDeviceNum", playDeviceNum);
    prefs.putInt("firstPlayChanIndex", firstPlayChanIndex);
    prefs.putInt("numChans", numChans);
    prefs.putBoolean("processMono", processMono);
    prefs.putBoolean("dupOutputChans", dupOutputChans);
    // A failed flush is printed and not rethrown, so callers cannot tell that saving failed.
    try {
      prefs.flush();
    } catch (BackingStoreException e) {
      e.printStackTrace();
    }
  }

  public PowerOf2 getMinBlockSize() {
    // When the block size is null, AudioIO's preferred frame size is used and cached in the field.
    // The next save() then stores that resolved value.
    if (minBlockSize == null)
      minBlockSize = PowerOf2.fromInt(AudioIO.instance().preferredFrameSize());
    return minBlockSize;
  }

  public void setMinBlockSize(PowerOf2 minBlockSize) {
    this.minBlockSize = minBlockSize;
  }

  public boolean isExactBlockSize() {
    return exactBlockSize;
  }

  public void setExactBlockSize(boolean exactBlockSize) {
    this.exactBlockSize = exactBlockSize;
  }

  public SampleRate getSampleRate() {
    return sampleRate;
  }

  public void setSampleRate(SampleRate sampleRate) {
    this.sampleRate = sampleRate;
  }

  public int getNbBuffers() {
    // A negative count is replaced by AudioIO's preferred number of buffers and kept, so -1
    // becomes that preferred value on first read. The next save() persists it.
    if (nbBuffers < 0)
      nbBuffers = AudioIO.instance().preferredNumberOfBuffers();
    return nbBuffers;
  }

  public void setNbBuffers(int nbBuffers) {
    this.nbBuffers = nbBuffers;
  }

  public int getRecordDeviceNum() {
    return recordDeviceNum;
  }

  public void setRecordDeviceNum(int recordDeviceNum) {
    this.recordDeviceNum = recordDeviceNum;
  }

  public int getFirstRecordChanIndex() {
    return firstRecordChanIndex;
  }

  public void setFirstRecordChanIndex(int firstRecordChanIndex) {
    this.firstRecordChanIndex = firstRecordChanIndex;
  }

  public int getPlayDeviceNum() {
    return playDeviceNum;
  }

  public void setPlayDeviceNum(int playDeviceNum) {
    this.playDeviceNum = playDeviceNum;
  }

  public int getFirstPlayChanIndex() {
    return firstPlayChanIndex;
  }

  public void setFirstPlayChanIndex(int firstPlayChanIndex) {
    this.firstPlayChanIndex = firstPlayChanIndex;
  }

  public int getNumChans() {
    return numChans;
  }

  public void setNumChans(int numChans) {
    this.numChans = numChans;
  }

  public boolean isProcessMono() {
    return processMono;
  }

  public void setProcessMono(boolean processMono) {
    this.processMono = processMono;
  }

  public boolean isDupOutputChans() {
    return dupOutputChans;
  }

  public void setDupOutputChans(boolean dupOutputChans) {
    this.dupOutputChans = dupOutputChans;
  }

  /**
   * dir must be non-null. The path is written and synced at once, with no call to save() needed.
   */
  public static void setCurrentDir(File dir) {
    prefs.put("currentDir", dir.getAbsolutePath());
    try {
      prefs.sync();
    } catch (BackingStoreException ex) {
      ex.printStackTrace();
    }
  }

  public static File getCurrentDir() {
    // Falls back to the user's home directory when no directory has been stored.
    String path = prefs.get("currentDir", System.getProperty("user.home"));
    return new File(path);
  }

}
