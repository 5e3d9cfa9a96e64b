/*
 * Plays an intro built from three images, then switches to mode 3. begin sets elapsed to DURATION;
 * in phase 0 tick counts it down to 0 while paint slides and bounces the first image, then phase 1
 * counts it up, adding one image every 256 units and finally covering them with black strips. Any
 * held key bit in 0x8010 skips straight to mode 3.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
			private static final int DURATION = 1533;

			public static Image[] images = new Image[3];

			public static int elapsed;
			public static int logoX;
			public static int logoY;

			public static int loadImages() {
						byte[] data = ResourceReader.readBytes(0x22040100);
						images[0] = Image.createImage(data, 0, data.length);
						data = ResourceReader.readBytes(0x22040101);
						images[1] = Image.createImage(data, 0, data.length);
						data = ResourceReader.readBytes(0x22040102);
						images[2] = Image.createImage(data, 0, data.length);
						SoundManager.preload(0x2B030132);
						// Returning -1 ends SceneManager's loading after this single call.
						return -1;
			}

			public static void begin() {
						elapsed = DURATION;

						int w = images[0].getWidth() + images[1].getWidth()
												+ images[2].getWidth();
						int h = images[0].getHeight();
						// screenWidth - logoX is the left edge of the centred row: screen 240 and
						// row width 120 give logoX 180 and edge 60.
						logoX = (GameController.screenWidth + w) >> 1;
						logoY = (GameController.screenHeight - h) >> 1;

						KeyInput.setArrowIndices(-1, -1);

						GameData.introStep = 0;

						GameController.requestCommand(0x2B030132, false, 1);
			}

			public static void tick(int sub) {
						if ((KeyInput.keysHeld & 0x8010) != 0) {
									SceneManager.setMode((byte) 3);
									return;
						}

						if (GameData.introStep == 0) {
									elapsed -= sub;
									if (elapsed <= 0) {
												elapsed = 0;
												GameData.introStep = 1;
									}
						} else {
									elapsed += sub;
									if (elapsed >= DURATION + 1032)
												SceneManager.setMode((byte) 3);
						}
			}

			public static void paint(Graphics g) {
						g.setColor(0);
						g.fillRect(0, 0, GameController.screenWidth,
												GameController.screenHeight);

						if (GameData.introStep == 0) {
									int x = GameController.screenWidth - logoX
															+ (logoX * elapsed) / DURATION;

									int bounce = (elapsed & 511) - 255;
									// bounce spans -255 to 256 and 65280 is 255 * 256, so y swings
									// between about logoY and 0 every 512 units.
									int y = (logoY * bounce * bounce) / 65280;

									g.drawImage(images[0], x, y, 0);
						} else {
									int x = GameController.screenWidth - logoX;

									// m is elapsed / 256, so the first image shows alone until
									// 256, the second joins there and the third at 512.
									for (int i = 0, m = (elapsed & (~255)) >> 8; i <= m && i < images.length; i++) {
												g.drawImage(images[i], x, logoY, 0);
												x += images[i].getWidth();
									}

									if (elapsed >= DURATION + 32) {
												int h = images[0].getHeight() / 10 + 1;
												// Strips grow in the colour 0 set above, from
												// nothing at DURATION + 32 to full height h 1000
												// units later, exactly when tick switches scenes, so
												// ten strips of pitch h cover the row.
												int strip = (h * (elapsed - DURATION - 32)) / 1000;

												int y = logoY;
												for (int i = 0; i < 10; i++) {
															g.fillRect(0, y, GameController.screenWidth, strip);
															y += h;
												}
									}
						}
			}

			public static void unload() {
						images = null;
						GameData.introStep = 0;
			}
}
