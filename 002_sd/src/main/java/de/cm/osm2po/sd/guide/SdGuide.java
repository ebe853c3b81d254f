package de.cm.osm2po.sd.guide;

import java.util.Arrays;

/**
 * Replays forecasts against the current position and returns the messages due, remembering what
 * each event has already said.
 */
public class SdGuide {

    private SdTranslator translator;
    private SdForecast[] forecasts;
    
    private int kmhTrace;
    private int meterTrace;
    private long timeTrace;
    
    public SdGuide(SdForecast[] sdForecasts) {
        this(sdForecasts, new SdDefaultTranslator());
    }
    
    public SdGuide(final SdForecast[] sdForecasts, final SdTranslator translator) {
        forecasts = sdForecasts;        
        this.translator = translator;        
        reset();
    }
    
    public SdGuide reset() {
        for(SdForecast fc : forecasts) {
            fc.getEvent().resetForecastIdx();
        }
        meterTrace = 0;
        timeTrace = System.currentTimeMillis();
        kmhTrace = 0;
        return this;
    }
    
    public int getKmh() {
        return kmhTrace;
    }    

    private void trace(final int meter) {
        long t = System.currentTimeMillis();
        double tdiff = t - timeTrace;
        double mDiff = meter - meterTrace;
        // Guards against division by zero when two calls fall in the same millisecond.
        if(tdiff <= 0.0) {
            tdiff = 1.0;
        }
        // Meters per millisecond times 3600 gives km/h; e.g. 10 m in 1000 ms gives 36.
        kmhTrace = (int)((mDiff/tdiff) * 3600.0);
        meterTrace = meter;
        timeTrace = t;        
    }

    public SdMessage[] lookAhead(int meter, final int kmh, final boolean immediate){
        this.kmhTrace = kmh;
        return lookAheadInternal(meter, kmh, immediate);
    }

    public SdMessage[] lookAhead(int meter, final boolean immediate){
        trace(meter);
        return lookAheadInternal(meter, kmhTrace, immediate);
    }
        
    private SdMessage[] lookAheadInternal(final int meter, final int kmh, final boolean immediate) {        

        // Out-of-range speeds fall back to 1 so the look-ahead window uses its 25 m minimum.
        final int kmhv = kmh < 0 || kmh > 200 ? 1 : kmh;
        // The look-ahead in meters equals the speed in km/h, but at least 25 m; e.g. 100 km/h
        // looks 100 m ahead.
        final int mAhead = StrictMath.max(kmhv, 25);
        
        final int mAccuracy = 5;
        int mRangeMin = meter - mAccuracy;
        int mRangeMax = meter + mAccuracy + mAhead;
        
        SdMessage[] msgs = null;
        
        int bestFcIdx = Integer.MAX_VALUE;
        int nFcs = forecasts.length;
        int fcFoundIdx = -1;        
        for(int i=0; i<nFcs; i++){
        
            SdForecast fc = forecasts[i];
            int fcm = fc.getMeter();
            
            if(fcm < mRangeMin) {
                continue;
            }
            if(fcm > mRangeMax) {
                continue;
            }
            
            final int fcIdx = fc.getIndex();
            
            // Only a forecast nearer to its event than the best so far may replace it.
            if(fcIdx >= bestFcIdx) {
                continue;
            }         
            
            // Distance announcements shorter than 1.5 times the look-ahead are skipped as too late
            // at this speed.
            if(fcIdx > 0 && SdForecast.FCMS[fcIdx] < mAhead * 1.5) {
                continue;
            }
            
            // An event already announced at this or a nearer distance is not repeated; a repeat of
            // the final announcement ends the search.
            if(fcIdx >= fc.getEvent().getForecastIdx()){
                if(0 == fcIdx){
                    break;
                }
                continue;
            }         
            
            bestFcIdx = fcIdx;
            fcFoundIdx = i;
            
            if(0 == fc.getIndex()){
                break;
            }
        }
        
        if(fcFoundIdx >= 0){
            SdForecast fcFound = forecasts[fcFoundIdx];
            fcFound.getEvent().setForecastIdx(fcFound.getIndex());

            // With immediate set, only announcements at the event itself are spoken.
            if(0 == fcFound.getIndex() || !immediate){
                msgs = translator.translate(fcFound, false);
            }
            
            // check for concatenation            
            if(0 == fcFound.getIndex() && 0 == (SdEvent.EVT_ROUNDABOUT & fcFound.getEvent().getType())) {
                final int fcmShortlyAfter = fcFound.getMeter() + StrictMath.max(SdForecast.FCMS[1], mAhead);
                for(int i=fcFoundIdx+1; i<nFcs; i++) {
                    final SdForecast fcNext = forecasts[i];                    
                    if(fcNext.getMeter() > fcmShortlyAfter) {
                        break;
                    }
                    if(0 == fcNext.getIndex()) {
                        msgs = joinMessages(msgs, translator.translate(fcNext, true));
                        break;
                    }
                }                    
            }
            
            // Prevent from repeating message sequences.
            // Kick(reset) up to 10 next forecasts.
            for(int i=fcFoundIdx+1, n=0; i<nFcs & n<10; i++, n++) {
                if(0 == forecasts[i].getEvent().getForecastIdx()) {                 
                    forecasts[i].getEvent().resetForecastIdx();
                }
            }
        }
                
        return msgs;
    }
    
    private SdMessage[] joinMessages(SdMessage[] first, SdMessage[] second){
        if(null == second){
            return first;
        }
        if(null == first){
            return second;
        }
        int firstLen = first.length;
        int secondLen = second.length;
        SdMessage[] msgs = Arrays.copyOf(first, firstLen + secondLen);
        for(int i=0; i<secondLen; i++) {
            msgs[i + firstLen] = second[i];
        }
        return msgs;
    }
    
    public String simulateDrive(final int kmh, final boolean immediate){
        String s = null;
        // Assumes forecasts is non-empty and sorted, so the last entry is the farthest point.
        final int maxMeter = forecasts[forecasts.length-1].getMeter();
        for(int meter=0; meter<maxMeter; meter++){
            SdMessage[] msgs = lookAhead(meter, kmh, immediate);
            if(msgs != null){
                if(null == s){
                    s = "";
                } else {
                    s += "\n";
                }
                s+= meter + "m: " + Arrays.toString(msgs);
            }
        }        
        // Clears the per-event state so simulation leaves the guide as new.
        reset();
        return s;
    }
      
    public String toString(){
        
        String s = "Forecasts[" + forecasts.length + "]";                
        for(int i=0; i<forecasts.length; i++){
            SdForecast fc = forecasts[i];
            s += "\n" + fc + " = " + Arrays.toString(translator.translate(fc, false));
        }
        return s;      
    }

}
