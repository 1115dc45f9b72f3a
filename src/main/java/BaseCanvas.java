/*
 * A blank full-screen canvas that paints nothing and holds fixed negative key codes for the
 * arrows, fire, soft and back keys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends Canvas{
	static int KEY_UP , KEY_DOWN, KEY_LEFT, KEY_RIGHT, KEY_FIRE, KEY_SOFT, KEY_BACK;
    static {
        	KEY_UP = -1;
        	KEY_DOWN=-2;
        	KEY_LEFT=-3;
        	KEY_RIGHT=-4;
        	KEY_FIRE=-5;
        	KEY_SOFT=-6;
        	KEY_BACK=-7; 
    }    

	public BaseCanvas(){
		setFullScreenMode(true);
	}
	
	public void paint(Graphics g){
		
	}
}
