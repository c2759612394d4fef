/*
 * Starts the game on the first startApp: it builds the canvas, sets up the splash, starts the game
 * loop thread and shows the canvas. Later startApp and pauseApp calls only forward to the canvas's
 * show and hide hooks. destroyApp clears the side icons, the image cache and sound.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主类，继承自MIDlet
 */
public class InitialD extends MIDlet {
	private Display display;
	/* 游戏主要逻辑都在这个类里 */
	private GameCanvas canvas;
	

	protected synchronized void startApp() {
		// The canvas is built only once, so a resume after pauseApp reuses the running loop
		// instead of starting a second thread.
		if (canvas == null) {
			// 取得当前Display对象
			display = Display.getDisplay(this);
			
			// 实例化GameCanvas
			canvas = new GameCanvas(this);
			int volume = 80;
			int fireKeyCode = -5;
			int leftKeyCode = -6;
			int rightKeyCode = -7;
			// 实例化闪屏Logo
			SplashScreen.instance = new LogoScreen();
			// 闪屏图片路径
			SplashScreen.imagePaths = new String[] {
					"/standard/cmcc.png",
					"/standard/sp.png",
					"/standard/cp.png"
			};
			// The splash must be set up before the thread starts, because the canvas's run calls
			// SplashScreen.runScreen first.
			SplashScreen.instance.init(this, canvas, leftKeyCode, rightKeyCode, fireKeyCode,
					false, false, volume);

			// 启动独立线程运行GameCanvas
			// The game loop runs on its own thread, so startApp returns at once.
			new Thread(canvas).start();

			// 设置当前Display对象LCDUI为GameCanvas
			display.setCurrent(canvas);
		} else {
			// 如果已经创建则重新显示
			canvas.showNotify();
		}
	}

	public void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {
		GameScreen2.setSideIcons(-1, -1);
		GameScreen2.clearImageCache();
		SoundManager.stop(0);
	}
}
