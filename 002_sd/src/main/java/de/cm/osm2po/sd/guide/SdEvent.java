package de.cm.osm2po.sd.guide;

import de.cm.osm2po.sd.routing.SdEdge;
import de.cm.osm2po.sd.routing.SdGeoUtils;
import de.cm.osm2po.sd.routing.SdGraph;
import de.cm.osm2po.sd.routing.SdPath;
import de.cm.osm2po.sd.routing.SdSection;

import java.util.Arrays;

/**
 * One guidance event on a path, positioned at the meter where its edge starts; type is a bit set
 * of the EVT_ flags.
 */
public class SdEvent implements Comparable<SdEvent>{
   
    public static final int EVT_UNKNOWN         = 0x0000;

    /**
     * The low byte mirrors the edge flag layout, because create() copies 0xff of the edge flags
     * straight into the type.
     */
    public static final int EVT_VEHICLEWAY      = 0x0001;
    public static final int EVT_BIKEWAY         = 0x0002;    
    public static final int EVT_FOOTWAY         = 0x0004;
    
    public static final int EVT_MOTORWAY        = 0x0008;
    public static final int EVT_LINK            = 0x0010;
    
    public static final int EVT_ROUNDABOUT      = 0x0020;    
    public static final int EVT_NAMECHANGE      = 0x0100;
    public static final int EVT_CROSSING        = 0x0200;
    public static final int EVT_INTUITIVE       = 0x0400;    
    public static final int EVT_ENTRY           = 0x0800;
    public static final int EVT_EXIT            = 0x1000;
    
    public static final int EVT_SOURCE          = 0x2000;
    public static final int EVT_TARGET          = 0x4000;
    
    private int type;
    private int angle;
    private int meter;
    private int counter;
    private String street;
    /**
     * Index of the smallest forecast already spoken for this event; Integer.MAX_VALUE means none
     * yet.
     */
    private transient int forecastIdx;
    
    private SdEvent(final int type, final int meter, final int angle, final String street){
        this.type = type;
        this.meter = meter;
        this.angle = angle;
        this.street = street;
        resetForecastIdx();
    }
   
    @Override
    public String toString() {
        return "Type:" + toVerboseType() + " Meter:" + meter + " Angle:" + angle + " Counter:" + counter + " Street:" + street;
    }
    
    public String getStreet() {
        return street;
    }
    
    public int getType() {
        return type;
    }
    
    public int getMeter() {
        return meter;
    }
    
    public int getAngle() {
        return angle;
    }        
    
    public int getCounter() {
        return counter;
    }        
    
    public void setCounter(final int counter) {
        this.counter = counter;
    }
    
    public void setForecastIdx(final int idx){
        forecastIdx = idx;
    }
    
    public int getForecastIdx() {
        return forecastIdx;
    }
    
    public void resetForecastIdx() {
        forecastIdx = Integer.MAX_VALUE;
    }
        
    /**
     * Builds nEdges+1 events: a source event, one per edge transition, and a target event; returns
     * null for a null or empty path.
     */
    public static SdEvent[] create(final SdGraph sdGraph, final SdPath sdPath, final boolean checkRestrictions, final boolean carMode) {

        final int nEdges = null == sdPath ? 0 : sdPath.getNumberOfEdges();
        if(nEdges < 1) {
            return null;
        }
        
        final SdEvent[] evts = new SdEvent[nEdges + 1];
         
        SdEdge edgeFrom = null;                
        String streetFrom = null;
        
        SdSection secTo = sdPath.fetchSection(sdGraph, 0);
        SdEdge edgeTo = secTo.getEdge();
        String streetTo = sdPath.fetchStreetname(sdGraph, 0);
                
        long[] coordsTo = secTo.getCoords();
        int meter = 0;
        int angle = (int) SdGeoUtils.calcTurnAngle(coordsTo[0], coordsTo[1]);                                
        // the low byte of the edge flags is taken over as way type
        int evt = EVT_SOURCE | EVT_NAMECHANGE | (0xff & edgeTo.flags);
                
        evts[0] = new SdEvent(evt, meter, angle, streetTo);
        
        double sumKm = edgeTo.km;
        meter = (int)(sumKm * 1000d);
        
        for(int i=1; i<nEdges; i++) {
            
            streetFrom = streetTo;
            edgeFrom = edgeTo;
         
            SdTurnInfo[] turnInfos = SdTurnInfo.fetchTurnInfos(sdGraph, i-1, sdPath);
            evt = createPerception(turnInfos, checkRestrictions, carMode);            
             
            edgeTo = turnInfos[0].getSection().getEdge();                          
           
            // Adds the way-type bits of the edge being entered to the perception bits.
            evt =  evt | 0xff & edgeTo.flags;
            
            final int equalFlags = edgeTo.flags & edgeFrom.flags;
            final int deltaFlags = edgeTo.flags ^ edgeFrom.flags;                         
            streetTo = sdPath.fetchStreetname(sdGraph, i);
                        
            if(!streetTo.equals(streetFrom)){
                evt |= EVT_NAMECHANGE;
            } else {
                // Reuses the previous instance so later comparisons see the same string.
                streetTo = streetFrom;
            }
            
            // Staying on a motorway main carriageway needs no announcement.
            if(EVT_MOTORWAY == (equalFlags & (EVT_MOTORWAY | EVT_LINK))) {
                evt |= EVT_INTUITIVE;
            }
            
            if((EVT_MOTORWAY & deltaFlags) != 0) {
                
                evt &= ~EVT_INTUITIVE;
                 
                if((EVT_MOTORWAY & edgeFrom.flags) != 0) { // exit
                    
                    // When the exit was preceded by link edges, correctMotorway moves the EXIT
                    // mark back to the first link and returns its index; only with no link does
                    // this event itself become the exit.
                    int exitIdx = correctMotorway(i, evts);                    
                    if(0 == exitIdx) {
                        evt = evt | (EVT_MOTORWAY | EVT_EXIT);
                        evt &= ~EVT_ENTRY;      
                        exitIdx = i;
                    }                    
                    
                } else {                    
                    evt |= EVT_ENTRY;                    
                }
                         
            } else if((EVT_MOTORWAY & equalFlags) != 0) { // on motorway          
                if((evt & EVT_NAMECHANGE) != 0){
                    // A name change on the motorway that is not just a prefix variant is treated
                    // as a new entry, so a new motorway is announced.
                    if(!startsLike(streetFrom, streetTo, false)) {
                        evt |= EVT_ENTRY;
                    }
                }
            }
            
            if(EVT_ROUNDABOUT == (equalFlags & EVT_ROUNDABOUT)) {
                evt |= EVT_INTUITIVE;
            }                     
            if((EVT_ROUNDABOUT & deltaFlags) != 0) {
                evt &= ~EVT_INTUITIVE;
                evt |= EVT_ROUNDABOUT;
                if((EVT_ROUNDABOUT & edgeFrom.flags) != 0) { // Rundl-Exit
                    evt |= EVT_ROUNDABOUT | EVT_EXIT;
                    // Walks back to the entry event and stores how many crossings were passed,
                    // which becomes the spoken exit number.
                    countRoundaboutExit(i, evts);
                } else { // Rundl-Enter                    
                    evt |= EVT_ENTRY;
                }                
            }
                           
            // Leaving vehicle ways for a way without that flag is announced as an exit from the
            // street.
            if((EVT_VEHICLEWAY & deltaFlags) != 0 && (EVT_VEHICLEWAY & edgeTo.flags) == 0 ){
                evt |= EVT_EXIT;
            }
            
            angle = turnInfos[0].getAngle();
            evts[i] = new SdEvent(evt, meter, angle, streetTo);
            
            sumKm += edgeTo.km;
            meter = (int)(sumKm * 1000d);                    
        }
        
        angle = 0;        
        // The target takes all flags of the last edge, not only the low byte.
        evt = EVT_TARGET | edgeTo.flags;
        evts[nEdges + 0] = new SdEvent(evt, meter, 0, streetTo);
        // Sorting by meter keeps ties in path order because Arrays.sort on objects is stable.
        Arrays.sort(evts);
        return evts;        
    }
    
    /**
     * Classifies a turn as intuitive when no other usable branch exists, or as a crossing
     * otherwise.
     */
    private static int createPerception(final SdTurnInfo[] turnInfos, final boolean checkRestrictions, final boolean carMode){

        int event = 0;                                      
        
        SdTurnInfo ti = turnInfos[0];
        final int pathTurnAngleAbs = StrictMath.abs(ti.getAngle());
        // bit 8 of the turn type marks a drivable way
        final boolean isDrivable = (SdTurnInfo.TYPE_DRIVABLE & ti.getType()) != 0;
        
        int nOtherTurns = 0;
        boolean isMostIntuitiveAngle = true;
        
        // Index 0 is the path's own turn; the remaining entries are the alternatives at the same
        // node.
        for(int i=1; i<turnInfos.length; i++){
            
            ti = turnInfos[i];
            int tiType = ti.getType();
            
            // bits 2 and 4 of the turn type mark a restricted turn
            final boolean isOtherRestricted = ((SdTurnInfo.TYPE_NO_TURN | SdTurnInfo.TYPE_WRONG_WAY) & tiType) != 0;                        
            if(isOtherRestricted && checkRestrictions) {
                continue;
            }             
            
            final boolean isOtherDrivable = (SdTurnInfo.TYPE_DRIVABLE & tiType) != 0;            
            // In car mode, non-drivable side branches do not count as alternatives for a drivable
            // path.
            if(isDrivable && !isOtherDrivable && carMode) {
                continue;
            }
            
            final int otherTurnAngleAbs = StrictMath.abs(ti.getAngle());
            if(otherTurnAngleAbs < pathTurnAngleAbs){
                isMostIntuitiveAngle = false;
            }
            nOtherTurns++;                                    
        }
        
        if(nOtherTurns == 0){
            event |= EVT_INTUITIVE;
        } else {
            event |= EVT_CROSSING;
            // A crossing is still intuitive when the path is the straightest branch and bends less
            // than 15 degrees.
            if(isMostIntuitiveAngle && pathTurnAngleAbs < 15) {
                event |= EVT_INTUITIVE;
            }
        }  
        return event;
    }

    private static void countRoundaboutExit(final int exitIdx,  final SdEvent[] evts) {
        
        int counter = 1;        
        // Stops before index 0 so the source event is never counted.
        for(int i=exitIdx-1; i>0; i--){
            if((EVT_ENTRY & evts[i].type) != 0) {                
                evts[i].counter = counter;
                break;
            } else if((EVT_CROSSING & evts[i].type) != 0) {                
                counter++;
            }
        }
        
    }

    /**
     * Marks the earliest of the consecutive link events before exitIdx as EXIT and clears EXIT
     * from the later ones; returns 0 when no link precedes.
     */
    private static int correctMotorway(final int exitIdx, final SdEvent[] evts) {
        
        int preponedExit = 0;
        int i = exitIdx-1;
        for(; i>=0; i--) {
            if(0 == (EVT_LINK & evts[i].type)) {
                break;
            }
            if(0 != preponedExit) {
                evts[i+1].type &= ~SdEvent.EVT_EXIT;
            } 
            evts[i].type |= EVT_EXIT;
            evts[i].type &= ~EVT_ENTRY;
            preponedExit = i;
        }
        
        // Then, going back along the motorway, entry events get the shortest name seen after them
        // prefixed, so an entry names the motorway.
        String bestName = null;
        int bestLen = Integer.MAX_VALUE;
        while(i >= 0) {
            int evt = evts[i].type;
            if(0 == (EVT_MOTORWAY & evt)) {
                break;
            }
            String name = evts[i].getStreet();
            int len = name.length();
            if(len > 0 && len < bestLen){    
                bestName = name;
                bestLen = len;
            } else if((EVT_ENTRY & evt) != 0){
                if(len != bestLen){
                    // With an empty own name the entry takes bestName alone; otherwise both names
                    // are joined.
                    evts[i].street = 0 == len ? bestName : bestName + " - " + name;
                }
                // init next seq
                bestName = null;
                bestLen = Integer.MAX_VALUE; 
            }
            i--;            
        }
        
        return preponedExit;
    }

    private String toVerboseType() {
        String s = "";
        if((EVT_SOURCE & type) != 0){
            s += "S";
        }
        if((EVT_TARGET & type) != 0){
            s += "T";
        }
        if((EVT_ENTRY & type) != 0){
            s += "E";
        }
        if((EVT_EXIT & type) != 0){
            s += "X";
        }
        if((EVT_MOTORWAY & type) != 0){
            s += "M";
        }
        if((EVT_LINK & type) != 0){
            s += "L";
        }
        if((EVT_ROUNDABOUT & type) != 0){
            s += "R";
        }        
        if((EVT_CROSSING & type) != 0){
            s += "C";
        }
        if((EVT_INTUITIVE & type) != 0){
            s += "I";
        }
        if((EVT_NAMECHANGE & type) != 0){
            s += "N";
        }
        if((EVT_VEHICLEWAY & type) != 0){
            s += "V";
        }
        if((EVT_BIKEWAY & type) != 0){
            s += "B";
        }
        if((EVT_FOOTWAY & type) != 0){
            s += "F";
        }
        return s;
    }
    
    @Override
    public int compareTo(final SdEvent that) {
        if(meter < that.meter){
            return -1;
        }
        if(meter > that.meter){
            return 1;
        }
        return 0;
    }

    /**
     * Null equals null; with one side null the result is false; otherwise the shorter string must
     * be a prefix of the longer, so an empty string matches anything unless checkEmpty is set.
     */
    private static boolean startsLike(String one, String two, final boolean checkEmpty){
        if((null == one) ^ (null == two)) {
            return false;
        }
        if((null == one) & (null == two)) {
            return true;
        }
        final int l1 = one.length();
        final int l2 = two.length();
        if(checkEmpty && ((0 == l1) ^ (0 == l2))) {
            return false;
        }
        return l1 < l2 ? two.startsWith(one) : one.startsWith(two);
    }

}
