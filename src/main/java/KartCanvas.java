/*
 * Runs a top-down kart time-trial game on a MIDP Canvas. One thread in run() loads data and then
 * loops at a fixed frame rate: it reads input, runs the logic for the current state, moves the car
 * against a collision grid and asks paint() to draw. The int field state picks the logic branch in
 * run(), and state*2+subState picks the drawing branch in paint(). keyPressed and keyReleased
 * write only keyState; the loop samples it once per frame into keys and derives the newly pressed
 * bits, so every handler sees the same input within a frame. Best times go to one record store and
 * language and sound settings to another, while map, polygon, object and collision data come from
 * resource files read when the thread starts or a race begins.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * run() holds the whole game loop. The constructor only picks a language and first state and loads
 * two images, so nothing updates until run() is executing on a thread.
 */
public final class KartCanvas extends Canvas
  implements Runnable
{
  /**
   * Vertical offset added to every line of the help and about texts. The title level of the menu
   * resets it to 0.
   */
  public int textScrollY = 0;

  /**
   * Set by hideNotify and cleared by showNotify. run() checks it once, before the frame loop, and
   * creates midiPlayer only when it is false.
   */
  public static boolean hidden = false;
  /**
   * Set by showNotify and cleared by the pause state the next time that state runs.
   */
  public static boolean resumed = false;

  /**
   * Ends the frame loop after the current frame. exitGame is the method that sets it.
   */
  private boolean exitRequested = false;

  /**
   * Wall-clock time at the start of the current frame. The sleep at the end of the frame is
   * measured from it.
   */
  public long frameTime = 0L;
  /**
   * -1 means no frame has run yet, so the first frame measures no gap.
   */
  private long lastFrameTime = -1L;
  /**
   * Milliseconds between the starts of two frames. A gap over 3200 makes the loop run
   * hideNotify/showNotify, which pauses a race.
   */
  private long frameGap = 0L;

  /**
   * Logical layout size used for most drawing. The menu replaces screenHeight with getHeight() the
   * first time it is drawn.
   */
  private int screenWidth = 240;
  private int screenHeight = 320;

  /**
   * Top-left screen position of the player's car sprite on both axes in both views. The ghost is
   * drawn offset from this point.
   */
  private int carScreenPosition = 100;

  /**
   * Target frame rate. It only feeds frameMillis.
   */
  private static short targetFps = 15;
  /**
   * 1000 / 15 = 66 ms by integer division. It is the frame period the loop sleeps toward, and
   * through SPLASH_FRAMES it sets how long the splash stays.
   */
  private static int frameMillis = 1000 / targetFps;

  public boolean wideScreen = false;
  public int canvasWidth = 0;
  public int canvasHeight = 0;

  /**
   * Game state: 0 loading, 1 menu, 2 racing, 3 text page, 4 race finished, 5 paused, 50 splash, 77
   * language chooser, 78 how-to-play, 79 about, 80 reset prompt.
   */
  private int state;
  /**
   * 0 or 1, added to state*2 to pick the paint branch. Several paint branches set it to 1 after
   * drawing, so the next frame takes the follow-up branch. For example, loading switches from the
   * plain screen to the screen with a progress bar.
   */
  private int subState;
  /**
   * Incremented once per loop pass. Its low bits drive blinking in paint().
   */
  private int frameCount;
  /**
   * keyState as sampled at the start of this frame.
   */
  private int keys;
  /**
   * Bits set this frame that were clear last frame. Handlers test this, so a held key acts only
   * once.
   */
  private int pressedKeys;
  private int previousKeys;
  /**
   * Frames the same key has stayed held with no new press. It is reset to 0 on a new press or on
   * release.
   */
  private int holdCount;
  /**
   * A field rather than a local, so the loops in run(), startRace and the lap logic all share it.
   * They run one after another on the game thread.
   */
  private int index;
  private int lineIndex;
  /**
   * Sound number now playing. 0 means none. Sound n plays track n - 1.
   */
  private int currentSound;
  /**
   * Sound to start after the next paint. 127 means nothing is queued, and 0 is also skipped.
   */
  private int pendingSound;
  /**
   * Highlighted row 0..4 of the options list. It is also read during a race, where 1 enables the
   * ghost, and in the finish overlay.
   */
  private int menuSelection;
  /**
   * 0 is the title screen with course choice, 1 the options list, and 2 the choice of map view.
   */
  private int menuLevel;
  /**
   * When it is not -1, the menu swallows the next navigation press. returnToMenu sets it to -1.
   */
  private int menuGuard;
  /**
   * Frames since the timed lap began. Times are shown with one decimal, so 523 reads 52.3. Input
   * recording stops at 800, which is also the no-time value.
   */
  private int raceTime;
  /**
   * 0 during the run-up to the goal line and 1 once the timed lap has started.
   */
  private int lap;
  /**
   * Tile the car was on in the previous frame. Together with tileIndex it detects a step from one
   * tile into the next.
   */
  private int prevTile;
  private int tileIndex;
  private int textCount;
  /**
   * Start position in pixels. startRace adds 500 and converts it to 8.8 fixed point.
   */
  private int startX;
  private int startY;
  private int startAngle;
  /**
   * The race counts a goal crossing when the car steps from goalFromTile into goalToTile.
   */
  private int goalFromTile;
  private int goalToTile;
  /**
   * Frames left to show the start or lap banner. paint() decrements it.
   */
  private int messageTimer;

  /**
   * One entry per tile of an 8-column, 6-row grid indexed like tileIndex. An entry of 0 is a tile
   * the car still has to drive through before a goal crossing counts. Tiles that are nonzero in
   * courseTiles start out nonzero here, so they never need a visit.
   */
  private byte[] visitedTiles = new byte[48];
  // x, y (8.8 fixed point), angle (0..719), speed
  private int[] car = new int[4];
  /**
   * Ghost car in the same x, y, angle, speed layout as car. It is moved by updateCar(true).
   */
  private int[] ghost = new int[4];
  /**
   * The player's state from before the last updateCar(false).
   */
  private int[] previousCar = new int[4];
  /**
   * Quarter sine wave read from kart0.scr, one entry per half degree from 0 to 89.5. sine()
   * mirrors it to the full 720-step circle. Each byte passes through a byte cast, so entries lie
   * in -128..127.
   */
  private int[] sineTable = new int[180];
  private int[] scrWordTable = new int[45];
  private int[] scrShortTable = new int[25];
  private int[] lapStartX = new int[5];
  /**
   * Best time per course, persisted as five ints. 800 means no time yet, and a finished time
   * replaces it only when it is lower.
   */
  private int[] bestTimes = new int[5];
  /**
   * Best time per course for this run of the program. It is reset during loading and is not
   * written to any store.
   */
  private int[] sessionBestTimes = new int[5];
  // steering input, four 2-bit entries per byte
  private byte[] recordedInput = new byte[200];
  /**
   * Steering of the best run, in the recordedInput format. After the finishing frame every slot
   * holds 3.
   */
  private byte[] bestInput = new byte[200];
  /**
   * Steering replayed by the ghost, in the same 2-bits-per-frame format. updateCar(true) reads it.
   */
  private byte[] ghostInput = new byte[200];

  private boolean resetRequested;
  private boolean dataMissing;
  /**
   * Mutes queueSound and the sound dispatch. It is saved in the settings store.
   */
  private boolean soundOff;
  /**
   * Set just before the loop's repaint and cleared at the end of paint(). A paint the loop did not
   * request returns without drawing.
   */
  private boolean needsRepaint;
  private boolean soundLock;
  private boolean soundBusy;
  /**
   * When false, level 2 of the menu shows the view hint lines. Entering that level resets it.
   */
  private boolean hintHidden;
  /**
   * false keeps the map fixed and turns the car sprite. true rotates the map and scenery around a
   * car sprite that always points the same way.
   */
  private boolean rotateView;
  /**
   * Set once the ghost reaches the padded end of its recorded input. The ghost then stops
   * steering.
   */
  private boolean ghostFinished;

  /**
   * Initial course names. setLanguage overwrites all five.
   */
  private String[] courseNames = { "Tailscircuit", "Soniccircuit", "Shadowcircuit", "Amycircuit", "KnucklesCircuit" };

  /**
   * Lines drawn by the text page in state 3, up to textCount of them.
   */
  private String[] textLines = new String[9];

  /**
   * Image slots: 1 dial, 2..17 car frames 0..15, 23..25 title, footer and dot, 27..36 digits 0..9,
   * 37 blank digit, 47..56 scenery. setLanguage loads the language-specific slots 18..20, 26 and
   * 38..46.
   */
  private Image[] images = new Image[57];

  private Image logoImage = null;

  private Image splashImage = null;

  /**
   * Frames spent in the splash state. It is static, so it survives across instances.
   */
  private static int splashTicks = 0;
  /**
   * Millisecond time cut to int when loading began. It is 0 when no loading count is running.
   */
  private static int loadStartTime = 0;
  private static int loadNowTime = 0;

  /**
   * 3000 / 66 = 45 frames. The splash ends once splashTicks exceeds this, on its 46th frame.
   */
  private static final int SPLASH_FRAMES = 3000 / frameMillis;

  /**
   * Per-course tile flags read from MAP.DAT. They are copied into visitedTiles at race start and
   * when the timed lap begins.
   */
  private byte[] courseTiles = new byte[48];
  /**
   * 99 map cells of 7 ints, 11 cells per row. Entry 0 is how many polygons the cell has, and
   * entries 1..6 are polygon numbers into polygons. paint() falls back to cell 98 when an index
   * runs past the end.
   */
  private int[] mapCells = new int[693];
  /**
   * 132 polygons stored as triples: first vertex, vertex count (1..16) and an index into
   * polygonColors. They are unpacked from packedPolygons during loading.
   */
  private int[] polygons = new int[396];
  /**
   * Signed vertex offsets. run() fills the first 428 of each array from kart0.scr, and a polygon
   * uses count entries from its first vertex on.
   */
  private byte[] vertexX = new byte[475];
  private byte[] vertexY = new byte[475];
  /**
   * Block number for each 240-pixel square of a 10-column, 8-row grid, loaded per course.
   * updateCar multiplies it by 576 to reach that block's cells in collisionMap.
   */
  private byte[] blockIndex = new byte[80];
  /**
   * 28 blocks of 24 by 24 cells, 10 pixels per cell. 0 is free and 1 blocks. Block 0 is filled
   * solid, blocks 1 to 26 come from the bits in kart0.scr, and block 27 stays free.
   */
  private byte[] collisionMap = new byte[16128];

  /**
   * Last key reported by keyPressed as a single bit, or 0 after keyReleased. It holds one key at a
   * time, and the loop samples it once per frame.
   */
  private int keyState;

  private Timer timer = null;

  /**
   * Scenery loaded by loadObjects. In the fixed view paint() shifts these coordinates in place
   * every frame, and objectType is an index into images.
   */
  public short[] objectX = null;
  public short[] objectY = null;
  public byte[] objectType = null;
  /**
   * Pixel position of car minus ghost as of the previous frame. paint() shifts scenery by its
   * change. startRace seeds it from startViewX/Y, whose entries equal each course's start plus
   * 500, e.g. course 1 gives 1680+500=2180 and 540+500=1040.
   */
  public int viewX = 0;
  public int viewY = 0;
  public int[] startViewX = { 2180, 1770, 2180, 2180, 1620 };
  public int[] startViewY = { 1040, 500, 1270, 1040, 1700 };
  /**
   * Each entry is the matching startView entry minus 18 in x and minus 9 in y, e.g. 2180-18=2162.
   * These are used instead of startView when rotateView is on.
   */
  public int[] rotatedViewX = { 2162, 1752, 2162, 2162, 1602 };
  public int[] rotatedViewY = { 1031, 491, 1261, 1031, 1691 };
  private int deltaX;
  private int deltaY;
  private int relX;
  private int relY;
  private int objectScreenY;
  private int objectScreenX;
  /**
   * Selected course 1..5. Every per-course array is read at course - 1.
   */
  private int course = 1;

  /**
   * Name of the record store holding language and sound settings. Record 1 is the one read and
   * written.
   */
  public static String settingsStoreName = "SKartLang";

  private static RecordStore settingsStore;

  /**
   * -1 until a language is chosen, then 0 for Portuguese or 1 for Spanish. setLanguage keeps it in
   * step with the texts.
   */
  private int language = -1;

  /**
   * Highlighted row 0 or 1 of the language chooser. It wraps at both ends.
   */
  private int languageCursor = 0;
  /**
   * Set to 2 or -2 by the chooser's vertical keys and moved one step toward 0 each frame.
   */
  private int menuSlide = 0;

  /**
   * The label strings below are filled by setLanguage and stay null until it runs with 0 or 1.
   */
  private String exitPrompt;
  private String soundLabel;
  private String timeTrialLabel;
  private String onLabel;
  private String offLabel;
  private String bestTimeLabel;
  private String directionLabel;
  private String centeredLabel;
  private String carLabel;
  private String courseLabel;
  private String invalidScreenText;
  private String openKeypadText;
  private String aboutLabel;
  private String howToPlayLabel;
  private String howToPlayText;
  private String aboutText;
  private String resetPrompt;

  /**
   * true while the exit confirmation covers the menu. The menu's key handling then only confirms
   * or dismisses it.
   */
  public boolean exitDialog = false;

  /**
   * Position in the course route reached during the run-up (index 0) and during the timed lap
   * (index 1). startRace zeroes both.
   */
  public int[] lapProgress = { 0, 0 };

  /**
   * Tile numbers in driving order for each course. Each route's last tile is that course's
   * goalFromTile and its first tile its goalToTile, e.g. course 1 ends at 23 and starts at 31. So
   * the wrap step that nextIndex gives from the last position is the goal crossing.
   */
  public int[][] courseRoutes = {
    { 31, 39, 47, 46, 45, 37, 36, 28, 20, 12, 11, 10, 18, 26, 34, 42, 41, 40, 32, 24, 16, 8, 9, 1, 2, 3, 4, 5, 13, 14, 6, 7, 15, 23 },
    { 6, 6, 7, 15, 14, 13, 12, 20, 28, 36, 37, 29, 21, 22, 23, 31, 39, 47, 46, 45, 44, 43, 42, 41, 40, 32, 33, 34, 26, 27, 19, 11, 10, 9, 17, 25, 24, 16, 8, 0, 1, 2, 3, 4, 5 },
    { 39, 47, 46, 38, 30, 29, 37, 36, 44, 43, 42, 41, 40, 32, 33, 34, 35, 27, 19, 18, 26, 25, 17, 16, 8, 9, 1, 2, 10, 11, 12, 4, 5, 6, 7, 15, 23, 31 },
    { 31, 39, 38, 46, 45, 44, 43, 42, 34, 33, 32, 24, 16, 17, 9, 10, 11, 12, 13, 5, 6, 7, 15, 23 },
    { 44, 43, 42, 41, 40, 32, 24, 16, 17, 9, 10, 2, 3, 4, 5, 6, 7, 15, 14, 13, 21, 20, 28, 36, 37, 38, 39, 47, 46, 45 } };

  /**
   * The owning midlet. setLanguage reads the application version property through it.
   */
  private kart midlet;

  public int boxExtraHeight = 0;

  /**
   * Plays numbered tracks. run() creates it, and the loop, pause and hide handling release it.
   */
  public MidiPlayer midiPlayer = null;

  public byte[] recordData;

  /**
   * RGB values picked by a polygon's 3-bit color field. Indices 0..4 exist, and paint() draws the
   * first two as 2287362 instead.
   */
  public int[] polygonColors = { 2105376, 1356880, 16777215, 16715792, 16777215 };

  /**
   * Two 16-bit polygon entries per int, 66 ints for 132 polygons. The loading step takes the high
   * half for even polygon numbers and the low half for odd ones.
   */
  public int[] packedPolygons = {
    1573473, 146345185, 322508641, 498672097, 674835481, 773402649, 840512538, 1652249, 941177369, 1008287257, 1075397145, 1142507025, 1200703761, 1251036193, 1319194913, 1403082273,
    1486969633, 1570856986, 1645962268, 1713072156, 1780182044, 1847291932, 1646027803, 1713137691, 1780247579, 1847357467, 1914401820, 1981511708, 2048621596, 2115731484, 1914467355, 1981577243,
    2048687131, 2115797019, -2112125925, -2045016037, -2112060388, -2044950500, -1977906149, -1910796261, -1977840612, -1910730724, -1843161948, -1759209053, -1675321693, -1591499868, -1508136900, -1405374436,
    -1306741701, -1203979237, -1105412037, -1002649573, -904147908, -801385444, -1843096413, -1759274588, -1675387228, -1591434333, -1508071365, -1405308901, -1306807236, -1204044772, -1105477572, -1002715108,
    -904082373, -801319909 };

  /**
   * Set by paint() just before fillPolygon, which uses them to recognise the polygons whose vertex
   * order it rotates.
   */
  public int polygonStart = 0;
  public int polygonSize = 0;
  /**
   * Scratch for the vertex rotation in fillPolygon.
   */
  public int swapTemp = 0;

  /**
   * 0 shows no label. Values 1..7 draw images 40..46 in the bottom corners, and setLanguage loads
   * those images.
   */
  private byte leftSoftKey = 0;
  private byte rightSoftKey = 0;

  /**
   * Objects per course in OBJECT.DAT, in course order. loadObjects sizes its arrays from this and
   * sums earlier entries to skip past them.
   */
  public int[] objectCounts = { 132, 94, 77, 74, 83 };

  /**
   * Counts hideNotify calls.
   */
  public int hideCount = 0;

  /**
   * Sets all five best times back to 800 and rewrites record 1 of the best-times store in the same
   * layout run() reads. sessionBestTimes is left as it is. A write error is printed and the
   * in-memory reset stays.
   */
  private void resetBestTimes()
  {
    try
    {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      for (int n = 0; n < 5; n++) {
        this.bestTimes[n] = 800;
        dataStream.writeInt(this.bestTimes[n]);
      }
      dataStream.close();
      saveRecord("sonickart", byteStream.toByteArray(), 1);
      dataStream.close();
      byteStream.close();
    } catch (Exception e) {
      System.out.println("error reseting records");
      e.printStackTrace();
    }
  }

  /**
   * Picks the language and the first state. A saved language or a Portuguese or Spanish device
   * locale goes straight to loading (state 0), and any other case opens the language chooser
   * (state 77).
   */
  public KartCanvas(kart midlet)
  {
    setFullScreenMode(true);
    this.midlet = midlet;

    this.timer = new Timer();

    // 800 is the no-time value. The menu shows it as --.- and any finished time below it replaces
    // it.
    this.bestTimes[0] = 800;
    this.bestTimes[1] = 800;
    this.bestTimes[2] = 800;
    this.bestTimes[3] = 800;
    this.bestTimes[4] = 800;
    // A stored language skips the chooser. Otherwise the first two letters of microedition.locale
    // pick Spanish (1) or Portuguese (0), and any other locale leaves language at -1 for the
    // chooser.
    if (loadSettings()) {
      setLanguage(this.language);
      this.state = 0;
    } else if (System.getProperty("microedition.locale").toLowerCase().substring(0, 2).equals("es")) {
      setLanguage(1);
      this.state = 0;
    } else if (System.getProperty("microedition.locale").toLowerCase().substring(0, 2).equals("pt")) {
      setLanguage(0);
      this.state = 0;
    } else {
      this.state = 77;
      this.subState = 0;
    }
    // A missing logo or splash image leaves its field null, and the exception is ignored.
    try {
      this.logoImage = Image.createImage("/logo.png");
      this.splashImage = Image.createImage("/splashTectoy.png");
    } catch (Exception e) {
    }
  }

  /**
   * Next position along a route with wrap-around: for a 34-entry route, position 5 gives 6 and
   * position 33 gives 0.
   */
  private static int nextIndex(int[] route, int position) {
    int next = 0;
    if (position != route.length - 1)
      next = position + 1;
    return next;
  }

  /**
   * A landscape size sets wideScreen, which makes paint() cover everything with the invalid-screen
   * notice. The hide/show pair then pauses a running race the same way leaving the screen does.
   */
  public final void sizeChanged(int width, int height)
  {
    if (width > height) {
      this.wideScreen = true;
    } else
      this.wideScreen = false;
    this.canvasWidth = width;
    this.canvasHeight = height;

    hideNotify();
    showNotify();
  }

  /**
   * Only sets a flag. The loop acts on it at the start of its next frame, so a call from another
   * thread does not change state in the middle of a frame.
   */
  public final void requestReset() {
    this.resetRequested = true;
  }

  /**
   * Loads the persistent best times and the static game data, then runs the frame loop until
   * exitGame sets exitRequested. Each frame samples input, runs the logic for the current state,
   * paints synchronously, starts any queued sound and sleeps out the rest of the frame period.
   */
  public final void run() {
    // Record 1 of the best-times store holds five ints, one per course. When it cannot be read,
    // the default 800s are written so that later saves find the record in place.
    if ((this.recordData = loadRecord("sonickart", 1)) == null) {
      try {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        dataStream.writeInt(this.bestTimes[0]);
        dataStream.writeInt(this.bestTimes[1]);
        dataStream.writeInt(this.bestTimes[2]);
        dataStream.writeInt(this.bestTimes[3]);
        dataStream.writeInt(this.bestTimes[4]);
        dataStream.close();
        saveRecord("sonickart", byteStream.toByteArray(), 1);
        dataStream.close();
        byteStream.close();
      } catch (Exception e) {
        System.out.println("load b4 run");
        e.printStackTrace();
      }
    } else {
      // Reads the times back in course order. A short record keeps the defaults it did not reach
      // and prints the IOException.
      ByteArrayInputStream byteStream = new ByteArrayInputStream(this.recordData);
      DataInputStream dataStream = new DataInputStream(byteStream);
      try {
        this.bestTimes[0] = dataStream.readInt();
        this.bestTimes[1] = dataStream.readInt();
        this.bestTimes[2] = dataStream.readInt();
        this.bestTimes[3] = dataStream.readInt();
        this.bestTimes[4] = dataStream.readInt();
        dataStream.close();
        byteStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    try
    {
      // kart0.scr is read in this order: 180 sine bytes, 45 and then 25 big-endian 16-bit values,
      // 428 x and 428 y vertex bytes, and 1872 bytes of collision bits. The reads must match the
      // file layout byte for byte.
      DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream("/kart0.scr"));

      for (this.index = 0; this.index < 180; this.index++) {
        // The byte cast turns values 128..255 into negatives, so the table holds signed entries.
        this.sineTable[this.index] = (byte)(dataStream.read() & 0xFF);
      }
      for (this.index = 0; this.index < 45; this.index++) {
        // Two read() calls make one big-endian 16-bit value, high byte first.
        this.scrWordTable[this.index] = dataStream.read() << 8 | dataStream.read();
      }
      for (this.index = 0; this.index < 25; this.index++) {
        this.scrShortTable[this.index] = dataStream.read() << 8 | dataStream.read();
      }
      for (this.index = 0; this.index < 428; this.index++) {
        this.vertexX[this.index] = (byte)(dataStream.read() & 0xFF);
      }
      for (this.index = 0; this.index < 428; this.index++) {
        this.vertexY[this.index] = (byte)(dataStream.read() & 0xFF);
      }
      // Block 0 is made solid, so a blockIndex entry of 0 makes its whole 240-pixel square
      // impassable.
      for (this.index = 0; this.index < 576; this.index++) {
        this.collisionMap[this.index] = 1;
      }
      // one bit per collision cell, most significant bit first
      for (this.index = 72; this.index < 1944; this.index++) {
        // Byte 72 is the first one after block 0 (72*8 = 576). A set bit marks its cell solid and
        // a clear bit leaves it 0. Example: a byte 0xC0 at index 72 blocks cells 576 and 577.
        int bits = dataStream.read();
        for (int bit = 0; bit < 8; bit++) {
          if ((bits & 128 >> bit) != 0) {
            this.collisionMap[this.index * 8 + bit] = 1;
          }
        }
      }
      dataStream.close();
    }
    catch (Exception e)
    {
      System.out.println("error init sin");
      e.printStackTrace();
    }

    // The player is created only if the canvas was visible when run() got here.
    if (!hidden)
    {
      this.midiPlayer = new MidiPlayer();
    }

    // One pass per frame. exitGame ends the loop by setting exitRequested.
    do {
      this.frameTime = System.currentTimeMillis();
      if (this.lastFrameTime != -1L) {
        this.frameGap = this.frameTime - this.lastFrameTime;
        // A frame that started more than 3.2 s after the last one goes through hideNotify and
        // showNotify, so a race that was running is paused.
        if (this.frameGap > 3200L) {
          hideNotify();
          showNotify();
        }
      }
      this.lastFrameTime = this.frameTime;
      // keyState is copied once so the whole frame sees one value. Example: previous 0 and now 64
      // gives pressedKeys 64; next frame, still holding 64, gives pressedKeys 0 and holdCount 1.
      this.keys = this.keyState;
      this.pressedKeys = ~this.previousKeys & this.keys;
      this.previousKeys = this.keys;
      if (this.keys != 0 && this.pressedKeys == 0)
        this.holdCount++;
      else {
        this.holdCount = 0;
      }

      // A reset request sends any state except loading back to the menu title.
      if (this.resetRequested) {
        this.resetRequested = false;
        if (this.state != 0) {
          returnToMenu();
        }
      }

      switch (this.state) {
      case 0:
        // Loading: loads the car frames and the other images, unpacks the polygons and times a
        // three-second load screen.
        if (!this.dataMissing) {
          // Each car frame triggers a paint so the load screen appears while images arrive. A
          // missing frame is printed and leaves its slot null.
          for (this.index = 0; this.index < 16; this.index++) {
            try {
              this.images[this.index + 2] = Image.createImage("/car" + this.index + ".png");
            } catch (Exception e) {
              System.out.println("main case 0 nodat = false");
              e.printStackTrace();
            }
            this.needsRepaint = true;
            repaint();
            serviceRepaints();
          }

          try
          {
            this.images[1] = Image.createImage("/scale.png");
            this.images[23] = Image.createImage("/title.png");
            this.images[24] = Image.createImage("/tail.png");
            this.images[25] = Image.createImage("/dot.png");
            this.images[27] = Image.createImage("/0.png");
            this.images[28] = Image.createImage("/1.png");
            this.images[29] = Image.createImage("/2.png");
            this.images[30] = Image.createImage("/3.png");
            this.images[31] = Image.createImage("/4.png");
            this.images[32] = Image.createImage("/5.png");
            this.images[33] = Image.createImage("/6.png");
            this.images[34] = Image.createImage("/7.png");
            this.images[35] = Image.createImage("/8.png");
            this.images[36] = Image.createImage("/9.png");
            this.images[37] = Image.createImage("/non.png");
            this.images[47] = Image.createImage("/tire.png");
            this.images[48] = Image.createImage("/tire2.png");
            this.images[49] = Image.createImage("/tree.png");
            this.images[50] = Image.createImage("/bin.png");
            this.images[51] = Image.createImage("/standR.png");
            this.images[54] = Image.createImage("/bigtree.png");
            this.images[55] = Image.createImage("/sonicgo.png");
            this.images[56] = Image.createImage("/bunker.png");
          } catch (Exception e) {
            System.out.println("error create picture");
            e.printStackTrace();
          }

          // each int holds two 16-bit polygon entries: start(9) count-1(4) color(3)
          for (this.index = 0; this.index < 132; this.index++) {
            // + binds before &, so the shift is 16 * ((1 + index) & 1): even polygons take bits
            // 16..31 and odd ones bits 0..15. Example: a half of 609 gives start 609>>7 = 4, count
            // ((609>>3)&15)+1 = 13 and color 609&7 = 1.
            int packed = this.packedPolygons[this.index / 2] >> 16 * (1 + this.index & 1) & 0xFFFF;
            this.polygons[this.index * 3] = packed >> 7 & 0x1FF;
            this.polygons[this.index * 3 + 1] = (packed >> 3 & 0xF) + 1;
            this.polygons[this.index * 3 + 2] = packed & 7;
          }
          // Session bests restart at the no-time value whenever loading runs.
          this.sessionBestTimes[0] = 800;
          this.sessionBestTimes[1] = 800;
          this.sessionBestTimes[2] = 800;
          this.sessionBestTimes[3] = 800;
          this.sessionBestTimes[4] = 800;

          // The first pass records loadStartTime, and later passes update loadNowTime. While state
          // stays 0, this whole case runs again every frame, reloading images and unpacking
          // polygons, and paint() draws the elapsed time as the progress bar. Both times are cut
          // to int, and their difference stays correct while it is under about 24 days.
          if (loadNowTime != 0) {
            loadNowTime = (int)System.currentTimeMillis();
          } else {
            loadStartTime = (int)System.currentTimeMillis();
            loadNowTime = (int)System.currentTimeMillis();
          }

          // After three seconds the splash (state 50) follows. Both times are zeroed so a later
          // entry into loading starts a new count.
          if (loadNowTime - loadStartTime > 3000) {
            this.state = 50;
            loadNowTime = 0;
            loadStartTime = 0;
          }
        }
        break;
      // Menu: the exit dialog, the title screen and the options levels share this case, and the
      // nested checks pick one by exitDialog and menuLevel.
      case 1:
        if (!this.exitDialog)
        {
          // Title level: left and right change course, select opens the options, the right soft
          // key asks to exit and '#' opens the reset prompt. Of the bits keyPressed sets, 0x80040
          // matches only 64 (RIGHT or 6) and 0x20010 only 16 (LEFT or 4).
          if (this.menuLevel == 0)
          {
            this.textScrollY = 0;
            // Select means the left soft key (0x200000, part of 0x300000) or FIRE/5 (0x20). The
            // inner branches handle everything else, and a select press falls through to the code
            // after this block.
            if ((this.pressedKeys & 0x300000) == 0 && (this.pressedKeys & 0x20) == 0) {
              if ((this.pressedKeys & 0x400000) != 0) {
                keyReleased(0);
                this.leftSoftKey = 6;
                this.rightSoftKey = 7;
                this.exitDialog = true;
                break;
              }
              // '#' is tested on the live keyState rather than on new presses, so it acts on every
              // frame it is held. handleResetPrompt absorbs the repeats.
              if (this.keyState == 2048) {
                this.state = 80;
                this.menuLevel = 0;
                this.menuSelection = 0;
                this.leftSoftKey = 6;
                this.rightSoftKey = 7;
                queueSound(2);
                break;
              }
              // Course wraps 1 to 5 going down and 5 to 1 going up, e.g. course 1 with RIGHT
              // becomes 5.
              if ((this.pressedKeys & 0x80040) != 0) {
                if (this.course < 2) {
                  this.course = 5;
                  break;
                }
                this.course--;
                break;
              }
              if ((this.pressedKeys & 0x20010) != 0) {
                if (this.course > 4) {
                  this.course = 1;
                  break;
                }
                this.course++;
              }
              break;
            }
            // Reached on select: opens the options list with row 0 highlighted and back/select
            // soft-key labels.
            this.menuLevel++;
            this.menuSelection = 0;
            keyReleased(0);
            this.leftSoftKey = 6;
            this.rightSoftKey = 7;
            queueSound(2);
            break;
          }
          // While menuGuard is not -1, one navigation or soft-key press is dropped and menuGuard
          // becomes -1. After any returnToMenu this step does nothing.
          if ((this.pressedKeys & 0x7A0104) != 0 && this.menuGuard != -1) {
            this.menuGuard = -1;
            this.pressedKeys = 0;
            break;
          }
          if ((this.pressedKeys & 0x300000) == 0 && (this.pressedKeys & 0x20) == 0) {
            // Back from level 1 returns to the title and restores its soft-key labels. If the
            // decrement leaves level 2, one more step lands on level 1.
            if ((this.pressedKeys & 0x400000) != 0) {
              keyReleased(0);
              this.menuLevel--;
              if (this.menuLevel == 0) {
                this.leftSoftKey = 1;
                this.rightSoftKey = 2;
              } else if (this.menuLevel == 2) {
                this.menuLevel--;
              }
              this.subState = 0;
              this.pressedKeys = 0;
              queueSound(4);
              break;
            }
            if (this.menuLevel == 1) {
              if ((this.pressedKeys & 0x80100) != 0) {
                // DOWN cycles the rows 0..4 forward. UP goes back with wrap: from row 0 the
                // selection is first set to 5, so (5 - 1) % 5 gives 4.
                this.menuSelection = (this.menuSelection + 1) % 5;
                queueSound(2);
                break;
              }
              if ((this.pressedKeys & 0x20004) != 0) {
                if (this.menuSelection - 1 < 0) this.menuSelection = 5;
                this.menuSelection = (this.menuSelection - 1) % 5;
                queueSound(2);
              }
              break;
            }
            // At level 2 either vertical key flips rotateView. The two rows drawn there are its
            // two values.
            if ((this.pressedKeys & 0x80100) != 0) {
              this.rotateView = !this.rotateView;
              queueSound(2);
              break;
            }
            if ((this.pressedKeys & 0x20004) != 0) {
              this.rotateView = !this.rotateView;
              queueSound(2);
            }
            break;
          }
          // Select at level 1 or 2 acts on the highlighted row. Level 2 is entered only from row
          // 0, so a select there finds row 0 and starts the race.
          keyReleased(0);
          switch (this.menuSelection) {
          case 0:
            if (this.menuLevel == 1) {
              this.menuLevel = 2;
              this.hintHidden = false;
              queueSound(2);
              break;
            }
            if (this.menuLevel == 2) {
              queueSound(2);
              startRace();
              this.leftSoftKey = 3;
              this.rightSoftKey = 0;
            }
            break;
          // The sound toggle is saved at once, together with the language.
          case 1:
            if (this.soundOff)
              this.soundOff = false;
            else
              this.soundOff = true;
            saveSettings();
            queueSound(2);
            break;
          // Flips between the two languages. setLanguage reloads texts and images and saves.
          case 2:
            if (this.language == 0)
              setLanguage(1);
            else
              setLanguage(0);
            queueSound(2);
            break;
          // How-to-play and about have their own states. Their back handlers return to level 1
          // with the same row highlighted.
          case 3:
            this.state = 78;
            this.menuSelection = 0;
            this.leftSoftKey = 0;
            queueSound(2);
            break;
          case 4:
            this.state = 79;
            this.menuSelection = 0;
            this.leftSoftKey = 0;
            queueSound(2);
            break;
          default:
            break;
          }
          break;
        }
        // Exit dialog: select quits through exitGame, and the right soft key closes the dialog and
        // restores the title labels.
        if ((this.pressedKeys & 0x300000) == 0 && (this.pressedKeys & 0x20) == 0) {
          if ((this.pressedKeys & 0x400000) != 0) {
            keyReleased(0);
            this.exitDialog = false;
            this.leftSoftKey = 1;
            this.rightSoftKey = 2;
          }
          break;
        }
        keyReleased(0);
        exitGame();
        break;
      case 2:
        // The left soft key pauses with resume and exit labels. The pause state stops the music,
        // and resuming replays currentSound.
        if ((this.pressedKeys & 0x300000) != 0)
        {
          this.state = 5;
          this.leftSoftKey = 4;
          this.rightSoftKey = 2;
          break;
        }
        try
        {
          // A crossing counts only when no visitedTiles entry is 0 and the car moves from tile
          // goalFromTile into tile goalToTile. The first crossing starts the timed lap and reloads
          // courseTiles as the visited set; the second ends the race.
          for (this.index = 0; this.index < 48 && this.visitedTiles[this.index] != 0; this.index++);
          if (this.index == 48 && this.prevTile == this.goalFromTile && this.tileIndex == this.goalToTile) {
            // First valid crossing: the timed lap starts with sound 1 looping. The tiles are reset
            // to courseTiles so the full lap must be driven before the next crossing counts.
            if (this.lap == 0) {
              this.currentSound = 1;
              queueSound(1);
              this.lap++;
              for (this.index = 0; this.index < 48; this.index++) {
                this.visitedTiles[this.index] = this.courseTiles[this.index];
              }
              this.lapStartX[this.course - 1] = this.car[0];
              this.messageTimer = 20;
            } else {
              queueSound(5);
              // The session best is kept in memory only. The persistent best below also triggers
              // the ghost data and the store write.
              if (this.raceTime < this.sessionBestTimes[this.course - 1]) {
                this.sessionBestTimes[this.course - 1] = this.raceTime;
              }
              if (this.raceTime < this.bestTimes[this.course - 1]) {
                this.bestTimes[this.course - 1] = this.raceTime;

                // A new record copies this run's steering into bestInput before the rest is
                // padded.
                for (this.index = 0; this.index < 200; this.index++) {
                  this.bestInput[this.index] = this.recordedInput[this.index];
                }

                // Pads every frame from the finishing frame to 799 with the value 3 in its 2-bit
                // slot. A replay then reads both bits set and stops. Example: raceTime 402 puts 12
                // into byte 100.
                for (this.index = this.raceTime; this.index < 800; this.index++)
                {
                  int fill = 3;
                  switch (this.index & 3) {
                  case 0:
                    fill = 192;
                    break;
                  case 1:
                    fill = 48;
                    break;
                  case 2:
                    fill = 12;
                    break;
                  default:
                    break;
                  }
                  this.bestInput[this.index / 4] += fill;
                }

                // All five times are rewritten together into record 1 of the best-times store, in
                // the layout run() reads.
                try
                {
                  ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                  DataOutputStream dataStream = new DataOutputStream(byteStream);

                  dataStream.writeInt(this.bestTimes[0]);
                  dataStream.writeInt(this.bestTimes[1]);
                  dataStream.writeInt(this.bestTimes[2]);
                  dataStream.writeInt(this.bestTimes[3]);
                  dataStream.writeInt(this.bestTimes[4]);
                  dataStream.close();
                  saveRecord("sonickart", byteStream.toByteArray(), 1);
                  dataStream.close();
                  byteStream.close();
                } catch (Exception e) {
                  System.out.println("main case 2 else");
                  e.printStackTrace();
                }
              }
              // State 4 freezes the race view under the finish overlay. raceTime is not advanced
              // on this frame because of the state check below.
              this.leftSoftKey = 5;
              this.state = 4;
            }
          }
          // Only the timed lap records input and advances the clock. The car itself moves in every
          // race frame, including the run-up to the line.
          if (this.lap != 0) {
            // Steering is stored as 2 bits per frame, four frames per byte, earliest frame in the
            // top bits: 1 for the 0x40040 key, 2 for 0x10010, 0 for none. Example: raceTime 5
            // lands in byte 1 with shift 4, so steer 2 adds 32. Frames from 800 on are not
            // recorded.
            if (this.raceTime < 800) {
              int steer = 0;
              if ((this.keys & 0x40040) != 0) steer = 1;
              if ((this.keys & 0x10010) != 0) steer = 2;
              switch (this.raceTime & 3) {
              case 0:
                steer <<= 6;
                break;
              case 1:
                steer <<= 4;
                break;
              case 2:
                steer <<= 2;
                break;
              default:
                break;
              }
              // += works because startRace zeroed recordedInput and each raceTime value is written
              // once.
              this.recordedInput[this.raceTime / 4] += steer;
            }
            // With menuSelection 1 the ghost moves before the player, replaying ghostInput at the
            // same raceTime.
            if (this.menuSelection == 1) {
              updateCar(true);
            }
            if (this.state != 4)
              this.raceTime++;
          }
          updateCar(false);

          this.prevTile = this.tileIndex;
          // Tiles use an 8-column grid offset by 120 pixels and one tile. Example: the course 1
          // start at pixel (2180, 1040) gives column 2060/240 - 1 = 7 and row 920/240 - 1 = 2, so
          // tile 2*8+7 = 23, that course's goalFromTile.
          this.tileIndex = (((this.car[1] >> 8) - 120) / 240 - 1) * 8 + ((this.car[0] >> 8) - 120) / 240 - 1;
          // Positions left of or above the grid give negative numbers, which become tile 0.
          if (this.tileIndex < 0) this.tileIndex = 0;
          // Until the route is done, a tile is marked only when the car steps from the route's
          // current tile into its next one, and progress advances by one. Once every step is done,
          // every tile the car enters is marked.
          if (this.lapProgress[this.lap] < this.courseRoutes[this.course - 1].length)
          {
            if (this.prevTile == this.courseRoutes[this.course - 1][this.lapProgress[this.lap]] && this.tileIndex == this.courseRoutes[this.course - 1][nextIndex(this.courseRoutes[this.course - 1], this.lapProgress[this.lap])])
            {
              this.visitedTiles[this.tileIndex] = 1;
              this.lapProgress[this.lap] = this.lapProgress[this.lap] + 1;
            }
            break;
          }
          this.visitedTiles[this.tileIndex] = 1;
          break;
        } catch (Exception e) {
          System.out.println("error in Main==2");
          e.printStackTrace();
          while (true) {}
        }
      case 3:
        System.out.println("Download");
        break;
      case 4:
        // After the finish, select goes back to the menu title.
        if ((this.pressedKeys & 0x300000) != 0 || (this.pressedKeys & 0x20) != 0) {
          keyReleased(0);
          returnToMenu();
        }
        break;
      case 5:
        // Releasing the music every frame keeps it stopped while paused. The sound dispatch below
        // also skips state 5.
        this.midiPlayer.release();

        if (resumed) {
          resumed = false;
        }
        // The right soft key leaves the race for the menu with sound 4. Select resumes the race.
        if ((this.pressedKeys & 0x300000) == 0 && (this.pressedKeys & 0x20) == 0) {
          if ((this.pressedKeys & 0x400000) != 0) {
            keyReleased(0);
            if (this.state >= 2) {
              returnToMenu();
              queueSound(4);
            }
          }
        } else {
          // Resuming replays track currentSound - 1 looped (-1) and restores the racing soft-key
          // labels.
          keyReleased(0);
          this.state = 2;
          if (!this.soundOff) {
            this.midiPlayer.play(this.currentSound - 1, -1);
          }
          this.leftSoftKey = 3;
          this.rightSoftKey = 0;
        }

        // In pause, RIGHT turns sound off without saving, and LEFT turns it on and saves both
        // settings.
        if ((this.pressedKeys & 0x80040) != 0) {
          this.soundOff = true;
          break;
        }
        if ((this.pressedKeys & 0x20010) != 0) {
          this.soundOff = false;
          saveSettings();
        }
        break;
      case 50:
        this.subState = 0;
        // The splash counts frames rather than milliseconds, so a slow device shows it longer.
        splashTicks++;

        if (splashTicks > SPLASH_FRAMES) {
          returnToMenu();
          splashTicks = 0;
        }
        break;
      case 77:
        this.subState = 0;
        // The language chooser runs until a language is selected, and that selection moves on to
        // loading.
        handleStartMenu();
        break;
      case 78:
        handleHowToPlay();
        break;
      case 79:
        handleAboutScreen();
        break;
      case 80:
        handleResetPrompt();
        break;
      default:
        break;
      }

      this.needsRepaint = true;
      repaint();
      serviceRepaints();

      // A queued sound starts only after painting, when sound is on, the game is not paused and
      // pendingSound holds a real number. Any playing sound is released first. Sounds 1 and 6 loop
      // (-1), and the others play once.
      if (!this.soundOff && this.pendingSound != 127 && this.pendingSound != 0 && this.state != 5) {
        this.soundBusy = true;
        if (this.currentSound != 0) {
          this.midiPlayer.release();
        }
        if (this.pendingSound != 0) {
          if (this.pendingSound != 1 && this.pendingSound != 6)
            this.midiPlayer.play(this.pendingSound - 1, 1);
          else {
            this.midiPlayer.play(this.pendingSound - 1, -1);
          }
        }
        // pendingSound returns to 127 so the same request does not start twice.
        this.currentSound = this.pendingSound;
        this.pendingSound = 127;
        this.soundBusy = false;
      }

      this.frameCount++;
      long sleepTime = 0L;
      long elapsed;
      // Sleeps whatever is left of frameMillis. A frame that already took longer starts the next
      // at once. Example: 20 ms of work sleeps 46 ms.
      if ((elapsed = System.currentTimeMillis() - this.frameTime) < frameMillis) {
        sleepTime = frameMillis - elapsed;
      }
      if (sleepTime > 0L)
        try {
          Thread.sleep(sleepTime);
        }
        catch (InterruptedException e) {
        }
    } while (!this.exitRequested);
    // After the loop: stop the music and ask the midlet through kart.MAIN to destroy itself.
    // Failures are ignored.
    this.midiPlayer.release();
    try {
      kart.MAIN.destroyApp(false);
    } catch (Exception e) {
    }
  }

  /**
   * Stores one bit for the pressed key in keyState, replacing any earlier key. Code -10 is
   * ignored. The loop turns the change into pressedKeys on its next frame.
   */
  public final void keyPressed(int keyCode) {
    if (keyCode == -10) {
      return;
    }

    // Digit keys set 1 << digit, so 7 gives 128. '#' gives 2048. Soft keys -6/-202 and
    // -7/-203 give 0x200000 and 0x400000. A game action then overrides: UP 4, LEFT 16, RIGHT 64,
    // DOWN 256 and FIRE 32, the same bits as keys 2, 4, 6, 8 and 5.
    int key;
    // mapKey returns the code unchanged, so these cases see raw platform key codes.
    switch (key = mapKey(keyCode)) {
    case -203:
    case -7:
      this.keyState = 4194304;
      break;
    case -202:
    case -6:
      this.keyState = 2097152;
      break;
    case KEY_POUND:
      this.keyState = 2048;
      break;
    case KEY_NUM0:
      this.keyState = 1;
      break;
    case KEY_NUM1:
      this.keyState = 2;
      break;
    case KEY_NUM2:
      this.keyState = 4;
      break;
    case KEY_NUM3:
      this.keyState = 8;
      break;
    case KEY_NUM4:
      this.keyState = 16;
      break;
    case KEY_NUM5:
      this.keyState = 32;
      break;
    case KEY_NUM6:
      this.keyState = 64;
      break;
    case KEY_NUM7:
      this.keyState = 128;
      break;
    case KEY_NUM8:
      this.keyState = 256;
      break;
    case KEY_NUM9:
      this.keyState = 512;
      break;
    default:
      break;
    }

    int gameAction;
    // UP, LEFT, RIGHT and DOWN return at once. FIRE sets 32 and leaves the switch. A key with no
    // game action keeps the bit set above.
    switch (gameAction = getGameAction(key)) {
    case UP:
      this.keyState = 4;
      return;
    case LEFT:
      this.keyState = 16;
      return;
    case RIGHT:
      this.keyState = 64;
      return;
    case DOWN:
      this.keyState = 256;
      return;
    case FIRE:
      if (key != -10 && gameAction != -10) {
        this.keyState = 32;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Any release clears keyState. Handlers also call it with 0 to drop a key that is still held, so
   * acting again needs a fresh press.
   */
  public final void keyReleased(int keyCode) { this.keyState = 0; }

  public final void keyRepeated(int keyCode) {
  }

  /**
   * Identity mapping, kept as a single point where key codes could be translated.
   */
  private static int mapKey(int keyCode) { return keyCode; }

  /**
   * Puts the menu back at its title level with the music marked stopped (currentSound 0) and the
   * title soft-key labels. Setting menuGuard to -1 turns off the menu's press-swallowing step.
   */
  private void returnToMenu()
  {
    this.menuGuard = -1;
    this.subState = 0;
    this.state = 1;
    this.menuLevel = 0;
    this.currentSound = 0;
    this.leftSoftKey = 1;
    this.rightSoftKey = 2;
  }

  /**
   * Loads the selected course, places the car and enters racing state 2 with sound 6 looping.
   * loadObjects reads rotateView, so the view must already be chosen.
   */
  private void startRace() {
    this.lapProgress[0] = 0;
    this.lapProgress[1] = 0;
    this.tileIndex = 0;
    this.prevTile = 0;
    // Cleared here and overwritten from courseTiles at the end, once loadMap has read them.
    for (int n = 0; n < this.visitedTiles.length; n++) {
      this.visitedTiles[n] = 0;
    }
    // loadMap fills the map cells, blockIndex and courseTiles that updateCar, paint and the final
    // copy below depend on.
    loadMap(this.course);
    setupCourse(this.course);
    loadObjects(this.course);

    // The starting view equals the car's start pixel position, shifted for the rotated view.
    if (!this.rotateView) {
      this.viewX = this.startViewX[this.course - 1];
      this.viewY = this.startViewY[this.course - 1];
    } else {
      this.viewX = this.rotatedViewX[this.course - 1];
      this.viewY = this.rotatedViewY[this.course - 1];
    }

    // + binds before <<, so course 1 starts at (1680 + 500) << 8 in x, pixel 2180 in 8.8 fixed
    // point. Speed starts at 0.
    this.car[0] = this.startX + 500 << 8;
    this.car[1] = this.startY + 500 << 8;
    this.car[2] = this.startAngle;
    this.car[3] = 0;

    this.lap = 0;
    this.raceTime = 0;
    this.ghostFinished = false;

    // Clears the steering log so the += writes during the lap start from zero.
    for (this.index = 0; this.index < 200; this.index++) {
      this.recordedInput[this.index] = 0;
    }
    for (this.index = 0; this.index < 48; this.index++) {
      this.visitedTiles[this.index] = this.courseTiles[this.index];
    }
    this.subState = 0;
    this.state = 2;
    // The start banner shows for 50 painted frames. lap stays 0, so the clock waits for the first
    // goal crossing.
    this.messageTimer = 50;
    this.currentSound = 6;
    queueSound(6);
  }

  /**
   * Moves the player car or the ghost by one frame. It works on a copy, applies the speed pull and
   * steering, moves along the heading, resolves collisions against collisionMap and writes the
   * result back. Only the player's old state is saved in previousCar.
   */
  private void updateCar(boolean isGhost)
  {
    int[] motion = new int[4];
    int input;
    if (!isGhost) {
      motion[0] = this.car[0];
      motion[1] = this.car[1];
      motion[2] = this.car[2];
      motion[3] = this.car[3];
      input = this.keys;
    } else {
      motion[0] = this.ghost[0];
      motion[1] = this.ghost[1];
      motion[2] = this.ghost[2];
      motion[3] = this.ghost[3];
      // Ghost input is rebuilt from ghostInput and stays 0 once raceTime reaches 800.
      input = 0;
      // The slot shift follows the recorder: frames 0..3 of a byte use shifts 6, 4, 2 and 0.
      if (this.raceTime < 800) {
        int shift = 0;
        switch (this.raceTime & 3) {
        case 0:
          shift = 6;
          break;
        case 1:
          shift = 4;
          break;
        case 2:
          shift = 2;
          break;
        default:
          break;
        }

        // Bit 1 of the slot becomes 64 and bit 2 becomes 16, the same key bits the recorder
        // tested, so the ghost steers as the player did. Example: raceTime 5, shift 4: bit 16 set
        // gives input 64.
        if ((this.ghostInput[this.raceTime / 4] & 1 << shift) != 0)
          input += 64;
        if ((this.ghostInput[this.raceTime / 4] & 2 << shift) != 0)
          input += 16;
      }
      // The recorder writes only 0, 1 or 2 per slot, and the padding after a new best time writes
      // 3. Input 80 therefore marks the end of the recorded run, and from then on the ghost gets
      // no steering.
      if (this.ghostFinished)
        input = 0;
      else if (input == 80)
        this.ghostFinished = true;
    }
    // Each frame speed drops by 64 plus a 21st of itself, pulling it negative. From 0 it goes to
    // -64, then to -64 - (64 - 3) = -125. It settles near -1344 but is clamped at -1280: from
    // -1280, 64 - 60 = 4 gives -1284, clamped back.
    motion[3] -= 64 + motion[3] / 21;
    if (motion[3] < -1280) motion[3] = -1280;
    // Steering first removes a 32nd of the speed, e.g. -1280 becomes -1240. Above magnitude 300
    // the turn is speed >> 6 (-1240 >> 6 = -20), otherwise a fixed 20. The two keys turn in
    // opposite directions by the same amount.
    if ((input & 0x40040) != 0) {
      motion[3] -= motion[3] >> 5;
      if (motion[3] < -300)
        motion[2] += motion[3] >> 6;
      else
        motion[2] -= 20;
    }
    else if ((input & 0x10010) != 0) {
      motion[3] -= motion[3] >> 5;
      if (motion[3] < -300)
        motion[2] -= motion[3] >> 6;
      else
        motion[2] += 20;
    }
    // Adding 720 before the remainder keeps the angle in 0..719 for values down to -720. sine()
    // needs a nonnegative angle.
    motion[2] = (motion[2] + 720) % 720;
    // Displacement is the sine times speed shifted right by 5, in the 8.8 units of car[0..1]. The
    // other axis uses sine(angle + 180), a quarter turn later.
    int nextX = motion[0] - (sine(motion[2]) * motion[3] >> 5);
    int nextY = motion[1] - (sine(motion[2] + 180) * motion[3] >> 5);
    // Pixel position minus 120 selects a collision cell. Example: pixel (2180, 1040) gives (2060,
    // 920), which is block column 8 and row 3, cell column 140/10 = 14 and row 200/10 = 20. That
    // is cell 14 + 20*24 = 494 of block blockIndex[38].
    int tileX = (nextX >> 8) - 120;
    int tileY = (nextY >> 8) - 120;
    // Only the single point the car would move to is tested. If it is free, the whole move is
    // taken.
    if (this.collisionMap[this.blockIndex[tileY / 240 * 10 + tileX / 240] * 576 + tileX % 240 / 10 + tileY % 240 / 10 * 24] == 0)
    {
      motion[0] = nextX;
      motion[1] = nextY;
    }
    else {
      // Blocked: try moving only in x and keep the old y, so the car slides along a wall.
      int slideX = (nextX >> 8) - 120;
      int slideY = (motion[1] >> 8) - 120;
      if (this.collisionMap[this.blockIndex[slideY / 240 * 10 + slideX / 240] * 576 + slideX % 240 / 10 + slideY % 240 / 10 * 24] == 0)
      {
        motion[0] = nextX;
        // A slide costs a fifth of any speed above magnitude 100, e.g. -1240 becomes -992.
        if (Math.abs(motion[3]) > 100)
          motion[3] -= motion[3] / 5;
      }
      else {
        // x is blocked too: try moving only in y and keep the old x.
        int stayX = (motion[0] >> 8) - 120;
        int moveY = (nextY >> 8) - 120;
        if (this.collisionMap[this.blockIndex[moveY / 240 * 10 + stayX / 240] * 576 + stayX % 240 / 10 + moveY % 240 / 10 * 24] == 0)
        {
          motion[1] = nextY;
          if (Math.abs(motion[3]) > 100)
            motion[3] -= motion[3] / 5;
        }
        else {
          // Fully blocked: the car stays put and its speed reverses at half size, e.g. -1280
          // becomes 640. The pull on the next frames brings it back negative.
          motion[3] = -motion[3] / 2;
        }
      }
    }
    // Writes the result back. The player's old values go to previousCar first.
    if (!isGhost) {
      this.previousCar[0] = this.car[0];
      this.previousCar[1] = this.car[1];
      this.previousCar[2] = this.car[2];
      this.previousCar[3] = this.car[3];
      this.car[0] = motion[0];
      this.car[1] = motion[1];
      this.car[2] = motion[2];
      this.car[3] = motion[3];
      return;
    }
    this.ghost[0] = motion[0];
    this.ghost[1] = motion[1];
    this.ghost[2] = motion[2];
    this.ghost[3] = motion[3];
  }

  /**
   * Back from the help page returns to options row 3, where it was opened. Other keys do nothing.
   */
  private void handleHowToPlay() {
    if ((this.pressedKeys & 0x400000) != 0) {
      keyReleased(0);
      this.menuLevel = 1;
      this.menuSelection = 3;
      this.state = 1;
      this.leftSoftKey = 6;
    }
  }

  private void handleAboutScreen() {
    if ((this.pressedKeys & 0x400000) != 0) {
      keyReleased(0);
      this.menuLevel = 1;
      this.menuSelection = 4;
      this.state = 1;
      this.leftSoftKey = 6;
    }
  }

  /**
   * Language chooser: vertical keys move a two-row cursor, the right soft key quits, and select
   * stores the language and starts loading.
   */
  private void handleStartMenu()
  {
    // menuSlide moves one step toward 0 each frame.
    if (this.menuSlide > 0)
      this.menuSlide--;
    else if (this.menuSlide < 0)
      this.menuSlide++;
    // UP moves the cursor up with wrap: from row 0 it goes to row 1.
    if ((this.pressedKeys & 4) != 0) {
      if (--this.languageCursor < 0) this.languageCursor = 1;
      this.menuSlide = 2;
      return;
    }
    if ((this.pressedKeys & 0x100) != 0) {
      keyReleased(0);
      if (++this.languageCursor > 1) this.languageCursor = 0;
      this.menuSlide = -2;
      return;
    }
    if ((this.pressedKeys & 0x400000) != 0) {
      keyReleased(0);
      exitGame();
      return;
    }
    // Select saves twice, once inside setLanguage and once here. The second save creates the
    // second record that loadSettings needs before it reads anything.
    if ((this.pressedKeys & 0x300000) != 0 || (this.pressedKeys & 0x20) != 0) {
      keyReleased(0);
      this.language = this.languageCursor;
      setLanguage(this.language);
      saveSettings();
      this.state = 0;
    }
  }

  /**
   * Reset prompt: select clears all best times, the right soft key cancels, and both return to the
   * menu title.
   */
  private void handleResetPrompt()
  {
    // While '#' is still held from the menu, the prompt stays open and does nothing else. This
    // keeps the held key from repeating the action.
    if (this.keyState == 2048) {
      this.menuLevel = 1;
      this.menuSelection = 5;
      this.state = 80;
      return;
    }
    // Without a select press, only the right soft key is handled here, as cancel.
    if ((this.pressedKeys & 0x300000) == 0 && (this.pressedKeys & 0x20) == 0) {
      if ((this.pressedKeys & 0x400000) != 0) {
        keyReleased(0);
        this.menuLevel = 0;
        this.menuSelection = 0;
        this.state = 1;
        this.leftSoftKey = 6;
        this.rightSoftKey = 2;
      }
      return;
    }
    // Confirmed: the times are reset and stored before the menu returns.
    keyReleased(0);
    resetBestTimes();
    this.menuLevel = 0;
    this.menuSelection = 0;
    this.state = 1;
    this.leftSoftKey = 6;
    this.rightSoftKey = 2;
  }

  /**
   * Draws the language chooser on white. The highlighted row gets a rounded bar in three nested
   * colors, and the footer labels are in the highlighted language.
   */
  private void drawStartMenu(Graphics g)
  {
    // Only entries 0 and 1 can be highlighted. The loop below also draws entry 2, which is empty,
    // so nothing appears on that row.
    String[] languageNames = { "Portugu\u00eas", "Espa\u00f1ol", "", "", "Espa\u00f1ol" };
    String[] selectLabels = { "Selec.", "Selec", "", "", "Selec." };
    String[] exitLabels = { "Sair", "Salir", "", "", "Salir" };

    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int fontHeight = font.getHeight();

    g.setColor(16777215);
    g.fillRect(0, 0, this.screenWidth, getHeight());

    int barWidth = this.screenWidth - 16;
    int y = (getHeight() >> 1) - 40;

    g.setFont(font);

    // Rows are spaced one font height plus 4 pixels apart, starting 40 pixels above the screen
    // middle.
    for (int n = 0; n <= 2; n++) {
      String name = languageNames[n];
      int width = g.getFont().stringWidth(name);
      if (this.languageCursor == n) {
        g.setColor(0);
        int barY = y - 3;

        g.setColor(5263440);
        g.fillRoundRect(8, barY, barWidth, fontHeight + 6, 16, 16);
        g.setColor(16777215);
        g.fillRoundRect(9, barY + 1, barWidth - 2, fontHeight + 4, 16, 16);
        g.setColor(22708);
        g.fillRoundRect(10, barY + 2, barWidth - 4, fontHeight + 2, 16, 16);

        g.setColor(16776960);
      } else {
        g.setColor(0);
      }

      g.drawString(name, this.screenWidth - width >> 1, y, 0);
      y += fontHeight + 4;
    }

    // The footer sits 3 pixels above the bottom edge, with select on the left and exit
    // right-aligned.
    int footerY = getHeight() - fontHeight - 3;
    g.setColor(0);
    g.drawString(selectLabels[this.languageCursor], 4, footerY, 0);
    g.drawString(exitLabels[this.languageCursor], this.screenWidth - 4, footerY, Graphics.TOP | Graphics.RIGHT);
  }

  /**
   * Draws over everything while wideScreen is set, asking for portrait use.
   */
  private void drawInvalidScreenNotice(Graphics g)
  {
    g.setColor(0);
    // Fills a fixed 480 by 640 area, larger than the 240 by 320 layout. The text is centered on
    // the reported canvas size.
    g.fillRect(0, 0, 480, 640);
    g.setColor(16777215);
    g.drawString(this.invalidScreenText, this.canvasWidth >> 1, (this.canvasHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
    g.drawString(this.openKeypadText, this.canvasWidth >> 1, (this.canvasHeight >> 1) + 10, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Draws the frame for state*2+subState, then the common overlays: pause box, finish banner,
   * footer bar, soft-key labels and the wide-screen notice. Exceptions are printed, so one bad
   * frame does not end painting.
   */
  public final void paint(Graphics g)
  {
    try {
      // The loop sets needsRepaint just before its own repaint, so other repaint requests draw
      // nothing.
      if (!this.needsRepaint) {
        return;
      }
      g.setColor(0, 0, 0);
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      g.setFont(font);
      // Dialog box geometry from the logical size. At 240 by 320 it is x 15, y 80, width 210,
      // height 160.
      int boxX = this.screenWidth >> 4;
      int boxY = this.screenHeight >> 2;
      int boxWidth = 14 * (this.screenWidth >> 4);
      int boxHeight = this.screenHeight >> 1;
      int halfFont = font.getHeight() >> 1;

      // Each state owns two keys: 2*state for its first frame and 2*state+1 after, e.g. the menu
      // is 2 and 3.
      switch (this.state * 2 + this.subState) {
      // First loading frame: draws logo, load image and bar outline, then sets subState so later
      // frames take the progress-bar branch.
      case 0:
        g.setColor(0, 166, 81);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(255, 255, 255);
        if (!this.dataMissing) {
          g.drawImage(this.logoImage, this.screenWidth >> 1, 45, Graphics.TOP | Graphics.HCENTER);
          g.drawImage(this.images[38], this.screenWidth >> 1, 150, Graphics.BOTTOM | Graphics.HCENTER);
          g.drawRect(10, 165, this.screenWidth - 21, 13);
          this.subState = 1;
          break;
        }
        drawCenteredText(g, "NO DATA", 150);
        break;
      case 1:
        g.setColor(0, 166, 81);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(255, 255, 255);
        g.drawImage(this.logoImage, this.screenWidth >> 1, 45, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.images[38], this.screenWidth >> 1, 150, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawRect(10, 165, this.screenWidth - 21, 13);
        g.setColor(255, 0, 0);
        // The bar grows with elapsed load time. Example: 1500 ms of 3000 fills (240 - 22) * 1500 /
        // 3000 = 109 pixels.
        if (loadNowTime - loadStartTime < 3000) {
          g.fillRect(11, 166, (this.screenWidth - 22) * (loadNowTime - loadStartTime) / 3000, 12);
        }
        break;
      // The first menu frame takes the real canvas height, then falls through to the regular menu
      // drawing.
      case 2:
        this.screenHeight = getHeight();
        g.drawImage(this.images[23], 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        this.subState = 1;
      case 3:
        {
          g.setColor(255, 255, 255);
          g.drawImage(this.images[23], 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);

          if (!this.exitDialog) {
            if (this.menuLevel == 0)
            {
              if ((this.frameCount & 6) == 6) {
                g.setColor(0, 166, 81);
              }

              g.drawImage(this.images[39], this.screenWidth >> 1, getHeight() >> 1, Graphics.BOTTOM | Graphics.HCENTER);
              g.setColor(0, 0, 0);
              // The course name gets a black outline, then the yellow text on top.
              drawOutlineText(g, "< " + this.courseNames[this.course - 1] + " >", 3 * this.screenHeight >> 2);
              g.setColor(255, 255, 0);
              drawCenteredText(g, "< " + this.courseNames[this.course - 1] + " >", 3 * this.screenHeight >> 2);

              // Best times are in tenths, so 523 reads 52.3. The no-time value 800 shows as --.-.
              if (this.bestTimes[this.course - 1] != 800) {
                g.setColor(0, 0, 0);
                drawShadowText(g, this.bestTimeLabel + "    " + this.bestTimes[this.course - 1] / 10 + "." + this.bestTimes[this.course - 1] % 10, 9 * this.screenHeight / 10);
                g.setColor(255, 32, 32);
                drawCenteredText(g, this.bestTimeLabel + "    " + this.bestTimes[this.course - 1] / 10 + "." + this.bestTimes[this.course - 1] % 10, 9 * this.screenHeight / 10);
                break;
              }
              g.setColor(0, 0, 0);
              drawShadowText(g, this.bestTimeLabel + "    --.-", 9 * this.screenHeight / 10);
              g.setColor(255, 32, 32);
              drawCenteredText(g, this.bestTimeLabel + "    --.-", 9 * this.screenHeight / 10);
              break;
            }
            // Options levels draw a blue box with a white border. The two offset fills round off
            // its corners.
            g.setColor(16777215);
            g.fillRect(boxX, boxY, boxWidth, boxHeight + 20 + this.boxExtraHeight);
            g.fillRect(boxX + 1, boxY - 1, boxWidth - 2, boxHeight + 22 + this.boxExtraHeight);
            g.setColor(16, 16, 255);
            g.fillRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight + 16 + this.boxExtraHeight);
            g.fillRect(boxX + 3, boxY + 1, boxWidth - 6, boxHeight + 18 + this.boxExtraHeight);
            if (this.menuLevel == 1) {
              int rowY = this.screenHeight >> 2;
              int rowHeight;
              // Five rows share the box height, e.g. (160 + 16) / 5 = 35 each. Text is anchored at
              // its bottom, so textOffset places it in the lower part of the row, centered when
              // the font fits.
              int textOffset = (rowHeight = (boxHeight + 16) / 5) - (rowHeight - font.getHeight() >> 1);

              if (this.menuSelection == 0) {
                g.setColor(255, 32, 32);
              } else {
                g.setColor(255, 255, 255);
              }
              drawCenteredText(g, this.timeTrialLabel, rowY + textOffset);

              int soundRowY = rowY + rowHeight;
              if (this.menuSelection == 1) {
                g.setColor(255, 32, 32);
              } else {
                g.setColor(255, 255, 255);
              }
              String soundState = this.onLabel;
              if (this.soundOff) {
                soundState = this.offLabel;
              }
              drawCenteredText(g, this.soundLabel + " " + soundState, soundRowY + textOffset);

              int languageRowY = soundRowY + rowHeight;
              if (this.menuSelection == 2) {
                g.setColor(255, 32, 32);
              } else {
                g.setColor(255, 255, 255);
              }
              String languageText = "IDIOMA PORTUGU\u00caS";
              if (this.language == 1) {
                languageText = "IDIOMA ESPA\u00d1OL";
              }
              drawCenteredText(g, languageText, languageRowY + textOffset);

              int howToRowY = languageRowY + rowHeight;
              if (this.menuSelection == 3) {
                g.setColor(255, 32, 32);
              } else {
                g.setColor(255, 255, 255);
              }
              drawCenteredText(g, this.howToPlayLabel, howToRowY + textOffset);

              int aboutRowY = howToRowY + rowHeight;
              if (this.menuSelection == 4) {
                g.setColor(255, 32, 32);
              } else {
                g.setColor(255, 255, 255);
              }
              drawCenteredText(g, this.aboutLabel, aboutRowY + textOffset);

              if (this.bestTimes[0] == 800) {
                g.setColor(128, 128, 128);
              }
              break;
            }
            // Level 2 highlights courseLabel when rotateView is false and carLabel when it is
            // true. The car row is drawn above the course row.
            if (this.menuLevel == 2) {
              g.setColor(255, 255, 255);
              int top = (this.screenHeight >> 2) + font.getHeight() / 2;
              int rowHeight = ((this.screenHeight >> 2) + 16) / 3;

              if (!this.hintHidden) {
                drawCenteredText(g, this.directionLabel, top + 2 * rowHeight - font.getHeight());
                drawCenteredText(g, this.centeredLabel + ":", top + 2 * rowHeight);
              }

              if (!this.rotateView) {
                g.setColor(255, 32, 32);
              } else {
                g.setColor(255, 255, 255);
              }
              drawCenteredText(g, this.courseLabel, top + 4 * rowHeight);

              if (this.rotateView) {
                g.setColor(255, 32, 32);
              } else {
                g.setColor(255, 255, 255);
              }
              drawCenteredText(g, this.carLabel, top + 3 * rowHeight);
            }
            break;
          }
          // Exit confirmation: a blue box with a white border and the prompt centered vertically.
          int textY = boxY + (boxHeight >> 1) + (font.getHeight() >> 1);
          g.setColor(255, 255, 255);
          g.fillRect(boxX, boxY, boxWidth, boxHeight);
          g.setColor(16, 16, 255);
          g.fillRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
          g.setColor(255, 255, 255);
          drawCenteredText(g, this.exitPrompt, textY);
          break;
        }
      // Race view for racing (2), finished (4) and paused (5). The first frame of 2 and 4 only
      // sets subState before falling into the shared drawing.
      case 4:
      case 8:
        this.subState = 1;
      case 5:
      case 9:
      case 10:
      case 11:
        {
          g.setColor(160, 160, 160);
          g.fillRect(0, 0, this.screenWidth, this.screenHeight);

          // Sine and cosine of the car heading. They rotate the map only when rotateView is on.
          int sinA = sine(this.car[2]);
          int cosA = sine(this.car[2] + 180);
          // Splits the car's pixel position into 240-pixel map cells and twice the offset inside
          // one. Example: pixel x 2180 gives car[0] >> 7 = 4360, cell 9 and offset 40.
          int cellX = (this.car[0] >> 7) / 480;
          int cellY = (this.car[1] >> 7) / 480;
          int offsetX = (this.car[0] >> 7) % 480;
          int offsetY = (this.car[1] >> 7) % 480;
          int tiles;
          // The fixed view draws 3 by 3 cells around the car, and the rotated view 4 by 4,
          // starting one cell up and left.
          if (!this.rotateView) {
            tiles = 9;
          } else {
            tiles = 16;
          }

          for (int tile = 0; tile < tiles; tile++) {
            int col;
            int row;
            if (!this.rotateView) {
              col = tile % 3 - 1;
              row = tile / 3 - 1;
            } else {
              col = tile % 4 - 1;
              row = tile / 4 - 1;
            }
            int baseX;
            int baseY;
            if (!this.rotateView) {
              // Screen origin of each neighbouring cell. The rotated variant rotates the cell
              // offset by the heading (>> 8) before adding the grid step.
              baseX = (-col * 480 + offsetX) / 2 - col * 240 - 120;
              baseY = (-row * 480 + offsetY) / 2 - row * 240 - 120;
            } else {
              baseX = ((-col * 480 + offsetX) * cosA - (-row * 480 + offsetY) * sinA >> 8) - col * 240 - 120;
              baseY = ((-col * 480 + offsetX) * sinA + (-row * 480 + offsetY) * cosA >> 8) - row * 240 - 120;
            }

            int cell;
            // Map cells are 11 per row. An index past the 99 cells is replaced by cell 98.
            if ((cell = cellX + col + (cellY + row) * 11) * 7 > 692) {
              cell = 98;
            }

            // Entry 0 of a cell is its polygon count, and entries 1 to 6 point into polygons.
            for (int n = 0; n < this.mapCells[cell * 7]; n++) {
              int first = this.polygons[this.mapCells[cell * 7 + n + 1] * 3 + 0];
              int count = this.polygons[this.mapCells[cell * 7 + n + 1] * 3 + 1];
              int color = this.polygonColors[this.polygons[this.mapCells[cell * 7 + n + 1] * 3 + 2]];
              int[] xs = new int[16];
              int[] ys = new int[16];
              for (int v = 0; v < count; v++) {
                if (!this.rotateView) {
                  // Vertices are signed offsets within the cell. In the rotated view they are
                  // turned by the heading, and >> 7 scales them to twice their size.
                  xs[v] = this.vertexX[first + v] + tile % 3 * 240 + baseX;
                  ys[v] = this.vertexY[first + v] + tile / 3 * 240 + baseY;
                } else {
                  xs[v] = (this.vertexX[first + v] * cosA - this.vertexY[first + v] * sinA >> 7) + tile % 4 * 240 + baseX;
                  ys[v] = (this.vertexX[first + v] * sinA + this.vertexY[first + v] * cosA >> 7) + tile / 4 * 240 + baseY;
                }
              }

              // Colors 0 and 1 of polygonColors are drawn in the same green.
              if (color == 2105376 || color == 1356880) {
                color = 2287362;
              }

              this.polygonStart = first;
              this.polygonSize = count;
              fillPolygon(g, xs, ys, count, color);
            }
          }

          if (!this.rotateView) {
            // Fixed view: scenery coordinates shift by the change of the car-minus-ghost pixel
            // position since the last frame. Objects are drawn 40 pixels higher than their stored
            // y.
            this.deltaX = this.viewX - (this.car[0] - this.ghost[0] >> 8);
            this.deltaY = this.viewY - (this.car[1] - this.ghost[1] >> 8);
            for (int n = 0; n < this.objectX.length; n++) {
              this.objectX[n] -= this.deltaX;
              this.objectY[n] -= this.deltaY;
              drawTopLeft(g, this.images[this.objectType[n]], this.objectX[n], this.objectY[n] - 40);
            }
            // Records the position this frame used, for the next frame's shift.
            this.viewX = this.car[0] - this.ghost[0] >> 8;
            this.viewY = this.car[1] - this.ghost[1] >> 8;
          } else {
            this.viewX = this.car[0] - this.ghost[0] >> 8;
            this.viewY = this.car[1] - this.ghost[1] >> 8;
            for (int n = 0; n < this.objectX.length; n++) {
              // Rotated view: each object is placed by the view's offset from the rotated start
              // view, rotated by the heading and drawn centered around (120, 120). Stored
              // coordinates are not changed here.
              this.relX = this.viewX + this.objectX[n] - this.rotatedViewX[this.course - 1];
              this.relY = this.viewY + this.objectY[n] - this.rotatedViewY[this.course - 1];
              this.objectScreenX = this.relX * cosA - this.relY * sinA >> 7;
              this.objectScreenY = this.relX * sinA + this.relY * cosA >> 7;
              // Only tires, trees, bins and big trees are drawn in the rotated view.
              if (this.objectType[n] == 47 || this.objectType[n] == 48 || this.objectType[n] == 49 || this.objectType[n] == 50
                  || this.objectType[n] == 54) {
                drawCentered(g, this.images[this.objectType[n]], this.objectScreenX + (this.screenWidth >> 1), this.objectScreenY + (this.screenWidth >> 1));
              }
            }
          }
          g.setColor(192, 16, 16);
          if (!this.rotateView) {
            // Picks one of 16 car frames, 45 half-degrees each, centered on its direction.
            // Example: angle 0 or 700 gives frame 0, 698 gives frame 1, and 24 gives frame 15.
            drawTopLeft(g, this.images[2 + (720 - this.car[2] + 23) % 720 / 45], this.carScreenPosition, this.carScreenPosition);
            // The ghost is drawn on even frames only, so it flickers. It appears once the timed
            // lap has started.
            if (this.menuSelection == 1 && this.lap != 0 && (this.frameCount & 1) == 0) {
              drawTopLeft(g, this.images[2 + (720 - this.ghost[2] + 23) % 720 / 45], this.carScreenPosition + (this.car[0] - this.ghost[0] >> 8),
                  this.carScreenPosition + (this.car[1] - this.ghost[1] >> 8));
            }
          } else {
            drawTopLeft(g, this.images[2], this.carScreenPosition, this.carScreenPosition);
            if (this.menuSelection == 1 && this.lap != 0 && (this.frameCount & 1) == 0) {
              // In the rotated view the ghost's offset and its frame are taken relative to the
              // car's heading. The >> 15 removes both the 8.8 fraction and the sine scale.
              drawTopLeft(g, this.images[2 + (720 - this.ghost[2] + this.car[2] + 23) % 720 / 45],
                  this.carScreenPosition + ((this.car[0] - this.ghost[0]) * cosA - (this.car[1] - this.ghost[1]) * sinA >> 15),
                  this.carScreenPosition + ((this.car[0] - this.ghost[0]) * sinA + (this.car[1] - this.ghost[1]) * cosA >> 15));
            }
          }

          drawTopLeft(g, this.images[26], this.screenWidth - this.images[26].getWidth(), 5);
          drawTopLeft(g, this.images[25], this.screenWidth - 21, 32);
          if (this.lap == 0) {
            drawTopLeft(g, this.images[37], this.screenWidth - 57, 18);
            drawTopLeft(g, this.images[37], this.screenWidth - 45, 18);
            drawTopLeft(g, this.images[37], this.screenWidth - 33, 18);
            drawTopLeft(g, this.images[37], this.screenWidth - 16, 18);
          } else {
            // Four digits with a dot image between the last two, e.g. 523 shows as 052.3. Blank
            // digits replace them before the timed lap starts.
            drawTopLeft(g, this.images[27 + this.raceTime / 1000 % 10], this.screenWidth - 57, 18);
            drawTopLeft(g, this.images[27 + this.raceTime / 100 % 10], this.screenWidth - 45, 18);
            drawTopLeft(g, this.images[27 + this.raceTime / 10 % 10], this.screenWidth - 33, 18);
            drawTopLeft(g, this.images[27 + this.raceTime % 10], this.screenWidth - 16, 18);
          }
          // speedometer needle
          g.drawImage(this.images[1], 0, this.screenHeight - this.images[24].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
          // The needle angle is |speed|/3 + 120 half-degrees, which is 120 at rest and 546 at the
          // speed clamp of 1280. The end point is a quarter of the sine values away from the dial
          // hub.
          g.drawLine(this.images[1].getWidth() / 2, this.screenHeight - this.images[24].getHeight() - 2 * this.images[1].getHeight() / 5,
              -sine(Math.abs(this.car[3]) / 3 + 120) / 4 + this.images[1].getWidth() / 2,
              sine(Math.abs(this.car[3]) / 3 + 300) / 4 + this.screenHeight - this.images[24].getHeight()
              - 2 * this.images[1].getHeight() / 5);
          // A second line one pixel to the right makes the needle two pixels wide.
          g.drawLine(this.images[1].getWidth() / 2 + 1,
              this.screenHeight - this.images[24].getHeight() - 2 * this.images[1].getHeight() / 5,
              -sine(Math.abs(this.car[3]) / 3 + 120) / 4 + this.images[1].getWidth() / 2 + 1,
              sine(Math.abs(this.car[3]) / 3 + 300) / 4 + this.screenHeight - this.images[24].getHeight()
              - 2 * this.images[1].getHeight() / 5);

          // The start banner blinks on three frames out of four during the run-up. The lap banner
          // blinks on odd frames while racing. Each painted frame uses up one tick.
          if (this.messageTimer != 0) {
            if (this.lap == 0) {
              if ((this.frameCount & 3) != 0) {
                g.drawImage(this.images[18], this.screenWidth >> 1, 90, Graphics.TOP | Graphics.HCENTER);
              }
            } else if (this.state == 2 && (this.frameCount & 1) != 0) {
              g.drawImage(this.images[19], this.screenWidth >> 1, 90, Graphics.TOP | Graphics.HCENTER);
            }
            this.messageTimer--;
          }
          break;
        }
      case 6:
        g.setColor(0, 166, 81);
        g.fillRect(0, 75, this.screenWidth, 165);
        g.setColor(255, 255, 255);
        for (this.lineIndex = 0; this.lineIndex < this.textCount; this.lineIndex++) {
          drawText(g, this.textLines[this.lineIndex], 20, 100 + 25 * this.lineIndex);
        }
        this.subState = 1;
        break;
      // Splash image centered on white, shown by state 50.
      case 100:
        g.setColor(16777215);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.splashImage, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        break;
      case 154:
        drawStartMenu(g);
        break;
      case 156:
      case 157:
        {
          g.setColor(16777215);
          g.fillRect(boxX, boxY, boxWidth, boxHeight + 20 + this.boxExtraHeight);
          g.fillRect(boxX + 1, boxY - 1, boxWidth - 2, boxHeight + 22 + this.boxExtraHeight);
          g.setColor(16, 16, 255);
          g.fillRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight + 16 + this.boxExtraHeight);
          g.fillRect(boxX + 3, boxY + 1, boxWidth - 6, boxHeight + 18 + this.boxExtraHeight);
          g.setColor(16777215);
          // Draws each line that ends in a newline, 15 pixels apart and shifted by textScrollY.
          // Text after the last newline is not drawn, so the help texts end with one.
          int lineEnd = this.howToPlayText.indexOf("\n");
          String remaining = this.howToPlayText;
          int lineY = (this.screenHeight >> 2) + font.getHeight() + halfFont;
          for (; lineEnd > -1; lineEnd = (remaining = remaining.substring(lineEnd + 1)).indexOf("\n")) {
            String line = remaining.substring(0, lineEnd);
            drawCenteredText(g, line, lineY + this.textScrollY);
            lineY += 15;
          }
          break;
        }
      case 158:
      case 159:
        {
          g.setColor(16777215);
          g.fillRect(boxX, boxY, boxWidth, boxHeight + 20 + this.boxExtraHeight);
          g.fillRect(boxX + 1, boxY - 1, boxWidth - 2, boxHeight + 22 + this.boxExtraHeight);
          g.setColor(16, 16, 255);
          g.fillRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight + 16 + this.boxExtraHeight);
          g.fillRect(boxX + 3, boxY + 1, boxWidth - 6, boxHeight + 18 + this.boxExtraHeight);
          g.setColor(16777215);
          int lineEnd = this.aboutText.indexOf("\n");
          String remaining = this.aboutText;
          int lineY = (this.screenHeight >> 2) + font.getHeight() + halfFont;
          for (; lineEnd > -1; lineEnd = (remaining = remaining.substring(lineEnd + 1)).indexOf("\n")) {
            String line = remaining.substring(0, lineEnd);
            drawCenteredText(g, line, lineY + this.textScrollY);
            lineY += 15;
          }
          break;
        }
      case 160:
      case 161:
        {
          // The reset prompt box is a quarter of the height, centered, with margins of a 32nd of
          // the width.
          int promptX = this.screenWidth >> 5;
          int promptY = (this.screenHeight >> 1) - (this.screenHeight >> 3);
          int promptWidth = this.screenWidth - (this.screenWidth >> 5) * 2;
          int promptHeight = this.screenHeight >> 2;
          int textY = promptY + (promptHeight >> 1) + (font.getHeight() >> 1);

          g.setColor(255, 255, 255);
          g.fillRect(promptX, promptY, promptWidth, promptHeight);
          g.setColor(16, 16, 255);
          g.fillRect(promptX + 2, promptY + 2, promptWidth - 4, promptHeight - 4);
          g.setColor(255, 255, 255);
          drawCenteredText(g, this.resetPrompt, textY);
          break;
        }
      default:
        break;
      }

      // Pause overlay over the frozen race: banner, box, sound label and on/off choices. The
      // active choice is in red.
      if (this.state == 5) {
        int unitX = this.screenWidth >> 4;
        int pauseHeight = this.screenHeight >> 2;
        int pauseTop = (this.screenHeight >> 1) - (pauseHeight >> 1);
        int pauseWidth = 14 * unitX;
        int rowY = pauseTop;
        int rowHeight;
        // The box is split into two rows of (height - 4) / 2. The label sits in the first row and
        // the options in the second.
        int textOffset = (rowHeight = (pauseHeight - 4) / 2) - (rowHeight - font.getHeight() >> 1);

        drawCentered(g, this.images[42], this.screenWidth >> 1, this.screenHeight >> 2);

        g.setColor(255, 255, 255);
        g.fillRect(unitX, pauseTop, pauseWidth, pauseHeight);
        g.setColor(16, 16, 255);
        g.fillRect(unitX + 2, pauseTop + 2, pauseWidth - 4, pauseHeight - 4);
        g.setColor(255, 255, 255);
        drawCenteredText(g, this.soundLabel, rowY + textOffset);

        int optionY = rowY + rowHeight;
        if (!this.soundOff) {
          g.setColor(255, 32, 32);
        } else {
          g.setColor(255, 255, 255);
        }
        g.drawString(this.onLabel, 2 * unitX, optionY + textOffset, Graphics.BOTTOM | Graphics.LEFT);

        if (this.soundOff) {
          g.setColor(255, 32, 32);
        } else {
          g.setColor(255, 255, 255);
        }
        g.drawString(this.offLabel, 14 * unitX, optionY + textOffset, Graphics.BOTTOM | Graphics.RIGHT);
      }
      else if (this.state == 4) {
        if (this.menuSelection == 0)
          g.drawImage(this.images[20], this.screenWidth >> 1, 90, Graphics.TOP | Graphics.HCENTER);
        else if (!this.ghostFinished)
          drawTopLeft(g, this.images[21], 47, 90);
        else {
          drawTopLeft(g, this.images[22], 47, 90);
        }
      }
      // Clearing the flag here means a repaint the loop did not request draws nothing until the
      // next frame.
      this.needsRepaint = false;

      // The footer bar is drawn in every state except loading, splash and the language chooser.
      if (this.state != 77 && this.state != 0 && this.state != 50)
        g.drawImage(this.images[24], 0, getHeight() - this.images[24].getHeight(), Graphics.TOP | Graphics.LEFT);

      // Soft-key label images are placed 4 pixels in from the bottom corners.
      if (this.leftSoftKey != 0)
        g.drawImage(this.images[39 + this.leftSoftKey], 4, getHeight() - 4 - this.images[39 + this.leftSoftKey].getHeight(), Graphics.TOP | Graphics.LEFT);

      if (this.rightSoftKey != 0) {
        g.drawImage(this.images[39 + this.rightSoftKey], this.screenWidth - this.images[39 + this.rightSoftKey].getWidth() - 4,
            getHeight() - 4 - this.images[39 + this.rightSoftKey].getHeight(), Graphics.TOP | Graphics.LEFT);
      }

      // The notice is drawn last so it covers the whole frame.
      if (this.wideScreen) {
        drawInvalidScreenNotice(g);
      }
    }
    catch (Exception e) {
      System.out.println("error in paint");
      e.printStackTrace();
    }
  }

  private void drawCenteredText(Graphics g, String text, int y) {
    // x is centered by hand from the measured width. Centering is exact only when the Graphics
    // font is the small plain system font measured here.
    g.drawString(text, (this.screenWidth >> 1) - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text) / 2, y, Graphics.BOTTOM | Graphics.LEFT);
  }

  /**
   * Same position as drawCenteredText, moved one pixel right and down. Callers draw it in black
   * before the colored text.
   */
  private void drawShadowText(Graphics g, String text, int y)
  {
    g.drawString(text, (this.screenWidth >> 1) + 1 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text) / 2, y + 1, Graphics.BOTTOM | Graphics.LEFT);
  }

  /**
   * Draws the text at the eight positions one pixel around the centered spot. The caller then
   * draws the centered text itself on top in another color.
   */
  private void drawOutlineText(Graphics g, String text, int y) {
    g.drawString(text, (this.screenWidth >> 1) - 1 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text) / 2, y - 1, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString(text, (this.screenWidth >> 1) - 1 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text) / 2, y, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString(text, (this.screenWidth >> 1) - 1 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text) / 2, y + 1, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString(text, (this.screenWidth >> 1) - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text) / 2, y - 1, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString(text, (this.screenWidth >> 1) - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text) / 2, y + 1, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString(text, (this.screenWidth >> 1) + 1 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text) / 2, y - 1, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString(text, (this.screenWidth >> 1) + 1 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text) / 2, y, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString(text, (this.screenWidth >> 1) + 1 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text) / 2, y + 1, Graphics.BOTTOM | Graphics.LEFT);
  }

  /**
   * Queues one sound number for the loop to start after the next paint. A later call in the same
   * frame replaces an earlier one, and nothing is queued while sound is off.
   */
  private void queueSound(int sound) {
    if (!this.soundOff) {
      this.soundLock = true;
      this.pendingSound = sound;
      this.soundLock = false;
    }
  }

  // angle in half degrees (0..719), result scaled by the sine table
  private int sine(int angle) {
    int wrapped;
    // Mirrors the quarter table by quadrant. Example: 200 reads sineTable[159], the same as angle
    // 159, and 380 reads -sineTable[20]. A negative angle gives a negative remainder in Java, so
    // callers pass 0 or more.
    if ((wrapped = angle % 720) < 180)
      return this.sineTable[wrapped];
    if (wrapped < 360)
      return this.sineTable[359 - wrapped];
    if (wrapped < 540)
      return -this.sineTable[wrapped - 360];
    return -this.sineTable[719 - wrapped];
  }

  /**
   * Splits the polygon into a fan of triangles sharing vertex 0 and fills each one. Fewer than 3
   * vertices draw nothing. A fan covers the shape exactly only when every edge can be seen from
   * vertex 0.
   */
  private void fillPolygon(Graphics g, int[] xs, int[] ys, int count, int color)
  {
    g.setColor(color);
    // a few 13-point polygons need their vertices rotated to fan correctly
    if (this.polygonSize == 13 && (this.polygonStart == 46 || this.polygonStart == 67))
    {
      // Rotates the 13 entries one step toward the end, so the old last vertex becomes vertex 0.
      this.swapTemp = xs[12];
      for (int n = 11; n >= 0; n--)
        xs[n + 1] = xs[n];
      xs[0] = this.swapTemp;

      this.swapTemp = ys[12];
      for (int n = 11; n >= 0; n--)
        ys[n + 1] = ys[n];
      ys[0] = this.swapTemp;
    }
    else if (this.polygonSize == 13 && this.polygonStart == 25) {
      // Rotates the other way: old vertex 1 becomes vertex 0 and old vertex 0 moves to the end.
      this.swapTemp = xs[0];
      for (int n = 0; n < 12; n++)
        xs[n] = xs[n + 1];
      xs[12] = this.swapTemp;

      this.swapTemp = ys[0];
      for (int n = 0; n < 12; n++)
        ys[n] = ys[n + 1];
      ys[12] = this.swapTemp;
    }

    // Triangle k uses vertices 0, k-1 and k, so a 4-vertex polygon makes two triangles.
    for (int vertex = 2; vertex < count; vertex++)
      fillTriangle(g, xs[0], ys[0], xs[vertex - 1], ys[vertex - 1], xs[vertex], ys[vertex]);
  }

  /**
   * A one-pixel-high span. drawLine covers the same pixels whichever end comes first.
   */
  private static void drawSpan(Graphics g, int fromX, int toX, int y)
  {
    g.drawLine(fromX, y, toX, y);
  }

  /**
   * Scanline fill. For each row from y0 up to but not including y2, it draws a span between the
   * long edge (0 to 2) and the short edge (0 to 1 above y1, 1 to 2 from y1 on).
   */
  private void fillTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2)
  {
    // Three compare-and-swap steps sort the vertices so that y0 <= y1 <= y2.
    if (y0 > y1) {
      int swapX = x0; x0 = x1; x1 = swapX;
      int swapY = y0; y0 = y1; y1 = swapY;
    }
    if (y1 > y2) {
      int swapX = x1; x1 = x2; x2 = swapX;
      int swapY = y1; y1 = y2; y2 = swapY;
    }
    if (y0 > y1) {
      int swapX = x0; x0 = x1; x1 = swapX;
      int swapY = y0; y0 = y1; y1 = swapY;
    }

    int dx01;
    int dy01;
    // A flat edge gets a denominator of 1 so the divisions below never divide by zero. Its loop
    // runs zero rows.
    if (y1 - y0 > 0) {
      dx01 = x1 - x0; dy01 = y1 - y0;
    } else {
      dx01 = x1 - x0; dy01 = 1;
    }
    int dx02;
    int dy02;
    if (y2 - y0 > 0) {
      dx02 = x2 - x0; dy02 = y2 - y0;
    } else {
      dx02 = 0; dy02 = 1;
    }
    int dx12;
    int dy12;
    if (y2 - y1 > 0) {
      dx12 = x2 - x1; dy12 = y2 - y1;
    } else {
      dx12 = 0; dy12 = 1;
    }
    int upperRows = y1 - y0;
    int lowerRows = y2 - y1;

    // Doubled terms round the edge positions: (2*dx*row + dy) / (2*dy). Example: dx 3, dy 4, row 1
    // gives (6 + 4) / 8 = 1, the rounded 0.75.
    int dx01Twice = dx01 * 2; int dy01Twice = dy01 * 2;
    int dx02Twice = dx02 * 2; int dy02Twice = dy02 * 2;
    int dx12Twice = dx12 * 2; int dy12Twice = dy12 * 2;
    // Both branches draw the same rows and only swap which end of each span is passed first.
    if (x0 < x1)
    {
      for (int row = 0; row < upperRows; row++)
        drawSpan(g, x0 + (dx02Twice * row + dy02) / dy02Twice, x0 + (dx01Twice * row + dy01) / dy01Twice, y0 + row);
      for (int row = 0; row < lowerRows; row++)
        drawSpan(g, x0 + (dx02Twice * (upperRows + row) + dy02) / dy02Twice, x1 + (dx12Twice * row + dy12) / dy12Twice, y1 + row);
      return;
    }
    // Same spans with the short edge passed as the left end.
    for (int row = 0; row < upperRows; row++)
      drawSpan(g, x0 + (dx01Twice * row + dy01) / dy01Twice, x0 + (dx02Twice * row + dy02) / dy02Twice, y0 + row);
    for (int row = 0; row < lowerRows; row++)
      drawSpan(g, x1 + (dx12Twice * row + dy12) / dy12Twice, x0 + (dx02Twice * (upperRows + row) + dy02) / dy02Twice, y1 + row);
  }

  private static void drawTopLeft(Graphics g, Image image, int x, int y)
  {
    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }

  private static void drawCentered(Graphics g, Image image, int x, int y)
  {
    g.drawImage(image, x, y, Graphics.VCENTER | Graphics.HCENTER);
  }

  private static void drawText(Graphics g, String text, int x, int y)
  {
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Writes data as record recordId of the named store. It opens or creates the store and adds
   * empty records until that id exists. Errors are printed.
   */
  private static void saveRecord(String storeName, byte[] data, int recordId)
  {
    try
    {
      // Record ids start at 1, so asking for id 1 adds at most one empty record to an empty store.
      RecordStore store = RecordStore.openRecordStore(storeName, true);
      while (store.getNumRecords() < recordId) store.addRecord(null, 0, 0);
      try
      {
        // A failed write is printed, and the store is still closed after it.
        store.setRecord(recordId, data, 0, data.length);
      } catch (Exception e) {
        System.out.println("save");
        e.printStackTrace();
      }
      store.closeRecordStore();
    } catch (Exception e) {
      System.out.println("save");
      e.printStackTrace();
    }
  }

  /**
   * Returns record recordId of the named store, or null when it cannot be read. Opening with
   * create set to true makes an empty store on first use, and getRecord then throws for the
   * missing id.
   */
  private static byte[] loadRecord(String storeName, int recordId)
  {
    byte[] data = null;
    try {
      RecordStore store = RecordStore.openRecordStore(storeName, true);
      try
      {
        // data stays null when this read throws, which tells run() to write the defaults.
        data = store.getRecord(recordId);
      } catch (Exception e) {
        System.out.println("load");
        e.printStackTrace();
      }
      store.closeRecordStore();
    } catch (Exception e) {
      System.out.println("load");
      e.printStackTrace();
    }
    return data;
  }

  /**
   * Saves the settings, cancels the timer and ends the frame loop after the current frame. run()
   * then releases the music and destroys the midlet.
   */
  private void exitGame() {
    saveSettings();
    try
    {
      this.timer.cancel();
      this.timer = null;
      this.exitRequested = true;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Reads one course's 821-byte block from MAP.DAT: 693 map-cell bytes, 80 blockIndex bytes and 48
   * courseTiles bytes (693 + 80 + 48 = 821). Errors are printed, and the arrays keep whatever was
   * read.
   */
  private void loadMap(int courseNumber)
  {
    DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream("/MAP.DAT"));

    try
    {
      // Earlier courses are skipped by reading them into a throwaway array of (course - 1) * 821
      // bytes.
      if (courseNumber != 1)
        dataStream.readFully(new byte[(courseNumber - 1) * 821]);
      // read() returns 0..255, so map-cell entries are unsigned.
      for (int n = 0; n < 693; n++) {
        this.mapCells[n] = dataStream.read();
      }
      dataStream.readFully(this.blockIndex);
      dataStream.readFully(this.courseTiles);
      // For course 3, cell 48 (entries 336 to 342) gets its first four polygon numbers raised by
      // 1, 2, 3 and 4.
      if (courseNumber == 3)
      {
        this.mapCells[337]++;
        this.mapCells[338] += 2;
        this.mapCells[339] += 3;
        this.mapCells[340] += 4;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        dataStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Loads one course's scenery from OBJECT.DAT into fresh arrays, then in the rotated view shifts
   * each object by fixed offsets.
   */
  private void loadObjects(int courseNumber)
  {
    this.objectX = new short[this.objectCounts[courseNumber - 1]];
    this.objectY = new short[this.objectCounts[courseNumber - 1]];
    this.objectType = new byte[this.objectCounts[courseNumber - 1]];

    DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream("/OBJECT.DAT"));

    try
    {
      // Every object takes three shorts, so skipping three shorts per object of the earlier
      // courses lands on this course's data.
      int skip = 0;
      if (courseNumber != 1) {
        for (int n = 0; n < courseNumber - 1; n++) {
          skip += this.objectCounts[n];
        }
        for (int n = 0; n < skip; n++) {
          dataStream.readShort();
          dataStream.readShort();
          dataStream.readShort();
        }
      }

      // Within a course, all x values come first, then all y values, then all types, each as a
      // short. Types are cut to byte for use as image indices.
      for (int n = 0; n < this.objectX.length; n++) {
        this.objectX[n] = dataStream.readShort();
      }
      for (int n = 0; n < this.objectY.length; n++) {
        this.objectY[n] = dataStream.readShort();
      }
      for (int n = 0; n < this.objectType.length; n++)
        this.objectType[n] = (byte)dataStream.readShort();
    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("error in read object");
    } finally {
      try {
        dataStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // The rotated view places objects relative to a different origin: 120 left and 160 up on
    // course 1, 145 up on the others, plus a per-type amount for the four sprite kinds.
    if (this.rotateView) {
      for (int n = 0; n < this.objectX.length; n++) {
        this.objectX[n] -= 120;

        if (courseNumber == 1) {
          this.objectY[n] -= 160;
        }
        else {
          this.objectY[n] -= 145;
        }
        if (this.objectType[n] == 47) {
          this.objectX[n] -= 11;
          this.objectY[n] -= 12;
        } else if (this.objectType[n] == 48) {
          this.objectX[n] -= 11;
          this.objectY[n] -= 16;
        }
        else if (this.objectType[n] == 49) {
          this.objectX[n] -= 10;
          this.objectY[n] -= 12;
        } else if (this.objectType[n] == 50) {
          this.objectX[n] -= 10;
          this.objectY[n] -= 15;
        }
      }
    }
  }

  /**
   * Sets the start position, heading and goal tiles for a course. Courses 1 and 4 share the same
   * values.
   */
  private void setupCourse(int courseNumber)
  {
    System.out.println("" + courseNumber);
    // Goal tiles are neighbours on the 8-column tile grid: 23 to 31 is one row down, 5 to 6 one
    // column right and 45 to 44 one column left. A course number outside 1..5 leaves the previous
    // values.
    switch (courseNumber) {
    case 1:
      this.startX = 1680;
      this.startY = 540;
      this.startAngle = 0;
      this.goalFromTile = 23;
      this.goalToTile = 31;
      return;
    case 2:
      this.startX = 1270;
      this.startY = 0;
      this.startAngle = 180;
      this.goalFromTile = 5;
      this.goalToTile = 6;
      return;
    case 3:
      this.startX = 1680;
      this.startY = 770;
      this.startAngle = 0;
      this.goalFromTile = 31;
      this.goalToTile = 39;
      return;
    case 4:
      this.startX = 1680;
      this.startY = 540;
      this.startAngle = 0;
      this.goalFromTile = 23;
      this.goalToTile = 31;
      return;
    case 5:
      this.startX = 1120;
      this.startY = 1200;
      this.startAngle = 540;
      this.goalFromTile = 45;
      this.goalToTile = 44;
      break;
    default:
      break;
    }
  }

  /**
   * Called by the platform when the canvas leaves the screen, and by the loop and sizeChanged. A
   * running or paused race goes to pause with resume and exit labels, and any music is released.
   */
  public final void hideNotify()
  {
    hidden = true;

    this.hideCount++;

    // The menu, loading and other states are not paused, so they continue normally when the canvas
    // is shown again.
    if (this.state == 2 || this.state == 5) {
      this.state = 5;
      this.leftSoftKey = 4;
      this.rightSoftKey = 2;
    }
    if (this.midiPlayer != null)
      this.midiPlayer.release();
  }

  /**
   * Only sets flags. A paused race waits for the player to resume it.
   */
  public final void showNotify()
  {
    hidden = false;

    resumed = true;
  }

  /**
   * Clears the 13 language-dependent images, then for 0 (Portuguese) or 1 (Spanish) sets every
   * label and reloads those images from files ending in _pt or _es. Any other id leaves the texts
   * unchanged and the images null. The id is then stored and saved together with the sound
   * setting.
   */
  private void setLanguage(int languageId) {
    this.images[18] = null;
    this.images[19] = null;
    this.images[20] = null;
    this.images[26] = null;
    this.images[38] = null;
    this.images[39] = null;
    this.images[40] = null;
    this.images[41] = null;
    this.images[42] = null;
    this.images[43] = null;
    this.images[44] = null;
    this.images[45] = null;
    this.images[46] = null;

    // Both branches set the same set of fields, so screens can switch language without leftover
    // strings.
    switch (languageId) {
    case 0:
      this.courseNames[0] = "Circuito do Tails";
      this.courseNames[1] = "Circuito do Sonic";
      this.courseNames[2] = "Circuito do Shadow";
      this.courseNames[3] = "Circuito da Amy";
      this.courseNames[4] = "Circuito do Knuckles";

      this.exitPrompt = "Deseja Sair?";
      this.soundLabel = "SOM";
      this.timeTrialLabel = "TOMADA DE TEMPO";
      this.onLabel = "LIGADO";
      this.offLabel = "DESLIGADO";
      this.bestTimeLabel = "Melhor Tempo";
      this.directionLabel = "DIRECIONAL";
      this.centeredLabel = "CENTRADO NO";
      this.carLabel = "CARRO";
      this.courseLabel = "CIRCUITO";

      this.invalidScreenText = "Modo de tela inv\u00e1lido!";
      this.openKeypadText = "Abra o teclado num\u00e9rico para jogar.";

      this.aboutLabel = "SOBRE";
      this.howToPlayLabel = "COMO JOGAR";

      this.howToPlayText = "Como Jogar:\n\n4, direcional esquerdo:\nvirar \u00e0 esquerda\n\n6, direcional direito:\nvirar \u00e0 direita\n\nO kart acelera\nautomaticamente.\n";

      // The version comes from the application descriptor through the midlet. The about screen
      // draws only text that ends in a newline, so this text ends with one.
      this.aboutText = "Sonic Kart\nVers\u00e3o " + this.midlet.getAppProperty("MIDlet-Version") + "\n\nDesenvolvido por: Kartworks Studio\n\nPortado e Localizado por:\nPortline Games\n\nSuporte:\nsuporte@portline.\nexample\n";

      this.resetPrompt = "Deseja resetar os tempos?";
      // The first missing file stops the loads after it, and the exception is ignored.
      try {
        this.images[18] = Image.createImage("/t_go_pt.png");
        this.images[19] = Image.createImage("/t_start_pt.png");
        this.images[20] = Image.createImage("/t_goal_pt.png");
        this.images[26] = Image.createImage("/time_pt.png");
        this.images[38] = Image.createImage("/load_pt.png");
        this.images[39] = Image.createImage("/press_start_pt.png");
        this.images[40] = Image.createImage("/start_pt.png");
        this.images[41] = Image.createImage("/exit_pt.png");
        this.images[42] = Image.createImage("/pause_pt.png");
        this.images[43] = Image.createImage("/resume_pt.png");
        this.images[44] = Image.createImage("/title_t_pt.png");
        this.images[45] = Image.createImage("/select_pt.png");
        this.images[46] = Image.createImage("/back_pt.png");
      }
      catch (Exception e) {
      }
      break;
    case 1:
      this.courseNames[0] = "Circuito del Tails";
      this.courseNames[1] = "Circuito del Sonic";
      this.courseNames[2] = "Circuito del Shadow";
      this.courseNames[3] = "Circuito de Amy";
      this.courseNames[4] = "Circuito del Knuckles";

      this.exitPrompt = "\u00bfQuieres Salir?";
      this.soundLabel = "SONIDO";
      this.timeTrialLabel = "TOMADA DEL TIEMPO";
      this.onLabel = "ENCENDIDO";
      this.offLabel = "APAGADO";
      this.bestTimeLabel = "Mejor Tiempo";
      this.directionLabel = "DIRECCIONAL";
      this.centeredLabel = "CENTRADO EN";
      this.carLabel = "COCHE";
      this.courseLabel = "CURSO";

      this.invalidScreenText = "Modo de pantalla no v\u00e1lido!";
      this.openKeypadText = "Abre el teclado num\u00e9rico para jugar.";

      this.aboutLabel = "ACERCA DE";
      this.howToPlayLabel = "C\u00d3MO JUGAR";

      this.howToPlayText = "C\u00f3mo Jugar:\n\n4, direccional izquierdo:\ngirar a la izquierda\n\n6, direccional derecho:\ngirar a la derecha\n\nEl coche acelera\nautom\u00e1ticamente.\n";

      this.aboutText = "Sonic Kart\nVersi\u00f3n " + this.midlet.getAppProperty("MIDlet-Version") + "\n\nDesarrollado por: Kartworks Studio\n\nPortado y Localizado por:\nPortline Games\n\nSoporte:\nsuporte@portline.\nexample\n";

      this.resetPrompt = "\u00bfQuieres resetar los tiempos?";
      try {
        this.images[18] = Image.createImage("/t_go_es.png");
        this.images[19] = Image.createImage("/t_start_es.png");
        this.images[20] = Image.createImage("/t_goal_es.png");
        this.images[26] = Image.createImage("/time_es.png");
        this.images[38] = Image.createImage("/load_es.png");
        this.images[39] = Image.createImage("/press_start_es.png");
        this.images[40] = Image.createImage("/start_es.png");
        this.images[41] = Image.createImage("/exit_es.png");
        this.images[42] = Image.createImage("/pause_es.png");
        this.images[43] = Image.createImage("/resume_es.png");
        this.images[44] = Image.createImage("/title_t_es.png");
        this.images[45] = Image.createImage("/select_es.png");
        this.images[46] = Image.createImage("/back_es.png");
      }
      catch (Exception e)
      {
      }
      break;
    default:
      break;
    }
    // Saving here means every language change, including the first one from the device locale, is
    // written to the settings store.
    this.language = languageId;
    saveSettings();
  }

  /**
   * Writes the language (int) and the sound setting (boolean) to the settings store. Returns false
   * on any error and true after the store is closed.
   */
  private boolean saveSettings() {
    try {
      settingsStore = RecordStore.openRecordStore(settingsStoreName, true);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);

      // loadSettings reads these two values in this order.
      dataStream.writeInt(this.language);
      dataStream.writeBoolean(this.soundOff);

      dataStream.flush();
      byte[] data = byteStream.toByteArray();

      // A record is added while the store holds at most one, so the first two saves create records
      // 1 and 2, and every save writes record 1. loadSettings reads record 1 only once more than
      // one record exists.
      if (settingsStore.getNumRecords() <= 1) {
        settingsStore.addRecord(data, 0, data.length);
      }
      // byteStream.reset() after this only empties the buffer before closing.
      settingsStore.setRecord(1, data, 0, data.length);
      byteStream.reset();

      dataStream.close();
      byteStream.close();
      settingsStore.closeRecordStore();

      settingsStore = null;
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Reads the language and sound setting back. Returns true only when the store holds more than
   * one record and both values were read. Example: the language chooser saves twice, creating
   * records 1 and 2, so the next start loads them.
   */
  private boolean loadSettings() {
    boolean loaded = false;
    try
    {
      settingsStore = RecordStore.openRecordStore(settingsStoreName, true);

      // With a single record, as after one locale-based save, nothing is read, and the next start
      // picks the language by locale again.
      if (settingsStore.getNumRecords() > 1) {
        byte[] data = settingsStore.getRecord(1);
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);

        this.language = dataStream.readInt();
        this.soundOff = dataStream.readBoolean();

        dataStream.close();
        byteStream.close();
        loaded = true;
      }
      settingsStore.closeRecordStore();
    }
    catch (Exception e)
    {
    }

    return loaded;
  }
}
