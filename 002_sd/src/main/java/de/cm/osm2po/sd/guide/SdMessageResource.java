package de.cm.osm2po.sd.guide;

/**
 * The fixed messages of spoken guidance, each with its English text; some have variants, e.g. by
 * direction, distance or exit number.
 */
public enum SdMessageResource implements SdMessage {

	MSG_CMD_SOURCE("start"),
	MSG_CMD_TARGET("you have reached your destination"),
	MSG_CMD_DIR("head"),
	MSG_CMD_TURN("turn"),
	MSG_CMD_TURN_NE("turn slightly right"),
	MSG_CMD_TURN_NW("turn slightly left"),
	MSG_CMD_FOLLOW("follow"),
	MSG_CMD_MOTORWAY("stay on the motorway"),
	MSG_CMD_MOTORWAY_ENTRY("enter the motorway"),
	MSG_CMD_MOTORWAY_EXIT("leave the motorway"),
	MSG_CMD_ROUNDABOUT("stay in the roundabout"),
	MSG_CMD_ROUNDABOUT_ENTRY("enter the roundabout"),
	MSG_CMD_ROUNDABOUT_EXIT("leave the roundabout"),
	MSG_CMD_STREET_EXIT("leave the street"),
	MSG_CMD_EXIT("take the exit"),
	MSG_DIST("in"),
	MSG_CAT_AND("and"),
	MSG_CAT_AND_AFTER("and then");

	private final String text;

	private SdMessageResource(String text) {
		this.text = text;
	}

	/**
	 * The variants of this message: 8 directions of 45 degrees (index 0 straight ahead) for
	 * MSG_CMD_DIR, MSG_CMD_TURN and MSG_CMD_FOLLOW, one per SdForecast.FCMS distance for MSG_DIST,
	 * one per exit number (index 0 first exit) for MSG_CMD_EXIT.
	 */
	public SdMessage[] getVariants() {
		throw new UnsupportedOperationException("[L]");
	}

}
