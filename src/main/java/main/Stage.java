package main;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One stage's data and sprites. The loaders read plain text resources: tokens separated by white
 * space, '#' starting a comment to the end of the line, numbers decimal or hexadecimal after 0x.
 */
public final class Stage {

    /**
     * The stage that run() switches to at the end of the frame when they differ from the running
     * one.
     */
    public static int nextStageId;
    public static int nextLevel;

    public int stageId;
    public int level;
    public GameLogic logic;
    public int type;
    public int backgroundColor;
    /**
     * {stage width, height, RUS glyph width, height, ENG glyph width, height, cursor speed, y
     * offset of the chain sprites from the centre}.
     */
    public int[] sizes;
    public int columns;
    public int rows;
    public int tileWidth;
    public int tileHeight;
    public int[][][] spriteDefs;        // per sprite id, rows described in Sprite
    public int[][][] animationSets;     // per animation set, three rows per animation from index 4
    public String[] atlasData;          // atlas image resource names
    public Image[] atlasImages;
    public int[] atlasRefCounts;
    public Image[] loadedImages;        // images of GameCanvas.loadImage
    public int[] loadedImageInfo;       // width << 8 | height of each loaded image, 0 for a free slot
    public Vector sprites = new Vector();   // ordered by zOrder, lowest drawn first
    public int spriteCount;
    public int keyEvent;
    public int cameraX;
    public int cameraY;
    public int maxCameraX;
    public int maxCameraY;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    private int[] startSprites;         // id, x, y of each sprite the level starts with

    private static Vector tokens;
    private static int nextToken;

    public static void loadAnimationData(Stage stage, String name) throws IOException {
        open(name);
        stage.spriteDefs = readTable();
        stage.animationSets = readTable();
    }

    public static void loadGraphicsData(Stage stage, String name) throws IOException {
        open(name);
        stage.atlasData = new String[readInt()];
        for (int i = 0; i < stage.atlasData.length; i++) {
            stage.atlasData[i] = (String) tokens.elementAt(nextToken++);
        }
    }

    public static void loadLevelData(Stage stage, String name) throws IOException {
        open(name);
        stage.type = readInt();
        stage.backgroundColor = readInt();
        stage.columns = readInt();
        stage.rows = readInt();
        stage.tileWidth = readInt();
        stage.tileHeight = readInt();
        stage.sizes = readList();
        stage.startSprites = new int[readInt() * 3];
        for (int i = 0; i < stage.startSprites.length; i++) {
            stage.startSprites[i] = readInt();
        }
    }

    public static void prepare(Stage stage) {
        stage.atlasImages = new Image[stage.atlasData.length];
        stage.atlasRefCounts = new int[stage.atlasData.length];
    }

    /**
     * Puts the stage back to its start: no sprites, the camera at 0, no atlas loaded, then the
     * level's starting sprites.
     */
    public void reset() {
        sprites.removeAllElements();
        spriteCount = 0;
        cameraX = 0;
        cameraY = 0;
        for (int i = 0; i < atlasImages.length; i++) {
            atlasImages[i] = null;
            atlasRefCounts[i] = 0;
        }
        for (int i = 0; i < startSprites.length; i += 3) {
            addSprite(startSprites[i], startSprites[i + 1], startSprites[i + 2]);
        }
    }

    /**
     * Places a new sprite in state 0 after every sprite of a lower or equal zOrder, then hands it
     * to logic.onAdded, the spawn-time callback.
     */
    public Sprite addSprite(int id, int x, int y) {
        Sprite sprite = new Sprite(this, id);
        sprite.x = x;
        sprite.y = y;
        sprite.setState(0);
        int i = 0;
        while (i < spriteCount && ((Sprite) sprites.elementAt(i)).zOrder <= sprite.zOrder) {
            i++;
        }
        sprites.insertElementAt(sprite, i);
        spriteCount++;
        logic.onAdded(sprite);
        return sprite;
    }

    private static void open(String name) throws IOException {
        InputStream in = Stage.class.getResourceAsStream("/" + name);
        tokens = new Vector();
        nextToken = 0;
        StringBuffer token = new StringBuffer();
        boolean comment = false;
        int c;
        do {
            c = in.read();
            if (c == '#') {
                comment = true;
            } else if (c == '\n') {
                comment = false;
            }
            if (c > ' ' && !comment) {
                token.append((char) c);
            } else if (token.length() > 0) {
                tokens.addElement(token.toString());
                token.setLength(0);
            }
        } while (c != -1);
        in.close();
    }

    /**
     * Hexadecimal is taken as the 32-bit pattern, so 0x80000000 reads as Integer.MIN_VALUE.
     */
    private static int readInt() {
        String token = (String) tokens.elementAt(nextToken++);
        if (token.startsWith("0x")) {
            return (int) Long.parseLong(token.substring(2), 16);
        }
        return Integer.parseInt(token);
    }

    /**
     * A count and that many numbers; a count of -1 gives null.
     */
    private static int[] readList() {
        int count = readInt();
        if (count < 0) {
            return null;
        }
        int[] list = new int[count];
        for (int i = 0; i < count; i++) {
            list[i] = readInt();
        }
        return list;
    }

    /**
     * A count of entries, each a count of rows (-1 for a null entry) and then that many lists.
     */
    private static int[][][] readTable() {
        int[][][] table = new int[readInt()][][];
        for (int i = 0; i < table.length; i++) {
            int count = readInt();
            if (count >= 0) {
                table[i] = new int[count][];
                for (int row = 0; row < count; row++) {
                    table[i][row] = readList();
                }
            }
        }
        return table;
    }
}
