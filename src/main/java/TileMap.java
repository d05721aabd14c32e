/*
 * Loads a tile map from a binary resource and draws it one cell at a time. readMapFile fills the
 * map size, tileset list, tile definitions and layer grids. drawTile resolves a tile id through
 * findTileDef and findTilesetEntry and loads the tileset image on first use. A static table built
 * by loadMapNames lets getTileValue look up a number by tileset name and tile position. tileWidth
 * and tileHeight are static, so each loaded map resets them for all TileMaps.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

public final class TileMap {
    /**
     * Index i of mapNames pairs with row i of mapTiles.
     */
    static String[] mapNames = null;
    static int[][] mapTiles = null;

    public int pixelWidth;
    public int pixelHeight;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public int columns;
    public int rows;
    /**
     * Entries are built with a null image. Images load lazily when a tile from them is drawn or
     * looked up.
     */
    public ImageEntry[] tilesetEntries;
    public TileDef[] tileDefs;
    public TiledLayer[][] attributes;
    /**
     * Indexed [layer][column][row]. Each value is a tile id from 0 to 255, and 0 means an empty
     * cell.
     */
    public short[][][] tileLayers;

    int getTileValue(int tileId) {
        // Both id 0 and a table that was never loaded give 0.
        if (tileId == 0) {
            return 0;
        }
        if (mapNames == null) {
            return 0;
        }
        int tileIndex = 0;
        TileDef def = this.findTileDef(tileId);
        ImageEntry entry = this.findTilesetEntry(def.tilesetId);
        int mapIdx = -1;
        for (int i = 0; i < mapNames.length; ++i) {
            // A table row matches when either name contains the other, and the first match wins.
            if (entry.name.indexOf(mapNames[i]) == -1 && mapNames[i].indexOf(entry.name) == -1) continue;
            mapIdx = i;
            break;
        }
        if (mapIdx == -1) {
            return 0;
        }
        int[] values = mapTiles[mapIdx];
        if (entry.image == null) {
            entry.image = Util.loadImage(entry.image, entry.name);
        }
        int imageWidth = entry.image.getWidth();
        int imageHeight = entry.image.getHeight();
        // A tile's index is its row times tilesPerRow plus its column. A 128 wide sheet with 16 px
        // tiles has 8 per row, so a tile at srcX 48, srcY 32 reads entry 2 * 8 + 3 = 19.
        int tilesPerRow = imageWidth / tileWidth;
        int rowCount = imageHeight / this.pixelHeight;
        int tileCol = def.srcX / tileWidth;
        return values[def.srcY / tileHeight * tilesPerRow + tileCol];
    }

    static void loadMapNames(GameCanvas game) {
        String text = game.readText("/option/mapValue.txt");
        int lineEnd = 0;
        // The header is @count=N ending in CRLF. Each map then needs @mapName=, @mapTileCount= and
        // @detail= lines in that order, each found by searching forward from the previous match.
        int pos = text.indexOf("@count", lineEnd);
        pos = text.indexOf("=", pos);
        lineEnd = text.indexOf("\r\n", pos);
        int count = Integer.parseInt(text.substring(pos + 1, lineEnd));
        mapNames = new String[count];
        mapTiles = new int[count][];
        for (int mapIdx = 0; mapIdx < count; ++mapIdx) {
            int nameKey = text.indexOf("@mapName=", lineEnd);
            pos = text.indexOf("=", nameKey);
            lineEnd = text.indexOf("\r\n", pos);
            String mapName = text.substring(pos + 1, lineEnd);
            mapNames[mapIdx] = mapName;
            int countKey = text.indexOf("@mapTileCount=", pos);
            pos = text.indexOf("=", countKey);
            lineEnd = text.indexOf("\r\n", pos);
            int tileCount = Integer.parseInt(text.substring(pos + 1, lineEnd));
            mapTiles[mapIdx] = new int[tileCount];
            int detailKey = text.indexOf("@detail=", pos);
            pos = text.indexOf("=", detailKey);
            lineEnd = text.indexOf("\r\n", pos);
            String detail = text.substring(pos + 1, lineEnd);
            int partStart = 0;
            int partEnd = 0;
            // Entries are comma separated; the value follows the ':'.
            for (int tileIdx = 0; tileIdx < tileCount; ++tileIdx) {
                // The last entry has no trailing comma, so a missing comma means the rest of the
                // string.
                partEnd = detail.indexOf(",", partStart);
                if (partEnd == -1) {
                    partEnd = detail.length();
                }
                String part = detail.substring(partStart, partEnd);
                partStart = partEnd + 1;
                int colon = part.indexOf(":", 0);
                // Whatever precedes the colon is ignored, and entries fill the array by position,
                // so "5:7,9:2" gives {7, 2}.
                int value = Integer.parseInt(part.substring(colon + 1, part.length()));
                mapTiles[mapIdx][tileIdx] = value;
            }
        }
    }

    void clearSpriteImages() {
        // Entries are kept, so the next drawTile reloads each image on demand.
        if (tilesetEntries != null) {
            for (int i = 0; i < tilesetEntries.length; ++i) {
                tilesetEntries[i].image = null;
            }
        }
    }

    void release() {
        if (tilesetEntries != null) {
            for (int i = 0; i < tilesetEntries.length; ++i) {
                tilesetEntries[i].image = null;
            }
            tilesetEntries = null;
        }
        // After release, the map must be loaded again before any draw method is called, since each
        // of them reads these arrays.
        tileDefs = null;
        attributes = null;
        tileLayers = null;
    }

    ImageEntry findTilesetEntry(int kind) {
        // Linear search that returns null when no entry has that id.
        for (int i = 0; i < tilesetEntries.length; ++i) {
            if (tilesetEntries[i].tilesetId != kind) continue;
            return tilesetEntries[i];
        }
        return null;
    }

    TileDef findTileDef(int tileId) {
        for (int i = 0; i < tileDefs.length; ++i) {
            if (tileDefs[i].tileId != tileId) continue;
            return tileDefs[i];
        }
        return null;
    }

    public void drawTopLayer(Graphics g, int x, int y, int col, int row) {
        // Drawing the last layer on its own lets a caller draw other things between drawBaseLayers
        // and this call.
        this.drawTile(g, x, y, this.tileLayers[this.tileLayers.length - 1][col][row]);
    }

    public void drawBaseLayers(Graphics g, int x, int y, int col, int row) {
        for (int layer = 0; layer < this.tileLayers.length - 1; ++layer) {
            // A cell empty on layer 0 is painted black rather than left untouched, and the color
            // is restored afterwards.
            if (layer == 0 && this.tileLayers[layer][col][row] == 0) {
                int color = g.getColor();
                g.setColor(0, 0, 0);
                g.fillRect(x, y, tileWidth, tileHeight);
                g.setColor(color);
            }
            this.drawTile(g, x, y, this.tileLayers[layer][col][row]);
        }
    }

    public void drawTile(Graphics g, int x, int y, int tileId) {
        if (tileId == 0) {
            return;
        }
        TileDef def = this.findTileDef(tileId);
        ImageEntry entry = this.findTilesetEntry(def.tilesetId);
        // The two flip flags of the definition are turned into a drawing transform.
        byte transform = Util.flipTransform(def.flipX, def.flipY);
        if (entry.image == null) {
            entry.image = Util.loadImage(entry.image, entry.name);
        }
        Util.drawRegion(g, entry.image, def.srcX, def.srcY, def.srcWidth, def.srcHeight, transform, x, y, 0);
    }

    public TileMap(GameScreen screen, String path, boolean showProgress) {
        this.readMapFile(screen, path, showProgress);
    }

    public TileMap() {
    }

    public void load(GameScreen screen, String path, boolean showProgress) {
        this.readMapFile(screen, path, showProgress);
    }

    private boolean readMapFile(GameScreen screen, String path, boolean showProgress) {
        try {
            InputStream in = this.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(in);
            // With showProgress set, loading advances by 2 at eight fixed points plus once per
            // tileset entry, for 16 + 2 * entryCount in all.
            if (showProgress) {
                screen.advanceLoading(2, false);
            }
            this.pixelWidth = stream.readInt();
            this.pixelHeight = stream.readInt();
            tileWidth = stream.readInt();
            tileHeight = stream.readInt();
            // Integer division drops a partial tile: a 330 px wide map with 16 px tiles has 20
            // columns.
            this.columns = this.pixelWidth / tileWidth;
            this.rows = this.pixelHeight / tileHeight;
            if (showProgress) {
                screen.advanceLoading(2, false);
            }
            int entryCount = stream.readInt();
            this.tilesetEntries = new ImageEntry[entryCount];
            for (int i = 0; i < entryCount; ++i) {
                if (showProgress) {
                    screen.advanceLoading(2, false);
                }
                // Each entry is a one-byte tileset id followed by a UTF name.
                byte kind = stream.readByte();
                String name = stream.readUTF();
                ImageEntry entry = new ImageEntry();
                entry.tilesetId = kind;
                entry.name = name;
                this.tilesetEntries[i] = entry;
                entry = null;
            }
            if (showProgress) {
                screen.advanceLoading(2, false);
            }
            this.tileDefs = new TileDef[stream.readInt()];
            if (showProgress) {
                screen.advanceLoading(2, false);
            }
            for (int i = 0; i < this.tileDefs.length; ++i) {
                // Each definition is a short id, a byte tileset id, four shorts for the source
                // rectangle, then two bytes that become flipX and flipY.
                short tileId = stream.readShort();
                byte tilesetId = stream.readByte();
                short srcX = stream.readShort();
                short srcY = stream.readShort();
                short srcWidth = stream.readShort();
                short srcHeight = stream.readShort();
                byte layer = stream.readByte();
                byte attribute = stream.readByte();
                TileDef def = new TileDef();
                def.tileId = tileId;
                def.tilesetId = tilesetId;
                def.srcX = srcX;
                def.srcY = srcY;
                def.srcWidth = srcWidth;
                def.srcHeight = srcHeight;
                def.flipX = layer;
                def.flipY = attribute;
                this.tileDefs[i] = def;
                def = null;
            }
            if (showProgress) {
                screen.advanceLoading(2, false);
            }
            int layerCount = stream.readInt();
            if (showProgress) {
                screen.advanceLoading(2, false);
            }
            this.tileLayers = new short[layerCount][this.columns][this.rows];
            if (showProgress) {
                screen.advanceLoading(2, false);
            }
            for (int layer = 0; layer < layerCount; ++layer) {
                for (int col = 0; col < this.columns; ++col) {
                    for (int row = 0; row < this.rows; ++row) {
                        // Cells are read one byte each, column by column within each layer, and
                        // masked to the range 0 to 255.
                        this.tileLayers[layer][col][row] = (short) (stream.readByte() & 255);
                    }
                }
            }
            if (showProgress) {
                screen.advanceLoading(2, false);
            }
            stream.close();
            stream = null;
        } catch (Exception e) {
            // A read error is printed and the fields read so far are kept. The method returns true
            // either way.
            System.out.println(e.toString());
        }
        System.gc();
        return true;
    }

}
