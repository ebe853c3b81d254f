package de.cm.osm2po.sd.guide;

import java.util.Arrays;

/**
 * A point before an event at which it may be announced; index selects the distance from FCMS.
 */
public class SdForecast implements Comparable<SdForecast> {

    /**
     * Announcement distances in meters ahead of an event; index 0 means at the event itself.
     */
    public static final int[] FCMS = { 0, 50, 150, 500, 1000, 2500, 5000 };
    
    private int index;
    private int meter;
    private SdEvent event;
    
    private SdForecast(final int index, final int meter, final SdEvent event) {
        this.index = index;
        this.meter = meter;
        this.event = event;
    }
    
    public int getMeter() {
        return meter;
    }
    
    public SdEvent getEvent() {
        return event;
    }
    
    public int getIndex() {
        return index;
    }
    
    public static SdForecast[] create(final SdEvent[] sdEvents){
        
        final int maxFcsPerLoop = 10;
                
        if(null == sdEvents) {
            return new SdForecast[0];
        }
        
        // Each event adds at most FCMS.length (7) forecasts, so keeping maxFcsPerLoop free slots
        // before each event prevents overflow.
        SdForecast[] forecasts = new SdForecast[sdEvents.length + maxFcsPerLoop];
        int n = 0;
        int lastCrossingMeter = 0;
                
        for(int i=0; i<sdEvents.length; i++) {
            
            if(n + maxFcsPerLoop > forecasts.length) {
                forecasts = Arrays.copyOf(forecasts, n*2 + maxFcsPerLoop);
            }
            
            final SdEvent sdEvent = sdEvents[i];
            final int evt = sdEvent.getType();            
            final int meter = sdEvent.getMeter();
                                 
            // Intuitive events without entry or exit are only spoken for a name change, and then
            // only at the event.
            if(SdEvent.EVT_INTUITIVE == (evt & (SdEvent.EVT_INTUITIVE | SdEvent.EVT_ENTRY | SdEvent.EVT_EXIT))){ 
                
                if((evt & SdEvent.EVT_NAMECHANGE) != 0){
                    forecasts[n++] = new SdForecast(0, meter, sdEvent);
                }
                
            } else if((evt & SdEvent.EVT_SOURCE) != 0){                
                
                forecasts[n++] = new SdForecast(0, meter, sdEvent);
                
            } else if((evt & SdEvent.EVT_TARGET) != 0){                
                
                for(int j=0; j<FCMS.length; j++){ // from near to far           
                    // Ahead-distances that would fall before the route start are skipped.
                    final int fcMeter = meter - FCMS[j];
                    if(fcMeter < 0) {
                        break;
                    }
                    forecasts[n++] = new SdForecast(j, fcMeter, sdEvent);
                }
                
            } else if((evt & (SdEvent.EVT_EXIT | SdEvent.EVT_ROUNDABOUT | SdEvent.EVT_MOTORWAY)) == SdEvent.EVT_EXIT){
                
                forecasts[n++] = new SdForecast(0, meter, sdEvent);
                lastCrossingMeter = meter;
                
            } else if((evt & (SdEvent.EVT_EXIT | SdEvent.EVT_ENTRY | SdEvent.EVT_CROSSING)) != 0){                                    
                
                for(int j=0; j<FCMS.length; j++){ // from near to far                    
                    final int fcMeter = meter - FCMS[j];                                        
                    // Early warnings must not reach back before the previous crossing, except for
                    // motorway entries, which may overlap.
                    if(fcMeter < lastCrossingMeter) {
                        if((evt & (SdEvent.EVT_MOTORWAY | SdEvent.EVT_ENTRY)) != (SdEvent.EVT_MOTORWAY | SdEvent.EVT_ENTRY)) {
                            break;
                        }                        
                    }                    
                    if(fcMeter < 0) {
                        break;
                    }
                    forecasts[n++] = new SdForecast(j, fcMeter, sdEvent);                    
                }
                lastCrossingMeter = meter;
            }
        }
        
        forecasts = Arrays.copyOf(forecasts, n);
        Arrays.sort(forecasts);        
        return forecasts;
    }
               

    @Override
    public int compareTo(final SdForecast that) {
        if(meter < that.meter) {
            return -1;
        }
        if(meter > that.meter) {
            return 1;
        }        
        if(index < that.index){
            return -1;
        }
        if(index > that.index){
            return 1;
        }
        return 0;
    }

    @Override
    public String toString() {
        return "Meter:" + meter + " Index:" + index + " Event:{" + event + "}";
    }


}
