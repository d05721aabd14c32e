/*
 * Saves the game's state to the device record store and restores it. save gathers the state as a
 * list of byte blocks: settings, two entry lists, every item list, every storage list, then three
 * unit lists, each list led by a block holding its count. It joins them into one record in which
 * every block is preceded by its length. load reads that record back in the same order, so
 * readState, loadLists, loadItemList and loadUnits each consume the next blocks from the shared
 * dataIn stream. A per-tier unit tally gathered while units are written is kept in a separate
 * score store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * One instance serves both directions. save must run before any write method, because it creates
 * the records buffer they append to. load must run before any read method, because it opens
 * dataIn.
 */
public class SaveManager {
    /**
     * Supplies instance state such as sound, map position, units and lists, and the calls
     * createItem, addStep and putHead used while loading.
     */
    GameScreen game;
    /**
     * Holds the four tier counters scoreA to scoreD that writeUnit increments and the score store
     * persists.
     */
    GameCanvas canvas;
    /**
     * Number of item lists to read into GameScreen.itemsByType; readState sets it from the length
     * writeSettings stored, and load loops that many times.
     */
    int bagListCount = 0;
    /**
     * Number of storage lists to read into HouseMenu.storageLists, set by readState from the saved
     * length of that array.
     */
    int storageListCount;
    ByteArrayInputStream inStream = null;
    /**
     * Cursor over the whole saved record; each read method consumes its blocks from the current
     * position, so the calls must follow the write order.
     */
    DataInputStream dataIn = null;
    /**
     * Byte blocks collected during save, in final record order; save creates it fresh and empties
     * it once the blocks are joined.
     */
    Vector records = null;
    /**
     * Copied from save's flag; it gates the extra advanceLoading calls made by the write methods.
     */
    boolean showProgress = false;

    /**
     * Reads the settings block written by writeSettings, field by field in exactly the write
     * order. The block is first copied out by its length prefix, so a parse failure inside it
     * still leaves dataIn at the start of the next block. Any exception is swallowed: fields read
     * so far stay set and later ones stay unchanged.
     */
    void readState() {
        try {
            byte[] raw = new byte[dataIn.readInt()];
            GameScreen.advanceLoading(3, false);
            dataIn.read(raw);
            GameScreen.advanceLoading(1, false);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(raw);
            DataInputStream objIn = new DataInputStream(byteIn);
            GameScreen.advanceLoading(3, false);
            GameScreen.settingInts = new int[4];
            for (int i = 0; i < 4; ++i) {
                GameScreen.settingInts[i] = (int) objIn.readInt();
            }
            // One visited flag is read per world map point, because the array is sized from
            // WorldMapView.points; the saved count must equal the current number of points or
            // every later field shifts.
            GameScreen.sceneVisited = new boolean[WorldMapView.points.length];
            for (int i = 0; i < GameScreen.sceneVisited.length; ++i) {
                GameScreen.sceneVisited[i] = objIn.readBoolean();
            }
            GameScreen.busy = objIn.readBoolean();
            GameScreen.multiplier = objIn.readInt();
            this.game.soundOn = objIn.readBoolean();
            this.game.musicOn = objIn.readBoolean();
            Alerts.enabled = objIn.readBoolean();
            GameScreen.moneyAmount = objIn.readInt();
            // rewardClaimed is not reallocated, so its existing length decides how many ints are
            // read.
            for (byte j = 0; j < GameScreen.rewardClaimed.length; ++j) {
                GameScreen.rewardClaimed[j] = objIn.readInt();
            }
            MonsterUnit.nextSerial = objIn.readInt();
            GameScreen.levelScale = objIn.readInt();
            GameScreen.debugMode = objIn.readBoolean();
            GameScreen.speedMultiplier = objIn.readInt();
            GameScreen.phase2 = objIn.readInt();
            GameScreen.scale = objIn.readInt();
            // gold is stored as a long, eight bytes, unlike the int fields around it.
            GameScreen.gold = objIn.readLong();
            GameScreen.completedTasks = objIn.readInt();
            this.game.hintsOn = objIn.readBoolean();
            this.game.autoBattle = objIn.readBoolean();
            // monsterSeen keeps its existing array, whose length decides how many flags are read.
            for (int i = 0; i < GameScreen.monsterSeen.length; ++i) {
                GameScreen.monsterSeen[i] = objIn.readBoolean();
            }
            GameScreen.keyCheckSkipped = objIn.readBoolean();
            this.game.savedMapId = objIn.readInt();
            // These two counts are the lengths of itemsByType and storageLists at save time, and
            // tell load how many item and storage lists follow the entry lists.
            this.bagListCount = objIn.readInt();
            this.storageListCount = objIn.readInt();
            GameScreen.advanceLoading(3, false);
            this.game.worldPointIndex = objIn.readInt();
            this.game.lastStepX = objIn.readInt();
            this.game.lastStepY = objIn.readInt();
            GameScreen.advanceLoading(3, false);
            this.game.currentSkill.facing = objIn.readInt();
            // Followers are saved as ids only. Each id is passed to game.addStep with the restored
            // lastStepX, lastStepY and facing, so they are all rebuilt at the same spot.
            int stepCount = objIn.readInt();
            for (int i = 0; i < stepCount; ++i) {
                int stepId = objIn.readInt();
                this.game.addStep(stepId, this.game.lastStepX, this.game.lastStepY, this.game.currentSkill.facing, 0, 3, -1);
            }
            // cellValues keeps its existing array, and its length sets how many ints are read.
            for (int i = 0; i < this.game.cellValues.length; ++i) {
                this.game.cellValues[i] = objIn.readInt();
            }
            GameScreen.advanceLoading(3, false);
            this.game.flagString = objIn.readUTF();
            // From here, strings and partners are appended with addElement to the game's existing
            // vectors, so any entries already in them remain ahead of the loaded ones.
            int msgCount = objIn.readInt();
            for (int i = 0; i < msgCount; ++i) {
                this.game.doneEvents.addElement(objIn.readUTF());
            }
            int partnerCount = objIn.readInt();
            for (int i = 0; i < partnerCount; ++i) {
                int pid = objIn.readInt();
                int plevel = objIn.readInt();
                // Each partner is two ints, passed to the constructor in the order writeSettings
                // wrote kind and deputySerial.
                PartnerRecord pr = new PartnerRecord(pid, plevel);
                this.game.partners.addElement(pr);
            }
            int tCount = objIn.readInt();
            for (int i = 0; i < tCount; ++i) {
                String tStr = objIn.readUTF();
                // The raw string is kept in headChanges, so the next save writes it again
                // unchanged; it is also applied through putHead.
                this.game.headChanges.addElement(tStr);
                // entries are stored as "key*value"
                int sep = tStr.indexOf("*", 0);
                // With "12*abc", sep is 2, key is "12" and val is "abc"; only the first "*"
                // splits, so any later ones stay in val. With no "*", sep is -1 and substring
                // throws, ending readState at the catch; a non-numeric key throws from parseInt
                // the same way.
                String key = tStr.substring(0, sep);
                String val = tStr.substring(sep + 1, tStr.length());
                this.game.putHead(Integer.parseInt(key), val);
            }
            int extraCount = objIn.readInt();
            for (int i = 0; i < extraCount; ++i) {
                this.game.removedRoleKeys.addElement(objIn.readUTF());
            }
            GameScreen.advanceLoading(3, false);
            int logCount = objIn.readInt();
            for (int i = 0; i < logCount; ++i) {
                this.game.openedBoxIds.addElement(objIn.readUTF());
            }
            GameScreen.advanceLoading(3, false);
            byteIn.close();
            objIn.close();
            byteIn = null;
            raw = null;
            objIn = null;
        } catch (Exception e) {
        }
    }

    /**
     * Reads one unit list: a block holding the count, then that many blocks, each decoded by
     * parseUnit. A unit that fails to parse is added as null. A stream error returns the units
     * read so far and drops the rest.
     */
    Vector loadUnits() {
        Vector result = new Vector();
        try {
            // The count sits in its own length-prefixed block, just as writeUnits emits it before
            // the unit blocks.
            byte[] header = new byte[dataIn.readInt()];
            dataIn.read(header);
            ByteArrayInputStream headerStream = new ByteArrayInputStream(header);
            DataInputStream headerIn = new DataInputStream(headerStream);
            int count = headerIn.readInt();
            headerStream.close();
            headerStream = null;
            headerIn.close();
            headerIn = null;
            for (int i = 0; i < count; ++i) {
                GameScreen.advanceLoading(1, false);
                // Each unit block is copied out whole, so parseUnit reads only its own bytes and
                // cannot run into the next block.
                byte[] data = new byte[dataIn.readInt()];
                dataIn.read(data);
                MonsterUnit item = this.parseUnit(data);
                data = null;
                result.addElement(item);
                item = null;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Decodes one unit block in exactly the field order of writeUnit, and returns null on any read
     * error. The unit is built with fixed constructor arguments, and then each saved field is
     * assigned over it.
     */
    MonsterUnit parseUnit(byte[] data) {
        MonsterUnit item = null;
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            DataInputStream din = new DataInputStream(bin);
            item = null;
            item = new MonsterUnit(this.game, 5, 0, -1);
            item.displayName = din.readUTF();
            item.ready = din.readBoolean();
            item.level = din.readInt();
            // globalFreeze is static, so each unit read overwrites it and the value from the last
            // unit loaded is the one left.
            MonsterUnit.globalFreeze = din.readBoolean();
            item.monsterId = din.readInt();
            item.hp = din.readInt();
            item.maxHp = din.readInt();
            item.hpMax = din.readInt();
            item.attack = din.readInt();
            item.maxAttack = din.readInt();
            item.critical = din.readInt();
            item.maxCritical = din.readInt();
            item.defense = din.readInt();
            item.maxDefense = din.readInt();
            item.magicDefense = din.readInt();
            item.maxMagicDefense = din.readInt();
            item.agility = din.readInt();
            item.maxAgility = din.readInt();
            item.intelligence = din.readInt();
            item.maxIntelligence = din.readInt();
            item.mp = din.readInt();
            item.mpMax = din.readInt();
            item.maxMp = din.readInt();
            item.exp = din.readInt();
            item.expToNextLevel = din.readInt();
            item.alive = din.readBoolean();
            item.idleTicks = din.readInt();
            item.skillCount = din.readInt();
            item.attackCount = din.readInt();
            item.growthClass = din.readInt();
            item.serial = din.readInt();
            item.producing = din.readBoolean();
            item.productionTicks = din.readInt();
            item.productName = din.readUTF();
            // "0" marks a missing title
            if (item.productName.equals("0")) {
                item.productName = null;
            }
            item.training = din.readBoolean();
            item.isReady = din.readBoolean();
            // Buffs come back as int[2] pairs of type and duration in deputies, the shape
            // writeUnit expects when it casts each element.
            int buffCount = din.readInt();
            for (int i = 0; i < buffCount; ++i) {
                int buffType = din.readInt();
                int buffDuration = din.readInt();
                int[] entry = new int[2];
                entry[0] = buffType;
                entry[1] = buffDuration;
                item.deputies.addElement(entry);
                entry = null;
            }
            // Exactly one row of three slot ints is read, matching the fixed loops in writeUnit.
            int[][] slots = new int[1][3];
            for (int i = 0; i < 1; ++i) {
                for (int j = 0; j < 3; ++j) {
                    slots[i][j] = din.readInt();
                }
            }
            item.actionSlots = slots;
            boolean[] flags = new boolean[2];
            for (int i = 0; i < flags.length; ++i) {
                flags[i] = din.readBoolean();
            }
            item.hitFlags = flags;
            ItemConfig partCfg = null;
            int keyId;
            int cost;
            int partCount;
            // -1 marks an absent effect
            if (din.readInt() != -1) {
                // writeUnit writes 1 here when a weapon exists. Any marker other than -1 therefore
                // means the item id, use count, stone count and stone ids follow, and the use
                // count becomes the ItemConfig constructor's third argument.
                keyId = din.readInt();
                cost = din.readInt();
                partCount = din.readInt();
                partCfg = new ItemConfig(this.game, keyId, cost);
                for (int j = 0; j < partCount; ++j) {
                    int partKey = din.readInt();
                    // Forge stones are saved as item ids only and rebuilt through game.createItem.
                    ItemConfig partItem = this.game.createItem(partKey);
                    partCfg.forgeStones.addElement(partItem);
                }
                item.weapon = partCfg;
                partCfg = null;
            }
            // One marker is read per equipment slot. The slot count comes from the new unit's
            // array length, which must equal the length at save time. A slot marked -1 keeps
            // whatever the constructor put there.
            for (int k = 0; k < item.equipment.length; ++k) {
                if (din.readInt() != -1) {
                    keyId = din.readInt();
                    cost = din.readInt();
                    partCount = din.readInt();
                    partCfg = new ItemConfig(this.game, keyId, cost);
                    for (int j = 0; j < partCount; ++j) {
                        int partKey = din.readInt();
                        ItemConfig partItem = this.game.createItem(partKey);
                        partCfg.forgeStones.addElement(partItem);
                    }
                    item.equipment[k] = partCfg;
                    partCfg = null;
                }
            }
            bin.close();
            bin = null;
            din.close();
            din = null;
            bin = null;
        } catch (Exception e) {
            // loadUnits still adds this null to its list, so list positions are kept.
            return null;
        }
        return item;
    }

    /**
     * Restores the whole game from record 1 of the store. The readers run in the order save wrote
     * the blocks: settings, tasks, allItems, item lists, storage lists, then active units, pet
     * storage and reserve monsters. Any exception stops loading at that point and closes the
     * store, and the state restored before it stays.
     */
    void load() {
        RecordStore store = null;
        try {
            store = null;
            // Opening with create set to true means a missing store is created empty; getRecord(1)
            // then throws and control goes to the catch.
            store = RecordStore.openRecordStore(GameCanvas.storePrefix + "Game", true);
            store.getNumRecords();
            GameScreen.advanceLoading(3, false);
            // save deletes and recreates the store before adding its single record, so the whole
            // save sits in record 1.
            byte[] raw = store.getRecord(1);
            this.inStream = new ByteArrayInputStream(raw);
            this.dataIn = new DataInputStream(this.inStream);
            GameScreen.advanceLoading(3, false);
            this.readState();
            GameScreen.advanceLoading(3, false);
            // true fills game.tasks and false fills game.allItems, in the same order writeLists
            // runs during save.
            this.loadLists(true);
            GameScreen.advanceLoading(3, false);
            this.loadLists(false);
            for (int i = 0; i < this.bagListCount; ++i) {
                GameScreen.advanceLoading(3, false);
                // Lists are stored into existing arrays by index. bagListCount came from settings,
                // so the array must be at least that long, or the index error ends loading in the
                // catch.
                GameScreen.itemsByType[i] = this.loadItemList();
            }
            for (int i = 0; i < this.storageListCount; ++i) {
                GameScreen.advanceLoading(3, false);
                HouseMenu.storageLists[i] = this.loadItemList();
            }
            GameScreen.advanceLoading(3, false);
            // The three unit lists follow in save's order, and each assignment replaces the Vector
            // held before.
            this.game.activeUnits = this.loadUnits();
            HouseMenu.petStorage = this.loadUnits();
            this.game.reserveMonsters = this.loadUnits();
            GameScreen.advanceLoading(3, true);
            store.closeRecordStore();
            store = null;
        } catch (Exception ex) {
            closeStore(store);
        }
    }

    /**
     * Closes a store left open by a failed load or save. null is ignored, and close errors are
     * swallowed so the caller's catch cannot throw.
     */
    static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Decodes one block from writeItemConfig: id, use count, spacing, stone count, then stone ids.
     * Returns null on any read error. For example, a node with two stones is 24 bytes: four ints
     * followed by two ids.
     */
    ItemConfig parseItemConfig(byte[] data) {
        ItemConfig node = null;
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            DataInputStream din = new DataInputStream(bin);
            int id = din.readInt();
            int row = din.readInt();
            int spacing = din.readInt();
            int partCount = din.readInt();
            node = null;
            node = new ItemConfig(this.game, id, row);
            // forgeStones is replaced with a new Vector before the ids are added, so only the
            // saved stones remain.
            node.forgeStones = new Vector();
            for (int i = 0; i < partCount; ++i) {
                int partKey = din.readInt();
                ItemConfig partItem = this.game.createItem(partKey);
                node.forgeStones.addElement(partItem);
            }
            // useCount and spacing are assigned after construction, so they hold the saved values
            // whatever the constructor set.
            node.useCount = row;
            node.spacing = spacing;
            bin.close();
            bin = null;
            din.close();
            din = null;
            bin = null;
        } catch (Exception e) {
            return null;
        }
        return node;
    }

    /**
     * Reads one item list in the same layout as loadUnits: a count block, then one block per item
     * decoded by parseItemConfig. A failed item is added as null. A stream error returns what was
     * read so far, or an empty Vector if nothing was read.
     */
    Vector loadItemList() {
        Vector result = new Vector();
        try {
            byte[] header = new byte[dataIn.readInt()];
            dataIn.read(header);
            ByteArrayInputStream headerStream = new ByteArrayInputStream(header);
            DataInputStream headerIn = new DataInputStream(headerStream);
            int count = headerIn.readInt();
            headerStream.close();
            headerStream = null;
            headerIn.close();
            headerIn = null;
            for (int i = 0; i < count; ++i) {
                GameScreen.advanceLoading(1, false);
                byte[] data = new byte[dataIn.readInt()];
                dataIn.read(data);
                ItemConfig node = parseItemConfig(data);
                data = null;
                result.addElement(node);
                node = null;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reads one entry list, a count block followed by one parseTask block per entry. Entries go to
     * game.tasks when isFlagList is true and to game.allItems otherwise. They are appended, so
     * existing entries stay ahead of them, and an entry that fails to parse is appended as null.
     */
    void loadLists(boolean isFlagList) {
        try {
            byte[] header = new byte[dataIn.readInt()];
            dataIn.read(header);
            ByteArrayInputStream headerStream = new ByteArrayInputStream(header);
            DataInputStream headerIn = new DataInputStream(headerStream);
            int count = headerIn.readInt();
            headerStream.close();
            headerStream = null;
            headerIn.close();
            headerIn = null;
            for (int i = 0; i < count; ++i) {
                GameScreen.advanceLoading(1, false);
                byte[] data = new byte[dataIn.readInt()];
                dataIn.read(data);
                ItemEntry entry = this.parseTask(data);
                data = null;
                if (isFlagList) {
                    this.game.tasks.addElement(entry);
                } else {
                    this.game.allItems.addElement(entry);
                }
                entry = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Decodes a six-byte block from writeTask, an int id and two booleans, into a new ItemEntry;
     * returns null on any read error.
     */
    ItemEntry parseTask(byte[] data) {
        ItemEntry entry = null;
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            DataInputStream din = new DataInputStream(bin);
            int id = din.readInt();
            boolean locked = din.readBoolean();
            boolean hidden = din.readBoolean();
            entry = new ItemEntry(this.game, id);
            entry.finished = locked;
            entry.allDone = hidden;
            bin.close();
            bin = null;
            din.close();
            din = null;
            bin = null;
        } catch (Exception ex) {
            return null;
        }
        return entry;
    }

    /**
     * Only keeps both references; nothing is read or written until load or save runs.
     */
    public SaveManager(GameScreen g, GameCanvas sc) {
        this.game = g;
        this.canvas = sc;
    }

    /**
     * Appends one block to records: item id, use count, spacing, stone count, then each stone's
     * item id. Only ids are kept, so stones are rebuilt through createItem on load. An item with
     * three stones gives 16 + 12 = 28 bytes. Errors are swallowed and add no block.
     */
    void writeItemConfig(ItemConfig node) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeInt(node.itemId);
            dout.writeInt(node.useCount);
            dout.writeInt(node.spacing);
            int count = node.forgeStones.size();
            dout.writeInt(count);
            for (int i = 0; i < count; ++i) {
                ItemConfig child = (ItemConfig) node.forgeStones.elementAt(i);
                dout.writeInt(child.itemId);
                child = null;
            }
            dout.flush();
            byte[] data = bout.toByteArray();
            bout.close();
            bout = null;
            dout.close();
            dout = null;
            this.records.addElement(data);
            data = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Appends a count block and then one block per unit via writeUnit, the layout loadUnits reads.
     * A null list writes a count of 0 and so loads back as an empty Vector, not null.
     */
    void writeUnits(Vector items) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            if (items == null) {
                dout.writeInt(0);
                byte[] data = bout.toByteArray();
                this.records.addElement(data);
                data = null;
                bout.close();
                bout = null;
                dout.close();
                dout = null;
                bout = null;
                dout = null;
                return;
            }
            int count = items.size();
            dout.writeInt(count);
            byte[] data = bout.toByteArray();
            this.records.addElement(data);
            data = null;
            bout.close();
            bout = null;
            dout.close();
            dout = null;
            bout = null;
            dout = null;
            for (int i = 0; i < count; ++i) {
                // Progress advances once per unit, and only when save was called with its flag
                // set.
                if (this.showProgress) {
                    GameScreen.advanceLoading(1, false);
                }
                MonsterUnit item = (MonsterUnit) items.elementAt(i);
                this.writeUnit(item);
                item = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Adds one to the canvas counter that matches the unit's tier from MonsterUnit.getTier: 0 goes
     * to scoreA, 1 to scoreB, 2 to scoreC and 3 to scoreD, and any other tier is not counted. save
     * zeroes the four counters first, so after a save they hold totals over the units written.
     */
    void countUnitTier(MonsterUnit item) {
        switch (MonsterUnit.getTier(item.monsterId, this.game)) {
            case 0:
                ++this.canvas.scoreA;
                break;
            case 1:
                ++this.canvas.scoreB;
                break;
            case 2:
                ++this.canvas.scoreC;
                break;
            case 3:
                ++this.canvas.scoreD;
                break;
        }
    }

    /**
     * Serializes one unit into a block on records in exactly the field order parseUnit reads, and
     * counts its tier as a side effect. Any change to the order or set of fields must be made in
     * both methods.
     */
    void writeUnit(MonsterUnit item) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeUTF(item.displayName);
            dout.writeBoolean(item.ready);
            dout.writeInt(item.level);
            // Counting here ties the score totals to the units serialized in this save.
            this.countUnitTier(item);
            dout.writeBoolean(MonsterUnit.globalFreeze);
            dout.writeInt(item.monsterId);
            dout.writeInt(item.hp);
            dout.writeInt(item.maxHp);
            dout.writeInt(item.hpMax);
            dout.writeInt(item.attack);
            dout.writeInt(item.maxAttack);
            dout.writeInt(item.critical);
            dout.writeInt(item.maxCritical);
            dout.writeInt(item.defense);
            dout.writeInt(item.maxDefense);
            dout.writeInt(item.magicDefense);
            dout.writeInt(item.maxMagicDefense);
            dout.writeInt(item.agility);
            dout.writeInt(item.maxAgility);
            dout.writeInt(item.intelligence);
            dout.writeInt(item.maxIntelligence);
            dout.writeInt(item.mp);
            dout.writeInt(item.mpMax);
            dout.writeInt(item.maxMp);
            dout.writeInt(item.exp);
            dout.writeInt(item.expToNextLevel);
            dout.writeBoolean(item.alive);
            dout.writeInt(item.idleTicks);
            dout.writeInt(item.skillCount);
            dout.writeInt(item.attackCount);
            dout.writeInt(item.growthClass);
            dout.writeInt(item.serial);
            dout.writeBoolean(item.producing);
            dout.writeInt(item.productionTicks);
            // writeUTF throws on null, so a missing name is written as "0". parseUnit turns "0"
            // back into null, which means a real name of "0" also loads as null.
            if (item.productName == null) {
                dout.writeUTF("0");
            } else {
                dout.writeUTF(item.productName);
            }
            dout.writeBoolean(item.training);
            dout.writeBoolean(item.isReady);
            // Each deputies element must be an int[] with at least two entries, type then
            // duration.
            int buffCount = item.deputies.size();
            dout.writeInt(buffCount);
            for (int i = 0; i < buffCount; ++i) {
                int[] entry = (int[]) item.deputies.elementAt(i);
                int buffType = entry[0];
                int buffDur = entry[1];
                dout.writeInt(buffType);
                dout.writeInt(buffDur);
                entry = null;
            }
            // actionSlots must have at least one row of three ints, which parseUnit reads back as
            // a one-by-three array.
            for (int i = 0; i < 1; ++i) {
                for (int j = 0; j < 3; ++j) {
                    dout.writeInt(item.actionSlots[i][j]);
                }
            }
            for (int i = 0; i < item.hitFlags.length; ++i) {
                dout.writeBoolean(item.hitFlags[i]);
            }
            // A present weapon is marked with 1 and an absent one with -1; parseUnit only checks
            // for -1.
            if (item.weapon != null) {
                dout.writeInt(1);
                dout.writeInt(item.weapon.itemId);
                dout.writeInt(item.weapon.useCount);
                int partCount = item.weapon.forgeStones.size();
                dout.writeInt(partCount);
                for (int i = 0; i < partCount; ++i) {
                    ItemConfig part = (ItemConfig) item.weapon.forgeStones.elementAt(i);
                    dout.writeInt(part.itemId);
                    part = null;
                }
            } else {
                dout.writeInt(-1);
            }
            // One marker is written per equipment slot in slot order, so empty slots keep their
            // positions on load.
            for (int i = 0; i < item.equipment.length; ++i) {
                if (item.equipment[i] != null) {
                    dout.writeInt(1);
                    dout.writeInt(item.equipment[i].itemId);
                    dout.writeInt(item.equipment[i].useCount);
                    int partCount = item.equipment[i].forgeStones.size();
                    dout.writeInt(partCount);
                    for (int j = 0; j < partCount; ++j) {
                        ItemConfig part = (ItemConfig) item.equipment[i].forgeStones.elementAt(j);
                        dout.writeInt(part.itemId);
                        part = null;
                    }
                } else {
                    dout.writeInt(-1);
                }
            }
            dout.flush();
            byte[] data = bout.toByteArray();
            bout.close();
            bout = null;
            dout.close();
            dout = null;
            this.records.addElement(data);
            data = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Same layout as writeUnits, but for item nodes: a count block, then one writeItemConfig block
     * per node. A null list is saved as a count of 0.
     */
    void writeItemList(Vector nodes) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            if (nodes == null) {
                dout.writeInt(0);
                byte[] data = bout.toByteArray();
                this.records.addElement(data);
                data = null;
                bout.close();
                bout = null;
                dout.close();
                dout = null;
                bout = null;
                dout = null;
                return;
            }
            int count = nodes.size();
            dout.writeInt(count);
            byte[] data = bout.toByteArray();
            this.records.addElement(data);
            data = null;
            bout.close();
            bout = null;
            dout.close();
            dout = null;
            bout = null;
            dout = null;
            for (int i = 0; i < count; ++i) {
                if (this.showProgress) {
                    GameScreen.advanceLoading(1, false);
                }
                ItemConfig node = (ItemConfig) nodes.elementAt(i);
                this.writeItemConfig(node);
                node = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the full game to the store as one record made of length-prefixed blocks, in the order
     * load reads them. When flag is true, the loading progress is advanced throughout. Any
     * exception after the store opens closes it and skips saveScore.
     */
    void save(boolean flag) {
        int recordCount;
        // no saving while enemies or a current unit are active
        if (this.game != null && (this.game.enemyUnits != null && this.game.enemyUnits.size() > 0 || this.game.currentUnit2 != null)) {
            return;
        }
        RecordStore store = null;
        try {
            // The tier counters are zeroed here because writeUnit increments them for every unit
            // it writes.
            this.canvas.scoreA = 0;
            this.canvas.scoreB = 0;
            this.canvas.scoreC = 0;
            this.canvas.scoreD = 0;
            this.showProgress = flag;
            try {
                // The old store is deleted so the new one starts empty and the single record added
                // below becomes record 1, the one load reads; a store that does not exist yet is
                // not an error.
                RecordStore.deleteRecordStore(GameCanvas.storePrefix + "Game");
            } catch (RecordStoreNotFoundException ex) {
            }
            store = RecordStore.openRecordStore(GameCanvas.storePrefix + "Game", true);
            // Every write method below appends to this buffer, so it must exist before they run.
            this.records = new Vector();
            if (flag) {
                GameScreen.advanceLoading(3, false);
            }
            // writeSettings also stores the lengths of itemsByType and storageLists, which tell
            // load how many of the item and storage lists written below to read.
            this.writeSettings();
            this.writeLists(true);
            this.writeLists(false);
            for (int g = 0; g < GameScreen.itemsByType.length; ++g) {
                if (flag) {
                    GameScreen.advanceLoading(1, false);
                }
                this.writeItemList(GameScreen.itemsByType[g]);
            }
            for (int g = 0; g < HouseMenu.storageLists.length; ++g) {
                if (flag) {
                    GameScreen.advanceLoading(1, false);
                }
                this.writeItemList(HouseMenu.storageLists[g]);
            }
            if (flag) {
                GameScreen.advanceLoading(5, false);
            }
            this.writeUnits(this.game.activeUnits);
            this.writeUnits(HouseMenu.petStorage);
            if (flag) {
                GameScreen.advanceLoading(5, false);
            }
            this.writeUnits(this.game.reserveMonsters);
            if (flag) {
                GameScreen.advanceLoading(5, false);
            }
            recordCount = this.records.size();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            if (flag) {
                GameScreen.advanceLoading(5, false);
            }
            // each block is written as its length followed by its bytes
            for (int i = 0; i < recordCount; ++i) {
                // Example: a task list of two entries is a 4-byte count block and two 6-byte task
                // blocks. It is written as 4, the count, 6, the first task, 6, the second task: 28
                // bytes in all.
                byte[] data = (byte[]) this.records.elementAt(i);
                dout.writeInt(data.length);
                dout.write(data);
                data = null;
            }
            if (flag) {
                GameScreen.advanceLoading(5, false);
            }
            // The blocks are cleared once joined, releasing them before the record is added.
            this.records.removeAllElements();
            byte[] all = bout.toByteArray();
            if (flag) {
                GameScreen.advanceLoading(5, true);
            }
            // The whole save is added as one record, and closing the store and saving the score
            // happen only if this succeeds.
            store.addRecord(all, 0, all.length);
            dout.close();
            bout.close();
            bout = null;
            dout = null;
            all = null;
            store.closeRecordStore();
            store = null;
            // Scores are saved last, once the tier counts gathered while writing units are
            // complete.
            this.saveScore();
        } catch (Exception ex) {
            closeStore(store);
        }
    }

    /**
     * Writes game.tasks when flag is true and game.allItems otherwise, as a count block followed
     * by one writeTask block per entry. A null list writes a count of 0, and the elements must be
     * ItemEntry objects.
     */
    void writeLists(boolean flag) {
        try {
            Vector slots;
            if (flag) {
                slots = this.game.tasks;
            } else {
                slots = this.game.allItems;
            }
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            if (slots == null) {
                dout.writeInt(0);
                byte[] data = bout.toByteArray();
                this.records.addElement(data);
                data = null;
                bout.close();
                bout = null;
                dout.close();
                dout = null;
                bout = null;
                slots = null;
                dout = null;
                return;
            }
            int count = slots.size();
            dout.writeInt(count);
            byte[] data = bout.toByteArray();
            this.records.addElement(data);
            data = null;
            bout.close();
            bout = null;
            dout.close();
            dout = null;
            for (int i = 0; i < count; ++i) {
                if (this.showProgress) {
                    GameScreen.advanceLoading(1, false);
                }
                ItemEntry entry = (ItemEntry) slots.elementAt(i);
                this.writeTask(entry);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Appends a six-byte block of phaseId, finished and allDone. parseTask reads them in that
     * order into the ItemEntry id and its two flags.
     */
    void writeTask(ItemEntry entry) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeInt(entry.phaseId);
            dout.writeBoolean(entry.finished);
            dout.writeBoolean(entry.allDone);
            dout.flush();
            byte[] data = bout.toByteArray();
            bout.close();
            bout = null;
            dout.close();
            dout = null;
            this.records.addElement(data);
            data = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Appends the settings block, the first block of the record, in the order readState reads it
     * back. Several arrays are written at their full current length but read into arrays sized at
     * load time, so those lengths must agree between save and load.
     */
    void writeSettings() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            if (this.showProgress) {
                GameScreen.advanceLoading(1, false);
            }
            for (int i = 0; i < GameScreen.settingInts.length; ++i) {
                dout.writeInt(GameScreen.settingInts[i]);
            }
            for (int i = 0; i < GameScreen.sceneVisited.length; ++i) {
                dout.writeBoolean(GameScreen.sceneVisited[i]);
            }
            dout.writeBoolean(GameScreen.busy);
            dout.writeInt(GameScreen.multiplier);
            dout.writeBoolean(this.game.soundOn);
            dout.writeBoolean(this.game.musicOn);
            dout.writeBoolean(Alerts.enabled);
            dout.writeInt(GameScreen.moneyAmount);
            for (byte i = 0; i < GameScreen.rewardClaimed.length; ++i) {
                dout.writeInt(GameScreen.rewardClaimed[i]);
            }
            dout.writeInt(MonsterUnit.nextSerial);
            dout.writeInt(GameScreen.levelScale);
            dout.writeBoolean(GameScreen.debugMode);
            dout.writeInt(GameScreen.speedMultiplier);
            dout.writeInt(GameScreen.phase2);
            dout.writeInt(GameScreen.scale);
            dout.writeLong(GameScreen.gold);
            dout.writeInt(GameScreen.completedTasks);
            dout.writeBoolean(this.game.hintsOn);
            dout.writeBoolean(this.game.autoBattle);
            for (int i = 0; i < GameScreen.monsterSeen.length; ++i) {
                dout.writeBoolean(GameScreen.monsterSeen[i]);
            }
            dout.writeBoolean(GameScreen.keyCheckSkipped);
            dout.writeInt(this.game.savedMapId);
            // These two lengths become bagListCount and storageListCount on load. They match the
            // number of lists save writes after this block because both come from the same arrays.
            dout.writeInt(GameScreen.itemsByType.length);
            dout.writeInt(HouseMenu.storageLists.length);
            if (this.showProgress) {
                GameScreen.advanceLoading(1, false);
            }
            dout.writeInt(this.game.worldPointIndex);
            dout.writeInt(GameScreen.encodeX(this.game.lastStepX));
            dout.writeInt(GameScreen.encodeY(this.game.lastStepY));
            if (this.showProgress) {
                GameScreen.advanceLoading(1, false);
            }
            dout.writeInt(this.game.currentSkill.facing);
            // Followers are stored as their monsterId only, in list order, and readState rebuilds
            // them from these ids.
            int stepCount = this.game.followers.size();
            dout.writeInt(stepCount);
            for (int i = 0; i < stepCount; ++i) {
                Actor step = (Actor) this.game.followers.elementAt(i);
                dout.writeInt(step.monsterId);
                step = null;
            }
            for (int i = 0; i < this.game.cellValues.length; ++i) {
                dout.writeInt(this.game.cellValues[i]);
            }
            if (this.showProgress) {
                GameScreen.advanceLoading(1, false);
            }
            // flagString must be non-null, because writeUTF throws on null and the catch then
            // drops the whole settings block.
            dout.writeUTF(this.game.flagString);
            int msgCount = this.game.doneEvents.size();
            dout.writeInt(msgCount);
            for (int i = 0; i < msgCount; ++i) {
                String msg = (String) this.game.doneEvents.elementAt(i);
                dout.writeUTF(msg);
                msg = null;
            }
            int partnerCount = this.game.partners.size();
            dout.writeInt(partnerCount);
            for (int i = 0; i < partnerCount; ++i) {
                PartnerRecord pr = (PartnerRecord) this.game.partners.elementAt(i);
                // Each partner is saved as kind then deputySerial, the two constructor arguments
                // readState passes in that order.
                int pid = pr.kind;
                int plevel = pr.deputySerial;
                dout.writeInt(pid);
                dout.writeInt(plevel);
                pr = null;
            }
            // headChanges strings are written unchanged; readState expects each one in "key*value"
            // form with an integer key.
            int tCount = this.game.headChanges.size();
            dout.writeInt(tCount);
            for (int i = 0; i < tCount; ++i) {
                String tStr = (String) this.game.headChanges.elementAt(i);
                dout.writeUTF(tStr);
                tStr = null;
            }
            int extraCount = this.game.removedRoleKeys.size();
            dout.writeInt(extraCount);
            for (int i = 0; i < extraCount; ++i) {
                String extra = (String) this.game.removedRoleKeys.elementAt(i);
                dout.writeUTF(extra);
                extra = null;
            }
            if (this.showProgress) {
                GameScreen.advanceLoading(1, false);
            }
            int logCount = this.game.openedBoxIds.size();
            dout.writeInt(logCount);
            for (int i = 0; i < logCount; ++i) {
                String logStr = (String) this.game.openedBoxIds.elementAt(i);
                dout.writeUTF(logStr);
                logStr = null;
            }
            if (this.showProgress) {
                GameScreen.advanceLoading(1, false);
            }
            byte[] settings = bout.toByteArray();
            bout.close();
            dout.close();
            bout = null;
            dout = null;
            this.records.addElement(settings);
            settings = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Restores the four tier counters from the first record of the score store, one unsigned byte
     * each, so each comes back in the range 0 to 255. A new or empty store leaves the counters
     * unchanged, and errors are swallowed.
     */
    void loadScore() {
        try {
            RecordStore store = null;
            store = RecordStore.openRecordStore("score" + GameCanvas.storePrefix, true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                ByteArrayInputStream bin = new ByteArrayInputStream(data);
                DataInputStream din = new DataInputStream(bin);
                // read returns one byte as 0 to 255, or -1 if the record is shorter than four
                // bytes.
                this.canvas.scoreA = din.read();
                this.canvas.scoreB = din.read();
                this.canvas.scoreC = din.read();
                this.canvas.scoreD = din.read();
                bin.close();
                bin = null;
                din.close();
                din = null;
                bin = null;
                data = null;
            }
            store.closeRecordStore();
            store = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces the score store with one record of four bytes, scoreA to scoreD.
     * DataOutputStream.write keeps only the low eight bits, so a count of 300 is stored as 44 and
     * 256 as 0.
     */
    void saveScore() {
        try {
            try {
                // Deleting first keeps the store to a single record, so the getRecord(1) in
                // loadScore finds the latest counts.
                RecordStore.deleteRecordStore("score" + GameCanvas.storePrefix);
            } catch (RecordStoreNotFoundException ex) {
            }
            RecordStore store = null;
            store = RecordStore.openRecordStore("score" + GameCanvas.storePrefix, true);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.write(this.canvas.scoreA);
            dout.write(this.canvas.scoreB);
            dout.write(this.canvas.scoreC);
            dout.write(this.canvas.scoreD);
            byte[] data = bout.toByteArray();
            store.addRecord(data, 0, data.length);
            dout.close();
            bout.close();
            bout = null;
            dout = null;
            data = null;
            store.closeRecordStore();
            store = null;
        } catch (Exception ex) {
        }
    }
}
