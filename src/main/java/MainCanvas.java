import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas{
	static int keyMinus1 , keyMinus2, keyMinus3, keyMinus4, keyMinus5, keyMinus6, keyMinus7;
    static {
        	keyMinus1 = -1;
        	keyMinus2=-2;
        	keyMinus3=-3;
        	keyMinus4=-4;
        	keyMinus5=-5;
        	keyMinus6=-6;
        	keyMinus7=-7; 
    }    

	public MainCanvas(){
		// Full-screen mode removes the title and ticker, so paint gets the whole display.
		setFullScreenMode(true);
	}
	
	public void paint(Graphics g){
		
	}
}
