/*
 * Stand-in for peter-swing's OnOffButton, which no package registry serves:
 * a Swing toggle drawn as an on/off switch, with just what HushTunnel's View calls.
 */
package com.peterswing.advancedswing.onoffbutton;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JToggleButton;

public class OnOffButton extends JToggleButton {

	private static final long serialVersionUID = 1L;

	@Override
	protected void paintComponent(Graphics g) {
		int width = getWidth() - 1;
		int height = getHeight() - 1;
		g.setColor(isSelected() ? new Color(0x4CAF50) : Color.LIGHT_GRAY);
		g.fillRoundRect(0, 0, width, height, height, height);
		g.setColor(Color.WHITE);
		g.fillOval(isSelected() ? width - height : 0, 0, height, height);
		g.setColor(Color.GRAY);
		g.drawRoundRect(0, 0, width, height, height, height);
	}
}
