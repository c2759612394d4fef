/*
 * Screen contract: set up, draw on Graphics, report int, dispose.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {

	public void init();

	public void dispose();

	public int getResult();

	public void draw(Graphics g);

}
