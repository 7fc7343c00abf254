/*
 * Draws a splash sequence on the canvas's shared Graphics: a centered image on white, then a logo
 * screen with a centered logo and pattern stripes tiled along the top and bottom edges, then an
 * animated title screen. drawLogoScreen swaps the first image for the two logo images on its first
 * call after drawBrSplash. loadImages must run before update, whose state machine redraws the
 * title whenever the frame counter reaches the current step's duration.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
 public static Image aeggImage;
 /**
  * Per-step frame thresholds compared with frameIndex; frameIndex wraps at 21, so no value above
  * 20 is ever reached.
  */
 private static final short[] frameDurations = {5, 15, 20};
 private Image titleImage;
 private GameCanvas canvas;

 public Image brImage = null;
 public Image logoCenterImage = null;
 public Image logoPatternImage = null;
 
 private int frameIndex;
 private int stepIndex;

 /**
  * Only state[0] is used here: 0 restarts the title animation, 1 keeps it running, 2 makes update
  * return false.
  */
 private short[] state = new short[17];

 public SplashScreen(GameCanvas canvas) {
  this.canvas = canvas;
 }

 public final void releaseImages() {
  aeggImage = null;
  titleImage = null;
 }

 public final void drawBrSplash() {
  if (brImage == null) { brImage = GameCanvas.loadImage("br.png"); }

  Graphics g = canvas.graphics;
  int cw = canvas.getWidth();
  int ch = canvas.getHeight();
  // Negating the current translation and translating by it moves the origin back to the screen
  // corner.
  int tx = -g.getTranslateX();
  int ty = -g.getTranslateY();
  g.translate(tx, ty);

  g.setColor(0xffffff);
  g.setClip(0, 0, cw, ch);
  g.fillRect(0, 0, cw, ch);
  
  // The width is trimmed by 14 only for centering, so the full image sits 7 pixels right of
  // center; with cw 176 and a 100-wide image, aegX is 45.
  int aegW = brImage.getWidth() - 14;
  int aegH = brImage.getHeight();
  int aegX = (cw - aegW) / 2;
  int aegY = (ch - aegH) /2 - aegH/8;
  g.drawImage(brImage, aegX, aegY, Graphics.LEFT|Graphics.TOP);  
 }

 public final void drawLogoScreen() {
  if (brImage != null) {
   brImage = null;
   logoCenterImage  = GameCanvas.loadImage("logo_center.png");
   logoPatternImage = GameCanvas.loadImage("logo_pattern.png");
  }

  Graphics g = canvas.graphics;
  int tx = -g.getTranslateX();
  int ty = -g.getTranslateY();
  g.translate(tx, ty);

  int cw = GameCanvas.screenWidth;
  int ch = GameCanvas.screenHeight;
  
  g.setColor(255, 255, 255);
  g.fillRect(0, 0, cw, ch);
 
  if (logoCenterImage == null || logoPatternImage == null) { return ; }

  g.setClip(0, 0, cw, ch);
  
  // Shift binds looser than minus, so this is (cw - width) / 2.
  int logoX = cw - logoCenterImage.getWidth() >> 1;
  int logoY = ch - logoCenterImage.getHeight() >> 1;
  g.drawImage(logoCenterImage, logoX, logoY, Graphics.LEFT|Graphics.TOP);
 
  int patternW = logoPatternImage.getWidth();
  int patternH = logoPatternImage.getHeight();
 
  // Draws the stripes
  for (int x = 0; x < cw; x += patternW) {
   g.drawImage(logoPatternImage, x, 0, Graphics.LEFT|Graphics.TOP);	  
  }
  
  int y = ch - patternH; 
  for (int x = 0; x < cw; x += patternW) {
   g.drawImage(logoPatternImage, x, y, Graphics.LEFT|Graphics.TOP);	  
  }
 }
 
 public final void loadImages() {
  aeggImage = GameCanvas.loadImage("aegg00.png");
  titleImage = GameCanvas.loadImage("title.png");
 }
 
 public final void releaseLogos() {
  logoCenterImage  = null;
  logoPatternImage = null;
  // Resetting state makes the next update restart the title at step 0.
  this.state[0] = 0;
 }

 public final boolean update(boolean paused) {
  while (true) {
   switch (state[0]) {
   case 0:
    stepIndex = frameIndex = 0;
    drawTitleScreen(paused);
    state[0]++;
    continue;
   case 1:
    // frameIndex is not reset when the step changes: step 0 advances at frame 5, step 1 at 15,
    // step 2 at 20, after which frameIndex wraps to 0.
    if (frameIndex >= frameDurations[stepIndex]) {
     stepIndex = (stepIndex + 1) % 3;
     drawTitleScreen(paused);
    }
    frameIndex = (frameIndex + 1) % 21;
    this.state[0] = 1;
    return true;
   case 2:
    return false;
   default:
    continue;
   }
  }
 }

 private void drawTitleScreen(boolean paused) {
  Graphics g = canvas.graphics;
  canvas.fillScreen(0xffa59c);
  int tx = -g.getTranslateX();
  int ty = -g.getTranslateY();
  g.translate(tx, ty);
  
  // Title screen
  int imgW = titleImage.getWidth();
  int imgH = titleImage.getHeight();
  int y = 0;
  int x = GameCanvas.screenWidth - imgW >> 1;
  int syMin = 0;
  syMin += canvas.offsetY;
  y = syMin;
  int promptY = syMin + 120;
  g.drawImage(titleImage, x, y, Graphics.LEFT|Graphics.TOP);
  
  // Character
  int spriteX = x + (imgW - GameCanvas.stageData[0][stepIndex][2]) / 2;
  // Centers the current frame, sized by stageData entries 2 and 3, inside the title image, raised
  // 4 pixels.
  int spriteY = y + (imgH - GameCanvas.stageData[0][stepIndex][3]) / 2 - 4;
  canvas.drawSpriteCentered(aeggImage,
   spriteX, spriteY,
   GameCanvas.stageData[0][stepIndex][2],
   GameCanvas.stageData[0][stepIndex][3],
   GameCanvas.stageData[0][stepIndex][0],
   GameCanvas.stageData[0][stepIndex][1]);
  
  // Draws the texts
  int l2h = BitmapFont.lineHeight(2);
  l2h -= BitmapFont.lineHeight(2) / 5;
  int maxCopyH = l2h * 2;
  
  g.setClip(0, promptY, GameCanvas.screenWidth, GameCanvas.screenHeight);
  int copyX = x;
  int bottomH = GameCanvas.screenHeight - y;
  int copyImgH = y + (bottomH - maxCopyH);
  
  if (copyImgH > y + imgH) {
   copyImgH = y + imgH;
  }
  int copyY = copyImgH;
  int copyH = GameCanvas.screenHeight - copyY;
  
  g.setColor(0xffa59c);
  g.fillRect(copyX, copyY, imgW, copyH);
  g.setColor(0);
  g.drawLine(copyX, copyY, copyX + imgW, copyY);

  // Copyright text
  copyY += (copyH - maxCopyH) / 2;
  copyY += 2;
  
  BitmapFont.drawString(2, "(C) SAMPLE-CO 2004", GameCanvas.screenWidth >> 1, copyY, (Graphics.HCENTER | Graphics.TOP));
  BitmapFont.drawString(2, "Developed by Sample Studio", GameCanvas.screenWidth >> 1, copyY + l2h, (Graphics.HCENTER | Graphics.TOP));
  
  // The prompt blinks on frameIndex, yet it is drawn only when a step change triggers a redraw.
  if (paused && frameIndex % 4 < 2) {
   BitmapFont.drawString(2, GameCanvas.uiTexts[16], GameCanvas.screenWidth >> 1, promptY, (Graphics.HCENTER | Graphics.TOP));
  }
    
 }
}
