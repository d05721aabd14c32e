/*
 * Holds one record whose shape depends on the constructor used. Each constructor passes the id to
 * Token and fills a different subset of fields: a type id, a size, tile arrays, an item Vector, a
 * label, or a linked Unit or MonsterUnit. Fields a constructor does not name keep Java defaults of
 * 0, false or null, except visible, which starts true.
 */
import java.util.Vector;

public class LevelData extends Token {

    int typeId;
    Unit unit;
    int width;
    int height;
    Vector items;
    int[] tileIndices;
    int[] tileCounts;
    MonsterUnit source;
    String label;
    int repeatCount;
    /**
     * True after every constructor except the Vector one, which takes it from its argument.
     */
    boolean visible;
    /**
     * Set, together with noEvent, only by the constructor taking width, height, offsetX and
     * offsetY, from its last two arguments.
     */
    int yesEvent;
    int noEvent;

    /**
     * Every constructor first nulls the reference fields and sets visible true, then stores its
     * own arguments over those defaults.
     */
    LevelData(int id, MonsterUnit source) {
        super(id);
        this.items = null;
        this.tileIndices = null;
        this.tileCounts = null;
        this.source = null;
        this.visible = true;
        this.source = source;
    }

    /**
     * The arrays are kept by reference, so later changes made by the caller show through here.
     */
    LevelData(int id, int[] tileIndices, int[] tileCounts, int width, int height) {
        super(id);
        this.items = null;
        this.tileIndices = null;
        this.tileCounts = null;
        this.source = null;
        this.visible = true;
        this.tileIndices = tileIndices;
        this.tileCounts = tileCounts;
        this.width = width;
        this.height = height;
    }

    /**
     * The scale argument is stored in repeatCount.
     */
    LevelData(int id, String label, int typeId, int width, int height, int scale) {
        super(id);
        this.items = null;
        this.tileIndices = null;
        this.tileCounts = null;
        this.source = null;
        this.visible = true;
        this.label = label;
        this.typeId = typeId;
        this.width = width;
        this.height = height;
        this.repeatCount = scale;
    }

    /**
     * visible is first set true and then replaced by the argument, so passing false gives a hidden
     * record.
     */
    LevelData(int id, Vector items, int width, int height, boolean visible) {
        super(id);
        this.items = null;
        this.tileIndices = null;
        this.tileCounts = null;
        this.source = null;
        this.visible = true;
        this.items = items;
        this.width = width;
        this.height = height;
        this.visible = visible;
    }

    LevelData(int id, int typeId) {
        super(id);
        this.items = null;
        this.tileIndices = null;
        this.tileCounts = null;
        this.source = null;
        this.visible = true;
        this.typeId = typeId;
    }

    /**
     * parentEntry is stored in unit.
     */
    LevelData(int id, int typeId, Unit parentEntry) {
        super(id);
        this.items = null;
        this.tileIndices = null;
        this.tileCounts = null;
        this.source = null;
        this.visible = true;
        this.typeId = typeId;
        this.unit = parentEntry;
    }

    LevelData(int id, int width, int height) {
        super(id);
        this.items = null;
        this.tileIndices = null;
        this.tileCounts = null;
        this.source = null;
        this.visible = true;
        this.width = width;
        this.height = height;
    }

    LevelData(int id, int typeId, int width, int height) {
        super(id);
        this.items = null;
        this.tileIndices = null;
        this.tileCounts = null;
        this.source = null;
        this.visible = true;
        this.typeId = typeId;
        this.width = width;
        this.height = height;
    }

    LevelData(int id, int width, int height, int offsetX, int offsetY) {
        super(id);
        this.items = null;
        this.tileIndices = null;
        this.tileCounts = null;
        this.source = null;
        this.visible = true;
        this.width = width;
        this.height = height;
        this.yesEvent = offsetX;
        this.noEvent = offsetY;
    }

    LevelData(int id, int typeId, int width, int height, Unit parentEntry) {
        super(id);
        this.items = null;
        this.tileIndices = null;
        this.tileCounts = null;
        this.source = null;
        this.visible = true;
        this.typeId = typeId;
        this.width = width;
        this.height = height;
        this.unit = parentEntry;
    }

}
