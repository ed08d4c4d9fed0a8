/*
 * Stand-in for the host's player view (media3 PlayerView): holds the player, says whether its
 * controller is in use, and shows the player's state.
 */
package com.lantenex.player.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.media3.common.Player;

public final class PlayerView extends TextView {
    private Player player;
    private boolean useController = true;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Player getPlayer() { return player; }
    public void setPlayer(Player player) { this.player = player; }
    public boolean getUseController() { return useController; }
    public void setUseController(boolean useController) { this.useController = useController; }
}
