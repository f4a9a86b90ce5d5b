package de.solrerel.audioplugin.service;

import android.media.audiofx.Visualizer;

import de.solrerel.audioplugin.AudioAction;

import org.json.JSONArray;

/**
 * Captures the FFT of an audio session with android.media.audiofx.Visualizer and hands the
 * magnitudes, as a JSON array text, to PluginExecutor.sendSpectrum.
 */
public class SpectrumVisualizer implements Visualizer.OnDataCaptureListener {
    /** The smallest capture size that every device offers: 64 frequency bands. */
    private static final int CAPTURE_SIZE = 128;

    private PluginExecutor executor;
    Visualizer visualizer;

    public SpectrumVisualizer(PluginExecutor executor) {
        this.executor = executor;
    }

    public void setExecutor(PluginExecutor executor) {
        this.executor = executor;
    }

    public void setupVisualizer(int audioSessionId) {
        // Releases any earlier visualizer first, so only one is held at a time.
        destroy();
        visualizer = new Visualizer(audioSessionId);
        visualizer.setCaptureSize(CAPTURE_SIZE);
        // Half the maximum capture rate, with only the FFT captured: waveform false, fft true.
        visualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, false, true);
    }

    public void enableVisualizer() {
        if (visualizer != null) {
            visualizer.setEnabled(true);
        }
    }

    public void disableVisualizer() {
        if (visualizer != null) {
            visualizer.setEnabled(false);
        }
    }

    public boolean isVisualizing() {
        return visualizer != null && visualizer.getEnabled();
    }

    public void destroy() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
    }

    /**
     * fft holds the real parts of DC and Nyquist first, then a real and imaginary part per band.
     */
    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        JSONArray spectrum = new JSONArray();
        // Index 0 is the real part of DC. Index 1, the Nyquist real part, is left out.
        spectrum.put(Math.abs(fft[0]));
        // With 128 bytes the loop runs for i = 2 to 126: 63 bands plus DC gives 64 entries.
        for (int i = 2; i + 1 < fft.length; i += 2) {
            // The magnitude of the signed byte pair: (3, 4) gives 5. The cast drops the fraction.
            spectrum.put((int) Math.hypot(fft[i], fft[i + 1]));
        }
        executor.sendSpectrum(AudioAction.viz, spectrum.toString());
    }
}
