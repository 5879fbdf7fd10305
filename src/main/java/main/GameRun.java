/*
 * A static holder of game values that other classes read directly.
 */
package main;

public class GameRun {
    /** Coins granted to the player, shown by the notice toasts. */
    public static int increseMoney;
}
