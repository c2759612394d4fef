import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画布，继承自Canvas
 * 实现了Runnable，可以使用独立线程运行
 */
final class GameCanvas extends Canvas implements Runnable {
	private InitialD midlet = null;
	/** 当前场景 */
	private Screen scene = null;
	/** 当前状态 */
	private byte state;
	/**
	 * While this is true, losing focus does not pause the game; it is set only while the splash
	 * screen runs.
	 */
	private static boolean switching = false;
	private boolean frameDone = false;

	/**
	 * 构造函数
	 * 
	 * @param midlet
	 *            MIDlet引用
	 */
	public GameCanvas(InitialD midlet) {
		// 取得传入的MIDlet引用
		this.midlet = midlet;

		// 设置全屏显示模式
		setFullScreenMode(true);

		// 取得Canvas的尺寸
		this.sizeChanged(getWidth(), getHeight());
		// 实例化SoundManager
		new SoundManager();
		// 实例化SaveStore
		new SaveStore(this);
		// Creates save.dat with a zeroed 2400-byte record 1 if it is missing, so loadSaveData has
		// something to read.
		SaveStore.ensureStore("save.dat", 2400);

		// 初始化游戏界面
		GameScreen2.initScreen(this, -1, -1);

		GameScreen2.loadSaveData();
		// saveData[10] holds the volume index.
		SoundManager.volumeIndex = GameScreen2.saveData[10];
		GameScreen2.clearImageCache();

		// 加载资源
		GameScreen2.loadResources();
		GameScreen2.nextScreen = 0;

		// 初始化文本相关变量
		GameScreen2.columns = (GameScreen2.viewWidth - 6)
				/ GameScreen2.charWidth;
		GameScreen2.charPixelWidth = GameScreen2.charWidth;
		GameScreen2.linePixelHeight = GameScreen2.lineHeight;
		GameScreen2.textState = 0;
		
		// 设置状态为运行中
		this.state = 0;
	}

	/**
	 * True until paint has run since the last frame started; setLoadProgress waits on it.
	 */
	final boolean isBusy() {
		return !this.frameDone;
	}

	/**
	 * 当Canvas在LCDUI中获得焦点后调用
	 */
	protected final void showNotify() {
	}

	/**
	 * 当Canvas在LCDUI中失去焦点后调用
	 */
	protected final void hideNotify() {
		if (switching) {
			return;
		}
		// State 1 means just paused; updateFrame replays the sound once and moves it to 2.
		this.state = 1;
	}

	/**
	 * 当某按键被按下后调用 <code>KeyCode</code>按键的KeyCode值（非键盘值）
	 */
	protected final void keyPressed(int keyCode) {
		KeyInput.setKey(keyCode, true);
	}

	/**
	 * 当某按键被释放后调用 <code>KeyCode</code>按键的KeyCode值（非键盘值）
	 */
	protected final void keyReleased(int keyCode) {
		KeyInput.setKey(keyCode, false);
	}

	/**
	 * 当使用Thread启动GameCanvas在独立线程中运行时调用
	 */
	public final synchronized void run() {
		GameScreen2.setFrameRate(15);

		// 显示闪屏界面
		switching = true;
		// Splash result 1 turns sound on and restores volume 2 if the saved volume was 0; result 2
		// saves volume 0.
		switch (SplashScreen.runScreen()) {
		case 1:
			if (GameScreen2.saveData[10] == 0) {
				GameScreen2.saveData[10] = 2;
			}
			SoundManager.setVolume(GameScreen2.saveData[10]);
			break;
		case 2:
			GameScreen2.saveData[10] = 0;
			SoundManager.setVolume(GameScreen2.saveData[10]);
			break;
		}
		switching = false;

		// 主循环
		while (GameScreen2.running) {
			// While paused, updateFrame handles the whole frame and returns true, so the scene
			// neither updates nor takes input.
			if (this.updateFrame())
				continue;

			if (!GameScreen2.frameReady()) {
				continue;
			}
			KeyInput.poll();

			// 更新当前场景或菜单
			if (scene != null) {
				try {
					if (GameScreen2.menuActive != 0) {
						GameScreen2.updateMenu();
					} else {
						scene.getResult();
					}
				} catch (Exception e) {
				}
			}

			boolean skipInput = false;
			// The low byte of nextScreen selects the scene; when it changes, the old scene is torn
			// down before the new one is built.
			if (GameScreen2.activeScreen == (GameScreen2.nextScreen & 0xFF)) {
				skipInput = false;
			} else {
				GameScreen2.activeScreen = (GameScreen2.nextScreen & 0xFF);
				// 设置相关游戏数值
				GameScreen2.setFade(3, 0, 0);
				GameScreen2.setSideIcons(-1, -1);
				GameScreen2.clearImageCache();
				SoundManager.stop(0);
				GameScreen2.pendingRaceState = -1;
				if (scene != null) {
					scene.dispose();
					scene = null;
				}

				System.gc();
				GameScreen2.sleepMs(100);
				switch (GameScreen2.nextScreen & 0xFF) {
				case 0:
					scene = new GameScreen();
					break;
				case 1:
				case 3:
					scene = new StageSelectScreen();
					break;
				case 5:
					scene = new StageSelectScreen();
					break;
				case 2:
					scene = new RaceGame();
					break;
				}
				// An unknown scene code leaves scene null and ends the main loop.
				if (scene == null) {
					GameScreen2.running = false;
				} else {
					scene.init();
					// Painting is skipped for the frame in which the new scene ran init.
					skipInput = true;
				}
			}
			if (!skipInput) {
				GameScreen2.updateFade();
				this.frameDone = false;
				repaint();
				serviceRepaints();
				// Waits until paint sets frameDone, so the next update never overlaps a draw in
				// progress. A hidden canvas is not painted, so hideNotify ends the wait.
				while (!this.frameDone && this.state == 0) {
					try {
						Thread.sleep(10);
					} catch (Exception e4) {
						e4.printStackTrace();
					}
				}
			}
		}
		// After the loop: sound, then the splash exit, then the cleanup in destroyApp, then
		// notifyDestroyed.
		SoundManager.stopPlayback();
		SplashScreen.enter();
		this.midlet.destroyApp(false);
		this.midlet.notifyDestroyed();
	}

	final boolean updateFrame() {
		// 如果为暂停状态
		if (this.state != 0) {

			// 如果刚进入暂停状态
			if (this.state == 1) {
				SoundManager.pausePlayback();
				this.state = 2;
			}

			// 轮询按键状态
			KeyInput.poll();

			// 如果指定按键被按下则返回运行状态
			if (KeyInput.isPressed(327680)) {
				// On resume in activeScreen 2 with raceResult 0 and race state 0 or 1, the in-race menu
				// opens instead of resuming playback.
				this.state = 0;
				GameScreen2.hudRedraw = 1;
				if (GameScreen2.activeScreen != 2 || GameScreen2.raceResult != 0
						|| RaceGame.stateCode != 0
						&& RaceGame.stateCode != 1) {
					SoundManager.resumePlayback();
				}
				KeyInput.deactivate();
				GameScreen2.lastFrameTime = System.currentTimeMillis();
				if (GameScreen2.activeScreen == 2 && GameScreen2.raceResult == 0
						&& (RaceGame.stateCode == 0
								|| RaceGame.stateCode == 1)
						) {
					GameScreen2.resultCode = 1;
					GameScreen2.hudRedraw = 1;
					GameScreen2.startMenu(0);
					SoundManager.stopPlayback();
					RaceGame.paused = true;
				}
			}

			// 刷新界面
			repaint();
			serviceRepaints();
			// 等待
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * 当某Canvas需要刷新图像时，被JVM调用该方法
	 */
	public final void paint(Graphics g) {
		// 如果Canvas在暂停状态则绘制暂停界面
		if (this.state != 0) {
			g.setColor(0);
			g.fillRect(-100, -100, 500, 500);
			g.setColor(0xFFFFFF);
			// The anchors are 33 (BOTTOM|HCENTER) and 17 (TOP|HCENTER), which put the two lines
			// above and below the centre; 40 (BOTTOM|RIGHT) puts the third in the corner.
			g.drawString("暂停",
					GameScreen2.halfWidth, (GameScreen2.halfHeight - 2), 33);
			g.setColor(0xFF0000);
			g.drawString("返回游戏",
					GameScreen2.halfWidth, (GameScreen2.halfHeight + 2), 17);
			g.setColor(0xFFFFFF);
			g.drawString("返回",
					(GameScreen2.viewWidth - 1),
					(GameScreen2.viewHeight - 1), 40);
			// A load in progress goes on under the pause screen.
			GameScreen2.loadingDone = false;
		} else {
			if (GameScreen2.loading) {
				GameScreen2.drawLoadingScreen(g);
			} else {
				g.setFont(GameScreen2.font);
				if (GameScreen2.activeScreen != 2) {
					GameScreen2.clearScreen(g, 0);
				}
				// Drawing uses view coordinates; the translation is undone and the clip reset to
				// the full screen below.
				g.translate(GameScreen2.offsetX, GameScreen2.offsetY);
				g.setClip(0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight);
				try {
					if (scene != null) {
						scene.draw(g);
					}
					GameScreen2.drawTextBox(g);
					GameScreen2.drawMenu(g);
					GameScreen2.drawFadeBars(g);
				} catch (Exception e) {
					e.printStackTrace();
				}
				g.translate(-GameScreen2.offsetX, -GameScreen2.offsetY);
				g.setClip(0, 0, GameScreen2.screenWidth,
						GameScreen2.screenHeight);
			}
		}
		// Set on every path, including pause and loading, so the run loop never waits on a skipped
		// frame.
		this.frameDone = true;
	}
}
