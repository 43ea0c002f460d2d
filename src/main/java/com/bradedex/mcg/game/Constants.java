package com.bradedex.mcg.game;

/**
 * Values shared by the menu and the game.
 */
public class Constants {

    /**
     * Strings a player name may not hold: the separators of the network start message (sgmsg),
     * which carries the host's name between them.
     */
    public static final String[] INPUT_RESTRICTIONS = {",", "_/-"};
}
