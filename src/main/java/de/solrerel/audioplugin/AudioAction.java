package de.solrerel.audioplugin;

/**
 * All actions with class and extra prepared for intents
 */
public enum AudioAction {
  play, stop, viz, setCoverImageIdentifier, setTitle, setColor, getState, getPosition, getDuration, setPosition,
  ntfnPlay, ntfnStop,
  onError, onStart, onKillService, onResume, onPause, onAudioSessionId, onVolumeOn;

  public final String ACTION;
  public final String EXTRA;

  AudioAction() {
    // Each ACTION is the full enum class name plus the constant, such as
    // "de.solrerel.audioplugin.AudioAction.play", and EXTRA adds "_EXTRA".
    String base = AudioAction.class.getName() + "." + name();
    ACTION = base;
    EXTRA = ACTION + "_EXTRA";
  }

  public static AudioAction valueOfAction(String action){
    // Keeps the text after the last dot, so ACTION strings and bare names both work; an unknown
    // name throws IllegalArgumentException.
    return AudioAction.valueOf(action.substring(action.lastIndexOf(".")+1));
  }
}
