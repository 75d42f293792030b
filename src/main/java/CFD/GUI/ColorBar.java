package CFD.GUI;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class ColorBar extends JPanel{
	/**
	 * Stacks one-pixel-high rows from the top of the scale down, so the bar has length rows and
	 * the top row is red.
	 */
	public ColorBar(int width, int length){
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		float r=0, g=0, b=0;
		float maxValue = 4.0f; //top of the color scale
		
		for(int i = 0; i<length; i++){
			// Row i gets 4 - 4*i/length. With length 200, row 50 gets 3.0 (yellow) and the last
			// row gets 0.02 (near blue).
			float[] colMap = ColorBar.getRGB(maxValue - maxValue*(i/(float)length));
			add(new Rect(new Color(colMap[0], colMap[1], colMap[2]), 
					width, 1));
		}
	}
	
	class Rect extends JComponent{
		public Rect(Color c, int w, int h){
			color = c;
			width = w;
			height = h;
		}
		
		public void paintComponent(Graphics g){
			Graphics2D g2 = (Graphics2D) g;

			Rectangle r = new Rectangle(0,0,width, height);
			g2.setPaint(color);
			g2.fill(r);
			g2.draw(r);
		}
		
		private Color color;
		private int width;
		private int height;
	}
	
	/**
	 * Maps s in (0, 4] through blue, cyan, green, yellow and red, one unit per band. For example,
	 * 2.5 gives r=0.5, g=1, b=0. At or below 0, or above 4, s stays black.
	 */
	public static float[] getRGB(float s){
		float r=0, g=0, b=0;
		float maxValue = 4.0f;
		
		//the "interval" variable isn't actually necessary.  Set to 1.0 in all places
		float interval = 1.0f;
		if(0.0f<s && s<=interval){ //ranges from blue to cyan
			r=0.0f; g=(s)/interval; b=1.0f;
		}
		else if(interval<s && s<=2*interval){ //ranges from cyan to green
			r=0.0f; g=1.0f; b=1.0f-(s-interval)/interval;
		}
		else if(2*interval<s && s<=3*interval){ //ranges from green to yellow
			r=(s-2*interval)/interval; g=1.0f; b=0.0f;
		}
		else if(3*interval<s && s<=4*interval){ //ranges from yellow to red
			r=1.0f; g=1.0f-(s-3*interval)/interval; b=0.0f;
		}
		return new float[]{r,g,b};
	}
}
