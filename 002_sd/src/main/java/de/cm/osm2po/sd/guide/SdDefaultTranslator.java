package de.cm.osm2po.sd.guide;

import java.util.Arrays;

/**
 * Turns one forecast into an ordered message list: approach phrase, command, optional street name,
 * optional exit number.
 */
public class SdDefaultTranslator implements SdTranslator {

    @Override
    public SdMessage[] translate(final SdForecast sdForecast, final boolean concatenation) {        
        int n = 0;        
        // Sixteen slots is enough, since at most about seven messages are appended on any path
        // through this method.
        SdMessage[] msgs = new SdMessage[16];
        
        final SdEvent sdEvent = sdForecast.getEvent();
        final int evt = sdEvent.getType();        
        // Eight compass variants of 45 degrees each; index 0 means straight ahead.
        final int angleIdx = variantForTurnAngle(sdEvent.getAngle());
        final int distIdx = variantForDistance(sdForecast.getIndex());
        final int counterIdx = variantForExit(sdEvent.getCounter());
                                
        if ((SdEvent.EVT_SOURCE & evt) != 0) {
            msgs[n++] = SdMessageResource.MSG_CMD_SOURCE;
            msgs[n++] = SdMessageResource.MSG_CMD_DIR.getVariants()[angleIdx];
        } else if ((SdEvent.EVT_TARGET & evt) != 0) {
            if(concatenation){
            	msgs[n++] = SdMessageResource.MSG_CAT_AND_AFTER;
            } else {
                if(distIdx > 0) {
                	msgs[n++] = SdMessageResource.MSG_DIST.getVariants()[distIdx];
                }
            }
            msgs[n++] = SdMessageResource.MSG_CMD_TARGET;
        } else if((evt & (SdEvent.EVT_CROSSING | SdEvent.EVT_INTUITIVE)) == SdEvent.EVT_CROSSING) {
            if(concatenation){
            	msgs[n++] = SdMessageResource.MSG_CAT_AND_AFTER;
            } else {
                if(distIdx > 0) {
                	msgs[n++] = SdMessageResource.MSG_DIST.getVariants()[distIdx];
                }
            }
            SdMessage cmd = SdMessageResource.MSG_CMD_TURN.getVariants()[angleIdx];
            if (0 == angleIdx) {
                // A straight-ahead turn at a crossing would say nothing useful, so the sign of the
                // angle picks a slight left or right instead.
                cmd = sdEvent.getAngle() < 0 ? SdMessageResource.MSG_CMD_TURN_NW : SdMessageResource.MSG_CMD_TURN_NE; 
            }
            msgs[n++] = cmd;                
        }
                
        if ((SdEvent.EVT_MOTORWAY & evt) != 0) {
            if((SdEvent.EVT_ENTRY & evt) != 0) {
                // Motorway entry announced from 500 m or more drops any preceding crossing
                // command, so the early warning speaks only of the entry.
                if(distIdx > 1) {
                    n = 0;
                }
                if(n > 0 || concatenation){
                	msgs[n++] = SdMessageResource.MSG_CAT_AND;
                } else {
                    if(distIdx > 0) {
                    	msgs[n++] = SdMessageResource.MSG_DIST.getVariants()[distIdx];
                    }
                }
                msgs[n++] = SdMessageResource.MSG_CMD_MOTORWAY_ENTRY;
            } else if ((SdEvent.EVT_EXIT & evt) != 0) {
                if(n > 0 || concatenation){
                	msgs[n++] = SdMessageResource.MSG_CAT_AND;
                } else {
                    if(distIdx > 0) {
                    	msgs[n++] = SdMessageResource.MSG_DIST.getVariants()[distIdx];
                    }
                }
                msgs[n++] = SdMessageResource.MSG_CMD_MOTORWAY_EXIT;
            } else if (0 == (SdEvent.EVT_LINK & evt)) {
            	msgs[n++] = SdMessageResource.MSG_CMD_MOTORWAY;
            }
        } else if ((SdEvent.EVT_ROUNDABOUT & evt) != 0) {
            if(concatenation){
            	msgs[n++] = SdMessageResource.MSG_CAT_AND_AFTER;
            } else {
                if(n > 0){
                	msgs[n++] = SdMessageResource.MSG_CAT_AND;
                } else {
                    if(distIdx > 0) {
                    	msgs[n++] = SdMessageResource.MSG_DIST.getVariants()[distIdx];
                    }
                }
            }
            if ((SdEvent.EVT_ENTRY & evt) != 0) {
            	msgs[n++] = SdMessageResource.MSG_CMD_ROUNDABOUT_ENTRY;
            } else if ((SdEvent.EVT_EXIT & evt) != 0) {
            	msgs[n++] = SdMessageResource.MSG_CMD_ROUNDABOUT_EXIT;
            } else {
            	msgs[n++] = SdMessageResource.MSG_CMD_ROUNDABOUT;
            }            
        } else if((SdEvent.EVT_EXIT & evt) != 0) {        	
            if(n > 0 || concatenation){
            	msgs[n++] = SdMessageResource.MSG_CAT_AND;
            }
        	msgs[n++] = SdMessageResource.MSG_CMD_STREET_EXIT;
        }   
        
        // The street name is spoken on a name change, or at source or target when no distance
        // phrase was emitted.
        final boolean concatStreet = (SdEvent.EVT_NAMECHANGE & evt) != 0 || 
                !concatenation && distIdx == 0 && (evt & (SdEvent.EVT_SOURCE | SdEvent.EVT_TARGET)) != 0;
        if(concatStreet){
            // FOLLOW is only added when nothing else was said, so the street name does not trail
            // another command twice.
            if(0 == n) {
                if(concatenation){
                	msgs[n++] = SdMessageResource.MSG_CAT_AND_AFTER;
                }
                if(angleIdx > 0) {
                	msgs[n++] = SdMessageResource.MSG_CMD_FOLLOW.getVariants()[angleIdx];
                }
            }
            final String street = sdEvent.getStreet();
            if(street != null && street.length() > 0){
            	msgs[n++] = new SdMessageString(null, sdEvent.getStreet());
            }
        }
        
        // The counter is 1-based; a counter of 0 gives index -1 and emits no exit message.
        if(counterIdx >= 0 && counterIdx < SdMessageResource.MSG_CMD_EXIT.getVariants().length){            
        	msgs[n++] = SdMessageResource.MSG_CMD_EXIT.getVariants()[counterIdx];
        }                
        
        // Trims the buffer to the messages actually written.
        return Arrays.copyOf(msgs, n);
    }

    private int variantForTurnAngle(int angle) {
        if (angle < 0) {
            angle = 360 + angle;
        }        
        // Rounds to the nearest 45-degree sector, e.g. 350 gives (372.5/45)%8 = 0 and 100 gives 2;
        // negative angles are first shifted into 0..359.
        return (int)((angle + 22.5) / 45 % 8);
    }

    private int variantForDistance(int fcIndex) {
        return fcIndex;
    }

    private int variantForExit(int counter) {
        return counter - 1;
    }

}
