/*
 * Estimates the pitch of audio read from a file, one frame at a time, with the YIN method: a
 * squared difference function, its cumulative mean normalisation, a threshold search for the first
 * dip, and parabolic refinement of that lag. processStream creates a new instance, stores it as
 * the shared static instance, and loops over overlapping windows of Global.bufferSize floats,
 * passing each time and pitch to a handler. After each frame the pitch becomes a fractional note
 * number against Global.baseFreq, and a sharp note name is written to Global.noteName. stop() may
 * be called from another thread; it clears the volatile running flag, which ends the loop after
 * the current frame.
 */
package zalnoro.pitch.algorithm;

import java.io.FileInputStream;
import java.io.IOException;

import zalnoro.pitch.global.Global;
import zalnoro.pitch.tool.AudioFloatInputStream;

public class Yin {

    /**
     * Replaced on every processStream call, so stop() and getYinInstance act on the most recently
     * started run.
     */
    private static Yin yinInstance;
    public static Yin getYinInstance() {
        return yinInstance;
    }
    public static void setYinInstance(Yin yin) {
        yinInstance = yin;
    }
    
	public interface DetectedPitchHandler{
		void handleDetectedPitch(float timeStamp,float pitch);
	}
	/**
	 * Default handler used when processStream is given null; it prints the time and pitch
	 * separated by a tab.
	 */
	public static DetectedPitchHandler PRINT_DETECTED_PITCH_HANDLER = new DetectedPitchHandler() {
		
		public void handleDetectedPitch(float timeStamp, float pitch) {
			System.out.println(timeStamp+"\t"+pitch);
		}
	};
	
	protected final float sampleRate;
	
	private final int bufferSize;
	
	/**
	 * Half the window, 256 for a 512 window; it is both the number of lags tried (the length of
	 * yinBuffer) and the number of samples carried over between frames.
	 */
	private final int overlapSize;
	
	public volatile boolean running;
	
    private final float [] inputBuffer;
    /**
     * Holds d(tau) after difference() and is then overwritten in place with the normalised values,
     * so the two steps must run in that order.
     */
    private final float[] yinBuffer;
    
    private Yin(float sampleRate){
    	this.threshold = 0.15;
        this.bufferSize = Global.bufferSize;
    	this.sampleRate = sampleRate;
    	this.overlapSize = Global.bufferSize/2;
    	running = true;
    	
    	inputBuffer = new float[bufferSize];
        yinBuffer = new float[overlapSize];
	}
    
    /**
     * Static, so every run shares it; processStream writes it after each frame, and setNoteName
     * and getNoteNumber read it.
     */
    private static double noteNumber;
    private static float  pitch;
    
    public static void set_pitch(float p){ pitch=p; }
    public static float  get_pitch(){ return pitch; }

	public static String getNoteName(){
		return Global.noteName;
	}	
	
    private static void setNoteName() {
        // NaN comes from detectedNote when the frame found no lag (pitch -1); in that case, and
        // for very low notes, the name keeps its previous value.
        if (noteNumber <= 26 || Double.isNaN(noteNumber))
            return;

        // Round to the nearest semitone, counted from the lowest note
        int     quantNote   = (int)noteNumber;
        double  noteFloat   = noteNumber - quantNote;
        // Because lowestNote is 24, a multiple of 12, innerNote % 12 puts C at index 0. For
        // example, 440 Hz with baseFreq 440 gives note 69.0, so quantNote is 69, innerNote is 45,
        // and 45 % 12 = 9, which names A.
        int     innerNote   = quantNote - Global.lowestNote;

        try {
            // The cast truncates, so noteFloat lies in [0,1) here: up to 0.5 rounds down and above
            // it rounds up, so 69.7 uses index 46 % 12 = 10 and names A#.
            if (Math.abs(noteFloat) <= 0.5 )
                Global.noteName = Global.noteToNameSharp[innerNote % 12];
            else Global.noteName = Global.noteToNameSharp[(innerNote + 1) % 12];
        } catch (Exception e) {
            System.err.println("Error:" + e.toString());
        }
    }

    public static double getNoteNumber() { return noteNumber; }

    // MIDI-style note number relative to the configured A4 frequency
    public static double detectedNote(float pitch) {
        // Twelve semitones per doubling, with baseFreq at note 69: 880 Hz at base 440 gives 69 +
        // 12 * 1 = 81. A pitch of 0 gives negative infinity, and a negative pitch gives NaN.
        return 69 + 12 * Math.log((double) pitch / Global.baseFreq) / Math.log(2);
    }

    private final double threshold;
    private float energyThr(){
    	float energy = 0;
    	for(int i=0 ; i< inputBuffer.length ;i++){
    		energy += Math.abs(inputBuffer[i]);
    	}
    	return energy;
    }
	// Squared difference function over the first half of the input window
	private void difference(){	
		int tau;
		for(tau = 0;tau < yinBuffer.length ; tau++) {
			yinBuffer[tau] = 0;
		}
		// Lag 0 stays 0; j + tau reaches at most 255 + 255 = 510, which is inside the 512-float
		// input window.
		for(tau = 1;tau < yinBuffer.length ; tau++) {
			for(int j = 0;j < yinBuffer.length;j++) {
				float delta = inputBuffer[j] - inputBuffer[j+tau];
				yinBuffer[tau] += delta  * delta ;
			}
		}
	}
	
	private void cumulativeMeanNormalizedDifference(){
		// Each d(tau) is divided by its mean over lags 1..tau, that is, multiplied by tau over the
		// running sum. Lags 0 and 1 become 1, so they can never pass the 0.15 threshold.
		yinBuffer[0] = 1;
		// d(1) must be read before it is overwritten, because the sum starts at lag 1. For
		// example, with d = 0, 2, 4 the sum reaches 6 at lag 2, giving 4 * 2 / 6 ≈ 1.33.
		float runningSum = yinBuffer[1]; 
		yinBuffer[1] = 1;
		for (int tau = 2 ; tau < yinBuffer.length ; tau++) {
			runningSum += yinBuffer[tau];
			yinBuffer[tau] *= tau / runningSum;
		}
	}
	
	// First lag below the threshold, followed down to its local minimum; -1 if none
	private int absoluteThreshold(){
		for(int tau = 1;tau < yinBuffer.length;tau++){
			if(yinBuffer[tau] < threshold){
				// Keeps walking while values fall, so the result is the bottom of the first dip
				// rather than its first point under the threshold.
				while(tau+1 < yinBuffer.length && yinBuffer[tau+1] < yinBuffer[tau]){
					tau++;
				}
				return tau;
			}
		}
		return -1;
	}
	
	// Refines the lag estimate with a parabola through the neighbouring values
	private float parabolicInterpolation(int tauEstimate){
		float betterTau;
		int x0;
		int x2;
		
		// absoluteThreshold never returns 0, so x0 is normally tauEstimate - 1; the edge branches
		// below just pick the lower of two points when a neighbour is missing.
		if(tauEstimate < 1){
			x0 = tauEstimate;
		}else{
			x0 = tauEstimate - 1;
		}
		
		if(tauEstimate + 1 < yinBuffer.length){
			x2 = tauEstimate + 1;
		}else {
			x2 = tauEstimate;
		}
		
		if(x0 == tauEstimate){
			if(yinBuffer[tauEstimate] <= yinBuffer[x2]){
				betterTau =  tauEstimate;
			} else {
				betterTau =  x2;
			}
		}else if(x2 == tauEstimate){
			if(yinBuffer[tauEstimate] <= yinBuffer[x0]){
				betterTau =  tauEstimate;
			} else {
				betterTau =  x0;
			}
		} else {
			float s0, s1, s2;
			s0 = yinBuffer[x0];
			s1 = yinBuffer[tauEstimate];
			s2 = yinBuffer[x2];
			// Takes the vertex of the parabola through the three points. With s0 = 0.3, s1 = 0.1
			// and s2 = 0.2, the offset is 0.5 * (-0.1) / (-0.3) ≈ 0.17, which leans toward the
			// lower side, s2.
			betterTau =  tauEstimate + 0.5f * ( s2 - s0 ) / ( 2 * s1 - s2 - s0 );
		}
		return betterTau;	
	}
	
    private float getPitch(){
    	
    	float pitchInHertz = -1;
    	
    	difference();
    	cumulativeMeanNormalizedDifference();
    	
    	int tauEstimate = absoluteThreshold();
    	if(tauEstimate != -1){
    		float betterTau = parabolicInterpolation(tauEstimate);
    		// Converts a lag in samples to Hz: a lag of 50.1 at 22050 Hz gives about 440 Hz.
    		// Global.pitchInHertz changes only on a hit, so it keeps the last detected value when
    		// -1 is returned.
    		pitchInHertz = sampleRate / betterTau;
    		Global.pitchInHertz = pitchInHertz;
    	}

    	return pitchInHertz;
    }
	
    public static void processFile(String fileName, DetectedPitchHandler detectedPitchHandler)throws IOException{
        processStream(fileName, detectedPitchHandler);
    }
	public static void processStream(String fileName, DetectedPitchHandler detectedPitchHandler)throws IOException {
		float sampleRate 			= Global.sampleRate;
		double frameSize 			= Global.frameSize;
		double frameRate			= Global.frameRate;
		if(detectedPitchHandler == null){
			detectedPitchHandler = PRINT_DETECTED_PITCH_HANDLER;
		}
		// With frameSize 2 and frameRate 22050 the divider is 22050, so the time is the number of
		// samples consumed divided by the sample rate, in seconds.
		float timeCalculationDivider  	= (float) ((frameSize * frameRate) / 2.0);
		
		
		int bufferStepSize, i;
		boolean hasMoreBytes;
		long floatsProcessed = 0;
		setYinInstance(new Yin(sampleRate));
		// 512 - 256 = 256 new samples are read per frame, and the other 256 are carried over,
		// which gives 50% overlap.
		bufferStepSize = yinInstance.bufferSize - yinInstance.overlapSize;
		if(yinInstance.running){
	        FileInputStream in = new FileInputStream(fileName);
			AudioFloatInputStream afis = AudioFloatInputStream.getInputStream(in);
			
				hasMoreBytes = afis.read(yinInstance.inputBuffer,0, yinInstance.bufferSize) != -1;
				floatsProcessed += yinInstance.inputBuffer.length;
				while(hasMoreBytes && yinInstance.running) {
					// The pitch must be computed before the shift below overwrites the front of
					// the window.
					set_pitch(yinInstance.getPitch());
					float time = floatsProcessed / timeCalculationDivider;
					detectedPitchHandler.handleDetectedPitch(time,pitch);

					// Keep the overlapping half and read the next step behind it
					for(i = 0 ; i < bufferStepSize ; i++){
						yinInstance.inputBuffer[i] = yinInstance.inputBuffer[i+yinInstance.overlapSize];
					}

					hasMoreBytes = afis.read(yinInstance.inputBuffer,yinInstance.overlapSize, bufferStepSize ) != -1;
					
					floatsProcessed += bufferStepSize;

					// Uses the pitch of the frame just handled, even though the buffer already
					// holds the next frame.
					noteNumber = detectedNote(pitch);
					
					setNoteName();
				}
				in.close();
			}
	}

    public static void stop(){
        // Does nothing before the first processStream call has set an instance.
        if(yinInstance != null)
            yinInstance.running = false;
    }
}
