package de.cm.osm2po.sd.guide;

import java.util.EnumSet;

/**
 * The fixed messages of spoken guidance, each with its English text; some have variants, e.g. by
 * direction, distance or exit number. The variants are messages of their own, following their
 * message.
 */
public enum SdMessageResource implements SdMessage {

	/**
	 * Declaration order matters: range() takes variants in EnumSet order, so each run of variants
	 * must stay contiguous and in index order.
	 */
	MSG_CMD_SOURCE("start"),
	MSG_CMD_TARGET("arrive at your destination"),
	MSG_CMD_DIR("head"),
	MSG_CMD_DIR_N("head north"),
	MSG_CMD_DIR_NE("head northeast"),
	MSG_CMD_DIR_E("head east"),
	MSG_CMD_DIR_SE("head southeast"),
	MSG_CMD_DIR_S("head south"),
	MSG_CMD_DIR_SW("head southwest"),
	MSG_CMD_DIR_W("head west"),
	MSG_CMD_DIR_NW("head northwest"),
	MSG_CMD_TURN("turn"),
	MSG_CMD_TURN_N("go straight on"),
	MSG_CMD_TURN_NE("turn slightly right"),
	MSG_CMD_TURN_E("turn right"),
	MSG_CMD_TURN_SE("turn sharp right"),
	MSG_CMD_TURN_S("turn around"),
	MSG_CMD_TURN_SW("turn sharp left"),
	MSG_CMD_TURN_W("turn left"),
	MSG_CMD_TURN_NW("turn slightly left"),
	MSG_CMD_FOLLOW("follow the road"),
	MSG_CMD_FOLLOW_N("follow the road"),
	MSG_CMD_FOLLOW_NE("follow the road slightly right"),
	MSG_CMD_FOLLOW_E("follow the road to the right"),
	MSG_CMD_FOLLOW_SE("follow the road sharply right"),
	MSG_CMD_FOLLOW_S("follow the road back"),
	MSG_CMD_FOLLOW_SW("follow the road sharply left"),
	MSG_CMD_FOLLOW_W("follow the road to the left"),
	MSG_CMD_FOLLOW_NW("follow the road slightly left"),
	MSG_CMD_MOTORWAY("stay on the motorway"),
	MSG_CMD_MOTORWAY_ENTRY("enter the motorway"),
	MSG_CMD_MOTORWAY_EXIT("leave the motorway"),
	MSG_CMD_ROUNDABOUT("stay in the roundabout"),
	MSG_CMD_ROUNDABOUT_ENTRY("enter the roundabout"),
	MSG_CMD_ROUNDABOUT_EXIT("leave the roundabout"),
	MSG_CMD_STREET_EXIT("leave the road"),
	MSG_CMD_EXIT("take the exit"),
	MSG_CMD_EXIT_1("take the first exit"),
	MSG_CMD_EXIT_2("take the second exit"),
	MSG_CMD_EXIT_3("take the third exit"),
	MSG_CMD_EXIT_4("take the fourth exit"),
	MSG_CMD_EXIT_5("take the fifth exit"),
	MSG_CMD_EXIT_6("take the sixth exit"),
	MSG_CMD_EXIT_7("take the seventh exit"),
	MSG_CMD_EXIT_8("take the eighth exit"),
	MSG_DIST("in"),
	MSG_DIST_0("now"),
	MSG_DIST_50("in 50 meters"),
	MSG_DIST_150("in 150 meters"),
	MSG_DIST_500("in 500 meters"),
	MSG_DIST_1000("in 1 kilometer"),
	MSG_DIST_2500("in 2.5 kilometers"),
	MSG_DIST_5000("in 5 kilometers"),
	MSG_CAT_AND("and"),
	MSG_CAT_AND_AFTER("and then");

	static {
		// Variants are assigned here, once all constants exist; a constructor could not yet reach
		// the later ones. Directions run clockwise from N, 45 degrees per step, so index 2 is a
		// right turn.
		MSG_CMD_DIR.variants = range(MSG_CMD_DIR_N, MSG_CMD_DIR_NW);
		MSG_CMD_TURN.variants = range(MSG_CMD_TURN_N, MSG_CMD_TURN_NW);
		MSG_CMD_FOLLOW.variants = range(MSG_CMD_FOLLOW_N, MSG_CMD_FOLLOW_NW);
		// Eight exits, so index k is exit k + 1.
		MSG_CMD_EXIT.variants = range(MSG_CMD_EXIT_1, MSG_CMD_EXIT_8);
		// Seven distances, from now up to 5 kilometers.
		MSG_DIST.variants = range(MSG_DIST_0, MSG_DIST_5000);
	}

	private final String text;
	/**
	 * Empty rather than null for messages without variants.
	 */
	private SdMessage[] variants = new SdMessage[0];

	private SdMessageResource(String text) {
		this.text = text;
	}

	/**
	 * Both ends are included, in declaration order.
	 */
	private static SdMessage[] range(SdMessageResource first, SdMessageResource last) {
		return EnumSet.range(first, last).toArray(new SdMessage[0]);
	}

	/**
	 * The variants of this message: 8 directions of 45 degrees (index 0 straight ahead) for
	 * MSG_CMD_DIR, MSG_CMD_TURN and MSG_CMD_FOLLOW, one per SdForecast.FCMS distance for MSG_DIST,
	 * one per exit number (index 0 first exit) for MSG_CMD_EXIT; none for the others.
	 */
	public SdMessage[] getVariants() {
		return variants;
	}

	/**
	 * The English text.
	 */
	@Override
	public String toString() {
		return text;
	}

}
